// Stand-in for the maker's IO library (org.talend.transform.io), which can't be had; written from this project's callers.
package org.talend.transform.io;

/**
 * A warning or error that a {@link SaxWriter} reports to its {@link SaxWriterErrorHandler} and
 * then goes on writing.
 */
public class SaxWriterError {

    private final int _number;

    private final String _message;

    public SaxWriterError(int number, String message) {
        _number = number;
        _message = message;
    }

    public int getNumber() {
        return _number;
    }

    public String getMessage() {
        return _message;
    }

    @Override
    public String toString() {
        return _number + ": " + _message;
    }
}
