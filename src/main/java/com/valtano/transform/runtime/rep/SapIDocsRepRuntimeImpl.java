/*
 * Runtime representation for SAP IDoc data. It holds the IDoc, CIM and message type names plus two
 * trailing-field trim flags, and turns them into an SapIDocsConfiguration that is handed to a SAX
 * reader adapter for input or a writer adapter for output. Both paths first fetch an Avro schema
 * for the root element from inherited helpers, and on an IOException they record the error on the
 * execution status and return null. The same settings are persisted under a version number by
 * doExport and doImportProperties, and are also exposed as an SapIDocsRepConfig.
 */
package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.idocs.SapIDocsIDocProperties;
import com.valtano.transform.rep.idocs.SapIDocsRepNode;
import com.valtano.transform.rep.idocs.SapIDocsSaxReaderAdapter;
import com.valtano.transform.rep.idocs.SapIDocsSaxWriterAdapter;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.util.Serializer;

import java.io.IOException;
import java.util.Properties;

import org.apache.avro.Schema;
import org.talend.transform.io.config.RepConfigBase;
import org.talend.transform.io.config.SapIDocsRepConfig;
import org.talend.transform.io.idocs.SapIDocsConfiguration;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SapIDocsRepRuntimeImpl extends AdapterRepRuntimeImpl implements
    RepRuntime, SapIDocsIDocProperties
{
  /**
   * Version written by doExport; doImportProperties reads the type names only from version 1 on
   * and the trim flags only from version 2 on.
   */
  private static final int CURRENT_VERSION = 2;

  public static final String ENCODING = "UTF-8";

  private String _idoctyp;

  private String _cimtyp;

  private String _mestyp;

  /**
   * These defaults are kept when an imported record is older than version 2, since the trim flags
   * are then not read.
   */
  private boolean _trimTrailingEmptyFields = true;

  private boolean _trimTrailingZeroFields = false;
  
  public SapIDocsRepRuntimeImpl(BaseTypeNode parent)
  {
    super(parent);
    // Ties this runtime to the IDoc rep type found through the parent, and starts with UTF-8 so
    // getEncoding and both built configurations carry it unless it is set again.
    setRepType((RepTypeNode) parent.findType(NodeTypeNumbers.REP_IDOCS));
    setEncoding(ENCODING);
  }

  public boolean isNeedsRootElem()
  {
    return true;
  }

  /**
   * IDocs are read and written whole, one root element each, so the root is the record.
   */
  @Override
  public RuntimeElemNode calcRecord(RuntimeElemNode elemNode)
  {
    return elemNode;
  }

  public XMLReader getReader(ExecutionStatusInternal status,
    MapExecutionContextInternal ec, IoRuntime ioRuntime, RuntimeElemNode rootElem)
      throws SAXException
  {
    SapIDocsSaxReaderAdapter reader;
    try
    {
      // The schema is fetched first because both the configuration call and the reader adapter
      // take it as an argument.
      Schema schema = getReadSchema(rootElem, ec);
      SapIDocsConfiguration config = getSapIDocsConfiguration(schema, rootElem,
        ec.getExecutionStatusInternal());
      reader = new SapIDocsSaxReaderAdapter(rootElem, schema, status, ec, ioRuntime,
          config);
      // The reader emits elements in the IDoc namespace, using whatever prefix the I/O runtime has
      // bound to that namespace.
      reader.setXmlNamespace(SapIDocsRepNode.REP_NAMESPACE_IDOCS);
      reader.setXmlNamespacePrefix(ioRuntime.getNamespacePrefix(SapIDocsRepNode.REP_NAMESPACE_IDOCS));
    }
    catch (IOException e)
    {
      // On an IOException the error is recorded on the execution status and callers get a null
      // reader rather than an exception.
      StatusItemInternal si = (StatusItemInternal) ec.getExecutionStatusInternal().addItem(
        64, 306, e);
      return null;
    }

    return reader;
  }

  public Serializer getWriter(Properties outputProps,
    MapExecutionContextInternal ec, IoRuntime ioRuntime, RuntimeElemNode rootElem)
  {
    try
    {
      Schema schema = getWriteSchema(rootElem, ec);
      SapIDocsConfiguration config = getSapIDocsConfiguration(schema, rootElem,
        ec.getExecutionStatusInternal());
      // Unlike the reader, the writer adapter gets no root element and takes its status from the
      // execution context.
      return new SapIDocsSaxWriterAdapter(schema, 
              ec.getExecutionStatusInternal(), ec, ioRuntime, config);
    }
    catch (IOException e)
    {
      StatusItemInternal si = (StatusItemInternal) ec.getExecutionStatusInternal().addItem(
        64, 306, e);
      return null;
    }
  }

  protected SapIDocsConfiguration getSapIDocsConfiguration(Schema schema,
      RuntimeElemNode rootElem, ExecutionStatusInternal status)
  {
    // Copies the current field values into a fresh configuration on each call, so later setter
    // calls affect only readers and writers created afterwards.
    return new SapIDocsConfiguration().setCimtyp(getCimtyp())
        .setIdoctyp(getIdoctyp()).setMestyp(getMestyp())
        .setEncoding(getEncoding())
        .setTrimTrailingEmptyFields(isTrimTrailingEmptyFields())
        .setTrimTrailingZeroFields(isTrimTrailingZeroFields());
  }

  @Override
  public String getNamespaceUri()
  {
    return SapIDocsRepNode.REP_NAMESPACE_IDOCS;
  }

  public boolean isProvidesDateConverter()
  {
    return true;
  }

  public boolean requiresFullMapValidation()
  {
    return true;
  }

  @Override
  public void doExport(ImportExportContext iec) throws IOException
  {
    // Own properties are written before the superclass's, and doImportProperties reads them back
    // in the same order before delegating to the superclass.
    iec.exportVersion(NodeTypeNumbers.REP_RUNTIME_IDOCS, CURRENT_VERSION);
    iec.exportPropString(getIdoctyp(), SapIDocsRepNode.IDOCTYP);
    iec.exportPropString(getCimtyp(), SapIDocsRepNode.CIMTYP);
    iec.exportPropString(getMestyp(), SapIDocsRepNode.MESTYP);
    iec.exportPropBoolean(isTrimTrailingEmptyFields(), SapIDocsRepNode.IS_TRIM_TRAILING_EMPTY_FIELDS);
    iec.exportPropBoolean(isTrimTrailingZeroFields(), SapIDocsRepNode.IS_TRIM_TRAILING_ZERO_FIELDS);

    super.doExport(iec);
  }

  @Override
  public void doImportProperties(ImportExportContext iec) throws IOException
  {
    int version = iec.importVersion(NodeTypeNumbers.REP_RUNTIME_IDOCS,
      CURRENT_VERSION);
    // Example: a record exported at version 1 restores the three type names but leaves the trim
    // flags at their defaults, true and false.
    if (version >= 1)
    {
      setIdoctyp(iec.importPropString(SapIDocsRepNode.IDOCTYP));
      setCimtyp(iec.importPropString(SapIDocsRepNode.CIMTYP));
      setMestyp(iec.importPropString(SapIDocsRepNode.MESTYP));
    }
    if (version >= 2)
    {
      setTrimTrailingEmptyFields(iec.importPropBoolean(SapIDocsRepNode.IS_TRIM_TRAILING_EMPTY_FIELDS));
      setTrimTrailingZeroFields(iec.importPropBoolean(SapIDocsRepNode.IS_TRIM_TRAILING_ZERO_FIELDS));
    }
    super.doImportProperties(iec);
  }

  @Override
  public String getIdoctyp()
  {
    return _idoctyp;
  }

  @Override
  public void setIdoctyp(String idoctyp)
  {
    _idoctyp = idoctyp;
  }

  @Override
  public String getCimtyp()
  {
    return _cimtyp;
  }

  @Override
  public void setCimtyp(String cimtyp)
  {
    _cimtyp = cimtyp;
  }

  @Override
  public String getMestyp()
  {
    return _mestyp;
  }

  @Override
  public void setMestyp(String mestyp)
  {
    _mestyp = mestyp;
  }

  public boolean isTrimTrailingEmptyFields()
  {
    return _trimTrailingEmptyFields;
  }

  public void setTrimTrailingEmptyFields(boolean trimTrailingEmptyFields)
  {
    _trimTrailingEmptyFields = trimTrailingEmptyFields;
  }

  public boolean isTrimTrailingZeroFields()
  {
    return _trimTrailingZeroFields;
  }

  public void setTrimTrailingZeroFields(boolean trimTrailingZeroFields)
  {
    _trimTrailingZeroFields = trimTrailingZeroFields;
  }

  @Override
  public RepConfigBase getRepConfig()
  {
    // Carries the same settings as getSapIDocsConfiguration plus padding and visibility; the
    // visibility flag is inverted, so isOutputOnlyVisibleElements true gives
    // outputInvisibleElements false.
    return SapIDocsRepConfig.newBuilder()
          .setCimtyp(getCimtyp())
          .setEncoding(getEncoding())
          .setIdoctyp(getIdoctyp())
          .setMestyp(getMestyp())
          .setTrimTrailingEmptyFields(isTrimTrailingEmptyFields())
          .setTrimTrailingZeroFields(isTrimTrailingZeroFields())
          .setOutputInvisibleElements(!isOutputOnlyVisibleElements())
          .setPadOutput(isPadOutput())
          .build();
  }
  
}
