// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.api;

/**
 * What map runtimes and structure runtimes have in common.
 */
public interface MapOrStructRuntime {

    String getName();

    ExecutionStatus run(MapExecutionContext ec);

    ExecutionStatus validate(MapExecutionContext ec);
}
