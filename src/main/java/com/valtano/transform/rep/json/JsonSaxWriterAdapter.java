/*
 * Adapts a JsonSaxWriter to the SaxWriterAdapterBase output contract, building a new writer each
 * time a byte or character output is set. A byte stream is wrapped in a writer using the runtime's
 * encoding; a character stream is used directly, or standard output when it is null. Each new
 * writer takes its formatting, omission and array-wrapping options from the JsonRepRuntimeImpl.
 * The constructor sets a null byte stream so a writer exists before any real output is chosen.
 */
package com.valtano.transform.rep.json;

import com.valtano.transform.rep.SaxWriterAdapterBase;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.JsonRepRuntimeImpl;
import com.valtano.util.NullOutputStream;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.apache.avro.Schema;
import org.talend.transform.io.json.output.JsonSaxWriter;
import org.talend.transform.io.json.output.JsonSaxWriterCompat;
import org.talend.transform.io.json.output.JsonWriterConfig;

public class JsonSaxWriterAdapter
    extends SaxWriterAdapterBase<JsonSaxWriter>
{

  /**
   * When true this forces pretty output; when false the runtime's own pretty-print setting
   * decides.
   */
  private final boolean _isPrettyPrint;

  private OutputStream _outputStream;

  private Writer _writer;

  private final JsonRepRuntimeImpl _repRuntime;

  public JsonSaxWriterAdapter(Schema recordSchema, boolean pretty,
                             ExecutionStatusInternal results,
                             MapExecutionContextInternal mapEc,
                             IoRuntime ioRuntime, JsonRepRuntimeImpl repRuntime)
  {
    super(recordSchema, results, mapEc, ioRuntime);
    _isPrettyPrint = pretty;
    // Both fields must be assigned before setOutputByteStream below, because it reads the encoding
    // and every writer option from _repRuntime.
    _repRuntime = repRuntime;
    // Set a null output stream
    setOutputByteStream(new NullOutputStream());
  }

  @Override
  public OutputStream getOutputByteStream() {
    return _outputStream;
  }

  @Override
  public Writer getOutputCharStream() {
    // Only setOutputCharStream assigns this, so it stays null if output was given only as a byte
    // stream.
    return _writer;
  }

  @Override
  public void setOutputByteStream(OutputStream out) {
    try {
      _outputStream = out;
      // The wrapping writer is handed to the SAX writer but not kept in _writer.
      Writer writer = new OutputStreamWriter(_outputStream,
                                                     _repRuntime.getEncodingOrDefault());
      setSaxWriter(createSaxWriter(writer, _isPrettyPrint));
    }
    catch (UnsupportedEncodingException e) {
      // The overridden setter cannot declare the checked exception, so an unknown encoding name
      // surfaces unchecked.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void setOutputCharStream(Writer pWriter) {
    _writer = pWriter;
    // If they do not provide a writer default to system out
    if (_writer == null) {
      // This fallback writer uses the platform default charset, not the runtime encoding.
      _writer = new OutputStreamWriter(System.out);
    }
    setSaxWriter(createSaxWriter(_writer, _isPrettyPrint));
  }

  /**
   * Example: pretty false with runtime pretty true gives pretty output; pretty true gives pretty
   * output whatever the runtime says.
   */
  private JsonSaxWriter createSaxWriter(Writer w, boolean prettyPrint) {
    // Use pretty print argument if supplied, otherwise, use repRuntime value
    JsonWriterConfig config = new JsonWriterConfig().
        setPretty(prettyPrint ? prettyPrint : _repRuntime.isWriterPrettyPrint()).
        setIndentCount(_repRuntime.getWriterIndentCount()).
        setDisableArrayWrapping(_repRuntime.isWriterDisableArrayWrapping()).
        setForceArrayWrapping(_repRuntime.isWriterForceArrayWrapping()).
        setBufferCapacity(_repRuntime.getWriterBufferCapacity()).
        setNewlineDelimitedJson(_repRuntime.getWriterNewlineDelimitedJson()).
        setOmitNullValues(_repRuntime.isWriterOmitNullValues()).
        setOmitEmptyValues(_repRuntime.isWriterOmitEmptyValues()).
        setOmitEmptyArrays(_repRuntime.isWriterOmitEmptyArrays()).
        setOmitEmptyObjects(_repRuntime.isWriterOmitEmptyObjects());

    // The compat variant is assignable to JsonSaxWriter, so the caller handles either writer the
    // same way.
    return _repRuntime.isWriterBackwardCompatible() ?
        new JsonSaxWriterCompat(getSchema(), w, config) :
        new JsonSaxWriter(getSchema(), w, config);
  }
}
