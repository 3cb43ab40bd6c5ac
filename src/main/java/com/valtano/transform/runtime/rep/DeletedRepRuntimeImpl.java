package com.valtano.transform.runtime.rep;

/**
 * Marks the runtime of a representation type that is no longer supported. Such reps are kept so
 * that structures having them still load; a map that uses one is told the rep has been deleted.
 */
public interface DeletedRepRuntimeImpl extends RepRuntime
{
}
