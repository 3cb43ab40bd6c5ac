// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dsql.map.model;

/** Types of the symbols of an enum. */
public enum DSQLMapSymbolType {
    STRING, BOOLEAN, BYTE, UBYTE, SHORT, USHORT, INT, UINT, LONG, DECIMAL, NUMBER
}
