// Stand-in for the maker's IO library (org.talend.transform.io.utils), which can't be had; written from this project's callers.
package org.talend.transform.io.utils;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;

/** Conversions of JAXP sources. */
public final class SourceUtils {

    private SourceUtils() {
    }

    /**
     * The InputSource of a stream or SAX source, or one naming the source's system id.
     *
     * @throws IllegalArgumentException for another source without a system id
     */
    public static InputSource sourceToInputSource(Source source) {
        InputSource inputSource = SAXSource.sourceToInputSource(source);
        if (inputSource == null) {
            if (source.getSystemId() == null) {
                throw new IllegalArgumentException("Source cannot be read as a stream: " + source);
            }
            inputSource = new InputSource(source.getSystemId());
        }
        return inputSource;
    }
}
