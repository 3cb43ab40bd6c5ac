// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.api;

/**
 * A section of a run's status (for example an EDI interchange or transaction set).
 */
public interface Section {

    /** The major section holding this one, or null at the top. */
    MajorSection getEnclosingSection();
}
