// Stand-in for the maker's schema parser library (org.talend.transform.parser), which can't be had; written from this project's callers.
package org.talend.transform.parser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

/** Opens the sources the importers hand to the parsers: a stream source or a path or URL. */
public final class ParserSources {

    private ParserSources() {
    }

    /** The source's system id as an absolute URI (a plain path becomes a file URI); null if none. */
    public static URI uri(Source source) {
        String id = source.getSystemId();
        if (id == null) {
            return null;
        }
        URI uri = id.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*") ? URI.create(id.replace(" ", "%20")) : null;
        return uri != null && uri.isAbsolute() ? uri : new File(id).toURI();
    }

    /** The source's byte stream when it has one, else the content its system id names. */
    public static InputStream open(Source source) throws IOException {
        if (source instanceof StreamSource && ((StreamSource) source).getInputStream() != null) {
            return ((StreamSource) source).getInputStream();
        }
        URI uri = uri(source);
        if (uri == null) {
            throw new IOException("Source without content or system id");
        }
        return uri.toURL().openStream();
    }
}
