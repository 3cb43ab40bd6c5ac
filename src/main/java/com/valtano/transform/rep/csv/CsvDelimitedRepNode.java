/*
 * Presents a CsvRepNode's settings through the DelimitedRepNode API so delimited-oriented code can
 * read them. Every supported getter reads live from the backing node on each call, so later
 * changes to the CSV node show through immediately. Setters throw UnsupportedOperationException,
 * except setNewLineType, which writes through. Positional and truncation report a fixed false, and
 * display, validation and import operations are refused.
 */
package com.valtano.transform.rep.csv;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.NodeLocationCache;
import com.valtano.transform.rep.delimited.DelimitedRepNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.util.Util;

import java.io.IOException;
import java.util.List;

/**
 * A subtype of delimitedRepNode for use with a csvRepNode. Delegates the supported settings to its parent
 * csvRepNode; the others are unsupported.
 */
public class CsvDelimitedRepNode extends DelimitedRepNode {
    /**
     * Backing node for all delegated reads; no setting is copied into this object.
     */
    private CsvRepNode csvRepNode;

    public CsvDelimitedRepNode(CsvRepNode csvRepNode, final BaseTypeNode type) {
        super(type);
        this.csvRepNode = csvRepNode;
    }

    /**
     * Reads the CSV node's fix-invalid-characters flag on every call.
     */
    public boolean isFixInvalidCharacters() {
        return csvRepNode.isFixInvalidCharacters();
    }

    /**
     * Loop lookup, display-string building, locator fixing and validation are all refused, so
     * generic delimited code paths that call them fail for this node.
     */
    @Override
    protected RuntimeElemNode findFirstLoop(final RuntimeElemNode elemNode) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String makeDisplayString(final String input, final List offsetList) {
        throw new UnsupportedOperationException();
    }

    @Override
    public NodeLocationCache.LocatorEntry fixLocatorForDisplay(final NodeLocationCache.LocatorEntry locatorEnt,
            final List offsetList) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void validate(final ExecutionStatusInternal results, final int validateFor) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getEncoding() {
        return csvRepNode.getEncoding();
    }

    /**
     * Returns the CSV node's stored separator, which CsvRepNode recomputes whenever its newline
     * type changes.
     */
    @Override
    public String getNewLine() {
        return csvRepNode.getNewLine();
    }

    /**
     * Only the newline type can be changed through this wrapper; the separator itself follows from
     * it.
     */
    @Override
    public void setNewLine(final String newLine) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getNewLineType() {
        return csvRepNode.getNewLineType();
    }

    /**
     * Reads the CSV node's isGenerateDefaultHeader under the bean-style get name.
     */
    public boolean getGenerateDefaultHeader() {
        return csvRepNode.isGenerateDefaultHeader();
    }

    public void setGenerateDefaultHeader(final boolean generateDefaultHeader) {
        throw new UnsupportedOperationException();
    }

    /**
     * Writes through to the CSV node, which also replaces its stored newline with the one derived
     * for the new type, so getNewLine reflects the change afterwards.
     */
    @Override
    public void setNewLineType(final int newLineType) {
        csvRepNode.setNewLineType(newLineType);
    }

    /**
     * getDelimiter returns the stored form; this returns that same value after Util.unescape, read
     * fresh on each call.
     */
    @Override
    public String getDelimiterToUse() {
        return Util.unescape(getDelimiter());
    }

    @Override
    public String getDelimiter() {
        return csvRepNode.getDelimiter();
    }

    @Override
    public void setDelimiter(final String delimiter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getNumRowsSkip() {
        return csvRepNode.getNumRowsSkip();
    }

    @Override
    public void setNumRowsSkip(final int NumRowsSkip) {
        throw new UnsupportedOperationException();
    }

    /**
     * Number encoding, physical encoding and pad settings have no counterpart on CsvRepNode; both
     * reading and writing them throw.
     */
    @Override
    public int getNumberEncoding() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setNumberEncoding(final int integerRep) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getPhysicalEncoding() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setPhysicalEncoding(final int physicalEncoding) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getPadChar() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setPadChar(final String padChar) {
        throw new UnsupportedOperationException();
    }

    /**
     * Constant false regardless of the CSV node's settings.
     */
    @Override
    public boolean isPositional() {
        return false;
    }

    @Override
    public void setPositional(final boolean positional) {
        throw new UnsupportedOperationException();
    }

    /**
     * Likewise constant false.
     */
    @Override
    public boolean isTruncatable() {
        return false;
    }

    @Override
    public void setTruncatable(final boolean truncatable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isPadOccurs() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setPadOccurs(final boolean padOccurs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setIgnoreAmbiguousInitTerms(final boolean ignoreAmbiguousInitTerms) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isIgnoreAmbiguousInitTerms() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setRecordStopLists(final boolean recordStopLists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isOutputAsDelimited() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setOutputAsDelimited(final boolean output) {
        throw new UnsupportedOperationException();
    }

    /**
     * Inverted flag: the header is written unless the CSV node is set to skip header writing, so
     * skipHeaderWriting true gives false here.
     */
    @Override
    public boolean isOutputDelimitedHeader() {
        return !csvRepNode.isSkipHeaderWriting();
    }

    @Override
    public void setOutputDelimitedHeader(final boolean output) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isBinaryEncodeDecimals() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setBinaryEncodeDecimals(final boolean binaryEncoded) {
        throw new UnsupportedOperationException();
    }

    /**
     * Forwards the CSV node's flag under the delimited method name.
     */
    @Override
    public boolean addOsdtTerminator() {
        return csvRepNode.isAddOsdtTerminator();
    }

    /**
     * Properties cannot be imported into this wrapper; its values exist only on the CSV node.
     */
    @Override
    public void doImportProperties(final ImportExportContext context) throws IOException {
        throw new UnsupportedOperationException();

    }
}
