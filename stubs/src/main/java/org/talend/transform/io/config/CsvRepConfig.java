// Stand-in for the maker's IO library (org.talend.transform.io.config), which can't be had; written from this project's callers.
package org.talend.transform.io.config;

/**
 * The settings of the CSV representation; unset strings stay null so the reader's defaults apply.
 */
public class CsvRepConfig extends RepConfigBase<CsvRepConfig> {

    private boolean _skipHeaderReading;

    private boolean _skipHeaderWriting;

    private boolean _generateDefaultHeader;

    private String _defaultHeader;

    private String _delimiter;

    private String _quoteCharacter;

    private QuoteMode _quoteMode;

    private String _commentStartCharacter;

    private String _escapeCharacter;

    private boolean _ignoreSurroundingSpaces;

    private boolean _ignoreEmptyLines;

    private NewLineType _newLineType;

    private String _newLine;

    private boolean _trim;

    public static CsvRepConfig newBuilder() {
        return new CsvRepConfig();
    }

    public CsvRepConfig setSkipHeaderReading(boolean skipHeaderReading) { _skipHeaderReading = skipHeaderReading; return self(); }

    public CsvRepConfig setSkipHeaderWriting(boolean skipHeaderWriting) { _skipHeaderWriting = skipHeaderWriting; return self(); }

    public CsvRepConfig setGenerateDefaultHeader(boolean generateDefaultHeader) { _generateDefaultHeader = generateDefaultHeader; return self(); }

    public CsvRepConfig setDefaultHeader(String defaultHeader) { _defaultHeader = defaultHeader; return self(); }

    public CsvRepConfig setDelimiter(String delimiter) { _delimiter = delimiter; return self(); }

    public CsvRepConfig setQuoteCharacter(String quoteCharacter) { _quoteCharacter = quoteCharacter; return self(); }

    public CsvRepConfig setQuoteMode(QuoteMode quoteMode) { _quoteMode = quoteMode; return self(); }

    public CsvRepConfig setCommentStartCharacter(String commentStartCharacter) { _commentStartCharacter = commentStartCharacter; return self(); }

    public CsvRepConfig setEscapeCharacter(String escapeCharacter) { _escapeCharacter = escapeCharacter; return self(); }

    public CsvRepConfig setIgnoreSurroundingSpaces(boolean ignoreSurroundingSpaces) { _ignoreSurroundingSpaces = ignoreSurroundingSpaces; return self(); }

    public CsvRepConfig setIgnoreEmptyLines(boolean ignoreEmptyLines) { _ignoreEmptyLines = ignoreEmptyLines; return self(); }

    public CsvRepConfig setNewLineType(NewLineType newLineType) { _newLineType = newLineType; return self(); }

    public CsvRepConfig setNewLine(String newLine) { _newLine = newLine; return self(); }

    public CsvRepConfig setTrim(boolean trim) { _trim = trim; return self(); }
    public boolean isSkipHeaderReading() { return _skipHeaderReading; }

    public boolean isSkipHeaderWriting() { return _skipHeaderWriting; }

    public boolean isGenerateDefaultHeader() { return _generateDefaultHeader; }

    public String getDefaultHeader() { return _defaultHeader; }

    public String getDelimiter() { return _delimiter; }

    public String getQuoteCharacter() { return _quoteCharacter; }

    public QuoteMode getQuoteMode() { return _quoteMode; }

    public String getCommentStartCharacter() { return _commentStartCharacter; }

    public String getEscapeCharacter() { return _escapeCharacter; }

    public boolean isIgnoreSurroundingSpaces() { return _ignoreSurroundingSpaces; }

    public boolean isIgnoreEmptyLines() { return _ignoreEmptyLines; }

    public NewLineType getNewLineType() { return _newLineType; }

    public String getNewLine() { return _newLine; }

    public boolean isTrim() { return _trim; }
}
