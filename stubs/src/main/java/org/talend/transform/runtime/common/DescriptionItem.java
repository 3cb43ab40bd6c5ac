// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.common;

/**
 * One piece of information on a status item: why it is there (the reason), an optional name and
 * the described value (text, exception, node...).
 */
public interface DescriptionItem {

    int getReason();

    String getName();

    Object getDescription();
}
