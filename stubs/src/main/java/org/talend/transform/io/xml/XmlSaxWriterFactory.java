// Stand-in for the maker's IO library (org.talend.transform.io.xml), which can't be had; written from this project's callers.
package org.talend.transform.io.xml;

import java.io.Closeable;

/**
 * Creates the XML writer named in exported IO configurations, for a writer or a byte stream.
 */
public class XmlSaxWriterFactory {

    /** The writer; one that drops map entry elements when the configuration names map paths. */
    public XmlSaxCommonWriter create(Closeable out, XmlConfiguration config) {
        XmlSaxWriter writer = new XmlSaxWriter(out, config);
        return config.isOutputOmitMapEntryKeyValue() && !config.getGroupMapPaths().isEmpty()
                ? new XmlSaxGroupMapWriter(writer, config.getGroupMapPaths()) : writer;
    }
}
