// Stand-in for the maker's schema parser library (org.talend.transform.parser.model), which can't be had; written from this project's callers.
package org.talend.transform.parser.model;

/** A model object carrying a documentation text (XSD annotation, JSON Schema description). */
public interface HasDocumentation {

    String getDoc();
}
