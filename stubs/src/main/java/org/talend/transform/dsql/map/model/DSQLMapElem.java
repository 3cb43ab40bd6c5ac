// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dsql.map.model;

/**
 * An element of the DSQL map model of a structure. Elements are made by a {@link DSQLMapElemFactory},
 * which gives each its id; containers set the parent of what they hold.
 */
public interface DSQLMapElem {

    DSQLMapElemType getElemType();

    String getId();

    DSQLMapElem getParent();

    String getName();

    /** The structure element's name when the DSQL name differs from it, else null. */
    String getOriginalName();

    boolean isMandatory();

    /** True for the copies made by {@link DSQLMapArray#addUnrolledOrSplit}. */
    boolean isUnrolledOrSplit();

    /** The DSQL text a user attached to this element, or null. */
    String getDsqlFragment();

    DSQLMapElemRepresentation getRepresentation();
}
