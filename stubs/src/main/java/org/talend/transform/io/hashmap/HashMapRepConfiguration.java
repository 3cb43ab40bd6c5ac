// Stand-in for the maker's IO library (org.talend.transform.io.hashmap), which can't be had; written from this project's callers.
package org.talend.transform.io.hashmap;

import org.talend.transform.io.config.MapRepConfig;

/** The settings the Java Map reader uses, taken from the representation's MapRepConfig. */
public class HashMapRepConfiguration {

    private final String _stringInputDelimiter;

    private final boolean _trimInput;

    public HashMapRepConfiguration(MapRepConfig config) {
        String delimiter = config.getStringInputDelimiter();
        _stringInputDelimiter = delimiter == null || delimiter.isEmpty() ? "," : delimiter;
        _trimInput = config.isTrimInput();
    }

    /** Separates the values of a string given for a repeating element. */
    public String getStringInputDelimiter() {
        return _stringInputDelimiter;
    }

    public boolean isTrimInput() {
        return _trimInput;
    }
}
