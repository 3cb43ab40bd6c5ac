// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.api;

import java.util.Map;

/**
 * A reader that takes its input from java.util.Map records that the caller pushes: start, one
 * consumeMap per record, end.
 */
public interface JavaMapReader {

    void start();

    boolean consumeMap(Map map);

    void end();
}
