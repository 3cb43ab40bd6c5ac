// Stand-in for the maker's IO library (org.talend.transform.io.config), which can't be had; written from this project's callers.
package org.talend.transform.io.config;

/**
 * The settings of the HL7 v2 representation.
 */
public class Hl7V2RepConfig extends RepConfigBase<Hl7V2RepConfig> {

    private boolean _reorderOutOfOrderSegments;

    private String _fieldDelimiter;

    private String _componentDelimiter;

    private String _subcomponentDelimiter;

    private String _repetitionDelimiter;

    private String _escapeChar;

    public static Hl7V2RepConfig newBuilder() {
        return new Hl7V2RepConfig();
    }

    public Hl7V2RepConfig setReorderOutOfOrderSegments(boolean reorderOutOfOrderSegments) { _reorderOutOfOrderSegments = reorderOutOfOrderSegments; return self(); }

    public Hl7V2RepConfig setFieldDelimiter(String fieldDelimiter) { _fieldDelimiter = fieldDelimiter; return self(); }

    public Hl7V2RepConfig setComponentDelimiter(String componentDelimiter) { _componentDelimiter = componentDelimiter; return self(); }

    public Hl7V2RepConfig setSubcomponentDelimiter(String subcomponentDelimiter) { _subcomponentDelimiter = subcomponentDelimiter; return self(); }

    public Hl7V2RepConfig setRepetitionDelimiter(String repetitionDelimiter) { _repetitionDelimiter = repetitionDelimiter; return self(); }

    public Hl7V2RepConfig setEscapeChar(String escapeChar) { _escapeChar = escapeChar; return self(); }
    public boolean isReorderOutOfOrderSegments() { return _reorderOutOfOrderSegments; }

    public String getFieldDelimiter() { return _fieldDelimiter; }

    public String getComponentDelimiter() { return _componentDelimiter; }

    public String getSubcomponentDelimiter() { return _subcomponentDelimiter; }

    public String getRepetitionDelimiter() { return _repetitionDelimiter; }

    public String getEscapeChar() { return _escapeChar; }
}
