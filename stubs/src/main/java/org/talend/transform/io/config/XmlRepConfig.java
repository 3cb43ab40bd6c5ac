// Stand-in for the maker's IO library (org.talend.transform.io.config), which can't be had; written from this project's callers.
package org.talend.transform.io.config;

/**
 * The settings of the XML representation.
 */
public class XmlRepConfig extends RepConfigBase<XmlRepConfig.Builder> {

    private boolean _omitXMLDeclaration;

    private boolean _inputOmitMapEntryKeyValue;

    private boolean _outputOmitMapEntryKeyValue;

    private boolean _outputGenerateXsiNamespace;

    XmlRepConfig() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Builder setOmitXMLDeclaration(boolean omitXMLDeclaration) { _omitXMLDeclaration = omitXMLDeclaration; return self(); }

    public Builder setInputOmitMapEntryKeyValue(boolean inputOmitMapEntryKeyValue) { _inputOmitMapEntryKeyValue = inputOmitMapEntryKeyValue; return self(); }

    public Builder setOutputOmitMapEntryKeyValue(boolean outputOmitMapEntryKeyValue) { _outputOmitMapEntryKeyValue = outputOmitMapEntryKeyValue; return self(); }

    public Builder setOutputGenerateXsiNamespace(boolean outputGenerateXsiNamespace) { _outputGenerateXsiNamespace = outputGenerateXsiNamespace; return self(); }

    public boolean isOmitXMLDeclaration() { return _omitXMLDeclaration; }

    public boolean isInputOmitMapEntryKeyValue() { return _inputOmitMapEntryKeyValue; }

    public boolean isOutputOmitMapEntryKeyValue() { return _outputOmitMapEntryKeyValue; }

    public boolean isOutputGenerateXsiNamespace() { return _outputGenerateXsiNamespace; }

    /** The builder that newBuilder returns; what it builds is itself. */
    public static class Builder extends XmlRepConfig {
    }
}
