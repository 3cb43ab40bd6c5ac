// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.api;

/**
 * The runtime engine: finds maps in the workspace projects and runs them. Obtained from
 * {@link RuntimeFactory#createRuntime()}.
 */
public interface RuntimeEngine {

    /** The runtime of the map at a path such as "/Project/Maps/m.xml", or null. */
    MapRuntime getMapRuntime(String path);

    /** A new execution context for one run. */
    MapExecutionContext getMapExecutionContext();

    /** Whether lookups (database lookups...) keep their results for later runs. */
    boolean isCaching();
}
