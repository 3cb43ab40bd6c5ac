// Stand-in for the maker's IO library (org.talend.transform.io.config), which can't be had; written from this project's callers.
package org.talend.transform.io.config;

import java.util.List;

/**
 * What the exported XQuery of a map is run with: the value sets, by position. It is its own
 * builder.
 */
public class XQueryRunConfig {

    private List<List<String>> _valueSets;

    public static XQueryRunConfig newBuilder() {
        return new XQueryRunConfig();
    }

    public XQueryRunConfig setValueSets(List<List<String>> valueSets) { _valueSets = valueSets; return this; }

    public XQueryRunConfig build() {
        return this;
    }

    public List<List<String>> getValueSets() { return _valueSets; }
}
