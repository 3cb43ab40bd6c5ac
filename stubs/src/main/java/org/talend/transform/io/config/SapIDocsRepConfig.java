// Stand-in for the maker's IO library (org.talend.transform.io.config), which can't be had; written from this project's callers.
package org.talend.transform.io.config;

/**
 * The settings of the SAP IDocs representation.
 */
public class SapIDocsRepConfig extends RepConfigBase<SapIDocsRepConfig.Builder> {

    private String _cimtyp;

    private String _idoctyp;

    private String _mestyp;

    private boolean _trimTrailingEmptyFields;

    private boolean _trimTrailingZeroFields;

    SapIDocsRepConfig() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Builder setCimtyp(String cimtyp) { _cimtyp = cimtyp; return self(); }

    public Builder setIdoctyp(String idoctyp) { _idoctyp = idoctyp; return self(); }

    public Builder setMestyp(String mestyp) { _mestyp = mestyp; return self(); }

    public Builder setTrimTrailingEmptyFields(boolean trimTrailingEmptyFields) { _trimTrailingEmptyFields = trimTrailingEmptyFields; return self(); }

    public Builder setTrimTrailingZeroFields(boolean trimTrailingZeroFields) { _trimTrailingZeroFields = trimTrailingZeroFields; return self(); }

    public String getCimtyp() { return _cimtyp; }

    public String getIdoctyp() { return _idoctyp; }

    public String getMestyp() { return _mestyp; }

    public boolean isTrimTrailingEmptyFields() { return _trimTrailingEmptyFields; }

    public boolean isTrimTrailingZeroFields() { return _trimTrailingZeroFields; }

    /** The builder that newBuilder returns; what it builds is itself. */
    public static class Builder extends SapIDocsRepConfig {
    }
}
