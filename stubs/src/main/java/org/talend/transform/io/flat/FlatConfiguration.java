// Stand-in for the maker's IO library (org.talend.transform.io.flat), which can't be had; written from this project's callers.
package org.talend.transform.io.flat;

import java.nio.ByteOrder;

import org.talend.transform.io.config.NewLineType;

/**
 * The settings of the flat (delimited or positional) reader and writer. The output delimiter and
 * the user-specified newline are stored escaped (e.g. "\t"). {@link FlatElemBuilder} adds the
 * layout built from the schema.
 */
public class FlatConfiguration {

    boolean _binaryEncodeDecimals;

    boolean _binaryPhysicalEncoding;

    ByteOrder _byteOrder = ByteOrder.LITTLE_ENDIAN;

    String _encoding;

    boolean _ignoreAmbiguousInitTerms;

    NewLineType _newLineType = NewLineType.PLATFORM;

    int _numRowsSkip;

    String _userSpecifiedNewLine;

    boolean _positional;

    boolean _truncatable;

    boolean _outputAsDelimited;

    String _outputDelimiter;

    boolean _padOutputAsDelimited;

    boolean _outputDelimitedHeader;

    boolean _outputDelimitedHeaderUsePathNames;

    boolean _padOccurs;

    boolean _trimInput;

    boolean _useDSELForExpressions;

    /** The layout of the last build, for the reader and writer of the same schema. */
    FlatElemBuilder.Elem _root;

    String _recordStopLists;

    public FlatConfiguration setBinaryEncodeDecimals(boolean binaryEncodeDecimals) { _binaryEncodeDecimals = binaryEncodeDecimals; return this; }

    /** Binary input and output: each byte is one character (ISO-8859-1). */
    public FlatConfiguration setBinaryPhysicalEncoding(boolean binaryPhysicalEncoding) { _binaryPhysicalEncoding = binaryPhysicalEncoding; return this; }

    public FlatConfiguration setByteOrder(ByteOrder byteOrder) { _byteOrder = byteOrder; return this; }

    public FlatConfiguration setEncoding(String encoding) { _encoding = encoding; return this; }

    public FlatConfiguration setIgnoreAmbiguousInitTerms(boolean ignoreAmbiguousInitTerms) { _ignoreAmbiguousInitTerms = ignoreAmbiguousInitTerms; return this; }

    public FlatConfiguration setNewLineType(NewLineType newLineType) { _newLineType = newLineType; return this; }

    /** The lines at the start of the input that are not read. */
    public FlatConfiguration setNumRowsSkip(int numRowsSkip) { _numRowsSkip = numRowsSkip; return this; }

    public FlatConfiguration setUserSpecifiedNewLine(String userSpecifiedNewLine) { _userSpecifiedNewLine = userSpecifiedNewLine; return this; }

    /** Values have the fixed length of their maximum size and start at their column. */
    public FlatConfiguration setPositional(boolean positional) { _positional = positional; return this; }

    /** A positional value may end early (at a stop or the end of the input) without error. */
    public FlatConfiguration setTruncatable(boolean truncatable) { _truncatable = truncatable; return this; }

    /** Values are not padded to their size (unless padOutputAsDelimited). */
    public FlatConfiguration setOutputAsDelimited(boolean outputAsDelimited) { _outputAsDelimited = outputAsDelimited; return this; }

    public FlatConfiguration setOutputDelimiter(String outputDelimiter) { _outputDelimiter = outputDelimiter; return this; }

    public FlatConfiguration setPadOutputAsDelimited(boolean padOutputAsDelimited) { _padOutputAsDelimited = padOutputAsDelimited; return this; }

    public FlatConfiguration setOutputDelimitedHeader(boolean outputDelimitedHeader) { _outputDelimitedHeader = outputDelimitedHeader; return this; }

    /** Header names are the element paths below the record rather than the names. */
    public FlatConfiguration setOutputDelimitedHeaderUsePathNames(boolean outputDelimitedHeaderUsePathNames) { _outputDelimitedHeaderUsePathNames = outputDelimitedHeaderUsePathNames; return this; }

    /** Missing occurrences of elements with a minimum are written as padding. */
    public FlatConfiguration setPadOccurs(boolean padOccurs) { _padOccurs = padOccurs; return this; }

    public FlatConfiguration setTrimInput(boolean trimInput) { _trimInput = trimInput; return this; }

    public FlatConfiguration setUseDSELForExpressions(boolean useDSELForExpressions) { _useDSELForExpressions = useDSELForExpressions; return this; }

    /** The stop strings of each element, one line per element, as the last build made them. */
    public String getRecordStopLists() {
        return _recordStopLists;
    }

    /** The newline of the newline type; "\n" in initiators and terminators stands for it. */
    String getNewLine() {
        String newLine = _newLineType.getNewLine();
        return newLine != null ? newLine : FlatElemBuilder.unescape(_userSpecifiedNewLine, "\n");
    }
}
