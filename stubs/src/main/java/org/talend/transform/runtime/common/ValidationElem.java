// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.common;

/**
 * A validation rule of a map element, reported through status items.
 */
public interface ValidationElem {
}
