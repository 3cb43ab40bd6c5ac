// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dsql.map.model;

/** An entry of a map: a string key and a value. */
public class DSQLMapMapEntry extends DSQLMapElemBase<DSQLMapMapEntry> {

    private final DSQLMapPrimitive _key;

    private DSQLMapElem _value;

    DSQLMapMapEntry(DSQLMapPrimitive key) {
        super(DSQLMapElemType.MAP_ENTRY);
        _key = adopt(key);
    }

    public DSQLMapPrimitive getKey() {
        return _key;
    }

    public DSQLMapElem getValue() {
        return _value;
    }

    public DSQLMapMapEntry setValue(DSQLMapElem value) {
        _value = adopt(value);
        return this;
    }
}
