/*
 * Holds per-database-type settings for JDBC connections and Hibernate reverse engineering, keyed
 * by the type strings listed in DATABASE_TYPES. The constructor fills a set of maps keyed by type:
 * URL template, driver class, driver jar, Hibernate dialect, metadata dialect, setup instructions,
 * read-transaction flag and field labels. The lookup methods read those maps by type.
 * setupDatabaseNode copies the defaults onto a DatabaseNode, and buildConnectionUrl later
 * validates that node's resolved fields and fills its URL template through resolveUrl.
 * checkForLibraries loads and registers the driver class from the project classpath plus extra
 * jars, while getTableExcludeFilters and getSchemaSelection decide which tables reverse
 * engineering reads.
 */
package com.valtano.transform.db;

import com.valtano.base.AppRuntime;
import com.valtano.base.BaseTypeNode;
import com.valtano.transform.ClasspathModel;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.osgi.util.NLS;
import org.hibernate.tool.api.reveng.RevengStrategy;
import org.hibernate.tool.internal.reveng.strategy.TableFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.common.RuntimeSupportDatabase;

/**
 * Instances are stateful only through the maps built in the constructor; every per-type lookup
 * below returns null, or an empty string for URL patterns, when the type has no entry.
 */
public class DatabaseTypeNode extends BaseTypeNode {

    // Name of the plugin we are in.
    public static final String             DB_PLUGIN              = "com.valtano.transform.runtime";               //$NON-NLS-1$

    private static final Logger            _log                   = LoggerFactory.getLogger(DatabaseTypeNode.class);

    // For _nameDescs
    public static final int                LABEL_DATABASE_NAME    = 0;
    public static final int                LABEL_CATALOG          = 1;
    public static final int                LABEL_SCHEMA           = 2;
    public static final int                LABEL_USER_NAME        = 3;

    // Must be at end
    public static final int                LABEL_LAST             = 3;

    /**
     * Contains both the name and description for the field
     */
    public static class NameDescription {
        public String _name;
        public String _description;

        /**
         * Either value may be null; setupNameDesciptions passes null for every description it
         * creates.
         */
        public NameDescription(String name, String description) {
            _name = name;
            _description = description;
        }
    }

    /**
     * One map per label index, from database type to label. The array starts with all slots null,
     * so the constructor allocates each map before anything is put. No type gets a CATALOG entry,
     * and only SQL Server, Sybase, H2 and SQL Anywhere get a SCHEMA entry.
     */
    protected Map<String, NameDescription>[] _nameDescs = new Map[LABEL_LAST + 1];

    // Key is dbtype, value is driver jar name or list of driver jar names
    protected Map                          _driverJars;

    // Key is dbtype, value is driver class name
    protected Map<String, String>          _driverClasses;

    // Key is dbtype, value is Hibernate dialect class name
    protected Map<String, String>          _dialectClasses;

    // Key is dbtype, value is Hibernate metadata dialect class name
    // Metadata dialects are used for reading the metadata from a database
    protected Map<String, String>          _metadataDialectClasses;

    // Key is dbtype, value is JDBC URL template
    protected Map<String, String>          _urlPatterns;

    // Default titles and descriptions of the name fields
    protected String                       _defaultDbNameTitle    = Messages.DatabaseTypeNode_DatabaseName;
    protected String                       _defaultDbNameDesc     = null;

    protected String                       _defaultCatalogTitle   = Messages.DatabaseTypeNode_Catalog;
    protected String                       _defaultCatalogDesc    = null;

    protected String                       _defaultSchemaTitle    = Messages.DatabaseTypeNode_Schema;
    protected String                       _defaultSchemaDesc     = null;

    protected String                       _defaultUserNameTitle  = Messages.DatabaseTypeNode_UserName;
    protected String                       _defaultUserNameDesc   = null;

    // Instructions for setting up libraries
    protected Map<String, String>          _missingLibraryInstructions;

    // true if select is required to be in a transaction
    protected Map<String, Boolean>         _requiresTransactionOnRead;

    /**
     * The three DB2 jars are stored together as a List under the DB2 key of _driverJars, while
     * every other type maps to a single String.
     */
    protected static final String          DB2_JAR                = "db2jcc.jar";                                    //$NON-NLS-1$

    protected static final String          DB2_LICENSE_JAR        = "db2jcc_license_cu.jar";                         //$NON-NLS-1$

    protected static final String          DB2_400_390_LICENSE_JAR = "db2jcc_license_cisuz.jar";                     //$NON-NLS-1$

    /**
     * Type keys used by every map in this class; normalizeType rewrites legacy MySQL names onto
     * MYSQL8 before they are looked up.
     */
    public static final String             ORACLE9                = "oracle9";                                       //$NON-NLS-1$

    public static final String             MYSQL8                 = "mysql8";                                        //$NON-NLS-1$

    public static final String             DB2                    = "db2";                                           //$NON-NLS-1$

    public static final String             HSQLDB                 = "hsqldb";                                        //$NON-NLS-1$

    public static final String             SYBASE                 = "sybase";                                        //$NON-NLS-1$

    public static final String             SQLSERVER              = "sqlserver";                                     //$NON-NLS-1$

    public static final String             POSTGRESQL             = "postgresql";                                    //$NON-NLS-1$

    public static final String             H2                     = "h2";                                            //$NON-NLS-1$

    public static final String             MARIADB                = "mariadb";                                       //$NON-NLS-1$

    public static final String             SQLANYWHERE            = "sqlanywhere";                                   //$NON-NLS-1$

    //
    // Patterns for URLs
    //
    public static final String             DATABASENAME_PH        = "${databaseName}";                               //$NON-NLS-1$

    public static final String             HOSTPORT_PH            = "${hostPort}";                                   //$NON-NLS-1$

    //
    // For purpose of selecting database type, these are the supported
    // database types. Element 0 is the display string, and element 1
    // is the value
    //
    public static final Object[]           DATABASE_TYPES         =
        { "DB2 (experimental)", DB2,                                                           //$NON-NLS-1$
            "HSQLDB", HSQLDB,                                                                  //$NON-NLS-1$
            "Microsoft SQL Server", SQLSERVER,                                                 //$NON-NLS-1$
            "MySQL8", MYSQL8,                                                                  //$NON-NLS-1$
            "MariaDB", MARIADB,                                                                  //$NON-NLS-1$
            "Oracle", ORACLE9,                                                                 //$NON-NLS-1$
            "PostgreSQL", POSTGRESQL,                                                          //$NON-NLS-1$
            "SAP SQL Anywhere", SQLANYWHERE,                                                   //$NON-NLS-1$
            "Sybase", SYBASE,                                                                  //$NON-NLS-1$
            "H2", H2, };                                                                       //$NON-NLS-1$

    /**
     * The order of steps matters here. _missingLibraryInstructions calls getDatabaseNameFromType,
     * which needs each type present in DATABASE_TYPES or it reaches Util.impossible.
     * setupNameDesciptions runs last because it fills the _nameDescs maps allocated earlier. That
     * method is overridable, so a subclass override runs before the subclass's own field
     * initializers.
     */
    public DatabaseTypeNode(AppRuntime runtime, int targetType, String name) {
        super(runtime, targetType, name);
        _driverClasses = new HashMap<String, String>();
        _driverJars = new HashMap();
        _dialectClasses = new HashMap<String, String>();
        _metadataDialectClasses = new HashMap<String, String>();
        // Allocates one map per label slot, since a new array of Map holds only nulls.
        for (int i = 0; i < _nameDescs.length; i++) {
            _nameDescs[i] = new HashMap<String, NameDescription>();
        }

        _urlPatterns = new HashMap<String, String>();
        _urlPatterns.put(DB2, "jdbc:db2://" + HOSTPORT_PH + "/" + DATABASENAME_PH); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        _urlPatterns.put(HSQLDB, "jdbc:hsqldb:file:" + DATABASENAME_PH); //$NON-NLS-1$
        _urlPatterns.put(ORACLE9, "jdbc:oracle:thin:@//" + HOSTPORT_PH + "/" + DATABASENAME_PH); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        final String mariadbParams = "?noDatetimeStringSync=true&enabledTLSProtocols=TLSv1.2,TLSv1.1,TLSv1";
        _urlPatterns.put(MYSQL8, "jdbc:mysql://" + HOSTPORT_PH + "/" + DATABASENAME_PH); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        _urlPatterns.put(MARIADB, "jdbc:mariadb://" + HOSTPORT_PH + "/" + DATABASENAME_PH + mariadbParams); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // SQL Server takes the database as a property after a semicolon rather than as a path
        // segment, so an empty name leaves a trailing '=' that resolveUrl does not trim.
        _urlPatterns.put(SQLSERVER, "jdbc:sqlserver://" + HOSTPORT_PH + ";database=" + DATABASENAME_PH); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        _urlPatterns.put(SYBASE, "jdbc:jtds:sybase://" + HOSTPORT_PH + "/" + DATABASENAME_PH); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        _urlPatterns.put(POSTGRESQL, "jdbc:postgresql://" + HOSTPORT_PH + "/" + DATABASENAME_PH); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        _urlPatterns.put(H2, "jdbc:h2:tcp://" + HOSTPORT_PH + "/" + DATABASENAME_PH); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // SQL Anywhere uses semicolon-separated properties for both host and database name.
        _urlPatterns.put(SQLANYWHERE, "jdbc:sqlanywhere:host=" + HOSTPORT_PH + ";DBN=" + DATABASENAME_PH); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        _missingLibraryInstructions = new HashMap<String, String>();
        _requiresTransactionOnRead = new HashMap<String, Boolean>();

        // Read by setupDatabaseNode and getDatabaseHibernateDialect; an unlisted type yields null.
        _dialectClasses.put(DB2, "org.hibernate.dialect.DB2Dialect"); //$NON-NLS-1$
        _dialectClasses.put(HSQLDB, "org.hibernate.community.dialect.HSQLLegacyDialect"); //$NON-NLS-1$
        _dialectClasses.put(ORACLE9, "org.hibernate.community.dialect.Oracle9iDialect"); //$NON-NLS-1$
        _dialectClasses.put(SYBASE, "org.hibernate.dialect.SybaseDialect"); //$NON-NLS-1$
        _dialectClasses.put(MYSQL8, "org.hibernate.dialect.MySQLDialect"); //$NON-NLS-1$
        _dialectClasses.put(MARIADB, "org.hibernate.dialect.MariaDBDialect"); //$NON-NLS-1$
        _dialectClasses.put(SQLSERVER, "org.hibernate.community.dialect.SQLServerLegacyDialect"); //$NON-NLS-1$
        _dialectClasses.put(POSTGRESQL, "org.hibernate.dialect.PostgreSQLDialect"); //$NON-NLS-1$
        _dialectClasses.put(H2, "org.hibernate.community.dialect.H2LegacyDialect"); //$NON-NLS-1$
        _dialectClasses.put(SQLANYWHERE, "org.hibernate.community.dialect.SybaseAnywhereDialect"); //$NON-NLS-1$

        //
        // Metadata Dialects (these MUST be in the dialect map above as well)
        // Only Oracle has one, the others use the default
        //
        _metadataDialectClasses.put(ORACLE9, "org.hibernate.tool.internal.reveng.dialect.OracleMetaDataDialect"); //$NON-NLS-1$

        // Copied onto the node by setupDatabaseNode and later passed to checkForLibraries as the
        // class to load.
        _driverClasses.put(DB2, "com.ibm.db2.jcc.DB2Driver"); //$NON-NLS-1$
        _driverClasses.put(HSQLDB, "org.hsqldb.jdbcDriver"); //$NON-NLS-1$
        _driverClasses.put(ORACLE9, "oracle.jdbc.OracleDriver"); //$NON-NLS-1$
        _driverClasses.put(MYSQL8, "com.mysql.cj.jdbc.Driver"); //$NON-NLS-1$
        _driverClasses.put(MARIADB, "org.mariadb.jdbc.Driver"); //$NON-NLS-1$
        _driverClasses.put(SQLSERVER, "com.microsoft.sqlserver.jdbc.SQLServerDriver"); //$NON-NLS-1$
        _driverClasses.put(SYBASE, "net.sourceforge.jtds.jdbc.Driver"); //$NON-NLS-1$
        _driverClasses.put(POSTGRESQL, "org.postgresql.Driver"); //$NON-NLS-1$
        _driverClasses.put(H2, "org.h2.Driver"); //$NON-NLS-1$
        _driverClasses.put(SQLANYWHERE, "sap.jdbc4.sqlanywhere.IDriver"); //$NON-NLS-1$

        // Values are Strings here but a List for DB2 below, so callers of getDriverJar must handle
        // both shapes.
        _driverJars.put(MYSQL8, "mysql-connector-j-8.4.0.jar"); //$NON-NLS-1$
        _driverJars.put(MARIADB, "mariadb-java-client-2.5.3.jar"); //$NON-NLS-1$
        _driverJars.put(ORACLE9, "ojdbc8.jar"); //$NON-NLS-1$
        _driverJars.put(POSTGRESQL, "postgresql-42.7.11.jar"); //$NON-NLS-1$
        _driverJars.put(SQLSERVER, "mssql-jdbc-13.4.0.jre11.jar"); //$NON-NLS-1$
        _driverJars.put(SYBASE, "jconn3.jar"); //$NON-NLS-1$
        _driverJars.put(HSQLDB, "hsqldb.jar"); //$NON-NLS-1$
        _driverJars.put(H2, "h2-2.2.224.jar"); //$NON-NLS-1$
        _driverJars.put(SQLANYWHERE, "sajdbc4.jar"); //$NON-NLS-1$

        //
        // DB2 needs the driver jar together with the license jars
        //
        List db2List = new ArrayList();
        db2List.add(DB2_JAR);
        db2List.add(DB2_LICENSE_JAR);
        db2List.add(DB2_400_390_LICENSE_JAR);
        _driverJars.put(DB2, db2List);

        // HSQLDB and Sybase get no entry, so getMissingLibraryInstructions returns null for them
        // and the failure item built in checkForLibraries then carries null text.
        _missingLibraryInstructions.put(MYSQL8, NLS.bind(Messages.DatabaseTypeNode_RequiresDriver, getDatabaseNameFromType(MYSQL8)));
        _missingLibraryInstructions.put(MARIADB, NLS.bind(Messages.DatabaseTypeNode_RequiresDriver, getDatabaseNameFromType(MARIADB)));
        _missingLibraryInstructions.put(ORACLE9, NLS.bind(Messages.DatabaseTypeNode_RequiresDriver, getDatabaseNameFromType(ORACLE9)));
        _missingLibraryInstructions.put(DB2, NLS.bind(Messages.DatabaseTypeNode_RequiresDriver, getDatabaseNameFromType(DB2)));
        _missingLibraryInstructions.put(SQLSERVER, NLS.bind(Messages.DatabaseTypeNode_RequiresDriver, getDatabaseNameFromType(SQLSERVER)));
        _missingLibraryInstructions.put(H2, NLS.bind(Messages.DatabaseTypeNode_RequiresDriver, getDatabaseNameFromType(H2)));
        _missingLibraryInstructions.put(POSTGRESQL, NLS.bind(Messages.DatabaseTypeNode_RequiresDriver, getDatabaseNameFromType(POSTGRESQL)));
        _missingLibraryInstructions.put(SQLANYWHERE, NLS.bind(Messages.DatabaseTypeNode_RequiresDriver, getDatabaseNameFromType(SQLANYWHERE)));

        // Only PostgreSQL is listed; a lookup for any other type returns null rather than false.
        _requiresTransactionOnRead.put(POSTGRESQL, true);

        setupNameDesciptions();

    }

    /**
     * Labels differ by vendor. Oracle's database name field is labelled as an instance id and its
     * user field as a schema user. DB2's user field uses an instance user label. Only four types
     * get a schema label.
     */
    protected void setupNameDesciptions() {
        _nameDescs[LABEL_DATABASE_NAME].put(DB2,
            new NameDescription(Messages.DatabaseTypeNode_DatabaseName, null));
        _nameDescs[LABEL_USER_NAME].put(DB2,
            new NameDescription(Messages.DatabaseTypeNode_InstanceUserName, null));

        _nameDescs[LABEL_DATABASE_NAME].put(HSQLDB,
            new NameDescription(Messages.DatabaseTypeNode_DatabaseName, null));
        _nameDescs[LABEL_USER_NAME].put(HSQLDB,
            new NameDescription(Messages.DatabaseTypeNode_UserName, null));

        _nameDescs[LABEL_DATABASE_NAME].put(MYSQL8,
            new NameDescription(Messages.DatabaseTypeNode_DatabaseName, null));
        _nameDescs[LABEL_USER_NAME].put(MYSQL8,
            new NameDescription(Messages.DatabaseTypeNode_UserName, null));
        
        _nameDescs[LABEL_DATABASE_NAME].put(MARIADB,
            new NameDescription(Messages.DatabaseTypeNode_DatabaseName, null));
        _nameDescs[LABEL_USER_NAME].put(MARIADB,
            new NameDescription(Messages.DatabaseTypeNode_UserName, null));
        
        _nameDescs[LABEL_DATABASE_NAME].put(ORACLE9,
            new NameDescription(Messages.DatabaseTypeNode_InstanceId, null));
        _nameDescs[LABEL_USER_NAME].put(ORACLE9,
            new NameDescription(Messages.DatabaseTypeNode_SchemaUserName, null));

        _nameDescs[LABEL_DATABASE_NAME].put(POSTGRESQL,
            new NameDescription(Messages.DatabaseTypeNode_DatabaseName, null));
        _nameDescs[LABEL_USER_NAME].put(POSTGRESQL,
            new NameDescription(Messages.DatabaseTypeNode_UserName, null));

        _nameDescs[LABEL_SCHEMA].put(SQLSERVER,
            new NameDescription(Messages.DatabaseTypeNode_Schema, null));
        _nameDescs[LABEL_DATABASE_NAME].put(SQLSERVER,
            new NameDescription(Messages.DatabaseTypeNode_DatabaseName, null));
        _nameDescs[LABEL_USER_NAME].put(SQLSERVER,
            new NameDescription(Messages.DatabaseTypeNode_UserName, null));

        _nameDescs[LABEL_SCHEMA].put(SYBASE,
            new NameDescription(Messages.DatabaseTypeNode_Schema, null));
        _nameDescs[LABEL_DATABASE_NAME].put(SYBASE,
            new NameDescription(Messages.DatabaseTypeNode_DatabaseName, null));
        _nameDescs[LABEL_USER_NAME].put(SYBASE,
            new NameDescription(Messages.DatabaseTypeNode_UserName, null));

        _nameDescs[LABEL_SCHEMA].put(H2,
            new NameDescription(Messages.DatabaseTypeNode_Schema, null));
        _nameDescs[LABEL_DATABASE_NAME].put(H2,
            new NameDescription(Messages.DatabaseTypeNode_DatabaseName, null));
        _nameDescs[LABEL_USER_NAME].put(H2,
            new NameDescription(Messages.DatabaseTypeNode_UserName, null));

        _nameDescs[LABEL_SCHEMA].put(SQLANYWHERE,
            new NameDescription(Messages.DatabaseTypeNode_Schema, null));
        _nameDescs[LABEL_DATABASE_NAME].put(SQLANYWHERE,
            new NameDescription(Messages.DatabaseTypeNode_DatabaseName, null));
        _nameDescs[LABEL_USER_NAME].put(SQLANYWHERE,
            new NameDescription(Messages.DatabaseTypeNode_UserName, null));
    }

    /**
     * Returns the container two levels above the struct's own resource.
     */
    public IContainer getStructDirFromStruct(StructNode structNode) {
        // Go up two levels from the struct resource
        return structNode.getResource().getParent().getParent();
    }

    protected String getDriverClass(String databaseType) {
        return _driverClasses.get(databaseType);
    }

    /**
     * Returns Object because the value is a String for most types and a List of jar names for DB2;
     * returns null for an unknown type.
     */
    public Object getDriverJar(String databaseType) {
        return _driverJars.get(databaseType);
    }

    /**
     * type must lie between 0 and LABEL_LAST or the array index throws; returns null when that
     * label has no entry for the type.
     */
    public NameDescription getNameDescription(int type, String databaseType) {
        return _nameDescs[type].get(databaseType);
    }

    /**
     * Returns an empty string instead of null for an unknown type, and resolveUrl passes an empty
     * pattern through unchanged.
     */
    protected String getDefaultUrlPattern(String databaseType) {
        String urlPattern = _urlPatterns.get(databaseType);
        if (urlPattern == null) {
            return ""; //$NON-NLS-1$
        }

        return urlPattern;
    }

    public String getMissingLibraryInstructions(String databaseType) {
        return _missingLibraryInstructions.get(databaseType);
    }

    /**
     * No bounds check is done; an index at or beyond the number of pairs throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getDatabaseTypeByIndex(int index) {
        return (String) DATABASE_TYPES[index * 2 + 1];
    }

    public String getDefaultDatabaseType() {
        return ORACLE9;
    }

    /**
     * Case is ignored only for the legacy check, so "MySQL" becomes "mysql8". Any other value
     * comes back in its original case, so "Oracle9" stays "Oracle9" and then fails the exact-match
     * checks elsewhere.
     */
    public static String normalizeType(String databaseType) {
        if (databaseType == null) {
            return null;
        }

        // Convert old references to canonical format
        switch (databaseType.toLowerCase()) {
            case "mysql5":
            case "mysql":
                return MYSQL8;
        }
        return databaseType;
    }

    /**
     * Return a translation from the internal value for database type back to the
     * display name for that value.
     */
    public static String getDatabaseNameFromType(String typeName) {
        // A null type short-circuits before normalizeType or the scan runs.
        if (typeName == null) {
            return null;
        }

        // Normalizing first lets legacy names resolve. For example, "mysql5" becomes "mysql8",
        // which matches the pair at offset 6 and returns "MySQL8".
        typeName = normalizeType(typeName);

        for (int i = 0; i < DATABASE_TYPES.length; i = i + 2) {
            if (typeName.equals(DATABASE_TYPES[i + 1])) {
                return (String) DATABASE_TYPES[i];
            }
        }

        // Only reached when no pair matches; null is returned if Util.impossible comes back.
        Util.impossible("Database type not found: " + typeName);
        return null;
    }

    /**
     * This and the following predicates call equals on the argument, so a null type throws
     * NullPointerException.
     */
    public static boolean isOracle(String databaseType) {
        return databaseType.equals(ORACLE9);
    }

    /**
     * Groups Sybase with SQL Server, which share the dbo system-table filter in
     * getTableExcludeFilters.
     */
    public static boolean isSybaseSqlServer(String databaseType) {
        if (databaseType.equals(SYBASE) || databaseType.equals(SQLSERVER)) {
            return true;
        }

        return false;
    }

    public static boolean isDb2(String databaseType) {
        return databaseType.equals(DB2);
    }

    /**
     * Includes MariaDB, so getSchemaSelection sets the catalog for both MySQL and MariaDB.
     */
    public static boolean isMySQL(String databaseType) {
        if (databaseType.equals(MYSQL8) || databaseType.equals(MARIADB)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true for HSQLDB, H2 and Oracle, and false for every other type.
     */
    public static boolean isIgnoreSchema(String databaseType) {
        if (databaseType.equals(HSQLDB) || 
            databaseType.equals(H2) || 
            isOracle(databaseType)) {
            return true;
        }

        return false;
    }

    /**
     * Unpacks the node's type, driver class and extra jar list, then delegates to the
     * four-argument overload.
     */
    public boolean checkForLibraries(DatabaseNode dbNode, ExecutionStatusInternal results) {
        return checkForLibraries(dbNode.getDatabaseType(), dbNode
            .getDriverClassName(), dbNode.getStudioJarList(), results);
    }

    /**
     * Returns true when the driver class loads from either the project classpath loader or this
     * class's own loader. Any other exception, including one from that fallback load, from
     * instantiation or from registration, is reported into results and turns into false.
     */
    public boolean checkForLibraries(String databaseType, String driverClassName,
        List<String> studioJarList, ExecutionStatusInternal results) {
        try {
            Class<Driver> clazz = null;
            try {
                // Each successful call here builds and registers a new shim instance with
                // DriverManager.
                clazz = (Class<Driver>) loadFromLocalJars(driverClassName, results, studioJarList);
                // Register through a shim, as the driver comes from another class loader
                DriverShim driverShim = new DriverShim(clazz.getDeclaredConstructor().newInstance());
                DriverManager.registerDriver(driverShim);
            } catch (ClassNotFoundException e) {
                // Only checks that the class is reachable from this class's own loader; no driver
                // is registered on this path.
                clazz = (Class<Driver>) getClass().getClassLoader().loadClass(driverClassName);
            }

            return true;
        } catch (Exception e) {
            // Records the type's setup instructions and the cause on a new status item, so callers
            // get false rather than an exception.
            StatusItemInternal re = results.addItem(4, 1122);
            re.setText(getMissingLibraryInstructions(databaseType));
            re.setException(e);
            return false;
        }
    }

    /**
     * Builds a class loader from the project's saved classpath plus studioJarList and loads the
     * driver through it. Checked exceptions from classpath handling are rewrapped as
     * ClassNotFoundException, which makes checkForLibraries fall back to its own loader.
     */
    private Class<?> loadFromLocalJars(String driverClassName, ExecutionStatusInternal results, List<String> studioJarList) throws ClassNotFoundException {
        try {
            // The cast requires the results' runtime to be a RuntimeEngineInternal; a
            // ClassCastException escapes here and is caught by checkForLibraries as a failure.
            RuntimeEngineInternal re = (RuntimeEngineInternal) results.getRuntime();
            IProject project = re.getCurrentProject();
            // With no current project, the classpath starts empty and nothing is saved back.
            List<String> classpathUris = null; 
            if (project != null) {
                classpathUris = ClasspathModel.getClasspathList(re, project);
            }
            if (classpathUris == null) {
                classpathUris = new ArrayList<String>();
            }
            // The extra jars are merged only when both a driver class name and a jar list are
            // given.
            if (driverClassName != null && studioJarList != null) {
                classpathUris.addAll(studioJarList);

                // Remove duplicates
                Set<String> set = new HashSet<>(classpathUris);
                classpathUris.clear();
                classpathUris.addAll(set);

                if (project != null) {
                    // Persists the merged list on the project, so later calls start from it.
                    ClasspathModel.saveClasspathList(re, project, classpathUris);
                }
            }

            // The loader's parent is the class loader that loaded IContainer, so classes visible
            // there resolve before the listed jars do.
            ClassLoader cl = ClasspathModel
                    .getClassPathClassLoader(project, classpathUris, IContainer.class.getClassLoader());
            return cl.loadClass(driverClassName);
        } catch (MalformedURLException | CoreException | URISyntaxException e) {
            throw new ClassNotFoundException(e.getMessage(), e);
        }
    }

    /**
     * Populate a database node with default values for the database.
     */
    public void setupDatabaseNode(DatabaseNode dbNode) {
        String databaseType = dbNode.getDatabaseType();
        dbNode.setUrlPattern(getDefaultUrlPattern(databaseType));
        dbNode.setDriverClassName(_driverClasses.get(databaseType));
        dbNode.setHibernateDialect(_dialectClasses.get(databaseType));
        dbNode.setHibernateMetadataDialect(_metadataDialectClasses.get(databaseType));
    }

    /**
     * Checks run in a fixed order, and the first failure adds one status item and returns null.
     * The order is: type present, resolved database name, resolved user name (skipped for HSQLDB),
     * then password (checked only for Oracle).
     */
    String buildConnectionUrl(DatabaseNode dbNode, ExecutionStatusInternal results) {
        String databaseType = dbNode.getDatabaseType();
        String url = null;

        if (databaseType == null) {
            results.addItem(4, 1109);
            return null;
        }

        if (StringUtils.isEmpty(dbNode.getDatabaseNameResolved())) {
            results.addItem(4, 1108);
            return null;
        }

        if (!databaseType.equals(HSQLDB) && StringUtils.isEmpty(dbNode.getUserNameResolved())) {
            results.addItem(4, 1110);
            return null;
        }

        if (isOracle(databaseType) && StringUtils.isEmpty(dbNode.getPassword())) {
            results.addItem(4, 1111);
            return null;
        }

        // A node's own pattern wins whenever it is non-null, even if empty, and an empty pattern
        // then resolves to an empty URL.
        String urlPattern = dbNode.getUrlPattern() == null ? getDefaultUrlPattern(databaseType)
                : dbNode.getUrlPattern();
        if (databaseType.equals(HSQLDB)) {
            if (!StringUtils.isEmpty(dbNode.getHostPortResolved())) {
                url = resolveUrl(urlPattern.replace("file:" + DATABASENAME_PH, DATABASENAME_PH)
                    .replace(DATABASENAME_PH, "hsql://" + HOSTPORT_PH + "/" + DATABASENAME_PH), dbNode);
            } else {
                url = resolveUrl(urlPattern, dbNode);
            }
        } else {
            url = resolveUrl(urlPattern, dbNode);
        }
        return url;
    }

    /**
     * Returns a null or empty pattern unchanged. Empty host/port or name values are substituted as
     * empty strings.
     */
    public static String resolveUrl(String urlPattern, DatabaseNode dbNode) {
        if (urlPattern == null || urlPattern.length() == 0) {
            return urlPattern;
        }

        // Do the replace of host port first, as it may contain the database
        // name reference
        String url = urlPattern.replace(HOSTPORT_PH,
            StringUtils.isEmpty(dbNode.getHostPortResolved()) ? "" : dbNode.getHostPortResolved());
        url = url.replace(DATABASENAME_PH,
            StringUtils.isEmpty(dbNode.getDatabaseNameResolved()) ? "" : dbNode.getDatabaseNameResolved());

        // If the name finished with a '/' or ':' then take it off
        // (in case they neglect to put in the database name)
        if ((url.charAt(url.length() - 1) == '/') || (url.charAt(url.length() - 1) == ':')) {
            return url.substring(0, url.length() - 1);
        }

        return url;
    }

    /**
     * Builds the exclusion filters passed to reverse engineering. The first filter is added for
     * every type, then vendor-specific ones are appended. The node's type must be non-null because
     * the predicates call equals on it.
     */
    List<TableFilter> getTableExcludeFilters(DatabaseNode dbNode) {
        List<TableFilter> list = new ArrayList<>();
        TableFilter tableFilter = null;

        String databaseType = dbNode.getDatabaseType();

        // Get rid of anything with a $ in it
        tableFilter = new TableFilter();
        tableFilter.setMatchName(".*$.*");
        tableFilter.setExclude(true);
        list.add(tableFilter);

        // The Oracle filters exclude names starting or ending with an underscore, recycle-bin
        // names and three fixed table names.
        if (isOracle(databaseType)) {
            // Get rid of _ at the beginning of the name
            tableFilter = new TableFilter();
            tableFilter.setMatchName("_.*");
            tableFilter.setExclude(true);
            list.add(tableFilter);

            // Get rid of _ at the end of the name
            tableFilter = new TableFilter();
            tableFilter.setMatchName(".*_");
            tableFilter.setExclude(true);
            list.add(tableFilter);

            // Get rid of deleted (recycle bin) table names
            tableFilter = new TableFilter();
            tableFilter.setMatchName("BIN$.*");
            tableFilter.setExclude(true);
            list.add(tableFilter);

            // Get rid of these system tables
            tableFilter = new TableFilter();
            tableFilter.setMatchName("APP_USER");
            tableFilter.setExclude(true);
            list.add(tableFilter);

            tableFilter = new TableFilter();
            tableFilter.setMatchName("USER_ROLE");
            tableFilter.setExclude(true);
            list.add(tableFilter);

            tableFilter = new TableFilter();
            tableFilter.setMatchName("ROLE");
            tableFilter.setExclude(true);
            list.add(tableFilter);

        } else if (isSybaseSqlServer(databaseType)) {
            // Get rid of the system tables
            tableFilter = new TableFilter();
            tableFilter.setMatchName("sys.*");
            tableFilter.setMatchSchema("dbo");
            tableFilter.setExclude(true);
            list.add(tableFilter);

        } else if (databaseType.equals(SQLANYWHERE)) {
            // Get rid of everything in the SYS schema
            tableFilter = new TableFilter();
            tableFilter.setMatchName(".*");
            tableFilter.setMatchSchema("SYS");
            tableFilter.setExclude(true);
            list.add(tableFilter);
        }

        return list;
    }

    /**
     * An explicit resolved schema always wins. Otherwise Oracle uses the resolved user name,
     * uppercased and cut at the first space, so "scott as sysdba" gives SCOTT, while a space at
     * position 0 leaves the name whole. DB2 uses the unresolved getUserName. MySQL and MariaDB
     * also set the catalog from the unresolved getDatabaseName. The table match is always null.
     */
    RevengStrategy.SchemaSelection getSchemaSelection(DatabaseNode dbNode) {

        String matchCatalog = null;
        String matchSchema = null;

        String databaseType = dbNode.getDatabaseType();

        if (!StringUtils.isEmpty(dbNode.getSchemaResolved())) {
            matchSchema = dbNode.getSchemaResolved();
        } else if (isOracle(databaseType)) {
            if (!StringUtils.isEmpty(dbNode.getUserNameResolved())) {
                String userName = dbNode.getUserNameResolved().toUpperCase();
                if (userName.indexOf(' ') > 0) {
                    userName = userName.substring(0, userName.indexOf(' '));
                }
                matchSchema = userName;
            }
        } else if (isDb2(databaseType)) {
            matchSchema = dbNode.getUserName();
        }

        if (isMySQL(databaseType)) {
            matchCatalog = dbNode.getDatabaseName();
        }

        return createSchemaSelection(matchCatalog, matchSchema, null);

    }

    /**
     * Covers every type in DATABASE_TYPES, unlike _metadataDialectClasses, which lists only
     * Oracle. An unknown type throws IllegalArgumentException with a localized message, and a null
     * type throws NullPointerException.
     */
    public RuntimeSupportDatabase.MetadataDialect toMetadataDialect(String databaseType) {
        if (databaseType.equals(ORACLE9)) {
            return RuntimeSupportDatabase.MetadataDialect.ORACLE;
        }

        if (databaseType.equals(MYSQL8)) {
            return RuntimeSupportDatabase.MetadataDialect.MYSQL8;
        }

        if (databaseType.equals(MARIADB)) {
            return RuntimeSupportDatabase.MetadataDialect.MARIADB;
        }

        if (databaseType.equals(DB2)) {
            return RuntimeSupportDatabase.MetadataDialect.DB2;
        }
        
        if (databaseType.equals(HSQLDB)) {
            return RuntimeSupportDatabase.MetadataDialect.HSQLDB;
        }

        if (databaseType.equals(SQLSERVER)) {
            return RuntimeSupportDatabase.MetadataDialect.MSSQL;
        }

        if (databaseType.equals(POSTGRESQL)) {
            return RuntimeSupportDatabase.MetadataDialect.POSTGRESQL;
        }

        if (databaseType.equals(H2)) {
            return RuntimeSupportDatabase.MetadataDialect.H2;
        }

        if (databaseType.equals(SQLANYWHERE)) {
            return RuntimeSupportDatabase.MetadataDialect.SQLANYWHERE;
        }

        if (databaseType.equals(SYBASE)) {
            return RuntimeSupportDatabase.MetadataDialect.SYBASE;
        }

        throw new IllegalArgumentException(NLS.bind(Messages.DatabaseTypeNode_UnsupportedType, databaseType));
    }

    /**
     * Returns a selection whose three getters hand back the values captured here, unchanged for
     * the object's lifetime.
     */
    private RevengStrategy.SchemaSelection createSchemaSelection(final String matchCatalog, final String matchSchema,
            final String matchTable) {

        return new RevengStrategy.SchemaSelection() {
            @Override
            public String getMatchCatalog() {
                return matchCatalog;
            }

            @Override
            public String getMatchSchema() {
                return matchSchema;
            }

            @Override
            public String getMatchTable() {
                return matchTable;
            }
        };
    }

    /**
     * Returns the dialect class name registered in the constructor, or null for an unlisted type.
     */
    public String getDatabaseHibernateDialect(String databaseType) {
        return _dialectClasses.get(databaseType);
    }
}
