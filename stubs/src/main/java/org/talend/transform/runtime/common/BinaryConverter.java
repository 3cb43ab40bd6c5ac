// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.common;

/**
 * Converts binary, packed and zoned numbers of fixed-layout representations.
 */
public interface BinaryConverter {
}
