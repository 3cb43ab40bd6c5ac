// Stand-in for the maker's IO library (org.talend.transform.io.edi), which can't be had; written from this project's callers.
package org.talend.transform.io.edi;

import org.talend.transform.io.SaxReaderException;

/** An interchange that does not fit its structure or its own control segments. */
public class EdiSaxReaderException extends SaxReaderException {

    private static final long serialVersionUID = 1L;

    public EdiSaxReaderException(int errorNum, String message, String identifyingPath, int lineNumber,
            int columnNumber, long offset) {
        super(errorNum, message, identifyingPath, lineNumber, columnNumber, offset);
    }
}
