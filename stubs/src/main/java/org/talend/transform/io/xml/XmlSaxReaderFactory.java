// Stand-in for the maker's IO library (org.talend.transform.io.xml), which can't be had; written from this project's callers.
package org.talend.transform.io.xml;

import org.talend.transform.io.AbstractSaxReader;

/**
 * Creates the XML reader named in exported IO configurations.
 */
public class XmlSaxReaderFactory {

    /** The reader; one that regroups map entries when the configuration names map paths. */
    public AbstractSaxReader create(XmlConfiguration config) {
        XmlSaxReader reader = new XmlSaxReader();
        return config.isInputOmitMapEntryKeyValue() && !config.getGroupMapPaths().isEmpty()
                ? new XmlSaxGroupMapReader(reader, config.getGroupMapPaths()) : reader;
    }
}
