// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.api;

/**
 * Marks a reader that takes its input from a java.util.Map instead of a stream.
 */
public interface JavaMapReader {
}
