// Stand-in for the maker's IO library (org.talend.transform.io.config), which can't be had; written from this project's callers.
package org.talend.transform.io.config;

/**
 * The record separator of a text representation. The order is the one of the stored newline type
 * codes (0 platform, 1 user specified, 2 Windows, 3 Unix, 4 Mac).
 */
public enum NewLineType {
    PLATFORM(System.lineSeparator()), USER_SPECIFIED(null), WINDOWS("\r\n"), UNIX("\n"), MAC("\r");

    private final String _newLine;

    NewLineType(String newLine) {
        _newLine = newLine;
    }

    /** The separator, or null for USER_SPECIFIED, whose separator the config holds. */
    public String getNewLine() { return _newLine; }
}
