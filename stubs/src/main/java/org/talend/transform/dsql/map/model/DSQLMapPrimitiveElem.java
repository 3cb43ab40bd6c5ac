// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dsql.map.model;

/** A primitive value element (string, number, date ... or decimal). */
public interface DSQLMapPrimitiveElem extends DSQLMapElem {
}
