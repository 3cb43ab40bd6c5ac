// Stand-in for the maker's IO library (org.talend.transform.io.utils), which can't be had; written from this project's callers.
package org.talend.transform.io.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Writes each byte to a character stream as the character of the same code (ISO-8859-1), so the
 * bytes come back unchanged through {@link ReaderInputStream}.
 */
public class WriterOutputStream extends OutputStream {

    private final Writer _writer;

    public WriterOutputStream(Writer writer) {
        _writer = writer;
    }

    @Override
    public void write(int b) throws IOException {
        _writer.write(b & 0xFF);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        char[] buf = new char[len];
        for (int i = 0; i < len; i++) {
            buf[i] = (char) (b[off + i] & 0xFF);
        }
        _writer.write(buf);
    }

    @Override
    public void flush() throws IOException {
        _writer.flush();
    }

    @Override
    public void close() throws IOException {
        _writer.close();
    }
}
