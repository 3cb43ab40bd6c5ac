// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dsql.map.model;

public class DSQLMapEnumLong extends DSQLMapEnumBase<DSQLMapEnumLong, Number> {

    DSQLMapEnumLong() {
        super(DSQLMapSymbolType.LONG);
    }
}
