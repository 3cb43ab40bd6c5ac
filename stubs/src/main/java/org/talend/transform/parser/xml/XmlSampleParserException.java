// Stand-in for the maker's sample parser library (org.talend.transform.parser.xml), which can't be had; written from this project's callers.
package org.talend.transform.parser.xml;

/**
 * An XML sample that is not well-formed, at a line and column (1-based; -1 when not known).
 */
public class XmlSampleParserException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int _line;

    private final int _column;

    public XmlSampleParserException(String message, int line, int column, Throwable cause) {
        super(message, cause);
        _line = line;
        _column = column;
    }

    public int getLine() {
        return _line;
    }

    public int getColumn() {
        return _column;
    }
}
