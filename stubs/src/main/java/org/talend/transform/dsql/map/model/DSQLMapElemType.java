// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dsql.map.model;

/** Kinds of DSQL map elements; the primitives come last. */
public enum DSQLMapElemType {
    RECORD, CHOICE, ARRAY, MAP, MAP_ENTRY, REF, ENUM,
    STRING, BOOLEAN, BINARY, CHAR, BYTE, SHORT, INT, LONG, UBYTE, USHORT, UINT, FLOAT, DOUBLE, DECIMAL,
    DURATION, DATE_TIME, DATE, TIME;

    public boolean isPrimitive() {
        return ordinal() >= STRING.ordinal();
    }
}
