// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.api;

/**
 * A section that holds other sections.
 */
public interface MajorSection extends Section {
}
