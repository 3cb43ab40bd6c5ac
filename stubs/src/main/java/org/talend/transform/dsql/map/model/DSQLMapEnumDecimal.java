// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dsql.map.model;

public class DSQLMapEnumDecimal extends DSQLMapEnumBase<DSQLMapEnumDecimal, Number> {

    DSQLMapEnumDecimal() {
        super(DSQLMapSymbolType.DECIMAL);
    }
}
