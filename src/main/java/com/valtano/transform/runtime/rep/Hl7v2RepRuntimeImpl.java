/*
 * Configures reading and writing of HL7 v2 messages: it holds the five delimiter strings and the
 * segment-reorder flag, and turns them into the configuration objects the readers and writers use.
 * The constructor sets the standard defaults. doExport and doImportProperties save and restore
 * these settings in the same fixed order after a version marker. getReader and getWriter find the
 * record element and its Avro schema, then fetch an Hl7v2RepConfiguration from a per-instance
 * cache. That cache is handed this runtime as its AdapterRepConfigurationBuilder. They then wrap
 * the configuration in a SAX reader or writer adapter.
 */
package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.hl7v2.Hl7v2RepNode;
import com.valtano.transform.rep.hl7v2.Hl7v2SaxReaderAdapter;
import com.valtano.transform.rep.hl7v2.Hl7v2SaxWriterAdapter;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.util.Serializer;

import java.io.IOException;
import java.util.Properties;

import org.apache.avro.Schema;
import org.talend.transform.io.config.Hl7V2RepConfig;
import org.talend.transform.io.config.RepConfigBase;
import org.talend.transform.io.hl7v2.Hl7v2ElemBuilder;
import org.talend.transform.io.hl7v2.Hl7v2RepConfiguration;
import org.xml.sax.XMLReader;

/**
 * Runtime for HL7 V2 representation.
 * 
 * Default delimiters: field (|), component (^), sub-component (&), repetition (~), escape character (\).
 * 
 ****/

public class Hl7v2RepRuntimeImpl extends AdapterRepRuntimeImpl implements RepRuntime, AdapterRepConfigurationBuilder
{

    /**
     * Changes made to properties of this class must be taken into account in methods doImportProperties and doExport
     */
    private static final int         CURRENT_VERSION        = 1;

    // If true, reorder out of order segments (i.e. generate the segments in
    // the order
    // defined in the schema
    private boolean                  _reorderSegments;

    /**
     * Defaults used by the constructor, and by doImportProperties when a stored delimiter property
     * comes back null.
     */
    private final static String      DEFAULT_FIELDDELIM          = "|";
    private final static String      DEFAULT_COMPONENTDELIM      = "^";
    private final static String      DEFAULT_SUBCOMPONENTDELIM   = "&";
    private final static String      DEFAULT_REPETITIONCHAR      = "~";
    private final static String      DEFAULT_ESCCHAR             = "\\";

    /**
     * Kept as strings and passed unchanged to both Hl7v2RepConfiguration and Hl7V2RepConfig.
     */
    private String                   _fieldDelim;
    private String                   _repetitionDelim;
    private String                   _escapeChar;
    private String                   _componentDelim;
    private String                   _subComponentDelim;

    /**
     * Bound to this instance as its configuration builder; cloneNode replaces it so a copy never
     * shares it.
     */
    private AdapterConfigurationCache<Hl7v2RepConfiguration> _configurationCache = new AdapterConfigurationCache<Hl7v2RepConfiguration>(this);

    public Hl7v2RepRuntimeImpl(BaseTypeNode type)
    {
        super(type);
        setRepType((RepTypeNode) type.findType(NodeTypeNumbers.REP_HL7V2));
        // buildConfiguration reads the encoding back through getEncodingOrDefault.
        setEncoding("UTF-8");

        _fieldDelim = DEFAULT_FIELDDELIM;
        _componentDelim = DEFAULT_COMPONENTDELIM;
        _subComponentDelim = DEFAULT_SUBCOMPONENTDELIM;
        _repetitionDelim = DEFAULT_REPETITIONCHAR;
        _escapeChar = DEFAULT_ESCCHAR;
    }

    /**
     * Because this is always true, getRepConfig always sets output of invisible elements to false.
     */
    @Override
    public boolean isOutputOnlyVisibleElements()
    {
        // We always only output visible elements
        return true;
    }

    @Override
    public boolean requiresFullMapValidation()
    {
        return true;
    }

    @Override
    public String getNamespaceUri()
    {
        return Hl7v2RepNode.REP_NAMESPACE_HL7V2;
    }

    @Override
    public boolean isNeedsRootElem()
    {
        return true;
    }

    /**
     * Create an HL7 config from an Avro schema.
     */

    @Override
    public Object buildConfiguration(Schema avroSchema, ExecutionStatusInternal status, boolean isReading)
    {
        // The constructor takes its arguments by position: reorder flag, field, component,
        // sub-component, repetition, escape, encoding, trim. Swapping two delimiter getters would
        // silently swap the delimiters.
        Hl7v2RepConfiguration ioConfiguration = new Hl7v2RepConfiguration(isReorderSegments(), getFieldDelim(), getComponentDelim(),
                getSubComponentDelim(), getRepetitionDelim(), getEscapeChar(), getEncodingOrDefault(), isTrimInput());

        Hl7v2ElemBuilder elemBuilder = new Hl7v2ElemBuilder(avroSchema);

        // The element tree built from the Avro schema becomes the configuration's root element.
        ioConfiguration.setRootElem(elemBuilder.build());

        return ioConfiguration;
    }

    @Override
    public XMLReader getReader(ExecutionStatusInternal results, MapExecutionContextInternal ec, IoRuntime runtime, RuntimeElemNode rootElem)
    {
        try
        {
            RuntimeElemNode recordElement = getRecordElemNode(rootElem, ec);
            // The read schema of the record element, not of the root, drives both the cached
            // configuration and the adapter.
            Schema avroSchema = getReadSchema(recordElement, ec);
            // The final true marks a read; getWriter passes false for the same cache.
            Hl7v2RepConfiguration ioConfiguration = _configurationCache.getOrCreateConfiguration(avroSchema, rootElem, ec
                    .getExecutionStatusInternal(), true);

            return new Hl7v2SaxReaderAdapter(avroSchema, ioConfiguration, ec, runtime);
        }
        catch (Exception e)
        {
            // Failures are recorded on the execution status instead of being thrown, so the caller
            // receives null and must check for it.
            ec.getExecutionStatusInternal().addItem(64, 306, e);
            return null;
        }
    }

    @Override
    public Serializer getWriter(Properties props, MapExecutionContextInternal ec, IoRuntime runtime, RuntimeElemNode rootElem)
    {
        try
        {
            RuntimeElemNode recordElement = getRecordElemNode(rootElem, ec);
            // Uses the write schema, so reader and writer of one runtime can work from different
            // schemas.
            Schema avroSchema = getWriteSchema(recordElement, ec);
            Hl7v2RepConfiguration ioConfiguration = _configurationCache.getOrCreateConfiguration(avroSchema, rootElem, ec
                    .getExecutionStatusInternal(), false);

            Serializer sw = new Hl7v2SaxWriterAdapter(avroSchema, ec.getExecutionStatusInternal(), ec, runtime, ioConfiguration);

            return sw;
        }
        catch (Exception e)
        {
            // Same handling as getReader: the error is recorded and null is returned in place of a
            // Serializer.
            ec.getExecutionStatusInternal().addItem(64, 306, e);
            return null;
        }
    }

    // Writing a rep config
    @Override
    public void doExport(ImportExportContext context) throws IOException
    {
        // The version is written first, and doImportProperties checks it first. The properties
        // follow in the same order the import reads them: reorder, escape, field, component,
        // sub-component, repetition.
        context.exportVersion(NodeTypeNumbers.REP_RUNTIME_HL7V2, CURRENT_VERSION);

        context.exportPropBoolean(isReorderSegments(), Hl7v2RepNode.REORDER_SEGMENTS);
        context.exportPropString(getEscapeChar(), Hl7v2RepNode.ESCAPECHAR);
        context.exportPropString(getFieldDelim(), Hl7v2RepNode.FIELDDELIM);
        context.exportPropString(getComponentDelim(), Hl7v2RepNode.COMPONENTDELIM);
        context.exportPropString(getSubComponentDelim(), Hl7v2RepNode.SUBCOMPONENTDELIM);
        context.exportPropString(getRepetitionDelim(), Hl7v2RepNode.REPETITIONDELIM);

        // The base class properties come after this class's own, in both export and import.
        super.doExport(context);
    }

    @Override
    public void doImportProperties(ImportExportContext context) throws IOException
    {
        context.importVersion(NodeTypeNumbers.REP_RUNTIME_HL7V2, CURRENT_VERSION);

        setReorderSegments(context.importPropBoolean(Hl7v2RepNode.REORDER_SEGMENTS));
        // A delimiter missing from the stored config falls back to its default. For example, an
        // absent FIELDDELIM yields "|" and an absent ESCAPECHAR yields "\".
        setEscapeChar(context.importPropString(Hl7v2RepNode.ESCAPECHAR) != null ? context.importPropString(Hl7v2RepNode.ESCAPECHAR) : DEFAULT_ESCCHAR);
        setFieldDelim(context.importPropString(Hl7v2RepNode.FIELDDELIM) != null ? context.importPropString(Hl7v2RepNode.FIELDDELIM) : DEFAULT_FIELDDELIM);
        setComponentDelim(context.importPropString(Hl7v2RepNode.COMPONENTDELIM) != null ? context.importPropString(Hl7v2RepNode.COMPONENTDELIM)
                : DEFAULT_COMPONENTDELIM);
        setSubComponentDelim(context.importPropString(Hl7v2RepNode.SUBCOMPONENTDELIM) != null ? context.importPropString(Hl7v2RepNode.SUBCOMPONENTDELIM)
                : DEFAULT_SUBCOMPONENTDELIM);
        setRepetitionDelim(context.importPropString(Hl7v2RepNode.REPETITIONDELIM) != null ? context.importPropString(Hl7v2RepNode.REPETITIONDELIM)
                : DEFAULT_REPETITIONCHAR);

        super.doImportProperties(context);
    }

    public String getFieldDelim()
    {
        return _fieldDelim;
    }

    public void setFieldDelim(String fieldDelim)
    {
        _fieldDelim = fieldDelim;
    }

    public boolean isReorderSegments()
    {
        return _reorderSegments;
    }

    public void setReorderSegments(boolean reorderSegments)
    {
        _reorderSegments = reorderSegments;
    }

    public String getRepetitionDelim()
    {
        return _repetitionDelim;
    }

    public void setRepetitionDelim(String repetitionDelim)
    {
        _repetitionDelim = repetitionDelim;
    }

    public String getEscapeChar()
    {
        return _escapeChar;
    }

    public void setEscapeChar(String escapeChar)
    {
        _escapeChar = escapeChar;
    }

    public String getComponentDelim()
    {
        return _componentDelim;
    }

    public void setComponentDelim(String componentDelim)
    {
        _componentDelim = componentDelim;
    }

    public String getSubComponentDelim()
    {
        return _subComponentDelim;
    }

    public void setSubComponentDelim(String subComponentDelim)
    {
        _subComponentDelim = subComponentDelim;
    }

    @Override
    public Object cloneNode(int cloneReason)
    {
        // The clone gets a fresh cache built with newRep. Configurations it builds therefore read
        // the clone's own delimiter settings rather than the source's.
        Hl7v2RepRuntimeImpl newRep = (Hl7v2RepRuntimeImpl) super.cloneNode(cloneReason);
        newRep._configurationCache = new AdapterConfigurationCache<Hl7v2RepConfiguration>(newRep);
        return newRep;
    }

	@Override
	public RepConfigBase getRepConfig() {
		// Holds the same settings as buildConfiguration, plus the pad-output flag.
		// Invisible-element output is the negation of isOutputOnlyVisibleElements, which is always
		// true here.
		return Hl7V2RepConfig.newBuilder()
				.setReorderOutOfOrderSegments(isReorderSegments())
				.setFieldDelimiter(getFieldDelim())
				.setComponentDelimiter(getComponentDelim())
				.setSubcomponentDelimiter(getSubComponentDelim())
				.setRepetitionDelimiter(getRepetitionDelim())
				.setEscapeChar(getEscapeChar())
				.setOutputInvisibleElements(!isOutputOnlyVisibleElements())
				.setTrimInput(isTrimInput())
				.setPadOutput(isPadOutput())
				.build();
	}

}
