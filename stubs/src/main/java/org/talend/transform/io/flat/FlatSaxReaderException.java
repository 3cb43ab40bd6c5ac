// Stand-in for the maker's IO library (org.talend.transform.io.flat), which can't be had; written from this project's callers.
package org.talend.transform.io.flat;

import org.talend.transform.io.SaxReaderException;

/** Flat data that does not match its layout, with the element path and the position. */
public class FlatSaxReaderException extends SaxReaderException {

    private static final long serialVersionUID = 1L;

    public FlatSaxReaderException(int errorNum, String message, String identifyingPath, int lineNumber,
            int columnNumber, long offset) {
        super(errorNum, message, identifyingPath, lineNumber, columnNumber, offset);
    }
}
