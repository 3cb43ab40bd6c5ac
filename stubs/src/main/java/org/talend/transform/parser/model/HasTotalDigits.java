// Stand-in for the maker's schema parser library (org.talend.transform.parser.model), which can't be had; written from this project's callers.
package org.talend.transform.parser.model;

/** A numeric type with a total digits facet; null when the schema gives none. */
public interface HasTotalDigits {

    Integer getTotalDigits();
}
