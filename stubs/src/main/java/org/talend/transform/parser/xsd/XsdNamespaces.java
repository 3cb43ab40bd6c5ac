// Stand-in for the maker's schema parser library (org.talend.transform.parser.xsd), which can't be had; written from this project's callers.
package org.talend.transform.parser.xsd;

import java.util.LinkedHashMap;
import java.util.Map;

/** The target namespaces of the parsed schemas: a prefix unique among them, and elementFormDefault. */
public class XsdNamespaces {

    private final Map<String, String> _ns2UniquePrefix = new LinkedHashMap<>();
    private final Map<String, Boolean> _ns2ElementFormDefaultQualified = new LinkedHashMap<>();

    public Map<String, String> getNs2UniquePrefix() {
        return _ns2UniquePrefix;
    }

    public Map<String, Boolean> getNs2ElementFormDefaultQualified() {
        return _ns2ElementFormDefaultQualified;
    }

    /**
     * Records a namespace once, with the prefix the schema declares for it when that is not empty,
     * not xs/xsi and not taken by another namespace; else with ns1, ns2, ...
     */
    public void add(String uri, String prefix, boolean elementFormDefaultQualified) {
        if (_ns2UniquePrefix.containsKey(uri)) {
            return;
        }
        if (prefix == null || prefix.isEmpty() || prefix.equals("xs") || prefix.equals("xsi")
                || _ns2UniquePrefix.containsValue(prefix)) {
            int i = 1;
            while (_ns2UniquePrefix.containsValue("ns" + i)) {
                i++;
            }
            prefix = "ns" + i;
        }
        _ns2UniquePrefix.put(uri, prefix);
        _ns2ElementFormDefaultQualified.put(uri, elementFormDefaultQualified);
    }
}
