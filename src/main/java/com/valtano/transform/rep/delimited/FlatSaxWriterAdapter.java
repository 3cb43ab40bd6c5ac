/*
 * Adapts the flat SAX writer to the shared SAX writer adapter base. Each call that sets a byte or
 * character stream wraps the stream in a new FlatSaxWriterOutput. It then installs a fresh
 * FlatSaxWriter built from the schema and the stored configuration. The stream getters read from
 * whichever output was set last, so a setter must be called before them.
 */
package com.valtano.transform.rep.delimited;

import com.valtano.transform.rep.SaxWriterAdapterBase;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.func.IoRuntime;

import java.io.OutputStream;
import java.io.Writer;

import org.apache.avro.Schema;
import org.talend.transform.io.flat.FlatConfiguration;
import org.talend.transform.io.flat.FlatSaxWriter;
import org.talend.transform.io.flat.FlatSaxWriterOutput;

public class FlatSaxWriterAdapter extends SaxWriterAdapterBase<FlatSaxWriter> {

    private final FlatConfiguration _config;
    /**
     * Stays null until a setter runs, and each setter call replaces it, so the most recent setter
     * wins.
     */
    private FlatSaxWriterOutput _output;

    public FlatSaxWriterAdapter(Schema schema, ExecutionStatusInternal results,
            MapExecutionContextInternal mapEc, IoRuntime ioRuntime,
            FlatConfiguration config) {
        super(schema, results, mapEc, ioRuntime);
        _config = config;
    }

    @Override
    public void setOutputByteStream(OutputStream outputStream) {
        _output = new FlatSaxWriterOutput(outputStream);
        // The writer is built only after the output exists so that it writes to the new sink, and
        // it replaces any writer installed earlier.
        setSaxWriter(new FlatSaxWriter(getSchema(), _output, _config));
    }

    @Override
    public OutputStream getOutputByteStream() {
        return _output.getOutputStream();
    }

    @Override
    public void setOutputCharStream(Writer writer) {
        _output = new FlatSaxWriterOutput(writer);
        // Mirrors the byte-stream setter, with the configuration passed through unchanged.
        setSaxWriter(new FlatSaxWriter(getSchema(), _output, _config));
    }

    @Override
    public Writer getOutputCharStream() {
        return _output.getWriter();
    }

}
