package com.valtano.transform.rep.db;

import com.valtano.transform.runtime.MapExecutionContextInternal;

/**
 * Releases the database resources of one execution when that execution ends.
 */
public interface DatabaseExecContext
{
    /**
     * Closes any sessions on the stored objects and any objects in those sessions.
     */
    void close(MapExecutionContextInternal ec);

}
