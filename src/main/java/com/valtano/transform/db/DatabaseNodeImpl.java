/*
 * Holds one database connection's settings (type, host/port, names, credentials, driver, dialects,
 * pooling) and turns them into Hibernate configuration properties through setupConfiguration,
 * which every connection path calls first. An import runs importMetaData, which reads
 * reverse-engineered table metadata into _allTables inside the project classpath, and then
 * importTables, which builds a single-row struct and a multi-row struct of repeating Row elements
 * for each chosen table under the struct folder. The import fields (_pm, _results,
 * _tablesToImport, _allTables, _metaData, _fksByTable) are shared between these calls, so
 * importTables needs importMetaData to have run on the same node first. Other methods test the
 * connection, run HQL or semicolon-separated SQL scripts on short-lived sessions, and save or load
 * the settings as versioned properties.
 */
package com.valtano.transform.db;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.ClasspathModel;
import com.valtano.transform.EditorApi;
import com.valtano.transform.EncryptionServiceProviderManager;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformMainNodeImpl;
import com.valtano.transform.Types;
import com.valtano.transform.rep.db.DatabaseExecContextInternal;
import com.valtano.transform.rep.db.DatabaseMainRuntimeContext;
import com.valtano.transform.rep.db.DatabaseMainRuntimeContextImpl;
import com.valtano.transform.rep.db.DatabaseRepRuntime;
import com.valtano.transform.rep.db.DatabaseSessionFactory;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.StructExecutionRuntimeImpl;
import com.valtano.transform.struct.DeletedDatabaseRepNode;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.internal.MetadataImpl;
import org.hibernate.boot.model.naming.PhysicalNamingStrategy;
import org.hibernate.boot.model.relational.Namespace;
import org.hibernate.cfg.Configuration;
import org.hibernate.jdbc.Work;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Constraint;
import org.hibernate.mapping.ForeignKey;
import org.hibernate.mapping.PrimaryKey;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.mapping.Table;
import org.hibernate.query.Query;
import org.hibernate.tool.api.reveng.RevengStrategy;
import org.hibernate.tool.internal.reveng.strategy.DefaultStrategy;
import org.hibernate.tool.internal.reveng.strategy.OverrideRepository;
import org.hibernate.tool.internal.reveng.strategy.TableFilter;
import org.hibernate.type.EntityType;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.RuntimeEngine;
import org.talend.transform.runtime.common.MapExecutionRuntimeContext;
import org.talend.transform.runtime.common.MapExecutionRuntimeContextManager;
import org.talend.transform.runtime.common.PropertiesInterpolator;
import org.talend.transform.runtime.common.RuntimeSupportDatabase;
import org.xml.sax.SAXException;

public class DatabaseNodeImpl extends TransformMainNodeImpl implements DatabaseNode
{
    private static final Logger _log = LoggerFactory.getLogger(DatabaseNodeImpl.class);

    /**
     * Name of the repeating element under each multi-row struct's root; createMainTableStructs
     * creates one such element per table.
     */
    public static final String ROW_ELEM = "Row";

    /**
     * Progress units credited for the metadata read when importTables starts; the per-table share
     * is split from a further 70,000,000, so the two add up to 100,000,000.
     */
    protected static final int PROGRESS_FOR_METADATA_READ = 30_000_000;

    /**
     * Key the type node uses for URL building, dialect and display name; setting it through
     * setDatabaseType also hands this node to the type node's setupDatabaseNode.
     */
    protected String _databaseType;

    protected String _databaseName;

    protected String _userName;

    /**
     * Held as given; doExport encrypts it only when _encryptedPassword is set, and
     * getPasswordResolved substitutes execution properties into it.
     */
    protected String _password;

    protected String _hostPort;

    protected String _schema;

    protected String _catalog;

    protected String _urlPattern;

    /**
     * Compared with DRIVER_TYPE_MANAGER in toProperties to choose between the driver class name
     * and the XA data source class name.
     */
    protected int _driverType;

    protected String _driverClassName;

    protected String _xaDataSourceClassName;

    protected String _hibernateDialect;
    
    protected String _hibernateMetadataDialect;

    /**
     * When true, setupDriverConfiguration writes C3P0 pool settings instead of the plain Hibernate
     * pool size.
     */
    protected boolean _c3p0Pooling;

    /**
     * Upper bound on the columns taken as a substitute key for tables without a primary key; a
     * negative value means no limit, and both constructors start it at DEFAULT_PK_COLS_ALL.
     */
    protected int _defaultPrimaryKeyColumns;

    /**
     * Folder under which the Tables, Single Row Tables and Joined Tables subfolders are created
     * and looked up.
     */
    protected IFolder _structDir;

    // RUNTIME
    protected IProgressMonitor _pm;

    /**
     * Status collector of the current import, set by importMetaData and used by importTables and
     * the struct builders for their warnings and errors.
     */
    protected ExecutionStatusInternal _results;

    /**
     * Progress units reported after each main table; computed in importTables and left at its
     * previous value when there is no monitor or nothing to import.
     */
    protected int _workPerTable;

    // Internal use only - tracks the import metadata
    protected Metadata _metaData;

    // Internal use only - tracks the tables to import
    // Elements are org.hibernate.mapping.Table;
    protected List _tablesToImport;

    // tableName -> table
    protected Map<String, Table> _allTables;

    // Elements are FKTable
    protected List _fksByTable;

    // Test flag for emitting join tables, cleared by resetTest()
    public static boolean _testEmitJoinTables;

    /**
     * Values used to resolve placeholders when no map execution context is active; see
     * replaceExecProperties.
     */
    private Map<String, Object> _testExecProperties;
    
    private List<String> studioJarList;
    
    /**
     * Decides whether doExport writes the password encrypted and whether doImportProperties
     * decrypts it on load.
     */
    protected boolean _encryptedPassword;

    // For metadata imports and handling of duplicate column names only - not
    // used for anything else
    protected PhysicalNamingStrategyImpl _phNamingStrategy = new PhysicalNamingStrategyImpl();

    protected static final boolean FOR_VALIDATE = true;

    // version 2 added structDir
    // version 3 added hostPort, driver type, driver class and dialects
    // Version 4 put in C3P0 pooling
    private static final int CURRENT_VERSION = 4;

    /**
     * Format version read by the last doImportProperties call; doExport always writes
     * CURRENT_VERSION.
     */
    private int _version;

    /**
     * Sets the default primary-key column limit after the base class has been built with the given
     * type node.
     */
    public DatabaseNodeImpl(BaseTypeNode type)
    {
        super(type);
        _defaultPrimaryKeyColumns = DEFAULT_PK_COLS_ALL;
    }

    // Normal constructor too
    public DatabaseNodeImpl()
    {
        _defaultPrimaryKeyColumns = DEFAULT_PK_COLS_ALL;
    }

    /**
     * Clears the static test flag, which is shared by every instance.
     */
    public static void resetTest()
    {
        _testEmitJoinTables = false;
    }

    public void setTestExecutionProperties(Map<String, Object> testExecProperties)
    {
        _testExecProperties = testExecProperties;
    }

    public void initNodeState()
    {
        super.initNodeState();

    }

    public String getRepositoryType()
    {
        return "Databases";
    }

    /**
     * The node is its own main node.
     */
    @Override
    public BaseMainNode getMainNode()
    {
        return this;
    }

    /**
     * This node keeps no root node, so the getter returns null and the setter ignores its
     * argument.
     */
    public BaseNode getMainNodeRoot()
    {
        return null;
    }

    public void setMainNodeRoot(BaseNode root)
    {
    }

    /**
     * None of the struct files associated with this node need validation
     * warnings.
     */
    public boolean hasValidationWarnings()
    {
        return false;
    }

    /**
     * Every table name used for struct names, map keys and messages goes through DatabaseNameFixer
     * with this node's database type, so one table always gets the same name.
     */
    protected String tableNameFromTable(Table table)
    {
        return DatabaseNameFixer.tableNameFromTable(table, getDatabaseType());
    }

    /**
     * Fills cfg with Hibernate connection settings and records problems in results. When building
     * the URL reaches severity 4 or more, or the library check fails, it returns early and leaves
     * cfg without these settings, so callers must check results' severity before using cfg.
     */
    public void setupConfiguration(Properties cfg, ExecutionStatusInternal results)
    {
        DatabaseTypeNode typeNode = (DatabaseTypeNode)getBaseTypeNode();
        String url = typeNode.buildConnectionUrl(this, results);
        if (results.getOverallSeverity() >= 4)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("Error setting up URL: " + results);
            }
            return;
        }
        
        if (!typeNode.checkForLibraries(this, results))
            return;

        // The dialect comes from the type node for the database type, not from _hibernateDialect,
        // and is left out when the type node returns null.
        String dialect = typeNode.getDatabaseHibernateDialect(_databaseType);
        if (dialect != null)
        {
            cfg.setProperty("hibernate.dialect", dialect);
        }
        
        String mdDialect = getHibernateMetadataDialect();
        if (mdDialect != null)
        {
            cfg.setProperty("hibernatetool.metadatadialect", mdDialect);
        }
        
        setupDriverConfiguration(cfg);

        // Dynamic-map entity mode represents entities as maps rather than mapped Java classes.
        cfg.setProperty("hibernate.max_fetch_depth", "1000");
        cfg.setProperty("hibernate.default_entity_mode", "dynamic-map");
        cfg.setProperty("hibernate.connection.url", url);

        // importMetaDataWithClasspath casts the strategy Hibernate builds from this property back
        // to PhysicalNamingStrategyImpl, so the class named here must stay of that type.
        cfg.setProperty("hibernate.physical_naming_strategy",
            "com.valtano.transform.db.PhysicalNamingStrategyImpl");

        // Quoting every identifier keeps table and column names with mixed case or reserved words
        // intact in the SQL Hibernate generates.
        cfg.setProperty("hibernate.globally_quoted_identifiers", "true");
        
        // Credentials are written after execution property substitution, and only when a raw value
        // is set.
        if (getUserName() != null)
            cfg.setProperty("hibernate.connection.username", getUserNameResolved());
        if (getPassword() != null)
            cfg.setProperty("hibernate.connection.password", getPasswordResolved());

        // Turns off DriverManager's JDBC log output.
        DriverManager.setLogWriter(null);

        // This is useful for debugging Sql when it is going funny

        if (_log.isDebugEnabled())
        {
            cfg.setProperty("hibernate.show_sql", "true");
            cfg.setProperty("hibernate.use_sql_comments", "true");
            // Keep the password out of the log
            Properties logCfg = (Properties)cfg.clone();
            logCfg.remove("hibernate.connection.password");
            _log.debug(logCfg.toString());
        }

        if (getSchema() != null)
            cfg.setProperty("hibernate.default_schema", getSchemaResolved());
    }

    /**
     * Stops through Util.impossible when no driver class is set. C3P0 gets a pool of 2 to 15
     * connections with a timeout of 1800 and with statement caching and idle tests both set to 0;
     * otherwise Hibernate's built-in pool holds up to 15 connections.
     */
    protected void setupDriverConfiguration(Properties cfg)
    {
        String driver = getDriverClassName();
        if (driver == null)
            Util.impossible("No driver class for: " + getDatabaseType());
        cfg.setProperty("hibernate.connection.driver_class", driver);

        if (isC3p0Pooling())
        {
            cfg.setProperty("hibernate.c3p0.min_size", "2");
            cfg.setProperty("hibernate.c3p0.max_size", "15");
            cfg.setProperty("hibernate.c3p0.timeout", "1800");
            cfg.setProperty("hibernate.c3p0.max_statements", "0");
            cfg.setProperty("hibernate.c3p0.idle_test_period", "0");
        }
        else
        {
            cfg.setProperty("hibernate.connection.pool_size", "15");
        }

    }

    /**
     * Imports every table found: sets up the struct folder, reads the metadata, queues all tables
     * from _allTables, then builds their structs. structDirParent must be a folder, because
     * setupStructDir casts it.
     */
    public void importAllMetaData(IProgressMonitor pm, IContainer structDirParent,
        TreeActionComposite importerAction, ExecutionStatusInternal results)
    {
        setupStructDir(structDirParent, importerAction);
        importMetaData(pm, results);

        // In the case of an error, _allTables will not be set up
        if (_allTables == null)
        {
            return;
        }

        // Appends every table value, in the map's iteration order, to _tablesToImport, which the
        // metadata read has just reset to an empty list.
        List tables = new ArrayList();
        Iterator values = _allTables.values().iterator();

        while (values.hasNext())
        {
            tables.add(values.next());
        }
        _tablesToImport.addAll(tables);

        importTables();
    }

    /**
     * Clears _allTables first, so a failure before the metadata runnable starts leaves it null,
     * which importAllMetaData and getTableToImport treat as no import. It also stores pm and
     * results for importTables and turns on autocommit for the metadata connection. Exceptions
     * outside the runnable are logged and added as severity 4, code 1003.
     */
    public void importMetaData(IProgressMonitor pm, ExecutionStatusInternal results)
    {
        _allTables = null;
        DatabaseTypeNode typeNode = (DatabaseTypeNode)getBaseTypeNode();

        try
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("importMetaData");
            }
            this._pm = pm;
            this._results = results;

            if (_log.isDebugEnabled())
                _log.debug("importMetaData - calling setupConfiguration");

            Properties cfg = new Properties();
            setupConfiguration(cfg, results);
            cfg.setProperty("hibernate.connection.autocommit", "true");
            if (results.getOverallSeverity() >= 4)
            {
                _log.debug("Error in setting up database config: " + results);
                return;
            }

            if (_pm != null)
                _pm.subTask(Messages.DatabaseNodeImpl_ReadingDatabaseMetadata);
            importMetaDataWithClasspath(cfg, getOverrideRepository(typeNode), getRuntime()
                .getCurrentProject(), results);
        }
        catch (Throwable ex)
        {
            _log.error("importMetaData - unexpected exception", ex);
            results.addItem(4, 1003, ex);
        }
    }

    /**
     * Builds the reverse engineering overrides from the type node's schema selection for this node
     * plus each of its table exclude filters, in list order.
     */
    private OverrideRepository getOverrideRepository(DatabaseTypeNode typeNode)
    {
        OverrideRepository or = new OverrideRepository();
        or.addSchemaSelection(typeNode.getSchemaSelection(this));
        List<TableFilter> tableFilters = typeNode.getTableExcludeFilters(this);
        
        for (TableFilter tableFilter : tableFilters) { 
        	or.addTableFilter(tableFilter);
        }
        return or;
    }

    /**
     * The runnable resets _tablesToImport and _allTables, imports metadata through a
     * DatabaseMainRuntimeContextImpl built from cfg, and closes that context in finally. Any
     * failure inside the runnable is recorded as severity 4, code 1003 rather than thrown, which
     * can leave the map empty or partly filled instead of null.
     */
    private void importMetaDataWithClasspath(Properties cfg, OverrideRepository or,
        IProject project, ExecutionStatusInternal results)
        throws MalformedURLException, CoreException, URISyntaxException
    {

        // The default strategy, with classNameToCompositeIdName returning null, is wrapped by the
        // override repository's strategy so that the schema selection and filters apply on top of
        // it.
        RevengStrategy resInner = new DefaultStrategy() {
            public String classNameToCompositeIdName(String className)
            {
                return null;
            }
        };

        RevengStrategy res = or.getReverseEngineeringStrategy(resInner);

        ClasspathModel.runWithClasspath(getRuntime(), new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    _tablesToImport = new ArrayList<>();
                    _allTables = new HashMap<>();

                	DatabaseMainRuntimeContext dbContext = new DatabaseMainRuntimeContextImpl(cfg);
                    try
                    {
                        dbContext.importMetadata(res);
                        _metaData = dbContext.getMetadata();
                        // Keys are the names DatabaseNameFixer gives; if two tables get the same
                        // name, the later one in iteration order replaces the earlier one.
                        getTables().forEach(t -> _allTables.put(tableNameFromTable(t), t));
                        MetadataImpl _metaDataImpl = (MetadataImpl)_metaData;
                        // Takes over the strategy instance Hibernate built from the
                        // hibernate.physical_naming_strategy property, so importTables consults
                        // the duplicate-name records of this import.
                        _phNamingStrategy = (PhysicalNamingStrategyImpl) _metaDataImpl.getMetadataBuildingOptions().getPhysicalNamingStrategy();
                    }
                    finally
                    {
                        dbContext.close();
                    }
                }
                catch(Throwable ex)
                {
                    results.addItem(4, 1003, ex);
                }
            }
        }, project);
    }

    // Gets all tables no matter what namespace
	private List<Table> getTables() {
		// Collects the tables of every namespace (each catalog and schema pair) in namespace
		// order.
		List<Table> tables = new ArrayList<>();
    	for (Namespace namespace : _metaData.getDatabase().getNamespaces()) {
			tables.addAll(namespace.getTables());
		}
    	return tables;
	}

    /**
     * Casts the container to IFolder, so passing a project as parent fails with
     * ClassCastException. A missing folder is not created here: a create action is added to
     * importerAction to run with the rest of the import, and it is not queued at all when
     * importerAction is null.
     */
    public void setupStructDir(IContainer structDirParent, TreeActionComposite importerAction)
    {
        setStructDir((IFolder)structDirParent);

        if (!_structDir.exists())
        {
            TreeAction structDirAction = getAppEditorApi().createFolderAction(_structDir);
            if (importerAction != null)
                importerAction.add(structDirAction);
        }
    }

    /**
     * With _allTables null, getTableToImport returns an empty set and getAllTables an empty list
     * until the next import.
     */
    public void resetImportedMetadata()
    {
        _allTables = null;
    }

    /**
     * Looks the table up by its DatabaseNameFixer name in _allTables, so importMetaData must have
     * run first.
     */
    public void addTableToImport(String tableName)
    {
        _tablesToImport.add(_allTables.get(tableName));
    }

    /**
     * Returns the set of tables in names that will be imported
     */
    public Set<String> getTableToImport()
    {
        if (_allTables == null)
        {
            // Collections.EMPTY_SET is immutable, so callers cannot add to this result.
            return Collections.EMPTY_SET;
        }

        Set<String> set = new HashSet<>();
        // With no explicit selection, every imported table counts as selected and all names are
        // returned; otherwise each selected Table is mapped back to its key through the inverse
        // map.
        if (!_tablesToImport.isEmpty())
        {
            Map<Table, String> table2Name = getInverseMap(_allTables);
            for (Object obj : _tablesToImport)
            {
                Table table = (Table)obj;
                String name = table2Name.get(table);
                set.add(name);
            }
            return set;
        }

        return new HashSet<>(_allTables.keySet());
    }

    /**
     * Inverts the name-to-table map; if one Table object appeared under two names, only the last
     * name would remain.
     */
    private Map<Table, String> getInverseMap(Map<String, Table> _allTables)
    {
        Map<Table, String> table2NameMap = new HashMap<>();
        for (Map.Entry<String, Table> entry : _allTables.entrySet())
        {
            table2NameMap.put(entry.getValue(), entry.getKey());
        }
        return table2NameMap;
    }

    /**
     * Needs importMetaData to have set _tablesToImport, _results and _pm. Foreign key paths are
     * gathered before the struct folder check, and their count is part of the progress split.
     * Canceling stops the loop after the current table and skips creating the Joined Tables
     * folder.
     */
    public void importTables()
    {

        _log.debug("importTables");

        _fksByTable = new ArrayList();
        getPossibleFks();

        if (_structDir == null)
        {
            // A missing struct folder is an error (severity 4, code 1005), and nothing is created.
            _results.addItem(4, 1005);
            return;
        }

        // Progress example: 5 tables to import and 3 foreign key paths give 70,000,000 / 8 / 2 =
        // 4,375,000 units per main table; with no tables, the previous _workPerTable stays.
        if (_pm != null)
        {
            if (_pm.isCanceled())
            {
                _log.debug("importTables - canceled");
                return;
            }

            // Figure out how much there is to do
            int tableCount = _tablesToImport.size() + _fksByTable.size();

            // Don't divide by 0 if we have none (tests?)
            if (tableCount > 0)
            {
                // Work left after the metadata read
                _workPerTable = 70_000_000 / tableCount / 2;
            }

            if (_log.isDebugEnabled())
            {
                _log.debug("importTables - table count:" + tableCount);
            }

            // Fudge some of the time for getting the metadata
            _pm.worked(PROGRESS_FOR_METADATA_READ);
        }

        Iterator iter = _tablesToImport.iterator();

        while (iter.hasNext())
        {
            Table table = (Table)iter.next();
            if (_log.isDebugEnabled())
            {
                _log.debug("importTables - createMainTableStructs: " + table);
            }
            
            // A table whose name the naming strategy marked as a duplicate is skipped with a
            // severity 2 item (code 1007) carrying the original name, and a table with no columns
            // is skipped with code 1004. Skipped tables report no progress, because
            // createMainTableStructs is never called for them.
            if (_phNamingStrategy.getDuplicateNameOriginalName(table.getName()) != null)
            {
                StatusItemInternal re = _results.addItem(2, 1007);
                re.setText(_phNamingStrategy.getDuplicateNameOriginalName(table.getName()));
                continue;
            }
            if (table.getColumnSpan() == 0)
            {
                StatusItemInternal re = _results.addItem(2, 1004);
                re.setText(tableNameFromTable(table));
                continue;
            }
            createMainTableStructs(table);
            if (_pm != null)
            {
                if (_pm.isCanceled())
                {
                    return;
                }
            }
        }

        // Create the joined tables folder
        if (!_structDir.getFolder("Joined Tables") //$NON-NLS-1$
            .exists())
        {
            // Unlike the struct folder in setupStructDir, this folder is created at once through
            // the editor API rather than queued as an action.
            EditorApi ea = (EditorApi)getAppEditorApi();
            ea.createFolder(_structDir, "Joined Tables"); //$NON-NLS-1$
            if (_log.isDebugEnabled())
            {
                _log.debug("importTables - create joined tables folder");
            }
        }
    }

    /**
     * One foreign key path from a start table: _fks holds the keys followed in order, and each
     * key's referenced table is where the next key starts.
     */
    protected static class FKTable
    {
        Table _table;

        List _fks;

        String _databaseType;

        static final boolean FORWARD = true;

        String fixTableName(Table table)
        {
            return DatabaseNameFixer.tableNameFromTable(table, _databaseType);
        }

        /**
         * Builds a name only when forward is true and returns an empty string otherwise. Example,
         * if DatabaseNameFixer leaves names unchanged: ORDERS with keys to CUSTOMER on CUST_ID and
         * then to REGION on REGION_ID gives ORDERS_CUSTOMER-CUST_ID/REGION-REGION_ID_. Only the
         * first column of each key is used.
         */
        String getStructName(boolean forward)
        {
            StringBuffer sb = new StringBuffer();

            if (forward)
            {
                sb.append(fixTableName(_table));
                for (int i = 0; i < _fks.size(); i++)
                {
                    ForeignKey fk = (ForeignKey)_fks.get(i);
                    if (i > 0)
                    {
                        sb.append("/");
                    }
                    else
                    {
                        sb.append("_");
                    }
                    sb.append(fixTableName(fk.getReferencedTable()));
                    sb.append("-");
                    sb.append(fk.getColumns().get(0).getName());
                }
                sb.append("_");
            }

            return sb.toString();
        }

        /**
         * Debug text listing each key's source table, referenced table and columns, one key per
         * line.
         */
        public String toString()
        {
            StringBuffer sb = new StringBuffer();

            sb.append("FK table: " + fixTableName(_table));
            for (int i = 0; i < _fks.size(); i++)
            {
                ForeignKey fk = (ForeignKey)_fks.get(i);
                sb.append("\n  ");
                sb.append(fixTableName(fk.getTable()));
                sb.append(" -> ");
                sb.append(fixTableName(fk.getReferencedTable()));
                sb.append(" (");
                sb.append(fk.getColumns());
                sb.append(")");
            }

            sb.append("\n");
            return sb.toString();
        }
    }

    /**
     * For each table to import, records in _fksByTable every foreign key path that starts there;
     * the path list starts empty for each table, so no path spans two start tables.
     */
    protected void getPossibleFks()
    {
        _log.debug("getPossibleFks");
        int len = _tablesToImport.size();

        for (int i = 0; i < len; i++)
        {
            Table table = (Table)_tablesToImport.get(i);

            List fkList = new ArrayList(); // Elements of type org.hibernate.mapping.ForeignKey
            findFkConstraints(table, fkList, table);
        }
    }

    /**
     * Walks depth-first: each foreign key of table that is not already on the current path becomes
     * a new FKTable whose path is a copy of fks plus that key, and the walk continues from the
     * key's referenced table with the longer path. Example: keys A to B and B to C yield the paths
     * [A-B] and [A-B, B-C]. The copy keeps sibling paths apart, and a cycle stops at a key that is
     * already on the path.
     */
    protected void findFkConstraints(Table startTable, List fks, Table table)
    {
        Iterator keys = table.getForeignKeyIterator();
        while (keys.hasNext())
        {
            ForeignKey fk = (ForeignKey)keys.next();

            // Don't follow the same one twice
            if (fks.contains(fk))
            {
                continue;
            }

            FKTable fkTable = new FKTable();
            fkTable._databaseType = getDatabaseType();
            fkTable._table = startTable;
            fkTable._fks = (List)((ArrayList)fks).clone();
            fkTable._fks.add(fk);

            _fksByTable.add(fkTable);
            if (_log.isDebugEnabled())
            {
                _log.debug("getPossibleFks - adding: " + fkTable);
            }

            findFkConstraints(startTable, fkTable._fks, fk.getReferencedTable());
        }
    }

    /**
     * createOrReuseStruct reuses a struct already at the computed project-relative path; the
     * caller checks the result for null.
     */
    protected StructNode createBasicStruct(String dirName, String structName)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("createBasicStruct: " + structName);
        }
        
        EditorApi eapi = (EditorApi)getAppEditorApi();
        IProject project = _structDir.getProject();
        String path = computeStructPath(dirName, structName);

        return eapi.createOrReuseStruct(project, path);
    }

    /**
     * Drops the first segment of the folder's project-relative path: for a folder Structures/db1
     * and dirName Tables it gives db1/Tables/, and the trailing slash lets computeStructPath
     * append the struct name directly.
     */
    protected String computeStructBasePath(String dirName)
    {
        IPath path = new Path(_structDir.getProjectRelativePath().toString() + '/' + dirName + '/');
        return path.removeFirstSegments(1).toString();
    }

    protected String computeStructPath(String dirName, String structName)
    {
        return computeStructBasePath(dirName) + structName;
    }

    /**
     * Adds a database representation to struct, gives it the table's DatabaseNameFixer name and
     * links it back to this node.
     */
    protected DeletedDatabaseRepNode createRep(StructNode struct, Table table)
    {
        DeletedDatabaseRepNode dbRep = (DeletedDatabaseRepNode)struct
            .addRep(NodeTypeNumbers.REP_DATABASE, null);
        dbRep.setTable(tableNameFromTable(table));
        dbRep.setDatabase(this);
        return dbRep;
    }

    /**
     * Example for a table with no primary key and a limit of 2: columns ID, NAME (nullable), CODE
     * and X give the key ID, CODE, with NAME skipped and the loop stopped before X. When a real
     * key exists, its nullable columns are skipped as well, but no limit applies. A missing key
     * also adds a severity 2 item (code 1000) naming the struct and the table.
     */
    protected DeletedDatabaseRepNode createRepAndPrimaryKey(StructNode struct, Table table)
    {
        DeletedDatabaseRepNode dbRep = createRep(struct, table);

        PrimaryKey primaryKey = table.getPrimaryKey();

        boolean usingDefault = false;
        Iterator pkColumns;
        if (primaryKey == null)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("createRepAndPrimaryKey: no primary key - using default");
            }
            usingDefault = true;
            pkColumns = table.getColumns().iterator();

            // Create a re noting not using primary key
            StatusItemInternal re = _results.addItem(2, 1000);
            re.addNode(struct);
            re.addDescription(Messages.DatabaseNodeImpl_Table, tableNameFromTable(table));
        }
        else
        {
            pkColumns = primaryKey.getColumns().iterator();
        }

        // Setup the primary key
        ElemNode colsParent = struct.getRootElem();

        List pkList = new ArrayList();
        int count = 0;
        while (pkColumns.hasNext())
        {
            Column pkColumn = (Column)pkColumns.next();

            if (_log.isDebugEnabled())
            {
                _log.debug("createRepAndPrimaryKey: primary key column: " + pkColumn.getName());
            }

            // Non nullable columns can be primary keys
            if (pkColumn.isNullable())
            {
                _log.debug("createRepAndPrimaryKey: skipping primary key because nullable ");
                continue;
            }

            // We are bound by a default limit
            if (usingDefault)
            {
                if (_defaultPrimaryKeyColumns >= 0 && count >= _defaultPrimaryKeyColumns)
                {
                    _log.debug("createRepAndPrimaryKey: stopping because of default limit");
                    break;
                }
            }

            // Util.impossible ends the method when a key column has no matching element in the
            // struct.
            ElemNode pkElem = (ElemNode)colsParent.findChildByName(DatabaseNameFixer
                .dbTableColumnToElem(pkColumn.getName()));
            if (pkElem == null)
            {

                Util.impossible("Primary key column elem not found for key: "
                    + ((Constraint)primaryKey).getColumn(0).getName() + " table: "
                    + tableNameFromTable(table));
            }

            // TODO: handle the rest of the 'native' strategies?
            if (count == 0 && pkColumn.getValue() instanceof SimpleValue)
            {
                SimpleValue pkValue = (SimpleValue)pkColumn.getValue();
                if (!pkValue.getIdentifierGeneratorStrategy().equals("assigned"))
                {
                    dbRep.setGenerationStrategy(pkValue.getIdentifierGeneratorStrategy());
                }
            }

            // if has gen strategy, set primary key to not required since db
            // does not require a value for it
            if (dbRep.isHasGenerationStrategy())
            {
                // Once a strategy is set, every key column taken after that point also gets a
                // minimum occurrence of 0.
                pkElem.setOccurMinTimes(0);
            }

            pkList.add(pkElem);
            count++;
        }

        dbRep.setPrimaryKey(pkList);
        return dbRep;
    }

    /**
     * Builds two structs for the table. One goes under Single Row Tables with its columns, key,
     * database and XML reps; the other goes under Tables, and its root, named after the table,
     * holds an unbounded sequence of Row elements that inherit from the single-row struct with
     * copy rule none. Progress advances in finally, so it moves even when the single-row struct is
     * null or building throws.
     */
    protected void createMainTableStructs(Table table)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("createMainTableStructs: " + tableNameFromTable(table));
        }

        if (_pm != null)
        {
            _pm.subTask(NLS.bind(Messages.DatabaseNodeImpl_BaseTable,
                tableNameFromTable(table)));
        }
        try
        {
            // Create the single row version
            StructNode singleStruct = createBasicStruct("Single Row Tables", //$NON-NLS-1$
                tableNameFromTable(table));
            if (singleStruct != null)
            {
                populateStruct(singleStruct, table);
                // populateStruct has to run first, because createRepAndPrimaryKey looks the key
                // columns up among the elements it creates.
                createRepAndPrimaryKey(singleStruct, table);
    
                singleStruct.addRep(NodeTypeNumbers.REP_XML, null);
    
                // Create the multi-row version
                StructNode rowStruct = createBasicStruct("Tables", tableNameFromTable(table)); //$NON-NLS-1$
                createRep(rowStruct, table);
                rowStruct.addRep(NodeTypeNumbers.REP_XML, null);
    
                // Structure the multi-row version
                BaseTypeNode elemType = getRuntime().getType(NodeTypeNumbers.ELEM);
                ElemNode rootElemNode = (ElemNode)elemType.createNode();
                rootElemNode.setName(DatabaseNameFixer.dbTableColumnToElem(tableNameFromTable(table)));
                rootElemNode.setOccurMinTimes(1);
                rowStruct.setRootElem(rootElemNode);
                rootElemNode.setGroupType(ElemNode.GROUP_SEQUENCE);
    
                ElemNode rowElemNode = (ElemNode)elemType.createNode(rootElemNode, ROW_ELEM);
                rowStruct.setRowElem(rowElemNode);
                rowElemNode.setOccurMaxTimes(-1); // No max
                rowElemNode.setGroupType(ElemNode.GROUP_SEQUENCE);
    
                rowElemNode.setInheritsFromCopyRule(ElemNode.INHERIT_COPY_NONE);
                rowElemNode.setInheritsFromWithStatus(singleStruct);
    
                // Mark it for saving later
                rowElemNode.modified(0);
            }
        }
        finally
        {
            if (_pm != null)
            {
                _pm.worked(_workPerTable);
            }
        }
    }

    /**
     * Matches each given column to a child of colsParent by its DatabaseNameFixer name and stores
     * the matches, in the given order, as the rep's primary key.
     */
    public void setPrimaryKeys(DeletedDatabaseRepNode dbRep, ElemNode colsParent,
        ElemNode[] columns)
    {
        List keys = new ArrayList();
        for (ElemNode column : columns)
        {
            ElemNode pkElem = (ElemNode)colsParent.findChildByName(DatabaseNameFixer
                .dbTableColumnToElem(column.getName()));
            keys.add(pkElem);
        }
        dbRep.setPrimaryKey(keys);
    }

    /**
     * Replays the table through a StructReader as SAX events: one root element named after the
     * table, with one child element per column in column order. Each column element gets a max
     * size, nullability, a minimum occurrence of 1 when the column is in the primary key, and a
     * data type.
     */
    protected void populateStruct(StructNode struct, Table table)
    {
        // Populate the structure
        StructReader reader = new StructReader(struct, getProjectNode(), getRuntime());
        try
        {
            reader.startDocument();
            String fixedTableName = DatabaseNameFixer.dbTableColumnToElem(tableNameFromTable(table));
            reader.startElement("", fixedTableName, "", XmlUtils.EMPTY_ATTR);

            PrimaryKey primaryKey = table.getPrimaryKey();

            Iterator cols = table.getColumns().iterator();
            while (cols.hasNext())
            {
                Column col = (Column)cols.next();

                if (_log.isDebugEnabled())
                {
                    _log.debug("createRepAndPrimaryKey: column: " + col.getName());
                }
                String fixedColName = DatabaseNameFixer.dbTableColumnToElem((col.getName()));
                reader.startElement("", fixedColName, "", XmlUtils.EMPTY_ATTR);

                ElemNode elemNode = (ElemNode)reader.getCurrentNode();
                // A missing length becomes -1, and lengths above Integer.MAX_VALUE are capped
                // before the cast so the int cannot wrap.
                elemNode.setMaxSize(col.getLength() == null ? -1 : (int)Math.min(col.getLength(), Integer.MAX_VALUE));
                elemNode.setNullable(col.isNullable());

                // If it is part of the primary key, set the occurMinTimes
                // to 1, so it will be identified as required in the target format
                if (primaryKey != null && ((Constraint)primaryKey).containsColumn(col))
                {
                    elemNode.setOccurMinTimes(1);
                }

                Type hibernateType = col.getValue().getType();
                // A column holding an entity reference takes the type of the referenced entity's
                // identifier or unique key.
                if (hibernateType instanceof EntityType)
                {
                    hibernateType = ((EntityType)hibernateType)
                        .getIdentifierOrUniqueKeyType(_metaData);
                }
                int type = HibernateTypes.hibernateTypeToType(hibernateType);

                // If the hibernate type doesn't handle it, see if we can get a sql type
                if (type == 0)
                {
                    // A Hibernate type code of 0 falls back to the column's JDBC type code; when
                    // that is missing too, a severity 4 item (code 1002) names the type, the
                    // column and the table, and no data type is set here.
                    Integer sqlType = col.getSqlTypeCode();
                    if (sqlType != null)
                    {
                        elemNode.setDataType(Types.javaSqlTypeToType(sqlType));
                    }
                    else
                    {
                        StatusItemInternal re = _results.addItem(4, 1002);
                        re.addDescription(Messages.DatabaseNodeImpl_Type, hibernateType.getName());
                        re.addDescription(Messages.DatabaseNodeImpl_SQLType, sqlType);
                        re.addDescription(Messages.DatabaseNodeImpl_Column, col.getName());
                        re.addDescription(Messages.DatabaseNodeImpl_Table,
                            tableNameFromTable(table));
                    }
                }
                else
                {
                    elemNode.setDataType(type);
                    elemNode.setDataFormat(HibernateTypes.hibernateTypeToDataFormat(hibernateType));
                }
                
                // A data type code of 1 also triggers emitBooleanValues, whichever branch set the
                // type.
                if (elemNode.getDataType() == 1)
                {
                    elemNode.emitBooleanValues();    
                }

                reader.endElement("", fixedColName, "");
            }

            reader.endElement("", fixedTableName, "");
            reader.endDocument();
        }
        catch (SAXException e)
        {
            // Should never happen
            Util.impossible(e);
        }
    }

    /**
     * Valid means there is a name and the connection URL builds with nothing above severity 1, so
     * lower-severity notes still pass.
     */
    public boolean validateObject()
    {
        if (getName() == null)
        {
            return false;
        }

        ExecutionStatusImpl results = new ExecutionStatusImpl(getRuntime());

        DatabaseTypeNode dbTypeNode = (DatabaseTypeNode)getBaseTypeNode();
        dbTypeNode.buildConnectionUrl(this, results);
        if (results.getOverallSeverity() > 1)
        {
            return false;
        }

        return true;
    }

    /**
     * Loads the driver class through a class loader over the project classpath and registers a new
     * instance with DriverManager; the loader is closed in finally whether or not loading
     * succeeds.
     */
    protected void installDriver(IProject project)
        throws ClassNotFoundException, InstantiationException, IllegalAccessException,
        SQLException, CoreException, MalformedURLException, URISyntaxException
    {

        ClassLoader cl = ClasspathModel.getClassPathClassLoader(project, ClasspathModel
            .getClasspathList(getRuntime(), project), this.getClass().getClassLoader());

        try
        {
            Class cls = cl.loadClass(getDriverClassName());
            Driver d = (Driver)cls.newInstance();
            DriverManager.registerDriver(d);
        }
        finally
        {
            ClasspathModel.closeClassLoader(cl);
        }
    }

    public boolean validateConnection()
    {
        return validateConnection(getProjectNode());
    }

    /**
     * Attempts a connection only when setup finishes at severity 0. A throwaway session factory
     * built from cfg opens a session and runs a Work, which makes Hibernate obtain a JDBC
     * connection. Failures become severity 4, code 1121 items carrying the URL and the node text,
     * and any item above severity 0 is shown in a results dialog and makes the method return
     * false.
     */
    public boolean validateConnection(final IProject project)
    {
        final ExecutionStatusImpl results = new ExecutionStatusImpl(getRuntime());
        RuntimeEditor editor = (RuntimeEditor)getRuntime().getEditor();

        try
        {
            final Properties cfg = new Properties();
            setupConfiguration(cfg, results);

            if (results.getOverallSeverity() == 0)
            {
                // The attempt runs under the runtime's wait-cursor progress with a connecting
                // message; failures inside it are caught there, so the outer catch sees only setup
                // failures.
                getRuntime().showWaitCursorWhileProgress(new Runnable() {
                    public void run()
                    {
                        try
                        {
                            ClasspathModel.runWithClasspath(getRuntime(), new Runnable() {
                                public void run()
                                {
                                    Configuration hbCfg = new Configuration().setProperties(cfg);
                                    SessionFactory sessionFactory = hbCfg.buildSessionFactory();
                                    Session session = sessionFactory.openSession();
                                    
                                    Work work = new Work() 
                                    {
                                        @Override
                                        public void execute(Connection connection) throws SQLException
                                        {
                                            connection.isClosed(); // Just to test the connection
                                        }
                                    };
                                    
                                    try
                                    {
                                        session.doWork(work);
                                    }
                                    finally
                                    {
                                        // The session is closed before its factory, and the
                                        // factory is closed after every test so that its
                                        // connections are released.
                                        session.close();
                                        sessionFactory.close();
                                    }
                                }
                            }, project);
                        }
                        catch (Throwable e)
                        {
                            StatusItemInternal re = results.addItem(4, 1121);
                            re.setException(e);
                            re.setText(NLS.bind(Messages.DatabaseNodeImpl_ConnectionURL, cfg
                                .getProperty("hibernate.connection.url"))
                                + NLS.bind(Messages.DatabaseNodeImpl_database, DatabaseNodeImpl.this));
                        }
                    }
                }, NLS.bind(Messages.DatabaseNodeImpl_ConnectingTo, this));
            }
        }
        catch (Throwable ex)
        {
            StatusItemInternal re = results.addItem(4, 1121);
            re.setException(ex);
            re.setText(" " + NLS.bind(Messages.DatabaseNodeImpl_database, this));
        }

        if (results.getOverallSeverity() > 0)
        {
            editor.showResultsDialog(Messages.DatabaseNodeImpl_ConnectionFailed, results);
            return false;
        }

        return true;
    }

    /**
     * The configuration is built only to check for errors; at severity 4 the runnable returns and
     * the list stays empty. The query runs on the session of the execution context that the Tables
     * struct's database rep sets up, and that context is closed in finally.
     */
    public List executeHqlAsList(final String table, final String hql) throws Exception
    {
        final List retList = new ArrayList();
        ClasspathModel.runWithClasspath(getRuntime(), new Runnable() {
            public void run()
            {
                Properties cfg = new Properties();
                ExecutionStatusInternal es = new ExecutionStatusImpl(getRuntime());
                setupConfiguration(cfg, es);
                if (es.getOverallSeverity() >= 4)
                    return;

                StructNode tableStruct = findTableStruct(table);

                MapExecutionContextInternal ec = (MapExecutionContextInternal)((RuntimeEngine)getRuntime())
                    .getMapExecutionContext();
                MapOrStructRuntimeInternal mapRuntime = new StructExecutionRuntimeImpl(
                    (RuntimeEngineInternal)getRuntime(), tableStruct);
                ec.setMapRuntime(mapRuntime);
                DeletedDatabaseRepNode dbRep = (DeletedDatabaseRepNode)tableStruct
                    .getRepByType(NodeTypeNumbers.REP_DATABASE);
                ((DatabaseRepRuntime)dbRep.getRepRuntime()).setup(ec, tableStruct.getRowElem());

                DatabaseExecContextInternal dbEc = DatabaseSessionFactory.getExecContext(ec);

                try
                {
                    Session session = dbEc.getSession(DatabaseNodeImpl.this, ec);

                    Query q = session.createQuery(hql);

                    List l = q.list();
                    retList.addAll(l);
                }
                finally
                {
                    dbEc.close(ec);
                }
            }
        }, getProjectNode());

        return retList;
    }

    /**
     * Each call builds its own session factory through getHibernateSession, runs the SQL as one
     * JDBC update, and closes the session and the factory afterwards; a failed configuration
     * throws IllegalStateException.
     */
    protected void executeStandaloneSqlUpdate(final String sql)
    {
        // Run the update on a session of its own
        Session session = (Session)getHibernateSession();
        if (session == null)
            throw new IllegalStateException("Database configuration failed: " + this);
        
        Work work = new Work() 
        {
            @Override
            public void execute(Connection connection) throws SQLException
            {
                try (Statement st = connection.createStatement())
                {
                    st.executeUpdate(sql);
                    st.getWarnings();
                }
            }
        };
        
        try
        {
            session.doWork(work);
        }
        finally
        {
            session.close();
            session.getSessionFactory().close();
        }
    }

    /**
     * Splits the script on semicolons after turning each backslash-semicolon into a marker, so an
     * escaped semicolon stays inside its statement as a plain semicolon. Example: insert into t
     * values('a\;b'); # note; delete from t runs insert into t values('a;b') and then delete from
     * t, skipping the # part. The first failing statement stops the script with a RuntimeException
     * whose message is that statement.
     */
    public void executeScript(final String script) throws Exception
    {
        ClasspathModel.runWithClasspath(getRuntime(), new Runnable() {
            public void run()
            {
                String fkString = script.replace("\\;", "QQQ");
                StringTokenizer st = new StringTokenizer(fkString, ";");

                while (st.hasMoreTokens())
                {
                    String statement = st.nextToken().trim();
                    if (StringUtils.isBlank(statement))
                        continue;
                    if (statement.startsWith("#"))
                        continue;

                    statement = statement.replace("QQQ", ";");
                    try
                    {
                        executeStandaloneSqlUpdate(statement);
                    }
                    catch (Exception e)
                    {
                        throw new RuntimeException(statement, e);
                    }
                }
            }
        }, getProjectNode());
    }

    /**
     * Returns an open session on a new session factory, or null when configuration reaches
     * severity 4 or more; the caller must close both the session and its factory.
     */
    public Object getHibernateSession()
    {
        Properties cfg = new Properties();
        ExecutionStatusInternal es = new ExecutionStatusImpl(getRuntime());

        setupConfiguration(cfg, es);
        if (es.getOverallSeverity() >= 4)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("Error setting up configuration: " + es);
            }
            return null;
        }

        Configuration hbCfg = new Configuration().setProperties(cfg);
        SessionFactory sessionFactory = hbCfg.buildSessionFactory();
        return sessionFactory.openSession();
    }

    public String getDatabaseType()
    {
        return _databaseType;
    }

    /**
     * A non-null type hands the node to the type node's setupDatabaseNode; doImportProperties
     * calls this before reading the other values, so those values replace anything that call set.
     */
    public void setDatabaseType(String databaseType)
    {
        _databaseType = databaseType;
        if (_databaseType != null)
        {
            if (((DatabaseTypeNode)getBaseTypeNode()) != null)
            {
                ((DatabaseTypeNode)getBaseTypeNode()).setupDatabaseNode(this);
            }
        }
    }

    /**
     * Name, catalog and schema resolve through RuntimeSupport directly, while the other Resolved
     * getters go through replaceExecProperties, which also consults the test properties.
     */
    public String getNameResolved()
    {
        return RuntimeSupport.replaceExecProperties(getName());
    }

    public String getCatalog()
    {
        return _catalog;
    }

    public String getCatalogResolved()
    {
        return RuntimeSupport.replaceExecProperties(getCatalog());
    }

    public void setCatalog(String catalog)
    {
        _catalog = catalog;
    }

    public String getSchema()
    {
        return _schema;
    }

    public String getSchemaResolved()
    {
        return RuntimeSupport.replaceExecProperties(getSchema());
    }

    public void setSchema(String schema)
    {
        _schema = schema;
    }

    public String getDatabaseName()
    {
        return _databaseName;
    }

    public String getDatabaseNameResolved()
    {
        return replaceExecProperties(getDatabaseName());
    }

    public void setDatabaseName(String databaseName)
    {
        _databaseName = databaseName;
    }

    public String getUserName()
    {
        return _userName;
    }

    public String getUserNameResolved()
    {
        return replaceExecProperties(getUserName());
    }

    public void setUserName(String userName)
    {
        _userName = userName;
    }

    public String getPassword()
    {
        return _password;
    }

    public String getPasswordResolved()
    {
        return replaceExecProperties(getPassword());
    }

    public void setPassword(String password)
    {
        _password = password;
    }

    public String getHostPort()
    {
        return _hostPort;
    }

    public String getHostPortResolved()
    {
        return replaceExecProperties(getHostPort());
    }

    public void setHostPort(String hostPort)
    {
        _hostPort = hostPort;
    }

    public String getUrlPattern()
    {
        return _urlPattern;
    }

    public void setUrlPattern(String urlPattern)
    {
        _urlPattern = urlPattern;
    }

    public int getDriverType()
    {
        return _driverType;
    }

    public void setDriverType(int type)
    {
        _driverType = type;
    }

    public String getXaDataSourceClassName()
    {
        return _xaDataSourceClassName;
    }

    /**
     * The node keeps no external data source name, so distributed transactions report it missing.
     */
    public String getDataSourceJNDIName()
    {
        return null;
    }

    public String getDriverClassName()
    {
        return _driverClassName;
    }

    public void setDriverClassName(String name)
    {
        _driverClassName = name;
    }

    public boolean isC3p0Pooling()
    {
        return _c3p0Pooling;
    }

    public void setC3p0Pooling(boolean c3p0Pooling)
    {
        _c3p0Pooling = c3p0Pooling;
    }

    public String getHibernateDialect()
    {
        return _hibernateDialect;
    }

    public void setHibernateDialect(String dialect)
    {
        _hibernateDialect = dialect;
    }
    
    public String getHibernateMetadataDialect()
    {
        return _hibernateMetadataDialect;
    }

    public void setHibernateMetadataDialect(String dialect)
    {
        _hibernateMetadataDialect = dialect;
    }

    public int getDefaultPrimaryKeyColumns()
    {
        return _defaultPrimaryKeyColumns;
    }

    public void setDefaultPrimaryKeyColumns(int cols)
    {
        _defaultPrimaryKeyColumns = cols;
    }

    public IFolder getStructDir()
    {
        return _structDir;
    }

    public void setStructDir(IFolder structDir)
    {
        _structDir = structDir;
    }

    /**
     * Looks up the struct file named after the table, with its extension added, in the given
     * subfolder of _structDir, which must be set.
     */
    public StructNode findDatabaseStruct(String structDir, String tableName)
    {
        IFile file = _structDir.getFile(structDir + '/' + BaseTypeNode.addExtension(tableName));
        return (StructNode)getRuntime().findMainNode(file);
    }

    public StructNode findTableStruct(String tableName)
    {
        return findDatabaseStruct("Tables", tableName); //$NON-NLS-1$
    }

    public StructNode findSingleTableStruct(String tableName)
    {
        return findDatabaseStruct("Single Row Tables", tableName); //$NON-NLS-1$
    }

    public StructNode findJoinedTableStruct(String tableName)
    {
        return findDatabaseStruct("Joined Tables", tableName); //$NON-NLS-1$
    }

    /**
     * Returns a folder handle whether or not the folder exists.
     */
    public IFolder getSingleTablesFolder()
    {
        return _structDir.getFolder("Single Row Tables"); //$NON-NLS-1$
    }

    public IFolder getTablesFolder()
    {
        return _structDir.getFolder("Tables"); //$NON-NLS-1$
    }

    /**
     * Returns the names of all tables found by the last metadata import
     */
    public List getAllTables()
    {
        List tables = new ArrayList();
        if (_allTables == null)
            return tables;
        // _allTables is only populated by importMetaData
        Iterator keys = _allTables.keySet().iterator();
        while (keys.hasNext())
        {
            tables.add(keys.next());
        }
        return tables;
    }

    /**
     * Returns empty properties when no type is set. Otherwise they carry the metadata dialect, the
     * raw user name and password (not resolved), the connection URL when it builds, and either the
     * driver class or the XA data source class depending on the driver type; URL problems go into
     * a status object that is then dropped.
     */
    public Properties toProperties()
    {
        DatabaseTypeNode typeNode = (DatabaseTypeNode)getBaseTypeNode();

        Properties props = new Properties();
        if (_databaseType == null)
            return props;
        
       RuntimeSupportDatabase.MetadataDialect dialect = typeNode.toMetadataDialect(_databaseType);
        
        props.put("dataMapper.dialect", dialect.toString());
        
        if (_userName != null)
            props.put("dataMapper.userName", _userName);
        if (_password != null)
            props.put("dataMapper.password", _password);

        ExecutionStatusImpl results = new ExecutionStatusImpl(getRuntime());

        String jdbcUrl = typeNode.buildConnectionUrl(this, results);
        if (jdbcUrl != null)
            props.put("dataMapper.jdbcUrl", jdbcUrl);
        if (_driverType == DRIVER_TYPE_MANAGER)
        {
            props.put("dataMapper.driverClassName", _driverClassName);
        }
        else
        {
            props.put("dataMapper.dataSourceClassName", _xaDataSourceClassName);
        }
        return props;

    }

    /**
     * Example: with a type, database name sales, host/port localhost:5432 and user admin, the text
     * is the type's display name followed by " database: sales (localhost:5432) user: admin"; a
     * null host/port prints as (null).
     */
    public String toString()
    {
        String type = getDatabaseType();
        String ret;
        if (type != null)
        {
            ret = DatabaseTypeNode.getDatabaseNameFromType(type);
        }
        else
        {
            ret = "";
        }

        if (getDatabaseName() != null)
        {
            ret += " database: " + getDatabaseNameResolved();
        }

        // host:port is relevant to all types
        ret += " (" + getHostPort() + ")";
        
        if (getUrlPattern() != null)
        {
            ret += " urlPattern: " + getUrlPattern();
        }

        if (getUserName() != null)
        {
            ret += " user: " + getUserNameResolved();
        }

        return ret;
    }

    /**
     * Always writes version 4, so the version check always passes and every property is written.
     * With encryption on, a failure to encrypt logs an error and leaves the password property out.
     */
    public void doExport(ImportExportContext context) throws IOException
    {
        int version = CURRENT_VERSION;
        context.exportVersion(NodeTypeNumbers.DATABASE, version);
        if (version >= 1)
        {
            context.exportPropString(getDatabaseType(), DATABASETYPE);
            context.exportPropString(getDatabaseName(), DATABASENAME);
            context.exportPropString(getUrlPattern(), URLPATTERN);
            context.exportPropString(getSchema(), SCHEMA);
            context.exportPropString(getCatalog(), CATALOG);
            context.exportPropString(getUserName(), USERNAME);
            context.exportPropBoolean(isEncryptedPassword(), ENCRYPTEDPASSWORD);
            if(isEncryptedPassword()) 
            {
                try
                {
                    context.exportPropString(
                        EncryptionServiceProviderManager.getEncryptedPassword(getPassword()),
                        PASSWORD); 
                    
                } catch (Exception e) 
                {
                    _log.error(NLS.bind(Messages.DatabaseNodeImpl_EncryptionServiceError, e.getMessage()));
                }
            } 
            else
            {
                context.exportPropString(getPassword(), PASSWORD);    
            }
            context.exportPropString(getHostPort(), HOSTPORT);
            context.exportPropInt(getDriverType(), DRIVERTYPE);
            context.exportPropString(getDriverClassName(), DRIVERCLASSNAME);
            context.exportPropBoolean(isC3p0Pooling(), C3P0POOLING);
            context.exportPropString(getHibernateDialect(), HIBERNATEDIALECT);
            context.exportPropString(getHibernateMetadataDialect(), HIBERNATEMETADATADIALECT);
            if (getStructDir() != null)
                context.exportPropString(getStructDir().getProjectRelativePath().toString(),
                    STRUCTDIR);
            context.exportPropInt(getDefaultPrimaryKeyColumns(),
                DEFAULTPRIMARYKEYCOLUMNS);
        }

        super.doExport(context);
    }

    /**
     * Reads properties by version: version 1 has the base fields and password, 2 the struct
     * folder, 3 host/port, driver and dialects, and 4 C3P0 pooling. A failed decryption logs an
     * error and leaves the password as it was.
     */
    public void doImportProperties(ImportExportContext context) throws IOException
    {
        _version = context.importVersion(NodeTypeNumbers.DATABASE, CURRENT_VERSION);
        if (_version >= 1)
        {
            setDatabaseType(context.importPropString(DATABASETYPE));

            String savedUrlPattern = context.importPropString(URLPATTERN);
            // A null or empty saved URL pattern leaves the current pattern unchanged.
            if (savedUrlPattern != null && !savedUrlPattern.isEmpty())
            {
                setUrlPattern(context.importPropString(URLPATTERN));
            }
            setDatabaseName(context.importPropString(DATABASENAME));
            setSchema(context.importPropString(SCHEMA));
            setCatalog(context.importPropString(CATALOG));
            setUserName(context.importPropString(USERNAME));
            
            setEncryptedPassword(context.importPropBoolean(ENCRYPTEDPASSWORD));
            if(isEncryptedPassword()) 
            {
                try
                {
                    setPassword(EncryptionServiceProviderManager.getDecryptedPassword(context.importPropString(PASSWORD)));    
                } catch (Exception e) 
                {
                    _log.error(NLS.bind(Messages.DatabaseNodeImpl_DecryptServiceError, e.getMessage()));
                }
            }
            else
            {
                setPassword(context.importPropString(PASSWORD));    
            }
            
            setDefaultPrimaryKeyColumns(
                context.importPropInt(DEFAULTPRIMARYKEYCOLUMNS));
        }

        if (_version >= 2)
        {
            String structDirPath = context.importPropString(STRUCTDIR);
            if (structDirPath != null)
            {
                setStructDir(getProjectNode().getFolder(structDirPath));
            }
        }
        
        if (_version >= 3)
        {
            setHostPort(context.importPropString(HOSTPORT));
            setDriverType(context.importPropInt(DRIVERTYPE));
            setDriverClassName(context.importPropString(DRIVERCLASSNAME));
            setHibernateDialect(context.importPropString(HIBERNATEDIALECT));
            setHibernateMetadataDialect(context.importPropString(HIBERNATEMETADATADIALECT));
        }
        
        else // Old format
        {
            // Older files store host and port separately: a missing host becomes localhost and a
            // positive port is appended, so db and 1521 give db:1521 while port 0 gives just db.
            // The type node then sets the node up again, and any saved connection parameters are
            // appended to the resulting URL pattern.
            String host = context.importPropString("host");
            if (host == null)
                host = "localhost"; //$NON-NLS-1$
            int port = context.importPropInt("port");
            if (port > 0)
                setHostPort(host + ":" + Integer.toString(port)); //$NON-NLS-1$
            else
                setHostPort(host);
    
            // We set up the database node based on the old style, but then override
            // everything that is different when we did it this way.
            DatabaseTypeNode typeNode = (DatabaseTypeNode)getBaseTypeNode();
            typeNode.setupDatabaseNode(this);
    
            String connectionParams = context.importPropString("connectionParams");
            if (connectionParams != null)
            {
                setUrlPattern(getUrlPattern() + connectionParams);
            }
        }

        if (_version >= 4)
        {
            setC3p0Pooling(context.importPropBoolean(C3P0POOLING));
        }

        super.doImportProperties(context);
    }

    public void doImportObjects(ImportExportContext context) throws IOException
    {
        super.doImportObjects(context);
    }

    /**
     * Inside a map execution context, resolution goes to RuntimeSupport; otherwise the properties
     * from setTestExecutionProperties are used, and when there are none or interpolation yields
     * null, the name comes back unchanged.
     */
    private String replaceExecProperties(String name)
    {
        MapExecutionRuntimeContext ec = MapExecutionRuntimeContextManager.get();
        if (ec != null)
            return RuntimeSupport.replaceExecProperties(name);

        if (_testExecProperties == null)
        {
            return name;
        }
        String value = PropertiesInterpolator.replace(_testExecProperties, name);
        if (value == null)
            return name;
        return value;
    }

	@Override
	public void setStudioJarList(List<String> jars) {
		studioJarList = jars;		
	}

	@Override
	public List<String> getStudioJarList() {
		return studioJarList;
	}

	@Override
	public boolean isEncryptedPassword() {
		return _encryptedPassword;
	}

	@Override
	public void setEncryptedPassword(boolean isEncryptedPassword) {
		_encryptedPassword = isEncryptedPassword;
	}
	
    public PhysicalNamingStrategy getPhysicalNamingStrategy()
    {
        return _phNamingStrategy;
    }
    
    /**
     * Casts to PhysicalNamingStrategyImpl, so passing any other strategy type throws
     * ClassCastException.
     */
    public void setPhysicalNamingStrategy(PhysicalNamingStrategy phNS)
    {
        _phNamingStrategy = (PhysicalNamingStrategyImpl)phNS;
    }

    /**
     * Places the connection file under Databases at the same relative spot the selected folder's
     * parent has under Structures. Example: a selection Structures/a/b/db1 has the parent
     * Structures/a/b and the relative path a/b, giving Databases/a/b/ plus the node name with its
     * extension. A missing folder is queued on importerAction instead of being created, and only
     * when importerAction is given.
     */
    @Override
    public void setupDatabaseDir(IContainer selectedContainer, TreeActionComposite importerAction)
    {
        IProject project = getProjectNode();
        IPath structFolderPath = project.getFolder("Structures").getProjectRelativePath();
        IPath databaseFolderPath = project.getFolder("Databases").getProjectRelativePath();
        IPath selectedStructFolderPath = selectedContainer.getParent().getProjectRelativePath();
        IPath relativeFolderPath = selectedStructFolderPath.makeRelativeTo(structFolderPath);
        IPath connectionFolderPath = databaseFolderPath.append(relativeFolderPath);
        IPath connectionPath = connectionFolderPath.append(BaseTypeNode.addExtension(getName()));
        
        IFolder connectionFolder = project.getFolder(connectionFolderPath);
        IFile connectionfile = project.getFile(connectionPath);
        
        // Set the resource directly, modified() is not called here
        getReposDelegate().setResource(connectionfile);
        
        if (!connectionFolder.exists() && importerAction != null)
        {
            TreeAction databaseDirAction = getAppEditorApi().createFolderAction(connectionFolder);
            importerAction.add(databaseDirAction);
        }
    }
}
