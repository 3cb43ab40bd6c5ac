// Stand-in for the maker's IO library (org.talend.transform.io.config), which can't be had; written from this project's callers.
package org.talend.transform.io.config;

/** Which CSV fields are written between quotes. */
public enum QuoteMode {
    /** Every field. */
    ALL,
    /** Only fields holding the delimiter, the quote or a newline. */
    MINIMAL,
    /** Every field that is not a number. */
    NON_NUMERIC,
    /** No field; special characters are escaped. */
    NEVER
}
