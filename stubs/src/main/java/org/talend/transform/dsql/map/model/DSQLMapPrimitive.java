// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dsql.map.model;

/** A primitive of a type without further properties (string, int, date ...). */
public class DSQLMapPrimitive extends DSQLMapElemBase<DSQLMapPrimitive> implements DSQLMapPrimitiveElem {

    DSQLMapPrimitive(DSQLMapElemType elemType) {
        super(elemType);
    }
}
