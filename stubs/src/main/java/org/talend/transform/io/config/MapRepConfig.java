// Stand-in for the maker's IO library (org.talend.transform.io.config), which can't be had; written from this project's callers.
package org.talend.transform.io.config;

/**
 * The settings of the Java Map representation; the delimiter separates the values of a string input read as a list.
 */
public class MapRepConfig extends RepConfigBase<MapRepConfig> {

    private String _stringInputDelimiter;

    public static MapRepConfig newBuilder() {
        return new MapRepConfig();
    }

    public MapRepConfig setStringInputDelimiter(String stringInputDelimiter) { _stringInputDelimiter = stringInputDelimiter; return self(); }
    public String getStringInputDelimiter() { return _stringInputDelimiter; }
}
