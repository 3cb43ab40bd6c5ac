// Stand-in for the maker's IO library (org.talend.transform.io.config), which can't be had; written from this project's callers.
package org.talend.transform.io.config;

/**
 * The settings of the flat (delimited or positional) representation; the byte order is a ByteOrder name.
 */
public class FlatRepConfig extends RepConfigBase<FlatRepConfig> {

    private boolean _binaryEncodeDecimals;

    private boolean _binaryPhysicalEncoding;

    private String _byteOrder;

    private boolean _ignoreAmbiguousInitTerms;

    private NewLineType _newLineType;

    private int _numRowsSkip;

    private String _userSpecifiedNewLine;

    private boolean _positional;

    private boolean _truncatable;

    private boolean _outputAsDelimited;

    private String _outputDelimiter;

    private boolean _padOutputAsDelimited;

    private boolean _outputDelimitedHeader;

    private boolean _outputDelimitedHeaderUsePathNames;

    private boolean _padOccurs;

    public static FlatRepConfig newBuilder() {
        return new FlatRepConfig();
    }

    public FlatRepConfig setBinaryEncodeDecimals(boolean binaryEncodeDecimals) { _binaryEncodeDecimals = binaryEncodeDecimals; return self(); }

    public FlatRepConfig setBinaryPhysicalEncoding(boolean binaryPhysicalEncoding) { _binaryPhysicalEncoding = binaryPhysicalEncoding; return self(); }

    public FlatRepConfig setByteOrder(String byteOrder) { _byteOrder = byteOrder; return self(); }

    public FlatRepConfig setIgnoreAmbiguousInitTerms(boolean ignoreAmbiguousInitTerms) { _ignoreAmbiguousInitTerms = ignoreAmbiguousInitTerms; return self(); }

    public FlatRepConfig setNewLineType(NewLineType newLineType) { _newLineType = newLineType; return self(); }

    public FlatRepConfig setNumRowsSkip(int numRowsSkip) { _numRowsSkip = numRowsSkip; return self(); }

    public FlatRepConfig setUserSpecifiedNewLine(String userSpecifiedNewLine) { _userSpecifiedNewLine = userSpecifiedNewLine; return self(); }

    public FlatRepConfig setPositional(boolean positional) { _positional = positional; return self(); }

    public FlatRepConfig setTruncatable(boolean truncatable) { _truncatable = truncatable; return self(); }

    public FlatRepConfig setOutputAsDelimited(boolean outputAsDelimited) { _outputAsDelimited = outputAsDelimited; return self(); }

    public FlatRepConfig setOutputDelimiter(String outputDelimiter) { _outputDelimiter = outputDelimiter; return self(); }

    public FlatRepConfig setPadOutputAsDelimited(boolean padOutputAsDelimited) { _padOutputAsDelimited = padOutputAsDelimited; return self(); }

    public FlatRepConfig setOutputDelimitedHeader(boolean outputDelimitedHeader) { _outputDelimitedHeader = outputDelimitedHeader; return self(); }

    public FlatRepConfig setOutputDelimitedHeaderUsePathNames(boolean outputDelimitedHeaderUsePathNames) { _outputDelimitedHeaderUsePathNames = outputDelimitedHeaderUsePathNames; return self(); }

    public FlatRepConfig setPadOccurs(boolean padOccurs) { _padOccurs = padOccurs; return self(); }
    public boolean isBinaryEncodeDecimals() { return _binaryEncodeDecimals; }

    public boolean isBinaryPhysicalEncoding() { return _binaryPhysicalEncoding; }

    public String getByteOrder() { return _byteOrder; }

    public boolean isIgnoreAmbiguousInitTerms() { return _ignoreAmbiguousInitTerms; }

    public NewLineType getNewLineType() { return _newLineType; }

    public int getNumRowsSkip() { return _numRowsSkip; }

    public String getUserSpecifiedNewLine() { return _userSpecifiedNewLine; }

    public boolean isPositional() { return _positional; }

    public boolean isTruncatable() { return _truncatable; }

    public boolean isOutputAsDelimited() { return _outputAsDelimited; }

    public String getOutputDelimiter() { return _outputDelimiter; }

    public boolean isPadOutputAsDelimited() { return _padOutputAsDelimited; }

    public boolean isOutputDelimitedHeader() { return _outputDelimitedHeader; }

    public boolean isOutputDelimitedHeaderUsePathNames() { return _outputDelimitedHeaderUsePathNames; }

    public boolean isPadOccurs() { return _padOccurs; }
}
