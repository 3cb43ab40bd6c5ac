// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dsql.map.model;

/** An enumeration element; its symbols are of one type. */
public interface DSQLMapEnum {

    DSQLMapSymbolType getSymbolType();
}
