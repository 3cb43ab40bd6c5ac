// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.common;

/**
 * Holds the execution context of the map running on each thread.
 */
public class MapExecutionRuntimeContextManager {

    private static final ThreadLocal<MapExecutionRuntimeContext> _context = new ThreadLocal<>();

    public static void set(MapExecutionRuntimeContext context) {
        _context.set(context);
    }

    /** The current thread's context, or null outside a map run. */
    public static MapExecutionRuntimeContext get() {
        return _context.get();
    }

    public static void remove() {
        _context.remove();
    }
}
