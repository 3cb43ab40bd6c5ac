// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dsql.map.model;

import java.util.HashMap;
import java.util.Map;

/** Makes the elements of a model, gives each a new id and keeps them by id. */
public class DSQLMapElemFactory {

    private final Map<String, DSQLMapElem> _elems = new HashMap<>();

    private int _lastId;

    private <E extends DSQLMapElemBase<?>> E add(E elem) {
        elem._id = "e" + ++_lastId;
        _elems.put(elem._id, elem);
        return elem;
    }

    /** The element of id, or null when unknown or removed. */
    public DSQLMapElem get(String id) {
        return _elems.get(id);
    }

    public void remove(String id) {
        _elems.remove(id);
    }

    public DSQLMapRecord mapRecord() {
        return add(new DSQLMapRecord());
    }

    public DSQLMapChoice mapChoice() {
        return add(new DSQLMapChoice());
    }

    public DSQLMapArray mapArray() {
        return add(new DSQLMapArray());
    }

    /** A map with its entries array, entry and string key. */
    public DSQLMapMap mapMap() {
        return add(new DSQLMapMap(mapArray().setItem(add(new DSQLMapMapEntry(mapString())))));
    }

    public DSQLMapRef mapRef() {
        return add(new DSQLMapRef());
    }

    public DSQLMapDecimal mapDecimal() {
        return add(new DSQLMapDecimal());
    }

    public DSQLMapPrimitive mapString() {
        return add(new DSQLMapPrimitive(DSQLMapElemType.STRING));
    }

    public DSQLMapPrimitive mapBoolean() {
        return add(new DSQLMapPrimitive(DSQLMapElemType.BOOLEAN));
    }

    public DSQLMapPrimitive mapBinary() {
        return add(new DSQLMapPrimitive(DSQLMapElemType.BINARY));
    }

    public DSQLMapPrimitive mapChar() {
        return add(new DSQLMapPrimitive(DSQLMapElemType.CHAR));
    }

    public DSQLMapPrimitive mapByte() {
        return add(new DSQLMapPrimitive(DSQLMapElemType.BYTE));
    }

    public DSQLMapPrimitive mapShort() {
        return add(new DSQLMapPrimitive(DSQLMapElemType.SHORT));
    }

    public DSQLMapPrimitive mapInt() {
        return add(new DSQLMapPrimitive(DSQLMapElemType.INT));
    }

    public DSQLMapPrimitive mapLong() {
        return add(new DSQLMapPrimitive(DSQLMapElemType.LONG));
    }

    public DSQLMapPrimitive mapUByte() {
        return add(new DSQLMapPrimitive(DSQLMapElemType.UBYTE));
    }

    public DSQLMapPrimitive mapUShort() {
        return add(new DSQLMapPrimitive(DSQLMapElemType.USHORT));
    }

    public DSQLMapPrimitive mapUInt() {
        return add(new DSQLMapPrimitive(DSQLMapElemType.UINT));
    }

    public DSQLMapPrimitive mapFloat() {
        return add(new DSQLMapPrimitive(DSQLMapElemType.FLOAT));
    }

    public DSQLMapPrimitive mapDouble() {
        return add(new DSQLMapPrimitive(DSQLMapElemType.DOUBLE));
    }

    public DSQLMapPrimitive mapDuration() {
        return add(new DSQLMapPrimitive(DSQLMapElemType.DURATION));
    }

    public DSQLMapPrimitive mapDateTime() {
        return add(new DSQLMapPrimitive(DSQLMapElemType.DATE_TIME));
    }

    public DSQLMapPrimitive mapDate() {
        return add(new DSQLMapPrimitive(DSQLMapElemType.DATE));
    }

    public DSQLMapPrimitive mapTime() {
        return add(new DSQLMapPrimitive(DSQLMapElemType.TIME));
    }

    public DSQLMapEnumString mapEnumString() {
        return add(new DSQLMapEnumString());
    }

    public DSQLMapEnumBoolean mapEnumBoolean() {
        return add(new DSQLMapEnumBoolean());
    }

    public DSQLMapEnumByte mapEnumByte() {
        return add(new DSQLMapEnumByte());
    }

    public DSQLMapEnumUByte mapEnumUByte() {
        return add(new DSQLMapEnumUByte());
    }

    public DSQLMapEnumShort mapEnumShort() {
        return add(new DSQLMapEnumShort());
    }

    public DSQLMapEnumUShort mapEnumUShort() {
        return add(new DSQLMapEnumUShort());
    }

    public DSQLMapEnumInt mapEnumInt() {
        return add(new DSQLMapEnumInt());
    }

    public DSQLMapEnumUInt mapEnumUInt() {
        return add(new DSQLMapEnumUInt());
    }

    public DSQLMapEnumLong mapEnumLong() {
        return add(new DSQLMapEnumLong());
    }

    public DSQLMapEnumDecimal mapEnumDecimal() {
        return add(new DSQLMapEnumDecimal());
    }
}
