// Stand-in for the maker's IO library (org.talend.transform.io.flat), which can't be had; written from this project's callers.
package org.talend.transform.io.flat;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** The output of a {@link FlatSaxWriter}: a byte stream or a character writer. */
public class FlatSaxWriterOutput {

    private final OutputStream _outputStream;

    private final Writer _writer;

    public FlatSaxWriterOutput(OutputStream outputStream) {
        _outputStream = outputStream;
        _writer = null;
    }

    public FlatSaxWriterOutput(Writer writer) {
        _outputStream = null;
        _writer = writer;
    }

    public OutputStream getOutputStream() {
        return _outputStream;
    }

    public Writer getWriter() {
        return _writer;
    }

    /** The writer, or the byte stream encoded in the charset (UTF-8 when null). */
    Writer toWriter(String charsetName) {
        return _writer != null ? _writer : new OutputStreamWriter(_outputStream,
                charsetName == null ? StandardCharsets.UTF_8 : Charset.forName(charsetName));
    }
}
