// Stand-in for the maker's IO library (org.talend.transform.io.csv), which can't be had; written from this project's callers.
package org.talend.transform.io.csv;

/**
 * The settings of the CSV reader and writer. Characters that are null are not used (no quote, no
 * escape, no comments); the delimiter is the real (unescaped) string.
 */
public class CsvConfiguration {

    private final boolean _skipHeaderReading;

    private final boolean _skipHeaderWriting;

    private final boolean _generateDefaultHeader;

    /** Prefix of the generated header names (Col1, Col2...). */
    final String _defaultHeader;

    private final String _delimiter;

    private final Character _quoteChar;

    private final CsvQuoteMode _quoteMode;

    boolean _skipComment;

    private final Character _commentStart;

    private final Character _escape;

    private boolean _ignoreEmptyLines;

    private final boolean _ignoreSurroundingSpaces;

    private final String _recordSeparator;

    /** A value read as this string is left out; written for a value that is missing. */
    final String _nullString;

    private final boolean _trim;

    /** Each record ends with a delimiter. */
    final boolean _trailingDelimiter;

    /** A record with fewer values than columns is not reported. */
    final boolean _allowMissingValues;

    /** A record with more values than columns is not reported (the extra values are dropped). */
    final boolean _allowExtraValues;

    private final String _charsetName;

    public CsvConfiguration(boolean skipHeaderReading, boolean skipHeaderWriting,
            boolean generateDefaultHeader, String defaultHeader, String delimiter, Character quoteChar,
            CsvQuoteMode quoteMode, boolean skipComment, Character commentStart, Character escape,
            boolean ignoreEmptyLines, boolean ignoreSurroundingSpaces, String recordSeparator,
            String nullString, boolean trim, boolean trailingDelimiter, boolean allowMissingValues,
            boolean allowExtraValues, String charsetName) {
        _skipHeaderReading = skipHeaderReading;
        _skipHeaderWriting = skipHeaderWriting;
        _generateDefaultHeader = generateDefaultHeader;
        _defaultHeader = defaultHeader == null || defaultHeader.isEmpty() ? "Col" : defaultHeader;
        _delimiter = delimiter == null || delimiter.isEmpty() ? "," : delimiter;
        _quoteChar = quoteChar;
        _quoteMode = quoteMode == null ? CsvQuoteMode.MINIMAL : quoteMode;
        _skipComment = skipComment;
        _commentStart = commentStart;
        _escape = escape;
        _ignoreEmptyLines = ignoreEmptyLines;
        _ignoreSurroundingSpaces = ignoreSurroundingSpaces;
        _recordSeparator = recordSeparator == null || recordSeparator.isEmpty() ? System.lineSeparator() : recordSeparator;
        _nullString = nullString;
        _trim = trim;
        _trailingDelimiter = trailingDelimiter;
        _allowMissingValues = allowMissingValues;
        _allowExtraValues = allowExtraValues;
        _charsetName = charsetName == null || charsetName.isEmpty() ? "UTF-8" : charsetName;
    }

    public boolean isSkipHeaderReading() {
        return _skipHeaderReading;
    }

    public boolean isSkipHeaderWriting() {
        return _skipHeaderWriting;
    }

    public boolean isGenerateDefaultHeader() {
        return _generateDefaultHeader;
    }

    public String getDelimiter() {
        return _delimiter;
    }

    public Character getQuoteChar() {
        return _quoteChar;
    }

    public CsvQuoteMode getQuoteMode() {
        return _quoteMode;
    }

    /** When set (the default), lines starting with the comment character are skipped on reading. */
    public void setSkipComment(boolean skipComment) {
        _skipComment = skipComment;
    }

    public Character getCommentStart() {
        return _commentStart;
    }

    public Character getEscape() {
        return _escape;
    }

    public boolean isIgnoreEmptyLines() {
        return _ignoreEmptyLines;
    }

    public void setIgnoreEmptyLines(boolean ignoreEmptyLines) {
        _ignoreEmptyLines = ignoreEmptyLines;
    }

    public boolean isIgnoreSurroundingSpaces() {
        return _ignoreSurroundingSpaces;
    }

    /** The separator written after each record; reading accepts CR LF, LF and CR. */
    public String getRecordSeparator() {
        return _recordSeparator;
    }

    public boolean isTrim() {
        return _trim;
    }

    public String getCharsetName() {
        return _charsetName;
    }
}
