// Stand-in for the maker's IO library (org.talend.transform.io.flat), which can't be had; written from this project's callers.
package org.talend.transform.io.flat;

/** A problem of the flat layout of a schema found by {@link FlatElemBuilder}. */
public class FlatElemBuilderError {

    private final int _errorNum;

    private final String _errorText;

    public FlatElemBuilderError(int errorNum, String errorText) {
        _errorNum = errorNum;
        _errorText = errorText;
    }

    public int getErrorNum() {
        return _errorNum;
    }

    public String getErrorText() {
        return _errorText;
    }
}
