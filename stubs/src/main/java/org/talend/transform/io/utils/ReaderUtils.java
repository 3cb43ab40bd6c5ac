// Stand-in for the maker's IO library (org.talend.transform.io.utils), which can't be had; written from this project's callers.
package org.talend.transform.io.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.stream.StreamSource;

/** Buffered character readers over the inputs of the representations. */
public final class ReaderUtils {

    private ReaderUtils() {
    }

    /** Decodes the stream with the encoding, UTF-8 when it is null or empty. */
    public static BufferedReader getBufferedReader(InputStream is, String encoding) {
        Charset cs = encoding == null || encoding.isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        return new BufferedReader(new InputStreamReader(is, cs));
    }

    /**
     * The source's reader, or its byte stream (else the stream opened from its system id) decoded
     * with the encoding; null when the source has none of them.
     */
    public static BufferedReader getBufferedReader(StreamSource source, String encoding) throws IOException {
        if (source.getReader() != null) {
            return new BufferedReader(source.getReader());
        }
        InputStream is = getInputStream(source);
        return is == null ? null : getBufferedReader(is, encoding);
    }

    /**
     * Like getBufferedReader, but each byte is read as the character of the same code
     * (ISO-8859-1), for binary data.
     */
    public static BufferedReader getByteBufferedReader(StreamSource source) throws IOException {
        return getBufferedReader(source, StandardCharsets.ISO_8859_1.name());
    }

    private static InputStream getInputStream(StreamSource source) throws IOException {
        if (source.getInputStream() != null) {
            return source.getInputStream();
        }
        return source.getSystemId() == null ? null : new URL(source.getSystemId()).openStream();
    }
}
