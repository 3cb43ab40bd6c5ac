/*
 * Chooses the Avro SAX writer that the base adapter drives. A byte stream gets a raw writer or a
 * file writer depending on the raw flag fixed at construction. An object result gets an object
 * writer that fills a list. Each setter replaces the current writer, so the last target set
 * decides where output goes. Character output is not supported: the getter returns null and the
 * setter does nothing.
 */
package com.valtano.transform.rep.avro;

import com.valtano.transform.rep.SaxWriterAdapterBase;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.util.NullOutputStream;

import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;

import org.apache.avro.Schema;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.avro.AbstractAvroSaxWriter;
import org.talend.transform.io.avro.AvroSaxFileWriter;
import org.talend.transform.io.avro.AvroSaxObjectWriter;
import org.talend.transform.io.avro.AvroSaxRawWriter;
import org.talend.transform.runtime.api.JavaObjectResult;

public class AvroSaxWriterAdapter extends SaxWriterAdapterBase<AbstractAvroSaxWriter> {
  private final boolean _isRaw;
  protected OutputStream _outputStream;

  public AvroSaxWriterAdapter(Schema recordSchema, boolean isRaw, ExecutionStatusInternal ec,
      MapExecutionContextInternal mapEc, IoRuntime runtime) {
    super(recordSchema, ec, mapEc, runtime);
    _isRaw = isRaw;
    // A NullOutputStream target means a writer exists from the start and output is discarded until
    // a real stream is set.
    setOutputByteStream(new NullOutputStream());
  }

  @Override
  public OutputStream getOutputByteStream() {
    return _outputStream;
  }

  @Override
  public Writer getOutputCharStream() {
    return null;
  }

  @Override
  public void setOutputByteStream(OutputStream os) { 
    // The field must be assigned first, because setWriter passes _outputStream to the writer and
    // not its own parameter.
    _outputStream = os;
    setSaxWriter(setWriter(os));
  }

  @Override
  public void setOutputCharStream(Writer w) {
    // Character writers are ignored, and the current byte or object writer stays in place.
    return;
  }

  /**
   * If the result does not have a result object, it is created
   */
  @Override
  public void setObjectResult(ObjectResult result) {
    // An existing object is kept and written into, and a missing one is replaced with an empty
    // ArrayList so the writer has somewhere to put records.
    if (result.getObject() == null) {
      result.setObject(new ArrayList<>());
    }
    setSaxWriter(new AvroSaxObjectWriter(getSchema(), result));
  }

  /**
   * If the result does not have a result object, it is created
   */
  @Override
  public void setJavaObjectResult(JavaObjectResult result) {
    // The list is created on the caller's JavaObjectResult, and that same object reference is
    // handed to a new ObjectResult, so the caller finds the records in its own result.
    if (result.getObject() == null) {
      result.setObject(new ArrayList<>());
    }
    setObjectResult(new ObjectResult(result.getObject()));
  }

  private AbstractAvroSaxWriter setWriter(OutputStream os) {
    // _isRaw, set in the constructor, selects AvroSaxRawWriter; otherwise AvroSaxFileWriter is
    // used, both over the current stream.
    if (_isRaw) {
      return new AvroSaxRawWriter(getSchema(), _outputStream);
    } else {
      return new AvroSaxFileWriter(getSchema(), _outputStream);
    }
  }
}
