// Stand-in for the maker's JSON sample parser library (org.talend.transform.org.json), which can't be had; written from this project's callers.
package org.talend.transform.org.json;

/**
 * A syntax error in a JSON sample, at a line and column (1-based).
 */
public class JSONTokenerException extends JSONException {

    private static final long serialVersionUID = 1L;

    private final long _line;

    private final long _column;

    public JSONTokenerException(String message, long line, long column, Throwable cause) {
        super(message, cause);
        _line = line;
        _column = column;
    }

    public long getLine() {
        return _line;
    }

    public long getColumn() {
        return _column;
    }
}
