// Stand-in for the maker's IO library (org.talend.transform.io.cobol), which can't be had; written from this project's callers.
package org.talend.transform.io.cobol;

import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * The settings of the COBOL reader and writer: the charset of the character data (EBCDIC or
 * ASCII), the byte order of binary fields, and how lenient reading is.
 */
public class CobolConfiguration {

    Charset _charset = Charset.defaultCharset();

    ByteOrder _byteOrder = ByteOrder.BIG_ENDIAN;

    boolean _trimInput;

    /** An OCCURS DEPENDING ON count above this is an error; 0 or less: no limit. */
    int _largeOccursErrorThreshold;

    boolean _padDecimalsOnReadWithLeadingZeroes;

    boolean _allowSpacesForPackedDecimals;

    boolean _allowAnyCharForDisplayDecimals;

    boolean _allowAnyCharForZonedDecimals;

    boolean _allowAnyCharForPackedDecimals;

    boolean _inputVariableBlockedFormat;

    boolean _inputReplaceAllCRLFWithLF;

    boolean _inputAcceptEarlyEndOfFile;

    boolean _inputApplyDefaultChoiceStrategyToAllAlternatives;

    boolean _useDSELForExpressions;

    /** The byte order of its name (BIG_ENDIAN, LITTLE_ENDIAN, as ByteOrder.toString gives it); null: big endian. */
    public static ByteOrder toByteOrder(String name) {
        if (name == null || name.equalsIgnoreCase(ByteOrder.BIG_ENDIAN.toString())) {
            return ByteOrder.BIG_ENDIAN;
        }
        if (name.equalsIgnoreCase(ByteOrder.LITTLE_ENDIAN.toString())) {
            return ByteOrder.LITTLE_ENDIAN;
        }
        throw new IllegalArgumentException("Unknown byte order: " + name);
    }

    public CobolConfiguration setCharset(Charset charset) { _charset = charset; return this; }

    public CobolConfiguration setByteOrder(ByteOrder byteOrder) { _byteOrder = byteOrder; return this; }

    public CobolConfiguration setTrimInput(boolean v) { _trimInput = v; return this; }

    public CobolConfiguration setLargeOccursErrorThreshold(int v) { _largeOccursErrorThreshold = v; return this; }

    public CobolConfiguration setPadDecimalsOnReadWithLeadingZeroes(boolean v) { _padDecimalsOnReadWithLeadingZeroes = v; return this; }

    public CobolConfiguration setAllowSpacesForPackedDecimals(boolean v) { _allowSpacesForPackedDecimals = v; return this; }

    public CobolConfiguration setAllowAnyCharForDisplayDecimals(boolean v) { _allowAnyCharForDisplayDecimals = v; return this; }

    public CobolConfiguration setAllowAnyCharForZonedDecimals(boolean v) { _allowAnyCharForZonedDecimals = v; return this; }

    public CobolConfiguration setAllowAnyCharForPackedDecimals(boolean v) { _allowAnyCharForPackedDecimals = v; return this; }

    public CobolConfiguration setInputVariableBlockedFormat(boolean v) { _inputVariableBlockedFormat = v; return this; }

    public CobolConfiguration setInputReplaceAllCRLFWithLF(boolean v) { _inputReplaceAllCRLFWithLF = v; return this; }

    public CobolConfiguration setInputAcceptEarlyEndOfFile(boolean v) { _inputAcceptEarlyEndOfFile = v; return this; }

    public CobolConfiguration setInputApplyDefaultChoiceStrategyToAllAlternatives(boolean v) { _inputApplyDefaultChoiceStrategyToAllAlternatives = v; return this; }

    public CobolConfiguration setUseDSELForExpressions(boolean v) { _useDSELForExpressions = v; return this; }
}
