// Stand-in for the maker's IO library (org.talend.transform.io), which can't be had; written from this project's callers.
package org.talend.transform.io;

import org.xml.sax.SAXException;

/**
 * A read error of a format reader, with the error number, the path of the element being read and
 * the position (line and column, or byte offset) where it was found; -1 when not known.
 */
public class SaxReaderException extends SAXException {

    private static final long serialVersionUID = 1L;

    private final int _errorNum;

    private final String _identifyingPath;

    private final int _lineNumber;

    private final int _columnNumber;

    private final long _offset;

    public SaxReaderException(int errorNum, String message, String identifyingPath, int lineNumber,
            int columnNumber, long offset) {
        super(message);
        _errorNum = errorNum;
        _identifyingPath = identifyingPath;
        _lineNumber = lineNumber;
        _columnNumber = columnNumber;
        _offset = offset;
    }

    public int getErrorNum() {
        return _errorNum;
    }

    public String getIdentifyingPath() {
        return _identifyingPath;
    }

    public int getLineNumber() {
        return _lineNumber;
    }

    public int getColumnNumber() {
        return _columnNumber;
    }

    public long getOffset() {
        return _offset;
    }
}
