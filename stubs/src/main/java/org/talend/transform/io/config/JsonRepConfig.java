// Stand-in for the maker's IO library (org.talend.transform.io.config), which can't be had; written from this project's callers.
package org.talend.transform.io.config;

/**
 * The settings of the JSON representation: matching of the input against the schema, and the
 * options of the JSON writer.
 */
public class JsonRepConfig extends RepConfigBase<JsonRepConfig> {

    private boolean _matching;

    private boolean _readerRequiresLocationTracking;

    private boolean _writerBackwardCompatible;

    private boolean _writerDisableArrayWrapping;

    private boolean _writerForceArrayWrapping;

    private boolean _writerNewlineDelimitedJson;

    private boolean _writerPrettyPrint;

    private int _writerIndentCount = 4;

    private int _writerBufferCapacity = 65536;

    private boolean _writerOmitNullValues;

    private boolean _writerOmitEmptyValues;

    private boolean _writerOmitEmptyArrays;

    private boolean _writerOmitEmptyObjects;

    private boolean _writerOmitEmptyOptionalElems;

    public static JsonRepConfig newBuilder() {
        return new JsonRepConfig();
    }

    public boolean getMatching() { return _matching; }

    public JsonRepConfig setMatching(boolean matching) { _matching = matching; return this; }

    public boolean getReaderRequiresLocationTracking() { return _readerRequiresLocationTracking; }

    public JsonRepConfig setReaderRequiresLocationTracking(boolean readerRequiresLocationTracking) { _readerRequiresLocationTracking = readerRequiresLocationTracking; return this; }

    public boolean getWriterBackwardCompatible() { return _writerBackwardCompatible; }

    public JsonRepConfig setWriterBackwardCompatible(boolean writerBackwardCompatible) { _writerBackwardCompatible = writerBackwardCompatible; return this; }

    public boolean getWriterDisableArrayWrapping() { return _writerDisableArrayWrapping; }

    public JsonRepConfig setWriterDisableArrayWrapping(boolean writerDisableArrayWrapping) { _writerDisableArrayWrapping = writerDisableArrayWrapping; return this; }

    public boolean getWriterForceArrayWrapping() { return _writerForceArrayWrapping; }

    public JsonRepConfig setWriterForceArrayWrapping(boolean writerForceArrayWrapping) { _writerForceArrayWrapping = writerForceArrayWrapping; return this; }

    public boolean getWriterNewlineDelimitedJson() { return _writerNewlineDelimitedJson; }

    public JsonRepConfig setWriterNewlineDelimitedJson(boolean writerNewlineDelimitedJson) { _writerNewlineDelimitedJson = writerNewlineDelimitedJson; return this; }

    public boolean getWriterPrettyPrint() { return _writerPrettyPrint; }

    public JsonRepConfig setWriterPrettyPrint(boolean writerPrettyPrint) { _writerPrettyPrint = writerPrettyPrint; return this; }

    public int getWriterIndentCount() { return _writerIndentCount; }

    public JsonRepConfig setWriterIndentCount(int writerIndentCount) { _writerIndentCount = writerIndentCount; return this; }

    public int getWriterBufferCapacity() { return _writerBufferCapacity; }

    public JsonRepConfig setWriterBufferCapacity(int writerBufferCapacity) { _writerBufferCapacity = writerBufferCapacity; return this; }

    public boolean isWriterOmitNullValues() { return _writerOmitNullValues; }

    public JsonRepConfig setWriterOmitNullValues(boolean writerOmitNullValues) { _writerOmitNullValues = writerOmitNullValues; return this; }

    public boolean isWriterOmitEmptyValues() { return _writerOmitEmptyValues; }

    public JsonRepConfig setWriterOmitEmptyValues(boolean writerOmitEmptyValues) { _writerOmitEmptyValues = writerOmitEmptyValues; return this; }

    public boolean isWriterOmitEmptyArrays() { return _writerOmitEmptyArrays; }

    public JsonRepConfig setWriterOmitEmptyArrays(boolean writerOmitEmptyArrays) { _writerOmitEmptyArrays = writerOmitEmptyArrays; return this; }

    public boolean isWriterOmitEmptyObjects() { return _writerOmitEmptyObjects; }

    public JsonRepConfig setWriterOmitEmptyObjects(boolean writerOmitEmptyObjects) { _writerOmitEmptyObjects = writerOmitEmptyObjects; return this; }

    public boolean isWriterOmitEmptyOptionalElems() { return _writerOmitEmptyOptionalElems; }

    public JsonRepConfig setWriterOmitEmptyOptionalElems(boolean writerOmitEmptyOptionalElems) { _writerOmitEmptyOptionalElems = writerOmitEmptyOptionalElems; return this; }
}
