// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.common;

/**
 * The execution context of the map running on the current thread, as the runtime support
 * functions see it (see MapExecutionRuntimeContextManager).
 */
public interface MapExecutionRuntimeContext {
}
