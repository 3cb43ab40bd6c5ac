// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dsql.map.model;

public class DSQLMapEnumShort extends DSQLMapEnumBase<DSQLMapEnumShort, Number> {

    DSQLMapEnumShort() {
        super(DSQLMapSymbolType.SHORT);
    }
}
