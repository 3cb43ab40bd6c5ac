// Stand-in for the maker's IO library (org.talend.transform.io), which can't be had; written from this project's callers.
package org.talend.transform.io;

import org.xml.sax.SAXException;

/**
 * A failure of a {@link SaxWriter}; the cause, if any, is the underlying exception (e.g. an
 * IOException of the output).
 */
public class SaxWriterException extends SAXException {

    private static final long serialVersionUID = 1L;

    public SaxWriterException(String message) {
        super(message);
    }

    public SaxWriterException(Exception cause) {
        super(cause);
    }

    public SaxWriterException(String message, Exception cause) {
        super(message, cause);
    }
}
