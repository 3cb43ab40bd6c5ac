// Stand-in for the maker's IO library (org.talend.transform.io.cobol), which can't be had; written from this project's callers.
package org.talend.transform.io.cobol;

import org.talend.transform.io.SaxReaderException;

/** COBOL data that does not match its copybook layout, with the element path and the byte offset. */
public class CobolSaxReaderException extends SaxReaderException {

    private static final long serialVersionUID = 1L;

    public CobolSaxReaderException(int errorNum, String message, String identifyingPath, long offset) {
        super(errorNum, message, identifyingPath, -1, -1, offset);
    }
}
