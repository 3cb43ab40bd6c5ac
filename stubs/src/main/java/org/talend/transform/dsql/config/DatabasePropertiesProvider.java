// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dsql.config;

import java.util.Properties;

/** Gives the connection properties of a database of a project (null when unknown). */
public interface DatabasePropertiesProvider {

    Properties getDatabaseProperties(String projectName, String databaseName);
}
