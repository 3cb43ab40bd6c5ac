// Stand-in for the maker's IO library (org.talend.transform.io.csv), which can't be had; written from this project's callers.
package org.talend.transform.io.csv;

/**
 * Which CSV values are written between quotes; the code is the int the CSV representation stores.
 * NONE also turns quote recognition off when reading.
 */
public enum CsvQuoteMode {
    /** Only values holding the delimiter, the quote, a newline or the comment start. */
    MINIMAL(0),
    /** Every value. */
    ALL(1),
    /** Every value that is not a number. */
    NON_NUMERIC(2),
    /** No value; special characters are escaped. */
    NEVER(3),
    /** No quoting at all, neither read nor written; special characters are escaped. */
    NONE(4);

    private final int _code;

    CsvQuoteMode(int code) {
        _code = code;
    }

    public int getCode() {
        return _code;
    }

    /** The mode of the code; MINIMAL for an unknown code. */
    public static CsvQuoteMode getQuoteMode(int code) {
        for (CsvQuoteMode mode : values()) {
            if (mode._code == code) {
                return mode;
            }
        }
        return MINIMAL;
    }
}
