// Stand-in for the maker's IO library (org.talend.transform.io.json), which can't be had; written from this project's callers.
package org.talend.transform.io.json.output;

/**
 * The settings of a {@link JsonSaxWriter}; its own builder.
 */
public class JsonWriterConfig {

    private boolean _pretty;

    private int _indentCount = 4;

    private boolean _disableArrayWrapping;

    private boolean _forceArrayWrapping;

    private int _bufferCapacity = 65536;

    private boolean _newlineDelimitedJson;

    private boolean _omitNullValues;

    private boolean _omitEmptyValues;

    private boolean _omitEmptyArrays;

    private boolean _omitEmptyObjects;

    public JsonWriterConfig setPretty(boolean pretty) { _pretty = pretty; return this; }

    public JsonWriterConfig setIndentCount(int indentCount) { _indentCount = indentCount; return this; }

    /** An array of one item is written as the item. */
    public JsonWriterConfig setDisableArrayWrapping(boolean disable) { _disableArrayWrapping = disable; return this; }

    /** The document is an array of records even when its root is the record. */
    public JsonWriterConfig setForceArrayWrapping(boolean force) { _forceArrayWrapping = force; return this; }

    public JsonWriterConfig setBufferCapacity(int bufferCapacity) { _bufferCapacity = bufferCapacity; return this; }

    /** One record per line, no enclosing array. */
    public JsonWriterConfig setNewlineDelimitedJson(boolean ndjson) { _newlineDelimitedJson = ndjson; return this; }

    public JsonWriterConfig setOmitNullValues(boolean omit) { _omitNullValues = omit; return this; }

    public JsonWriterConfig setOmitEmptyValues(boolean omit) { _omitEmptyValues = omit; return this; }

    public JsonWriterConfig setOmitEmptyArrays(boolean omit) { _omitEmptyArrays = omit; return this; }

    public JsonWriterConfig setOmitEmptyObjects(boolean omit) { _omitEmptyObjects = omit; return this; }

    public boolean isPretty() { return _pretty; }

    public int getIndentCount() { return _indentCount; }

    public boolean isDisableArrayWrapping() { return _disableArrayWrapping; }

    public boolean isForceArrayWrapping() { return _forceArrayWrapping; }

    public int getBufferCapacity() { return _bufferCapacity; }

    public boolean isNewlineDelimitedJson() { return _newlineDelimitedJson; }

    public boolean isOmitNullValues() { return _omitNullValues; }

    public boolean isOmitEmptyValues() { return _omitEmptyValues; }

    public boolean isOmitEmptyArrays() { return _omitEmptyArrays; }

    public boolean isOmitEmptyObjects() { return _omitEmptyObjects; }
}
