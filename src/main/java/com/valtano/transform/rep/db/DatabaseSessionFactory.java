/*
 * Hands out database sessions for a map execution by lazily attaching one database execution
 * context to the map execution context and asking it for the session, so later calls reuse that
 * stored context.
 */
package com.valtano.transform.rep.db;

import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.runtime.MapExecutionContextInternal;

import org.hibernate.Session;

public class DatabaseSessionFactory extends Object
{

	public static Session getSession(DatabaseNode databaseNode,
		MapExecutionContextInternal ec)
	{
		// A null context has nowhere to hold sessions, so null is returned.
		if (ec == null)
			return null;
		DatabaseExecContextInternal execContext = getExecContext(ec);
		if (execContext == null)
			return null;

		return (execContext.getSession(databaseNode, ec));
	}

	/**
	 * Gets (or creates as necessary) the database execution context that saves
	 * the sessions within the context.
	 */
	public static DatabaseExecContextInternal getExecContext(
		MapExecutionContextInternal ec)
	{
		DatabaseExecContextInternal execContext = (DatabaseExecContextInternal)ec
			.getDatabaseExecContext();
		if (execContext == null)
		{
			execContext = new DatabaseExecContextImpl(ec.getMapRuntime());
			ec.setDatabaseExecContext(execContext);
		}

		return execContext;
	}
}
