/*
 * Adapts the SAP IDocs SAX writer to the runtime's output API. Each output setter records its
 * target and builds a fresh writer over it with the stored configuration and the context's
 * execution properties, replacing any writer installed earlier. The getters only return the
 * recorded targets, and setting one kind of output leaves the other field unchanged.
 */
package com.valtano.transform.rep.idocs;

import com.valtano.transform.rep.SaxWriterAdapterBase;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.func.IoRuntime;

import java.io.OutputStream;
import java.io.Writer;

import org.apache.avro.Schema;
import org.talend.transform.io.idocs.SapIDocsConfiguration;
import org.talend.transform.io.idocs.SapIDocsSaxWriter;

public class SapIDocsSaxWriterAdapter
        extends SaxWriterAdapterBase<SapIDocsSaxWriter>
{
    /**
     * Kept because the writer is built in the setters, not in the constructor.
     */
    private final SapIDocsConfiguration _config;
    private final MapExecutionContextInternal _mapEc;
    private OutputStream _outputStream;
    private Writer _writer;

    /**
     * Instance creation API.
     */
    public SapIDocsSaxWriterAdapter(Schema schemaRoot,
            ExecutionStatusInternal results,
            MapExecutionContextInternal mapEc,
            IoRuntime ioRuntime,
            SapIDocsConfiguration config)
    {
        super(schemaRoot, results, mapEc, ioRuntime);
        _config = config;
        _mapEc = mapEc;
    }

    @Override
    public void setOutputByteStream(OutputStream output)
    {
        _outputStream = output;
        setSaxWriter(new SapIDocsSaxWriter(getSchema(), output,
                _config, _mapEc.getExecutionProperties()));
    }

    @Override
    public OutputStream getOutputByteStream()
    {
        return _outputStream;
    }

    @Override
    public void setOutputCharStream(Writer output)
    {
        _writer = output;
        setSaxWriter(new SapIDocsSaxWriter(getSchema(), output, _config,
                _mapEc.getExecutionProperties()));
    }

    @Override
    public Writer getOutputCharStream()
    {
        return _writer;
    }
}
