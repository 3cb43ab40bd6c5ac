/*
 * Provides the runtime for the map representation. It picks stream or Java-object sources and
 * results depending on whether the execution context is a test run, and it builds SAX readers and
 * serializers over an Avro schema. In a normal run the hashmap reader or writer is returned alone.
 * In a test run that reader or writer is paired with a CSV document reader or writer, configured
 * by createDocConfiguration, so test data is handled as delimited text. The string input
 * delimiter, "," by default, is the only state added here; it feeds both the CSV document
 * delimiter and the MapRepConfig from getRepConfig.
 */
package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.csv.CsvRepNode;
import com.valtano.transform.rep.csv.CsvSaxReaderAdapter;
import com.valtano.transform.rep.csv.CsvSaxReaderLocator;
import com.valtano.transform.rep.csv.CsvSaxWriterAdapter;
import com.valtano.transform.rep.map.HashMapRepRuntimeDocReader;
import com.valtano.transform.rep.map.HashmapSaxReaderAdapter;
import com.valtano.transform.rep.map.HashmapSaxWriterAdapter;
import com.valtano.transform.rep.map.MapRepNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.IoRuntimeExecutionContext;
import com.valtano.transform.runtime.IoRuntimeExecutionContextImpl;
import com.valtano.transform.runtime.IoStreamRuntimeExecutionContextImpl;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoReadRuntime;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.util.Serializer;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;

import java.io.IOException;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.config.MapRepConfig;
import org.talend.transform.io.config.RepConfigBase;
import org.talend.transform.io.csv.CsvConfiguration;
import org.talend.transform.io.csv.CsvQuoteMode;
import org.talend.transform.io.hashmap.HashMapRepConfiguration;
import org.talend.transform.runtime.api.JavaObjectResult;
import org.talend.transform.runtime.api.JavaObjectSource;
import org.xml.sax.XMLReader;

public class MapRepRuntimeImpl extends AdapterRepRuntimeImpl implements RepRuntime
{
    /**
     * Backslash passed as the escape character to every CSV document configuration built here.
     */
    private static final char                  ESCAPE_CHAR      = '\\';

    /**
     * Platform line separator, read once when the class loads and used as the record separator of
     * test documents.
     */
    private static final String                LINE_SEPARATOR   = System.getProperty("line.separator");

    /**
     * Starts as "," in the constructor. Callers may set null or empty, so getDocumentDelimiter and
     * getRepConfig each fall back to "," on their own.
     */
    private String                             _stringInputDelimiter;

    /**
     * Version written by doExport and checked by doImportProperties.
     */
    private static final int CURRENT_VERSION = 1;

    public MapRepRuntimeImpl(BaseTypeNode repType)
    {
        super(repType);
        // Replaces the rep type given to super with the REP_MAP node found from it; the cast
        // expects findType to return a RepTypeNode.
        setRepType((RepTypeNode)repType.findType(NodeTypeNumbers.REP_MAP));

        _stringInputDelimiter = ",";
    }

    public String getStringInputDelimiter()
    {
        return _stringInputDelimiter;
    }

    public void setStringInputDelimiter(String stringInputDelimiter)
    {
        _stringInputDelimiter = stringInputDelimiter;
    }    

    @Override
    public IoRuntimeExecutionContext getIoExecutionContext(MapExecutionContextInternal ec)
    {
        // Test runs get the stream-based context. getPreferredResult and getExpectedSource switch
        // on the same flag, so context, source and result stay consistent.
        if (ec.isTestRun())
        {
            return new IoStreamRuntimeExecutionContextImpl();
        }

        return new IoRuntimeExecutionContextImpl();
    }

    @Override
    public boolean isSupportsDocuments()
    {
        return true;
    }

    @Override
    public boolean isTestRunAllowed()
    {
        return true;
    }
    
    @Override
    public boolean isUseXmlDuringTestRun(boolean input)
    {
        return false;
    }

    @Override
    public Result getPreferredResult(MapExecutionContextInternal ec)
    {
        // Test runs write to a StreamResult, and other runs hand results back as Java objects
        // through JavaObjectResult.
        if (ec.isTestRun())
        {
            return new StreamResult();
        }

        return new JavaObjectResult();
    }

    @Override
    public Class getExpectedSource(MapExecutionContextInternal ec)
    {
        if (ec.isTestRun())
        {
            return StreamSource.class;
        }

        return JavaObjectSource.class;
    }

    @Override
    public String getNamespaceUri()
    {
        return MapRepNode.REP_NAMESPACE_MAP;
    }

    @Override
    public boolean isNeedsRootElem()
    {
        return true;
    }

    @Override
    public XMLReader getReader(ExecutionStatusInternal results,
            MapExecutionContextInternal ec, IoRuntime runtime, RuntimeElemNode rootElem)
    {
        try
        {
            // The hashmap reader takes its settings from getConfiguration, which rebuilds them
            // from getRepConfig, so the current delimiter and trim and pad settings apply.
            Schema readSchema = getReadSchema(rootElem, ec);
            HashmapSaxReaderAdapter reader = new HashmapSaxReaderAdapter(
                    ec, readSchema, getConfiguration());
            
            reader.setXmlNamespace(MapRepNode.REP_NAMESPACE_MAP);
            // Casts the runtime to IoReadRuntime, so this method expects to be given a read
            // runtime.
            reader.setXmlNamespacePrefix(((IoReadRuntime)runtime).getNamespacePrefix(MapRepNode.REP_NAMESPACE_MAP));
            
            // Outside test runs the plain hashmap reader is the result. In a test run it is
            // wrapped together with a CSV document reader built on the same schema.
            if (!ec.isTestRun())
            {
                return reader;
            }
            
            HashMapRepRuntimeDocReader docReader = new HashMapRepRuntimeDocReader(reader);
            docReader.setDocumentReader(createDocumentReader(
                            ec, runtime, rootElem, readSchema));
            
            return docReader;
        }
        catch (IOException e)
        {
            // IOException from the schema lookup or reader setup is rethrown unchecked because
            // this override declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Serializer getWriter(Properties props, MapExecutionContextInternal ec,
            IoRuntime runtime, RuntimeElemNode rootElem)
    {
        try
        {
            Schema writeSchema = getWriteSchema(rootElem, ec);
            ExecutionStatusInternal results = ec.getExecutionStatusInternal();
            HashmapSaxWriterAdapter writer = new HashmapSaxWriterAdapter(writeSchema, results, ec, runtime);
            // Only test runs attach a CSV document writer; otherwise the hashmap writer works
            // alone.
            if (ec.isTestRun())
            {
                writer.setDocumentWriter(createDocumentWriter(
                        ec, runtime, writeSchema, rootElem));
            }
            return writer;
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void doExport(ImportExportContext context) throws IOException
    {
        int version = CURRENT_VERSION;
        context.exportVersion(NodeTypeNumbers.REP_RUNTIME_MAP, version);

        String stringInputDelimiter = getStringInputDelimiter();
        // The default "," is not written. On import an empty value is reset to ",", so an
        // unwritten default comes back as ",".
        if (!(",".equals(stringInputDelimiter)))
        {
            context.exportPropString(stringInputDelimiter, MapRepNode.STRINGINPUT_DELIMITER);
        }
        // Superclass state follows this class's version and delimiter, which is the same order
        // doImportProperties reads them in.
        super.doExport(context);
    }

    @Override
    public void doImportProperties(ImportExportContext context) throws IOException
    {
        context.importVersion(NodeTypeNumbers.REP_RUNTIME_MAP, CURRENT_VERSION);
        setStringInputDelimiter(context.importPropString(MapRepNode.STRINGINPUT_DELIMITER));
        // An empty imported value restores the default ",", matching doExport, which leaves the
        // default out.
        if(StringUtils.isEmpty(getStringInputDelimiter()))
        {
            setStringInputDelimiter(",");
        }
        super.doImportProperties(context);
    }

   private CsvSaxReaderAdapter createDocumentReader(MapExecutionContextInternal ec,
            IoRuntime ioRuntime, RuntimeElemNode rootElem, Schema schema)
            throws IOException
    {
        // Records are read with the row schema. The root and row SAX names decide whether a record
        // path is needed: for root "orders" and row "order", records are found at "/orders/order".
        Schema readSchema = AvroSchemaUtils.getRow(schema);
        String rootSaxName = AvroSchemaUtils.getOriginalName(schema);
        String rowSaxName = AvroSchemaUtils.getOriginalName(readSchema);

        CsvConfiguration docReaderConfig = createDocConfiguration(ec);
        CsvSaxReaderAdapter csvReader = null;
        // When the document is to be shown, empty lines and comments are kept and the locator
        // variant is used instead of the plain adapter.
        if (isShowDocument(ec, rootElem))
        {
            docReaderConfig.setIgnoreEmptyLines(false);
            docReaderConfig.setSkipComment(false);
            csvReader = new CsvSaxReaderLocator(readSchema, docReaderConfig,
                    ec.getExecutionStatusInternal(), ec, ioRuntime);
        }
        else
        {
            csvReader = new CsvSaxReaderAdapter(readSchema, docReaderConfig,
                    ec.getExecutionStatusInternal(), ec, ioRuntime);
        }

        if (!rowSaxName.equals(rootSaxName))
        {
            csvReader.setRecordElementPathToRoot("/" + rootSaxName + "/"
                    + rowSaxName);
        }
        // The document reader emits elements in the CSV namespace, with the prefix the runtime
        // assigns to that namespace.
        csvReader.setXmlNamespace(CsvRepNode.REP_NAMESPACE_CSV);
        csvReader.setXmlNamespacePrefix(ioRuntime
                .getNamespacePrefix(CsvRepNode.REP_NAMESPACE_CSV));

        return csvReader;
    }

    private CsvSaxWriterAdapter createDocumentWriter(MapExecutionContextInternal ec,
            IoRuntime ioRuntime, Schema writeSchema, RuntimeElemNode rootElem)
    {
        // The document writer gets only the row schema, not the root schema.
        Schema rowWriteSchema = AvroSchemaUtils.getRow(writeSchema);
        return new CsvSaxWriterAdapter(ec.getExecutionStatusInternal(), ec,
                ioRuntime, rowWriteSchema, createDocConfiguration(ec));
    }

    private CsvConfiguration createDocConfiguration(MapExecutionContextInternal ec)
    {
        // Each call builds a new configuration, so the ignore-empty-lines and skip-comment changes
        // made in createDocumentReader affect only that reader. The delimiter comes from
        // getDocumentDelimiter, the quote is '"' with quote mode NONE, and the encoding comes from
        // getEncoding or the default.
        return new CsvConfiguration(
                false,
                true,
                false,
                "Col",
                getDocumentDelimiter(),
                Character.valueOf("\"".charAt(0)),
                CsvQuoteMode.NONE, true, null,
                Character.valueOf(ESCAPE_CHAR), true, true, LINE_SEPARATOR, 
                null, false, false, false, false, 
                Util.getEncodingOrDefault(getEncoding()));
    }
    
    private String getDocumentDelimiter()
    {
        String stringInputDelimiter = getStringInputDelimiter();
        // A blank delimiter falls back to ","; with ";" set, test documents are split on ";".
        return StringUtils.isBlank(stringInputDelimiter) ? ","
                : stringInputDelimiter;
    }

    @Override
    public boolean isEmitEmptyOptionalElems()
    {
        return true;
    }

    @Override
    public RepConfigBase getRepConfig()
    {
        // Built anew on each call. A null or empty delimiter becomes ",", and invisible elements
        // are output exactly when isOutputOnlyVisibleElements is false.
        return MapRepConfig
                .newBuilder()
                .setStringInputDelimiter(
                        !(_stringInputDelimiter == null || _stringInputDelimiter
                                .isEmpty()) ? _stringInputDelimiter
                                : ",")
                .setOutputInvisibleElements(!isOutputOnlyVisibleElements())
                .setTrimInput(isTrimInput())
                .setPadOutput(isPadOutput()).build();
    }

    private HashMapRepConfiguration getConfiguration()
    {
        // The cast relies on getRepConfig returning a MapRepConfig, as the override in this class
        // does.
        return new HashMapRepConfiguration((MapRepConfig)getRepConfig());
    }

    @Override
    public RuntimeElemNode calcRecord(RuntimeElemNode elemNode)
    {
        // The map representation uses the given element itself as the record.
        return elemNode;
    }
}
