// Stand-in for the maker's schema parser library (org.talend.transform.parser.model), which can't be had; written from this project's callers.
package org.talend.transform.parser.model;

/** A type with length facets; null when the schema gives none. */
public interface HasLength {

    Integer getMinLength();

    Integer getMaxLength();
}
