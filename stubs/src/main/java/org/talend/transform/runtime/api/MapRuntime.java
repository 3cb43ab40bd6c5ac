// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.api;

/**
 * A prepared map, run against the source and result of an execution context.
 */
public interface MapRuntime extends MapOrStructRuntime {

    ExecutionStatus prepare();

    /** Runs the map again and again on the context (polling maps) until it is stopped. */
    void runAsyncForever(MapExecutionContext ec);

    /** The code generated for the map (XQuery or the engine's own form). */
    String getRuntimeCodeString(MapExecutionContext ec, boolean optimize);

    /** The DSQL text of the map; null for runtimes that have no DSQL form. */
    default String getDSQLString(MapExecutionContext ec) {
        return null;
    }

    /** The map run with the execution status as its input, or null. */
    MapRuntime getExecutionStatusMapRuntime();
}
