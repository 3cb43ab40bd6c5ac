// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.common;

/**
 * Runtime support of database lookups: the identity of a database and its SQL dialects.
 */
public class RuntimeSupportDatabase {

    /** The SQL dialects whose metadata a database connection reads. */
    public enum MetadataDialect {
        DB2, H2, HSQLDB, MARIADB, MSSQL, MYSQL8, ORACLE, POSTGRESQL, SQLANYWHERE, SYBASE
    }

    protected RuntimeSupportDatabase() {
    }

    /**
     * The identity of the database of a column ("/project/path/database.table.column", whose
     * first dot-separated part is the database's workspace path) within a project:
     * "project_database", fit for a file name.
     */
    public static String getDatabaseId(String column, String projectName) {
        String dbPath = column.split("\\.", 2)[0];
        String dbName = dbPath.substring(dbPath.lastIndexOf('/') + 1);
        return projectName + "_" + dbName;
    }
}
