// Stand-in for the maker's IO library (org.talend.transform.io), which can't be had; written from this project's callers.
package org.talend.transform.io;

import org.xml.sax.SAXParseException;

/**
 * Carries a {@link SaxReaderException} through an ErrorHandler, which only takes SAXParseException.
 */
public class SaxParseReaderException extends SAXParseException {

    private static final long serialVersionUID = 1L;

    private final SaxReaderException _readerException;

    public SaxParseReaderException(SaxReaderException readerException, String systemId) {
        super(readerException.getMessage(), null, systemId, readerException.getLineNumber(),
                readerException.getColumnNumber(), readerException);
        _readerException = readerException;
    }

    public SaxReaderException getReaderException() {
        return _readerException;
    }
}
