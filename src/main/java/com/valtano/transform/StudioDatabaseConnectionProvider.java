/*
 * Contract for plug-ins that supply database connection definitions.
 */
package com.valtano.transform;

import com.valtano.transform.db.DatabaseNode;

import java.util.List;

public interface StudioDatabaseConnectionProvider {
	public List<DatabaseNode> getAllConnection();
}
