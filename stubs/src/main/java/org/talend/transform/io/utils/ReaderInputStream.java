// Stand-in for the maker's IO library (org.talend.transform.io.utils), which can't be had; written from this project's callers.
package org.talend.transform.io.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The bytes of a character stream whose characters each stand for one byte (ISO-8859-1), as a
 * byte-transparent reader gives them ({@link ReaderUtils#getByteBufferedReader}).
 */
public class ReaderInputStream extends InputStream {

    private final Reader _reader;

    public ReaderInputStream(Reader reader) {
        _reader = reader;
    }

    @Override
    public int read() throws IOException {
        int c = _reader.read();
        return c < 0 ? -1 : c & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        char[] buf = new char[len];
        int n = _reader.read(buf, 0, len);
        for (int i = 0; i < n; i++) {
            b[off + i] = (byte) buf[i];
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        _reader.close();
    }
}
