/*
 * Binds an HL7 v2 SAX writer to whichever output stream the runtime supplies. Each setter stores
 * its stream and builds a new Hl7v2SaxWriter over it, using the schema and the configuration given
 * at construction. The writer is registered through setSaxWriter, so the latest setter call
 * decides where output goes. The other stream field keeps its old value.
 */
package com.valtano.transform.rep.hl7v2;

import com.valtano.transform.rep.SaxWriterAdapterBase;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.func.IoRuntime;

import java.io.OutputStream;
import java.io.Writer;

import org.apache.avro.Schema;
import org.talend.transform.io.hl7v2.Hl7v2RepConfiguration;
import org.talend.transform.io.hl7v2.Hl7v2SaxWriter;

public class Hl7v2SaxWriterAdapter extends SaxWriterAdapterBase<Hl7v2SaxWriter> {
    private OutputStream _outputStream;
  private Writer _writer;
  private Hl7v2RepConfiguration _configuration;

  public Hl7v2SaxWriterAdapter(Schema recordSchema, ExecutionStatusInternal results, MapExecutionContextInternal mapEc, IoRuntime ioRuntime, Hl7v2RepConfiguration configuration) {
    super(recordSchema, results, mapEc, ioRuntime);
    // Kept for the writers built later in the stream setters.
    _configuration = configuration;
  }

  @Override
  public Writer getOutputCharStream()  {
    return _writer;
  }

  @Override
  public void setOutputByteStream(OutputStream outputStream) {
    _outputStream = outputStream;
    // Replaces any writer built by an earlier setter call, including one over a character stream.
    setSaxWriter(new Hl7v2SaxWriter(getSchema(), _configuration, _outputStream));
  }

  @Override
  public OutputStream getOutputByteStream()  {
    return _outputStream;
  }

  @Override
  public void setOutputCharStream(java.io.Writer writer) {
    _writer = writer;
    setSaxWriter(new Hl7v2SaxWriter(getSchema(), _configuration, _writer));
  }
}
