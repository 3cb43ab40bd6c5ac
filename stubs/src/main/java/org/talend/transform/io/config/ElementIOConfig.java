// Stand-in for the maker's IO library (org.talend.transform.io.config), which can't be had; written from this project's callers.
package org.talend.transform.io.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How one element of a map or structure is read or written: the Avro schema of its record, the
 * representation's settings, the reader or writer factory, the record path relative to the element,
 * and where the data comes from or goes to (url, append). Elements read inside it with their own
 * representation are nested configs, keyed by their path relative to it.
 */
public class ElementIOConfig {

    private String _schemaAsString;

    private Object _repConfig;

    private String _factoryClass;

    private String _recordElementPath;

    private String _streamElementPath;

    private String _url;

    private boolean _appendToFile;

    private Map<String, ElementIOConfig> _nestedElementIOConfigs;

    private Map<String, ElementIOConfig> _mapInputElementIOConfigs;

    public static Builder newBuilder() {
        return new Builder();
    }

    public void setStreamElementPath(String streamElementPath) {
        _streamElementPath = streamElementPath;
    }

    public void setNestedElementIOConfigs(Map<String, ElementIOConfig> nestedElementIOConfigs) {
        _nestedElementIOConfigs = nestedElementIOConfigs;
    }

    public void addNestedElementIOConfig(String path, ElementIOConfig config) {
        if (_nestedElementIOConfigs == null) {
            _nestedElementIOConfigs = new LinkedHashMap<>();
        }
        _nestedElementIOConfigs.put(path, config);
    }

    /** Adds the config of an element read from another map's input, keyed like IOConfig's. */
    public void setMapInputElementIOConfig(String key, ElementIOConfig config) {
        if (_mapInputElementIOConfigs == null) {
            _mapInputElementIOConfigs = new LinkedHashMap<>();
        }
        _mapInputElementIOConfigs.put(key, config);
    }

    public String getSchemaAsString() { return _schemaAsString; }

    public Object getRepConfig() { return _repConfig; }

    public String getFactoryClass() { return _factoryClass; }

    public String getRecordElementPath() { return _recordElementPath; }

    public String getStreamElementPath() { return _streamElementPath; }

    public String getUrl() { return _url; }

    public boolean isAppendToFile() { return _appendToFile; }

    public Map<String, ElementIOConfig> getNestedElementIOConfigs() { return _nestedElementIOConfigs; }

    public Map<String, ElementIOConfig> getMapInputElementIOConfigs() { return _mapInputElementIOConfigs; }

    public static class Builder {

        private final ElementIOConfig _config = new ElementIOConfig();

        public Builder setSchemaAsString(String schema) { _config._schemaAsString = schema; return this; }

        public Builder setRepConfig(Object repConfig) { _config._repConfig = repConfig; return this; }

        public Builder setFactoryClass(String className) { _config._factoryClass = className; return this; }

        public Builder setRecordElementPath(String path) { _config._recordElementPath = path; return this; }

        public Builder setStreamElementPath(String path) { _config._streamElementPath = path; return this; }

        public Builder setUrl(String url) { _config._url = url; return this; }

        public Builder setAppendToFile(boolean appendToFile) { _config._appendToFile = appendToFile; return this; }

        public ElementIOConfig build() {
            return _config;
        }
    }
}
