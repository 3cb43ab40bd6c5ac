// Stand-in for the maker's IO library (org.talend.transform.io.config), which can't be had; written from this project's callers.
package org.talend.transform.io.config;

/**
 * The settings of the EDI (EDIFACT or X12) representation.
 */
public class EdiRepConfig extends RepConfigBase<EdiRepConfig.Builder> {

    private EdiType _ediType;

    private boolean _edifactIncludeUna;

    private String _segmentDelimiter;

    private String _elementDelimiter;

    private String _subElementDelimiter;

    private String _repetitionDelimiter;

    private String _releaseChar;

    private String _decimalChar;

    private boolean _excludeEdifactUnb;

    private boolean _excludeEdifactUnz;

    private boolean _excludeEdifactUng;

    private boolean _excludeEdifactUne;

    private boolean _excludeEdifactUnh;

    private boolean _excludeEdifactUnt;

    EdiRepConfig() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Builder setEdiType(EdiType ediType) { _ediType = ediType; return self(); }

    public Builder setEdifactIncludeUna(boolean edifactIncludeUna) { _edifactIncludeUna = edifactIncludeUna; return self(); }

    public Builder setSegmentDelimiter(String segmentDelimiter) { _segmentDelimiter = segmentDelimiter; return self(); }

    public Builder setElementDelimiter(String elementDelimiter) { _elementDelimiter = elementDelimiter; return self(); }

    public Builder setSubElementDelimiter(String subElementDelimiter) { _subElementDelimiter = subElementDelimiter; return self(); }

    public Builder setRepetitionDelimiter(String repetitionDelimiter) { _repetitionDelimiter = repetitionDelimiter; return self(); }

    public Builder setReleaseChar(String releaseChar) { _releaseChar = releaseChar; return self(); }

    public Builder setDecimalChar(String decimalChar) { _decimalChar = decimalChar; return self(); }

    public Builder setExcludeEdifactUnb(boolean excludeEdifactUnb) { _excludeEdifactUnb = excludeEdifactUnb; return self(); }

    public Builder setExcludeEdifactUnz(boolean excludeEdifactUnz) { _excludeEdifactUnz = excludeEdifactUnz; return self(); }

    public Builder setExcludeEdifactUng(boolean excludeEdifactUng) { _excludeEdifactUng = excludeEdifactUng; return self(); }

    public Builder setExcludeEdifactUne(boolean excludeEdifactUne) { _excludeEdifactUne = excludeEdifactUne; return self(); }

    public Builder setExcludeEdifactUnh(boolean excludeEdifactUnh) { _excludeEdifactUnh = excludeEdifactUnh; return self(); }

    public Builder setExcludeEdifactUnt(boolean excludeEdifactUnt) { _excludeEdifactUnt = excludeEdifactUnt; return self(); }

    public EdiType getEdiType() { return _ediType; }

    public boolean isEdifactIncludeUna() { return _edifactIncludeUna; }

    public String getSegmentDelimiter() { return _segmentDelimiter; }

    public String getElementDelimiter() { return _elementDelimiter; }

    public String getSubElementDelimiter() { return _subElementDelimiter; }

    public String getRepetitionDelimiter() { return _repetitionDelimiter; }

    public String getReleaseChar() { return _releaseChar; }

    public String getDecimalChar() { return _decimalChar; }

    public boolean isExcludeEdifactUnb() { return _excludeEdifactUnb; }

    public boolean isExcludeEdifactUnz() { return _excludeEdifactUnz; }

    public boolean isExcludeEdifactUng() { return _excludeEdifactUng; }

    public boolean isExcludeEdifactUne() { return _excludeEdifactUne; }

    public boolean isExcludeEdifactUnh() { return _excludeEdifactUnh; }

    public boolean isExcludeEdifactUnt() { return _excludeEdifactUnt; }

    /** The builder that newBuilder returns; what it builds is itself. */
    public static class Builder extends EdiRepConfig {
    }
}
