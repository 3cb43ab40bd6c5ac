/*
 * Writes SAX document events as COBOL by delegating to a CobolSaxWriter built from the root schema
 * and the COBOL configuration. Every change of output target, byte or character, rebuilds that
 * writer around the new stream.
 */
package com.valtano.transform.rep.cobol;

import com.valtano.transform.rep.SaxWriterAdapterBase;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.util.NullOutputStream;

import java.io.OutputStream;
import java.io.Writer;

import org.apache.avro.Schema;
import org.talend.transform.io.cobol.CobolConfiguration;
import org.talend.transform.io.cobol.CobolSaxWriter;
import org.talend.transform.io.utils.WriterOutputStream;

/**
 * Adapter to write sax document as COBOL.
 */
public class CobolSaxWriterAdapter extends SaxWriterAdapterBase<CobolSaxWriter>
  {
  /** The actual target for the content. */
  protected OutputStream _outputStream;

  private final CobolConfiguration _config;

  public CobolSaxWriterAdapter (Schema rootSchema, ExecutionStatusInternal results, MapExecutionContextInternal mapEc, IoRuntime ioRuntime, CobolConfiguration config)
    {
    super(rootSchema, results, mapEc, ioRuntime);
    _config = config;
    // Gives the adapter a writer before any real target is set; _config must already be assigned
    // because setOutputByteStream reads it.
    setOutputByteStream(new NullOutputStream());
    }

  @Override
  public void setOutputByteStream (OutputStream output)
    {
    _outputStream = output;
    // The field is set first so getOutputByteStream reports the stream this writer uses.
    setSaxWriter(new CobolSaxWriter(getSchema(), _outputStream, this._config));
    }

  @Override
  public OutputStream getOutputByteStream ()
    {
    return _outputStream;
    }

  @Override
  public void setOutputCharStream (Writer output)
    {
    // Character targets end up as a byte-stream wrapper, so getOutputCharStream still returns null
    // afterwards.
    setOutputByteStream(new WriterOutputStream(output));
    }

  @Override
  public Writer getOutputCharStream ()
    {
    return null;
    }

  }
