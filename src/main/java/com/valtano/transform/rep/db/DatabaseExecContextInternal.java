package com.valtano.transform.rep.db;

import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.runtime.MapExecutionContextInternal;

import java.util.Set;

import org.hibernate.Session;

/**
 * Adds per-node session access and the set of databases used by an execution.
 */
public interface DatabaseExecContextInternal
    extends DatabaseExecContext
{

    /**
     * Get a session for this node
     */
    public Session getSession(DatabaseNode dbNode, MapExecutionContextInternal ec);

    /*
     * return databases for execution context
     */
    public Set<DatabaseNode> getDatabases();

}
