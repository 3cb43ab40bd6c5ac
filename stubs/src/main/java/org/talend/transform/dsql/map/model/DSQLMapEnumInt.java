// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dsql.map.model;

public class DSQLMapEnumInt extends DSQLMapEnumBase<DSQLMapEnumInt, Number> {

    DSQLMapEnumInt() {
        super(DSQLMapSymbolType.INT);
    }
}
