/*
 * Wraps CsvSaxWriter for the runtime's writer-adapter base, rebuilding the wrapped writer whenever
 * an output target is set. Each setter stores its stream and installs a new CsvSaxWriter built
 * from the record schema, the stored CsvConfiguration and the multipart flag taken from the
 * execution properties. Construction points it at a NullOutputStream so a writer exists before any
 * real output is chosen.
 */
package com.valtano.transform.rep.csv;

import com.valtano.transform.rep.SaxWriterAdapterBase;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.util.NullOutputStream;

import java.io.OutputStream;
import java.io.Writer;

import org.apache.avro.Schema;
import org.talend.transform.io.csv.CsvConfiguration;
import org.talend.transform.io.csv.CsvSaxWriter;
import org.talend.transform.runtime.common.ExecutionPropertiesUtils;

public class CsvSaxWriterAdapter extends SaxWriterAdapterBase<CsvSaxWriter> {

    private OutputStream _outputStream;

    private Writer _writer;

    private CsvConfiguration _config;

    public CsvSaxWriterAdapter(
                               final ExecutionStatusInternal results,
                               final MapExecutionContextInternal mapEc,
                               final IoRuntime ioRuntime,
                               final Schema recordSchema,
                               final CsvConfiguration config) {
        super(recordSchema,results, mapEc, ioRuntime);
        _config = config;
        // _config must be assigned before this call, since setOutputByteStream builds a writer
        // from it.
        this.setOutputByteStream(new NullOutputStream());
    }

    @Override
    public OutputStream getOutputByteStream() {
        return _outputStream;
    }

    @Override
    public Writer getOutputCharStream() {
        return _writer;
    }

    @Override
    public void setOutputByteStream(final OutputStream output) {
        _outputStream = output;
        this.setSaxWriter(new CsvSaxWriter(getSchema(), _outputStream, _config).setMultiPart(isMultiPart()));
    }

    @Override
    public void setOutputCharStream(final Writer writer) {
        _writer = writer;
        // Installs a writer targeting this Writer; the byte stream field is left as it was.
        this.setSaxWriter(new CsvSaxWriter(getSchema(), _writer, _config).setMultiPart(isMultiPart()));
    }

    /**
     * Read each time a writer is built, so a change to the execution properties applies to the
     * next writer created.
     */
    private boolean isMultiPart() {
       return ExecutionPropertiesUtils.isMultiPart( getMapEc().getExecutionProperties());
    }

}
