/*
 * Models the CSV representation as a RepNode whose settings all live in one CsvRepRuntimeImpl
 * built in the constructor. The node holds no setting itself, so each getter and setter forwards
 * straight to that runtime. Newline type and newline string are coupled: changing the type
 * rewrites the stored newline, and setting the newline keeps the caller's value only when the type
 * is the specified one. Export and import wrap the inherited serialization with a CSV version tag,
 * and configure fills the settings from a CsvConfiguration in one pass.
 */
package com.valtano.transform.rep.csv;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.rep.CsvRepRuntimeImpl;
import com.valtano.transform.struct.RepNode;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.csv.CsvConfiguration;

/**
 * The CSV representation.
 * 
 */
public class CsvRepNode extends RepNode {

    private static final Logger _log = LoggerFactory.getLogger(CsvRepNode.class);

    public static final String REP_NAMESPACE_CSV = "urn:valtano:rep:csv";

    public static final String SKIP_HEADER_READING = "skipHeaderReading";
    public static final String SKIP_HEADER_WRITING = "skipHeaderWriting";
    public static final String NUM_ROWS_SKIP = "numRowsSkip";
    public static final String GENERATE_DEFAULT_HEADER = "generateDefaultHeader";
    public static final String DEFAULT_HEADER = "defaultHeader";
    public static final String DELIMITER = "delimiter";
    public static final String QUOTE_CHARACTER = "quoteCharacter";
    public static final String QUOTE_MODE = "quoteMode";
    public static final String COMMENT_START_CHARACTER = "commentStartCharacter";
    public static final String ESCAPE_CHARACTER = "escapeCharacter";
    public static final String IGNORE_SURROUNDING_SPACES = "ignoreSurroundingSpaces";
    public static final String IGNORE_EMPTY_LINES = "ignoreEmptyLines";
    public static final String NEW_LINE_TYPE = "newLineType";
    /**
     * Codes returned by getNewLineType; the runtime turns a code into the actual separator through
     * getNewLineToUse.
     */
    public static final int NEW_LINE_PLATFORM_TYPE = 0;
    public static final int NEW_LINE_SPECIFIED_TYPE = 1;
    public static final int NEW_LINE_WINDOWS_TYPE = 2;
    public static final int NEW_LINE_UNIX_TYPE = 3;
    public static final int NEW_LINE_MAC_TYPE = 4;
    /**
     * Same value as NEW_LINE_PLATFORM_TYPE.
     */
    public static final int DEFAULT_NEW_LINE_TYPE = 0;
    /**
     * Display labels for the five newline codes, read from Messages when the class is initialized.
     */
    public static final String NEW_LINE_PLATFORM_TYPE_LABEL = Messages.CsvRepNode_NewLinePlatformTypeLabel;
    public static final String NEW_LINE_SPECIFIED_TYPE_LABEL = Messages.CsvRepNode_NewLineSpecifiedTypeLabel;
    public static final String NEW_LINE_WINDOWS_TYPE_LABEL = Messages.CsvRepNode_NewLineWindowsTypeLabel;
    public static final String NEW_LINE_UNIX_TYPE_LABEL = Messages.CsvRepNode_NewLineUnixTypeLabel;
    public static final String NEW_LINE_MAC_TYPE_LABEL = Messages.CsvRepNode_NewLineMacintoshTypeLabel;
    public static final String NEW_LINE = "newLine";
    public static final String TRIM = "trim";
    public static final String ADD_OSDT_TERMINATOR = "addOsdtTerminator";

    /**
     * Written by doExport and checked by doImportProperties; raise it when the stored form of this
     * node changes.
     */
    public static final int CURRENT_VERSION = 1;

    /**
     * Same object as the inherited _runtime, kept with its concrete type so CSV-only accessors
     * need no cast.
     */
    private CsvRepRuntimeImpl _csvRuntimeImpl;

    public CsvRepNode(BaseTypeNode type) {
        super(type);
        // The chained assignment makes both fields point at one runtime, created from the CSV
        // runtime type found under this node's type.
        _runtime = _csvRuntimeImpl = new CsvRepRuntimeImpl(type.findType(NodeTypeNumbers.REP_RUNTIME_CSV));
        // Copies the node's name into the runtime once, at construction.
        _runtime.setName(getName());
    }

    @Override
    public void doExport(final ImportExportContext context) throws IOException {
        // The version tag goes out before the inherited data, matching the order in which
        // doImportProperties reads it back.
        context.exportVersion(NodeTypeNumbers.REP_CSV, CURRENT_VERSION);
        super.doExport(context);
    }

    @Override
    public void doImportProperties(final ImportExportContext context) throws IOException {
        // Reads and checks the CSV version before the inherited properties; this must mirror the
        // export order.
        context.importVersion(NodeTypeNumbers.REP_CSV, CURRENT_VERSION);
        super.doImportProperties(context);
    }

    /**
     * Reading and writing header skips are separate flags; CsvDelimitedRepNode inverts the writing
     * flag for its delimited header setting.
     */
    public boolean isSkipHeaderReading() {
        return _csvRuntimeImpl.isSkipHeaderReading();
    }

    public void setSkipHeaderReading(final boolean skipHeaderReading) {
        this._csvRuntimeImpl.setSkipHeaderReading(skipHeaderReading);
    }

    public boolean isSkipHeaderWriting() {
        return _csvRuntimeImpl.isSkipHeaderWriting();
    }

    public void setSkipHeaderWriting(final boolean skipHeaderWriting) {
        this._csvRuntimeImpl.setSkipHeaderWriting(skipHeaderWriting);
    }

    /**
     * Read-only here; CsvDelimitedRepNode exposes this value and refuses to set it.
     */
    public int getNumRowsSkip() {
        return _csvRuntimeImpl.getNumRowsSkip();
    }

    public void setGenerateDefaultHeader(final boolean generateDefaultHeader) {
        _csvRuntimeImpl.setGenerateDefaultHeader(generateDefaultHeader);
    }

    public boolean isGenerateDefaultHeader() {
        return _csvRuntimeImpl.isGenerateDefaultHeader();
    }

    public String getDefaultHeader() {
        return _csvRuntimeImpl.getDefaultHeader();
    }

    public void setDefaultHeader(final String defaultHeader) {
        _csvRuntimeImpl.setDefaultHeader(defaultHeader);
    }

    public String getDelimiter() {
        return _csvRuntimeImpl.getDelimiter();
    }

    public void setDelimiter(final String delimiter) {
        _csvRuntimeImpl.setDelimiter(delimiter);
    }

    public String getQuoteCharacter() {
        return _csvRuntimeImpl.getQuoteCharacter();
    }

    public void setQuoteCharacter(final String quoteCharacter) {
        _csvRuntimeImpl.setQuoteCharacter(quoteCharacter);
    }

    public int getQuoteMode() {
        return _csvRuntimeImpl.getQuoteMode();
    }

    public void setQuoteMode(final int quoteMode) {
        _csvRuntimeImpl.setQuoteMode(quoteMode);
    }

    public String getCommentStartCharacter() {
        return _csvRuntimeImpl.getCommentStartCharacter();
    }

    public void setCommentStartCharacter(final String commentStartCharacter) {
        _csvRuntimeImpl.setCommentStartCharacter(commentStartCharacter);
    }

    public String getEscapeCharacter() {
        return _csvRuntimeImpl.getEscapeCharacter();
    }

    public void setEscapeCharacter(final String escapeCharacter) {
        _csvRuntimeImpl.setEscapeCharacter(escapeCharacter);
    }

    public boolean isIgnoreSurroundingSpaces() {
        return _csvRuntimeImpl.isIgnoreSurroundingSpaces();
    }

    public void setIgnoreSurroundingSpaces(final boolean ignoreSurroundingSpaces) {
        _csvRuntimeImpl.setIgnoreSurroundingSpaces(ignoreSurroundingSpaces);
    }

    public boolean isIgnoreEmptyLines() {
        return _csvRuntimeImpl.isIgnoreEmptyLines();
    }

    public void setIgnoreEmptyLines(final boolean ignoreEmptyLines) {
        _csvRuntimeImpl.setIgnoreEmptyLines(ignoreEmptyLines);
    }

    public String getNewLine() {
        return _csvRuntimeImpl.getNewLine();
    }

    /**
     * The argument is kept only for NEW_LINE_SPECIFIED_TYPE. For any other type it is ignored and
     * the runtime's derived newline is stored; with type NEW_LINE_UNIX_TYPE, a call passing a
     * Windows separator still stores getNewLineToUse's result for type 3.
     */
    public void setNewLine(final String newLine) {
        if (this.getNewLineType() == NEW_LINE_SPECIFIED_TYPE) {
            _csvRuntimeImpl.setNewLine(newLine);
        } else {
            String newLineToUse = _csvRuntimeImpl.getNewLineToUse();
            _csvRuntimeImpl.setNewLine(newLineToUse);
        }
    }

    public int getNewLineType() {
        return _csvRuntimeImpl.getNewLineType();
    }

    /**
     * Setting the type always overwrites the stored newline with the runtime's value for that
     * type, so a custom separator must be set again through setNewLine after switching to the
     * specified type.
     */
    public void setNewLineType(final int newLineType) {
        _csvRuntimeImpl.setNewLineType(newLineType);
        String newLineToUse = _csvRuntimeImpl.getNewLineToUse();
        _csvRuntimeImpl.setNewLine(newLineToUse);
    }

    public boolean isTrim() {
        return _csvRuntimeImpl.isTrim();
    }

    public void setTrim(final boolean trim) {
        _csvRuntimeImpl.setTrim(trim);
    }

    public boolean isAddOsdtTerminator() {
        return _csvRuntimeImpl.isAddOsdtTerminator();
    }

    public void setAddOsdtTerminator(final boolean addOsdtTerminator) {
        _csvRuntimeImpl.setAddOsdtTerminator(addOsdtTerminator);
    }

    /**
     * Copies a CsvConfiguration onto this node. Order matters: setNewLineType first derives the type
     * from the record separator, so setNewLine then keeps the separator when that type is specified.
     * Fix-invalid-characters is always forced off. Config characters that are null are stored as
     * null strings.
     */
    public void configure(final CsvConfiguration config) {

        this.setEncoding(config.getCharsetName());
        this.setCommentStartCharacter(this.toString(config.getCommentStart()));
        this.setDelimiter(config.getDelimiter());
        this.setEncoding(config.getCharsetName());
        this.setEscapeCharacter(this.toString(config.getEscape()));
        this.setFixInvalidCharacters(false);
        this.setIgnoreEmptyLines(config.isIgnoreEmptyLines());
        this.setIgnoreSurroundingSpaces(config.isIgnoreSurroundingSpaces());
        // The type is derived from the same separator passed on the next line; with a
        // non-specified type, setNewLine replaces that separator with the runtime's derived
        // newline.
        this.setNewLineType(_csvRuntimeImpl.getNewLineType(config.getRecordSeparator()));
        this.setNewLine(config.getRecordSeparator());
        // The quote mode enum is stored by its integer code, the form getQuoteMode returns.
        this.setQuoteMode(config.getQuoteMode().getCode());
        this.setQuoteCharacter(this.toString(config.getQuoteChar()));
        this.setSkipHeaderReading(config.isSkipHeaderReading());
        this.setSkipHeaderWriting(config.isSkipHeaderWriting());
        this.setGenerateDefaultHeader(config.isGenerateDefaultHeader());
        this.setTrim(config.isTrim());
    }

    /**
     * Null-preserving conversion: 'x' gives "x", and null gives null.
     */
    protected String toString(Character character) {
        if (character != null) {
            return character.toString();
        }
        return null;
    }

    /**
     * Routes the encoding to the CSV runtime, which configure relies on when it copies the charset
     * name.
     */
    @Override
    public void setEncoding(String encoding) {
        _csvRuntimeImpl.setEncoding(encoding);
    }

}
