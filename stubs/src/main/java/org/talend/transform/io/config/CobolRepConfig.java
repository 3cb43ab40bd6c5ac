// Stand-in for the maker's IO library (org.talend.transform.io.config), which can't be had; written from this project's callers.
package org.talend.transform.io.config;

/**
 * The settings of the COBOL representation; the byte order is a ByteOrder name (BIG_ENDIAN, LITTLE_ENDIAN).
 */
public class CobolRepConfig extends RepConfigBase<CobolRepConfig> {

    private String _byteOrder;

    private int _largeOccursErrorThreshold;

    private boolean _padDecimalsOnReadWithLeadingZeroes;

    private boolean _allowSpacesForPackedDecimals;

    private boolean _allowAnyCharForDisplayDecimals;

    private boolean _allowAnyCharForZonedDecimals;

    private boolean _allowAnyCharForPackedDecimals;

    private boolean _inputVariableBlockedFormat;

    private boolean _inputReplaceAllCRLFWithLF;

    private boolean _inputAcceptEarlyEndOfFile;

    private boolean _inputApplyDefaultChoiceStrategyToAllAlternatives;

    public static CobolRepConfig newBuilder() {
        return new CobolRepConfig();
    }

    public CobolRepConfig setByteOrder(String byteOrder) { _byteOrder = byteOrder; return self(); }

    public CobolRepConfig setLargeOccursErrorThreshold(int largeOccursErrorThreshold) { _largeOccursErrorThreshold = largeOccursErrorThreshold; return self(); }

    public CobolRepConfig setPadDecimalsOnReadWithLeadingZeroes(boolean padDecimalsOnReadWithLeadingZeroes) { _padDecimalsOnReadWithLeadingZeroes = padDecimalsOnReadWithLeadingZeroes; return self(); }

    public CobolRepConfig setAllowSpacesForPackedDecimals(boolean allowSpacesForPackedDecimals) { _allowSpacesForPackedDecimals = allowSpacesForPackedDecimals; return self(); }

    public CobolRepConfig setAllowAnyCharForDisplayDecimals(boolean allowAnyCharForDisplayDecimals) { _allowAnyCharForDisplayDecimals = allowAnyCharForDisplayDecimals; return self(); }

    public CobolRepConfig setAllowAnyCharForZonedDecimals(boolean allowAnyCharForZonedDecimals) { _allowAnyCharForZonedDecimals = allowAnyCharForZonedDecimals; return self(); }

    public CobolRepConfig setAllowAnyCharForPackedDecimals(boolean allowAnyCharForPackedDecimals) { _allowAnyCharForPackedDecimals = allowAnyCharForPackedDecimals; return self(); }

    public CobolRepConfig setInputVariableBlockedFormat(boolean inputVariableBlockedFormat) { _inputVariableBlockedFormat = inputVariableBlockedFormat; return self(); }

    public CobolRepConfig setInputReplaceAllCRLFWithLF(boolean inputReplaceAllCRLFWithLF) { _inputReplaceAllCRLFWithLF = inputReplaceAllCRLFWithLF; return self(); }

    public CobolRepConfig setInputAcceptEarlyEndOfFile(boolean inputAcceptEarlyEndOfFile) { _inputAcceptEarlyEndOfFile = inputAcceptEarlyEndOfFile; return self(); }

    public CobolRepConfig setInputApplyDefaultChoiceStrategyToAllAlternatives(boolean inputApplyDefaultChoiceStrategyToAllAlternatives) { _inputApplyDefaultChoiceStrategyToAllAlternatives = inputApplyDefaultChoiceStrategyToAllAlternatives; return self(); }
    public String getByteOrder() { return _byteOrder; }

    public int getLargeOccursErrorThreshold() { return _largeOccursErrorThreshold; }

    public boolean isPadDecimalsOnReadWithLeadingZeroes() { return _padDecimalsOnReadWithLeadingZeroes; }

    public boolean isAllowSpacesForPackedDecimals() { return _allowSpacesForPackedDecimals; }

    public boolean isAllowAnyCharForDisplayDecimals() { return _allowAnyCharForDisplayDecimals; }

    public boolean isAllowAnyCharForZonedDecimals() { return _allowAnyCharForZonedDecimals; }

    public boolean isAllowAnyCharForPackedDecimals() { return _allowAnyCharForPackedDecimals; }

    public boolean isInputVariableBlockedFormat() { return _inputVariableBlockedFormat; }

    public boolean isInputReplaceAllCRLFWithLF() { return _inputReplaceAllCRLFWithLF; }

    public boolean isInputAcceptEarlyEndOfFile() { return _inputAcceptEarlyEndOfFile; }

    public boolean isInputApplyDefaultChoiceStrategyToAllAlternatives() { return _inputApplyDefaultChoiceStrategyToAllAlternatives; }
}
