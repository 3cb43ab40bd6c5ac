/*
 * Supplies database connection properties by project name and database name, finding both through
 * the editor's runtime. It returns null when there is no runtime or no matching database.
 */
package com.valtano.transform.ioconfig;

import com.valtano.transform.EditorApi;
import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;

import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.talend.transform.dsql.config.DatabasePropertiesProvider;

public class ProjectDatabasePropertiesProvider implements DatabasePropertiesProvider {

    @Override
    public Properties getDatabaseProperties(String projectName, String databaseName) {
        RuntimeEngineInternal runtime = EditorApi.getEditorApi().getRuntime();
        if (runtime != null) {
            IProject project = runtime.findProject(projectName);
            DatabaseNode database = runtime.findDatabase(project, databaseName);
            if (database != null) {
                return database.toProperties();
            }
        }
        // The same null result covers both the missing runtime and the missing database, so
        // callers cannot tell which case occurred.
        return null;
    }
}
