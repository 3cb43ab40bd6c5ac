// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.common;

import java.util.List;

import org.xml.sax.Locator;

/**
 * A section of the input found by a reader (an EDI segment group, transaction...), located by
 * line and column, with the status items reported in it.
 */
public interface StatusSection extends Locator {

    String getIdentifier();

    int getPosition();

    List<StatusItem> getStatusItems();
}
