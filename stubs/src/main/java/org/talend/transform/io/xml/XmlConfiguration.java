// Stand-in for the maker's IO library (org.talend.transform.io.xml), which can't be had; written from this project's callers.
package org.talend.transform.io.xml;

import java.util.List;
import java.util.stream.Stream;

import org.talend.transform.io.config.XmlRepConfig;

/**
 * The settings of the XML reader and writers: the representation's, and the paths of the map
 * elements whose entries are written without their entry, key and value elements.
 */
public class XmlConfiguration {

    private final XmlRepConfig _repConfig;

    private List<String> _groupMapPaths = List.of();

    public XmlConfiguration(XmlRepConfig repConfig) {
        _repConfig = repConfig;
    }

    /** The comma-separated identifying paths of the map elements. */
    public void setGroupMaps(String groupMaps) {
        _groupMapPaths = groupMaps == null ? List.of()
                : Stream.of(groupMaps.split(",")).map(String::trim).filter(p -> !p.isEmpty()).toList();
    }

    public List<String> getGroupMapPaths() {
        return _groupMapPaths;
    }

    public boolean isInputOmitMapEntryKeyValue() {
        return _repConfig.isInputOmitMapEntryKeyValue();
    }

    public boolean isOutputOmitMapEntryKeyValue() {
        return _repConfig.isOutputOmitMapEntryKeyValue();
    }

    public XmlRepConfig getRepConfig() {
        return _repConfig;
    }
}
