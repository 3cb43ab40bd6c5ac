/*
 * Connects Avro data to the mapping engine in both directions. On input, getReader builds a SAX
 * reader that turns Avro binary records into XML events. On output, getWriter builds a serializer
 * that writes the mapped result as Avro binary. Three settings travel together: the Avro
 * namespace, the raw flag and the byte skip count. Each is held in a field, written and read by
 * doExport and doImportProperties in the same order, and copied into an AvroRepConfig by
 * getRepConfig.
 */
package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.doc.DocRefNode;
import com.valtano.transform.rep.avro.AvroRepNode;
import com.valtano.transform.rep.avro.AvroSaxReaderAdapter;
import com.valtano.transform.rep.avro.AvroSaxReaderLocator;
import com.valtano.transform.rep.avro.AvroSaxWriterAdapter;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.HasRowSupport;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.util.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.avro.AvroSaxReader;
import org.talend.transform.io.config.AvroRepConfig;
import org.talend.transform.io.config.RepConfigBase;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class AvroRepRuntimeImpl extends AdapterRepRuntimeImpl
    implements RepRuntime, HasRowSupport
{
  static private final Logger _log =
      LoggerFactory.getLogger(AvroRepRuntimeImpl.class);

  private static final int CURRENT_VERSION = 1;

  private String _avroNamespace;

  /**
   * When true, the Avro data is written and read without an embedded schema. The writer receives
   * the flag directly, and the reader receives its negation.
   */
  private boolean _raw;

  // Number of bytes to skip at the start of the stream
  private int _skip;

  public AvroRepRuntimeImpl(BaseTypeNode repType)
  {
    super(repType);
    // Narrows the given type to its Avro representation node; the cast assumes findType with
    // REP_AVRO returns a RepTypeNode.
    setRepType((RepTypeNode)repType.findType(NodeTypeNumbers.REP_AVRO));
  }

  @Override
  public boolean requiresFullMapValidation()
  {
    return true;
  }

  @Override
  public String getNamespaceUri()
  {
    return AvroRepNode.REP_NAMESPACE_AVRO;
  }

  @Override
  public boolean isNeedsRootElem()
  {
    return true;
  }

  /**
   * @see com.valtano.transform.runtime.rep.RepRuntime#isUseBinaryStream()
   */
  @Override
  public boolean isUseBinaryStream()
  {
    return true;
  }

  @Override
  public boolean isOutputOnlyVisibleElements()
  {
    return true;
  }

  @Override
  public Class getExpectedSource(MapExecutionContextInternal ec)
  {
    // Any Source is acceptable
    return Source.class;
  }

  @Override
  public XMLReader getReader(ExecutionStatusInternal results,
    MapExecutionContextInternal ec, IoRuntime ioRuntime, RuntimeElemNode rootElem)
    throws SAXException
  {
    try
    {
      RuntimeElemNode recordElem = getRecordElemNode(rootElem, ec);
      Schema avroSchema = getReadSchema(rootElem, ec);
      AvroSaxReader saxReader = null;
      // The reader kind depends on isShowDocument. When it holds, an AvroSaxReaderLocator reads
      // from the referenced document's input stream. Otherwise an AvroSaxReaderAdapter is built
      // with no stream.
      if (isShowDocument(ec, rootElem))
      {
        DocRefNode docRefNode = getDocRefNode(rootElem);
        // Either a missing document reference or a missing stream makes this method return null
        // instead of a reader, so callers must allow for no reader.
        if (docRefNode == null)
        {
          // No data to process
          return null;
        }
        InputStream is = getDocRefNode(rootElem).getInputStream(false);
        if (is == null)
        {
          return null;
        }
        saxReader = new AvroSaxReaderLocator(avroSchema, is, results, ec, ioRuntime);
      }
      else
      {
        saxReader = new AvroSaxReaderAdapter(avroSchema, results, ec, ioRuntime);
      }
      // Tells the reader the element path from the root down to the record element, with both ends
      // included, so it knows where each record begins.
      saxReader.setRecordElementPathToRoot(getPathToAncestorInclusive(rootElem,
          recordElem));
      // TODO - should we come from a configuration for the namespace?
      saxReader.setXmlNamespace(AvroRepNode.REP_NAMESPACE_AVRO);
      saxReader.setXmlNamespacePrefix(ioRuntime.getNamespacePrefix(AvroRepNode.REP_NAMESPACE_AVRO));
      // The reader expects an embedded schema only when raw is off. For example, raw = true gives
      // setStreamSourceHasSchema(false).
      saxReader.setStreamSourceHasSchema(!isAvroSerializeRaw());
      saxReader.setSkip(getSkip());
      return saxReader;
    }
    catch (IOException ex)
    {
      // IOException from the schema and stream lookups is wrapped so the method meets the
      // SAXException-only contract of the reader API.
      throw new SAXException(ex);
    }
  }

  @Override
  public Serializer getWriter(Properties props, MapExecutionContextInternal ec,
    IoRuntime ioRuntime, RuntimeElemNode rootElem)
  {
    try
    {
      // The result will be the binary encoded AVRO
      return new AvroSaxWriterAdapter(getWriteSchema(rootElem, ec), _raw, ec
          .getExecutionStatusInternal(), ec, ioRuntime);
    }
    catch (IOException ex)
    {
      // getWriter declares no checked exceptions, so an IOException from building the write schema
      // is rethrown unchecked.
      throw new RuntimeException(ex);
    }
  }

  /**
   * Returns the avro name space.
   */
  public String getAvroNamespace()
  {
    return _avroNamespace;
  }

  public void setAvroNamespace(String avroNamespace)
  {
    _avroNamespace = avroNamespace;
  }

  public boolean isAvroSerializeRaw()
  {
    return _raw;
  }

  public void setAvroSerializeRaw(boolean raw)
  {
    _raw = raw;
  }

  /**
   * Returns the number of bytes (not items) to skip at the start of the AVRO stream
   */
  public int getSkip()
  {
    return _skip;
  }

  public void setSkip(int skip)
  {
    _skip = skip;
  }

  @Override
  public boolean isSupportsElemQualification()
  {
    return true;
  }

  @Override
  public void doExport(ImportExportContext context)
    throws IOException
  {
    // Properties are written as version, namespace, raw flag, skip, then the superclass
    // properties. doImportProperties reads them in that same order, so any new property needs a
    // matching line in both methods.
    context.exportVersion(NodeTypeNumbers.REP_RUNTIME_AVRO, CURRENT_VERSION);
    context.exportPropString(getAvroNamespace(), AvroRepNode.AVRO_NAMESPACE);
    context.exportPropBoolean(isAvroSerializeRaw(), AvroRepNode.AVRO_SERIALIZE_RAW);
    context.exportPropInt(getSkip(), AvroRepNode.AVRO_SKIP);
    super.doExport(context);
  }

  @Override
  public void doImportProperties(ImportExportContext context)
    throws IOException
  {
    // Checks the stored version against CURRENT_VERSION before reading the Avro properties.
    context.importVersion(NodeTypeNumbers.REP_RUNTIME_AVRO, CURRENT_VERSION);
    setAvroNamespace(context.importPropString(AvroRepNode.AVRO_NAMESPACE));
    setAvroSerializeRaw(context.importPropBoolean(AvroRepNode.AVRO_SERIALIZE_RAW));
    setSkip(context.importPropInt(AvroRepNode.AVRO_SKIP));
    super.doImportProperties(context);
  }

  @Override
  public RepConfigBase getRepConfig()
  {
    // The builder result is cast to the Builder type before chaining. Because
    // isOutputOnlyVisibleElements here returns true, outputInvisibleElements is always set to
    // false.
    return ((AvroRepConfig.Builder)AvroRepConfig.newBuilder()).setAvroNamespace(
        getAvroNamespace()).setSerializedWithoutSchema(isAvroSerializeRaw()).setNumberOfBytesToSkip(
        getSkip()).setOutputInvisibleElements(!isOutputOnlyVisibleElements()).build();
  }

}
