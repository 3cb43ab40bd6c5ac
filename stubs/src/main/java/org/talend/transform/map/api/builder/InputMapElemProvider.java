// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.map.api.builder;

/**
 * Gives a map builder the element tree of an input structure.
 */
public interface InputMapElemProvider {
}
