/*
 * Builds, at run time, the Hibernate mapping model for a map or struct whose elements are read
 * from or written to a database, covering tables, columns, entities, identifiers and join
 * associations, and supplies the reader and writer that use it. The setup methods resolve a table
 * and an entity name, find or create a main context per database and an IO context per entity, and
 * attach that IO context to the IO runtime. They then call createEntity, which turns the row
 * element's children into columns, properties and joins, recursing for each nested join. Primary
 * key details come either from this rep or from the single-table rep of the struct the row element
 * belongs to or inherits from. Joins collected during the recursion are joined into the IO
 * context's join string, problems are recorded as status items, and each stage stops once the
 * overall severity reaches 4.
 */
package com.valtano.transform.rep.db;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.Types;
import com.valtano.transform.db.DatabaseNameFixer;
import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.db.DatabaseNodeHelper;
import com.valtano.transform.db.HibernateTypes;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprRefCommonNode;
import com.valtano.transform.func.functions.DatabaseColumnBaseNode;
import com.valtano.transform.func.functions.DatabaseJoinNode;
import com.valtano.transform.func.functions.IoNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoDatabaseRuntime;
import com.valtano.transform.runtime.func.IoReadRuntimeImpl;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.RepRuntimeImpl;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Serializer;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.osgi.util.NLS;
import org.hibernate.FetchMode;
import org.hibernate.boot.spi.MetadataBuildingContext;
import org.hibernate.engine.OptimisticLockStyle;
import org.hibernate.mapping.BasicValue;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Component;
import org.hibernate.mapping.DependantValue;
import org.hibernate.mapping.KeyValue;
import org.hibernate.mapping.ManyToOne;
import org.hibernate.mapping.OneToMany;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.PrimaryKey;
import org.hibernate.mapping.Property;
import org.hibernate.mapping.RootClass;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.mapping.Table;
import org.hibernate.mapping.Value;
import org.hibernate.type.BasicTypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.config.RepConfigBase;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Database Rep for the MAP
 * 
 */
public class DatabaseRepRuntimeImpl
        extends RepRuntimeImpl
        implements DatabaseRepRuntime
{

    private static final Logger _log = LoggerFactory.getLogger(DatabaseRepRuntimeImpl.class);

    // Has to be unique - can't be a typical user name
    final static String COMP_ID_PRIMARY_KEY = "__osdt_primaryKey";

    /**
     * Key under which bindProperty puts the generation sequence name into the identifier generator
     * properties.
     */
    final static String SEQUENCEGENERATOR_SEQUENCE = "sequence";

    /**
     * Database whose configuration feeds the main runtime context, and the key of the main context
     * map in getDbContext, so reps on the same database share one context; setup records a
     * severity-4 item and stops when it is null.
     */
    protected DatabaseNode _database;
    protected String _table;

    /**
     * Elements that form the primary key, cast to RuntimeElemNode by PrimaryKeyInfo; when null or
     * empty, findPrimaryKey falls back to the single-table rep's list.
     */
    protected List      _primaryKey;
    /**
     * Hibernate identifier generator strategy that bindProperty applies to a single-column key; an
     * imported value of assigned is cleared to empty, which means no generator is set.
     */
    protected String    _generationStrategy;
    /**
     * Sequence name handed to the generator, used only when a strategy is also set.
     */
    protected String    _generationSequence;
    protected String    _generationColumn;

    /**
     * True for the rep of a struct used as a single table; getSingleTableRep only returns such
     * reps, and getPreferredImplicitRep then returns this rep itself.
     */
    protected boolean   _singleTableRep;

    /**
     * Names of the composite primary key columns, if there is a composite key
     */
    protected Set                       _compositePrimaryKeySet;

    /**
     * Version written on export and checked on import.
     */
    private static final int CURRENT_VERSION = 1;

    private int _version;

    /**
     * Passes the given type to the base class, then replaces the rep type with the one found for
     * REP_DATABASE from that type, so the rep type used afterwards is the database one.
     */
    public DatabaseRepRuntimeImpl(
            BaseTypeNode repType)
    {
        super(repType);
        setRepType((RepTypeNode)(repType.findType(NodeTypeNumbers.REP_DATABASE)));
    }

    @Override
    public boolean isSupportsDocuments()
    {
        return false;
    }

    @Override
    public boolean isRequiresSource()
    {
        return false;
    }

    @Override
    public boolean isOutputOnlyVisibleElements()
    {
        return true;
    }

    /**
     * Only an enclosing database rep lets elements use this rep implicitly; any other enclosing
     * rep, including null, gives false.
     */
    @Override
    public boolean isAllowsImplicit(
            RepRuntime enclosingRep)
    {
        if (enclosingRep instanceof DatabaseRepRuntimeImpl) {
            return true;
        }
        return false;
    }

    /**
     * Resolves the rep for an implicit nested struct in three ways: this rep when it is a
     * single-table rep; the struct's own database rep when the struct is a single-table struct, or
     * null if it has none; otherwise the result of recursing on the single-table struct found for
     * it, or null when none is found.
     */
    @Override
    public RepRuntime getPreferredImplicitRep(
            StructNode structNode)
    {
        // When using a single table rep, assume we only end up here
        // when one of these is calling itself after the primary
        // table
        if (isSingleTableRep()) {
            return this;
        }

        // See if this struct used the same Rep. If So, then use the
        // same one
        if (DatabaseNodeHelper.isSingleTableStruct(structNode)) {
            RepNode repNode = structNode.getRepByType(NodeTypeNumbers.REP_DATABASE);
            if (repNode == null) {
                return null;
            }
            return repNode.getRepRuntime();
        }

        // See if there is a refactored table
        structNode = DatabaseNodeHelper.findSingleTableStruct(getRuntime(), structNode);
        if (structNode == null) {
            return null;
        }
        return getPreferredImplicitRep(structNode);
    }

    @Override
    public String getNamespaceUri()
    {
        return DatabaseRepNode.REP_NAMESPACE_DATABASE;
    }

    /**
     * Only checks that the database rep is enabled; no other build work is done here.
     */
    @Override
    public void build(
            MapExecutionContextInternal ec,
            RuntimeElemNode rootElem,
            IoRuntime ioRuntime)
    {
        checkSupport();
    }

    /**
     * The reader receives the IO context that setup attached to this IO runtime, so setup must run
     * on the same runtime before a reader or writer is requested.
     */
    @Override
    public XMLReader getReader(
            ExecutionStatusInternal results,
            MapExecutionContextInternal ec,
            IoRuntime ioRuntime,
            RuntimeElemNode rootElem)
        throws SAXException
    {
        checkSupport();
        return new DatabaseReader(
                this,
                ioRuntime,
                ec,
                (DatabaseIoRuntimeContext)ioRuntime.getExtraStupidContextObject());
    }

    @Override
    public Serializer getWriter(
            Properties outputProps,
            MapExecutionContextInternal ec,
            IoRuntime ioRuntime,
            RuntimeElemNode rootElem)
    {
        checkSupport();

        // When output is being shown, rows are serialized as XML instead of being written to the
        // database.
        if (ec.isShowOutput()) {
            // Use XML
            return XmlRepRuntimeImpl.getDefaultWriter(outputProps, ec);
        }
        else {
            return new DatabaseWriter(
                    this,
                    ioRuntime,
                    ec,
                    rootElem,
                    (DatabaseIoRuntimeContext)ioRuntime.getExtraStupidContextObject());
        }
    }

    @Override
    public boolean isNeedsRootElem()
    {
        return true;
    }

    public boolean isSingleTableRep()
    {
        return _singleTableRep;
    }

    public void setSingleTableRep(
            boolean actualTable)
    {
        _singleTableRep = actualTable;
    }

    /**
     * Single-table entry point: creates a fresh read IO runtime, passes no IO expression, and
     * follows the general setup path using this execution context's status and map runtime.
     */
    @Override
    public void setup(
            MapExecutionContextInternal ec,
            RuntimeElemNode elemNode)
    {
        // Single table special case
        IoRuntime ioRuntime = new IoReadRuntimeImpl();
        setup(ec, null, elemNode, ioRuntime);
    }

    /**
     * Sets up an entity for a database column function on a single-table struct. The table name
     * comes from the column node and the entity name from that table name, and the struct's root
     * element serves as both root and row element. No IO context is passed, so setupCreateEntity
     * creates and registers one unless the entity already has one.
     */
    @Override
    public void setup(
            ExecutionStatusInternal es,
            MapOrStructRuntimeInternal mapRuntime,
            StructNode singleTableStruct,
            DatabaseColumnBaseNode colNode,
            ExprNode exprNode,
            ExprNode userFuncExpr)
    {

        String tableName = colNode.getTable(exprNode, userFuncExpr);
        String entityName = DatabaseNameFixer.entityNameFromTableName(tableName);

        // A null context, when creation failed, is stopped by the severity check below or by the
        // null check in setupCreateEntity.
        DatabaseMainRuntimeContext dbContext = getDbContext(mapRuntime, es);
        if (es.getOverallSeverity() >= 4) {
            return;
        }

        setupCreateEntity(
                es,
                mapRuntime,
                singleTableStruct.getRootElem(),
                singleTableStruct.getRootElem(),
                entityName,
                tableName,
                null,
                dbContext);

    }

    /**
     * Returns the main runtime context shared by all reps on the same database, creating it on
     * first use. If creation returns null, Map.computeIfAbsent stores no entry, so this call
     * returns null and a later call tries again.
     */
    @Override
    public DatabaseMainRuntimeContext getDbContext(
            MapOrStructRuntimeInternal mapRuntime,
            ExecutionStatusInternal es)
    {
        return mapRuntime.getDatabaseMainContextMap().computeIfAbsent(
                _database,
                d -> createDatabaseMainRuntimeContext(es));
    }

    /**
     * Builds Hibernate configuration properties from the database node and validates them only
     * while no severity-4 item exists. It returns null instead of a context if either step reached
     * severity 4.
     */
    private DatabaseMainRuntimeContextImpl createDatabaseMainRuntimeContext(
            ExecutionStatusInternal es)
    {
        Properties configuration = new Properties();
        _database.setupConfiguration(configuration, es);

        // Check for bad configuration
        if (es.getOverallSeverity() < 4) {
            DatabaseExecContextImpl.setupConfiguration(_database, configuration, es);
        }

        if (es.getOverallSeverity() >= 4) {
            return null;
        }
        return new DatabaseMainRuntimeContextImpl(configuration);
    }

    /**
     * Unpacks the status and the map runtime from the execution context and delegates to the
     * general setup.
     */
    @Override
    public void setup(
            MapExecutionContextInternal ec,
            ExprNode ioExpr,
            RuntimeElemNode elemNode,
            IoRuntime ioRuntime)
    {
        setup(ec.getExecutionStatusInternal(), ec.getMapRuntime(), ioExpr, elemNode, ioRuntime);
    }

    /**
     * General setup. It derives the table and entity names, gets the main context, reuses or
     * creates the IO context for the entity, attaches it to the IO runtime, picks the iterating
     * row element and builds the entity. When an IO context for the entity already exists, it is
     * only attached to this IO runtime and the entity is not built again.
     */
    protected void setup(
            ExecutionStatusInternal es,
            MapOrStructRuntimeInternal mapRuntime,
            ExprNode ioExpr,
            RuntimeElemNode elemNode,
            IoRuntime ioRuntime)
    {
        String tableName;
        // An element that inherits from another struct uses that struct's user name as the table
        // name; otherwise it uses its own struct's user name.
        if (elemNode.getInheritsFromUserName() != null) {
            tableName = elemNode.getInheritsFromUserName();
        }
        else {
            tableName = elemNode.getStructUserName();
        }

        if (_log.isDebugEnabled()) {
            _log.debug("setup: " + elemNode + " io: " + ioRuntime);
        }

        // Check that a database is available
        if (_database == null) {
            // Without a database no context can be built, so a 1119 item of severity 4 naming the
            // table is recorded.
            StatusItemInternal re = es.addItem(4, 1119);
            re.addDescription(Messages.DatabaseRepRuntimeImpl_Table, tableName);
            return;
        }

        // The entity name starts from the struct user name of the element's expression holder,
        // which need not match the table name chosen above.
        String entityName = IoNode.getStructUserNameForExprHolder(elemNode);

        // The three conversions run in this order. Their result is the key under which the main
        // context stores IO contexts, so elements whose names convert to the same string share one
        // IO context and one entity.
        entityName = DatabaseNameFixer.entityNameFromTableName(entityName);
        entityName = DatabaseNameFixer.dbTableColumnToHibernateEntity(entityName);
        entityName = DatabaseNameFixer.elemToHibernateEntity(entityName);

        DatabaseMainRuntimeContext dbContext = getDbContext(mapRuntime, es);
        if (es.getOverallSeverity() >= 4) {
            return;
        }

        boolean createNewEntity = false;
        DatabaseIoRuntimeContext ioContext = dbContext.findIoContext(entityName);
        if (ioContext == null) {
            // Will be created below
            createNewEntity = true;
            ioContext = new DatabaseIoRuntimeContext();
            ioContext._mainContext = dbContext;
        }

        // Runs before the early return below, so a reused IO context is still attached to this IO
        // runtime.
        RuntimeElemNode enclosingDbElem = setupIoRuntime(
                es,
                elemNode,
                tableName,
                ioContext,
                ioRuntime);

        if (!createNewEntity) {
            return;
        }

        // Now "previous" or "iter" must be on the child of the
        // enclosing dbElem

        // Check that either the task above has an iter, or it's
        // the root container with one child that iters
        RuntimeElemNode rowElem = null;
        // The row element is the element that iterates. That is the enclosing element itself when
        // it can iterate other than as root, otherwise its first child, which must be able to
        // iterate. An enclosing element with no children, or a first child that cannot iterate,
        // records a 1117 item of severity 4 and stops. When setupIoRuntime returned null, rowElem
        // stays null and setupCreateEntity returns at its severity check.
        if (enclosingDbElem != null) {

            rowElem = enclosingDbElem;
            if (!rowElem.canIterNotRoot()) {
                if (rowElem.getReadOnlyChildCount() < 1) {

                    StatusItemImpl re = es.addItem(4, 1117);
                    re.addNode(rowElem);
                    re.addDescription(Messages.DatabaseRepRuntimeImpl_Table, tableName);
                    return;
                }
                else {
                    rowElem = (RuntimeElemNode)enclosingDbElem.getReadOnlyChildAt(0);
                    if (!rowElem.canIter()) {
                        StatusItemImpl re = es.addItem(4, 1117);
                        re.addNode(rowElem);
                        re.addDescription(Messages.DatabaseRepRuntimeImpl_Table, tableName);
                        return;
                    }
                }
            }
        }

        setupCreateEntity(
                es,
                mapRuntime,
                enclosingDbElem,
                rowElem,
                entityName,
                tableName,
                ioContext,
                dbContext);
        if (_log.isDebugEnabled()) {
            _log.debug("setup: DONE");
        }
    }

    /**
     * Find out where the IO function was called to determine which table(s)
     * will be used.
     * 
     * @return the enclosing database element, null if an error was recorded
     */
    protected RuntimeElemNode setupIoRuntime(
            ExecutionStatusInternal es,
            RuntimeElemNode enclosingDbElem,
            String tableName,
            DatabaseIoRuntimeContext ioContext,
            IoRuntime ioRuntime)
    {
        // Kept so the starting element can be named if no enclosing database element is found.
        RuntimeElemNode exprHolder = enclosingDbElem;
        IoDatabaseRuntime enclosingDbIoRuntime = null;
        // For a database IO runtime, walks up from the given element. At each level, an IO
        // expression whose function is an IoNode replaces the candidate runtime, and the walk
        // stops at the first level whose candidate is not nested. At the first level the candidate
        // is the passed runtime itself, so a non-nested runtime on an element without an IO
        // expression stops at once and returns that element.
        if (ioRuntime instanceof IoDatabaseRuntime) {
            enclosingDbIoRuntime = (IoDatabaseRuntime)ioRuntime;
            // Find the enclosing database element
            while (enclosingDbElem != null) {
                ExprNode ioExpr = enclosingDbElem.getExpr(ElemNode.IO_EXPR);
                if (ioExpr != null && (ioExpr.getFunc() instanceof IoNode)) {
                    enclosingDbIoRuntime = (IoDatabaseRuntime)((IoNode)ioExpr.getFunc()).getIoRuntime();
                }

                // Stop at the first database IO that is not nested
                if (enclosingDbIoRuntime != null && !enclosingDbIoRuntime.isDatabaseNested()) {
                    break;
                }
                // Try the next level up
                enclosingDbElem = (RuntimeElemNode)enclosingDbElem.getParentBaseNode();
                // Cleared so that a parent without its own IO expression does not keep the child's
                // runtime as its candidate.
                enclosingDbIoRuntime = null;
            }

            // Walking past the top without finding a non-nested database IO records a 1116 item of
            // severity 4 and returns null.
            if (enclosingDbElem == null) {
                StatusItemInternal re = es.addItem(4, 1116);
                re.addDescription(Messages.DatabaseRepRuntimeImpl_Table, tableName);
                re.addNode(exprHolder);
                return null;
            }

            if (_log.isDebugEnabled()) {
                _log.debug("setup: enclosingDbExprHolder: " + enclosingDbElem);
            }

            // The context goes on the enclosing non-nested runtime, which is not always the one
            // passed in.
            enclosingDbIoRuntime.setExtraStupidContextObject(ioContext);
        }
        else if (ioRuntime != null) {

            // A non-database runtime gets the context directly and the starting element is
            // returned unchanged; a null runtime only returns the starting element.
            ioRuntime.setExtraStupidContextObject(ioContext);
        }
        return enclosingDbElem;
    }

    /**
     * Registers the IO context under the entity name, fills in its root, row, status, table and
     * database, then builds the entity and the join string. It does nothing when severity has
     * reached 4, when there is no main context, or when an IO context for the entity is already
     * registered, so each entity is built at most once per main context.
     */
    protected void setupCreateEntity(
            ExecutionStatusInternal es,
            MapOrStructRuntimeInternal mapRuntime,
            RuntimeElemNode rootElem,
            RuntimeElemNode rowElem,
            String entityName,
            String tableName,
            DatabaseIoRuntimeContext ioContext,
            DatabaseMainRuntimeContext dbContext)
    {

        // If an error occurred above, don't continue.
        if (es.getOverallSeverity() >= 4) {
            return;
        }

        if (dbContext == null) {
            return;
        }

        if (dbContext.findIoContext(entityName) != null) {
            return;
        }

        // Wasn't created above
        if (ioContext == null) {
            ioContext = new DatabaseIoRuntimeContext();
            ioContext._mainContext = dbContext;
        }

        // The context is registered before the entity is built, so later lookups under this entity
        // name find it and skip the build.
        dbContext.addIoContext(entityName, ioContext);

        ioContext._rootElem = rootElem;
        ioContext._rowElem = rowElem;
        ioContext._results = es;
        ioContext._table = tableName;
        ioContext._database = _database;

        if (_log.isDebugEnabled()) {
            _log.debug("setup: created/found dbIoContext: " + ioContext);
        }

        try {
            // The ElemNode start and end calls bracket the whole build, and the finally block ends
            // the bracket even if createEntity or the join loop throws.
            ElemNode.startCondValidateAllow();

            ioContext._entityName = entityName;

            // This will trigger recursive calls for nested elements
            createEntity(ioContext, ioContext._entityName, ioContext._table, ioContext._rowElem, null);

            // String together the joins
            ioContext._joinString = "";
            // Add the joins in the reverse order
            for (int i = ioContext._joinList.size() - 1; i >= 0; i--) {
                // Each clause is prefixed with a space. Example: A joins B and B joins C. The
                // recursive call for B records the B-to-C join before the outer call records
                // A-to-B, so the list is [B-C, A-B]; walking it backwards gives " A-B B-C", with
                // parent joins before child joins.
                ioContext._joinString +=
                        " " + ioContext._joinList.get(i);
            }

        }
        finally {
            ElemNode.endCondValidateAllow();
        }

        if (es.getOverallSeverity() >= 4) {
            return;
        }

    }

    /**
     * Retrieves and defines primary key info for the table, this encompasses
     * one or more columns. If the primary key is in a structure/table mapped by
     * another MAP instruction, it will be retrieved from there.
     */
    protected class PrimaryKeyInfo
    {

        // Will be null if there is no primary key
        List               _localPrimaryKey;

        // Primary key if only one column
        RuntimeElemNode    _singlePrimaryKey;

        // Primary key columns by name
        Map                _primaryKeyMap;

        // Primary key with more than one column
        Component          _compositeKey;

        /**
         * Entity whose identifier is set either to the composite component in the constructor or
         * to the single key property in bindProperty.
         */
        RootClass          _entity;

        /**
         * Row element, table name and context are kept for the getSingleTableRep lookup that
         * bindProperty makes later.
         */
        RuntimeElemNode    _rowElem;

        DatabaseIoRuntimeContext _context;

        String             _tableName;

        MetadataBuildingContext metadataBuildingContext;

        /**
         * Resolves the key elements and indexes them by name. A single element becomes the single
         * key, bound later by bindProperty when its column property is created. Two or more
         * elements build a dynamic key component that is set at once as the entity identifier
         * under COMP_ID_PRIMARY_KEY, and bindProperty adds its member properties later. An empty
         * list records a 1103 item of severity 4; a null list returns with nothing set, so
         * bindProperty treats every column as a normal one.
         */
        PrimaryKeyInfo(
                DatabaseIoRuntimeContext context,
                RootClass entity,
                String tableName,
                RuntimeElemNode rowElem)
        {

            _context = context;
            metadataBuildingContext = _context._mainContext.getMetadataBuildingContext();
            _tableName = tableName;
            _entity = entity;
            _rowElem = rowElem;

            _localPrimaryKey = findPrimaryKey(context, tableName, rowElem);
            if (_localPrimaryKey == null) {
                return;
            }

            _primaryKeyMap = new HashMap<String, Object>();

            int len = _localPrimaryKey.size();
            for (int i = 0; i < len; i++) {
                RuntimeElemNode elemNode = (RuntimeElemNode)_localPrimaryKey.get(i);
                _primaryKeyMap.put(elemNode.getName(), elemNode);
            }

            _compositeKey = null;

            if (len == 1) {
                _singlePrimaryKey = (RuntimeElemNode)_localPrimaryKey.get(0);
            }
            else if (len > 0) {
                // Multiple primary key columns
                _compositeKey = new Component(metadataBuildingContext, entity);
                _compositeKey.setDynamic(true);
                _compositeKey.setKey(true);
                Property prop = new Property();
                prop.setValue(_compositeKey);
                prop.setName(DatabaseRepRuntimeImpl.COMP_ID_PRIMARY_KEY);

                entity.setIdentifierProperty(prop);
                entity.setDeclaredIdentifierProperty(prop);
                entity.setIdentifier(_compositeKey);

                // The composite column names are also recorded on the single-table rep, replacing
                // any set recorded there before.
                DatabaseRepRuntimeImpl singleTableRep =
                        getSingleTableRep(context, tableName, rowElem);
                if (singleTableRep != null) {
                    singleTableRep._compositePrimaryKeySet = new HashSet();
                    singleTableRep._compositePrimaryKeySet.addAll(_primaryKeyMap.keySet());
                }

            }
            else {
                StatusItemInternal re = context._results.addItem(
                        4,
                        1103);
                re.addDescription(Messages.DatabaseRepRuntimeImpl_Table, tableName);
            }
        }

        /**
         * @return false if column should be a normal column
         */
        boolean bindProperty(
                Column column,
                Property prop,
                SimpleValue value,
                RuntimeElemNode elemNode)
        {

            // Matched by element name. Example with key element id: the id property becomes the
            // identifier and gets a null value of any. If the single-table rep has strategy G, G
            // becomes the generator strategy, and if it also has sequence S, S is added to the
            // generator properties. With no strategy, no generator is set.
            if (_singlePrimaryKey != null && elemNode.getName().equals(_singlePrimaryKey.getName())) {
                // Normal single primary key column (with generation strategy)
                if (_log.isDebugEnabled()) {
                    _log.debug("bindProperty: single primary key ");
                }

                _entity.setIdentifierProperty(prop);
                _entity.setDeclaredIdentifierProperty(prop);
                _entity.setIdentifier(value);

                // Allow saving a primary key value of zero
                value.setNullValue("any");

                DatabaseRepRuntimeImpl singleTableRep = getSingleTableRep(_context, _tableName, _rowElem);
                if (singleTableRep == null) {
                    return true;
                }

                if (StringUtils.isEmpty(singleTableRep.getGenerationStrategy())) {
                    return true;
                }

                // The table's identifier value is pointed at this key value along with the
                // strategy.
                value.setIdentifierGeneratorStrategy(singleTableRep.getGenerationStrategy());
                value.getTable().setIdentifierValue(value);

                if (StringUtils.isEmpty(singleTableRep.getGenerationSequence())) {
                    return true;
                }

                // Existing generator properties are kept and extended; the object name normalizer
                // is supplied together with the sequence name.
                Properties props = value.getIdentifierGeneratorProperties();
                if (props == null) {
                    props = new Properties();
                    value.setIdentifierGeneratorProperties(props);
                }

                props.put(
                        "identifier_normalizer",
                        metadataBuildingContext.getObjectNameNormalizer());
                props.setProperty(
                        SEQUENCEGENERATOR_SEQUENCE,
                        singleTableRep.getGenerationSequence());

                return true;
            }
            else if (_singlePrimaryKey == null && _compositeKey != null && _primaryKeyMap.get(elemNode.getName()) != null) {
                // A composite key member is added to the key component and returning true keeps it
                // off the entity's normal properties; membership is decided by name through
                // _primaryKeyMap.
                if (_log.isDebugEnabled()) {
                    _log.debug("bindProperty: part of composite key column");
                }

                // Part of multi-column primary key
                _compositeKey.addProperty(prop);
                return true;
            }
            else {
                // Returning false makes addProp add the property to the entity as a normal one.
                if (_log.isDebugEnabled()) {
                    _log.debug("bindProp: normal column");
                }
                // Normal non-key column
                return false;
            }

        }
    }

    /**
     * An element with no rep runtime of its own is a plain column; nested structs carry a rep
     * runtime and are handled as possible joins in createEntity.
     */
    protected boolean isSimpleColumn(
            RuntimeElemNode elemNode)
    {
        if (elemNode.getRepRuntime() == null) {
            return true;
        }
        return false;
    }

    /**
     * rowElem must be wherever the iter is
     */
    public RootClass createEntity(
            DatabaseIoRuntimeContext context,
            String entityName,
            String tableName,
            RuntimeElemNode rowElem,
            String parentName)
    {

        if (_log.isDebugEnabled()) {
            _log.debug("createEntity: start "
                    + entityName
                    + " table: "
                    + tableName
                    + " rowElem: "
                    + rowElem);
        }

        // Builds the entity in two passes over the row element's children: scalar columns first,
        // then joins, where each join recurses into createEntity for the joined struct. It returns
        // null as soon as the primary key step or a nested entity fails, so only a completed
        // entity is added to the metadata collector.
        MetadataBuildingContext metadataBuildingContext = context._mainContext.getMetadataBuildingContext();

        tableName = DatabaseNameFixer.elemToDbTableColumn(tableName);

        // The table name we pass to the database has the schema removed
        String origTableName = tableName;
        tableName = DatabaseNameFixer.tableNameToBaseTableName(origTableName);

        RootClass entity = new RootClass(metadataBuildingContext);
        entity.setEntityName(entityName);
        entity.setJpaEntityName(entityName);
        // Don't do optimistic locking
        entity.setOptimisticLockStyle(OptimisticLockStyle.NONE);

        // A nested entity's parent name is put into column form, like the table name, before it
        // prefixes the names of target entities.
        if (parentName != null) {
            parentName = DatabaseNameFixer.elemToDbTableColumn(parentName);
        }

        Table table = createTable(context, tableName, rowElem);
        // The schema taken from the full name is set on the table even when createTable returned
        // an existing one.
        table.setSchema(DatabaseNameFixer.tableNameToSchemaName(origTableName));
        entity.setTable(table);

        // Built before any property exists so bindProperty can route key columns; it may record
        // severity 4, which ends the build here.
        PrimaryKeyInfo pkInfo = new PrimaryKeyInfo(context, entity, tableName, rowElem);
        if (context._results.getOverallSeverity() >= 4) {
            return null;
        }

        int len = rowElem.getChildCount();
        Column column;

        // First create all the mappings of scalar types
        for (int i = 0; i < len; i++) {
            RuntimeElemNode elemNode = (RuntimeElemNode)rowElem.getChildAt(i);

            // Find the associated column
            Column lookCol = new Column();
            // The lookup column carries the same backtick-quoted name that createTable gave the
            // column, so getColumn finds the column created there.
            lookCol.setName("`"
                    + DatabaseNameFixer.elemToDbTableColumn(elemNode.getName())
                    + "`");

            column = table.getColumn(lookCol);

            // Create the backing property
            if (isSimpleColumn(elemNode)) {
                addProp(column, column.getValue(), elemNode, entity, pkInfo);
            }
        }

        // Runs after every scalar property is bound, so the identifier is known. The join pass
        // below depends on this: areColumnsPrimaryKey reads the table's primary key, and
        // joinOneToMany uses the entity identifier.
        entity.createPrimaryKey();

        // Then create any object references (these must be last)
        len = rowElem.getChildCount();
        for (int i = 0; i < len; i++) {
            RuntimeElemNode elemNode = (RuntimeElemNode)rowElem.getChildAt(i);
            if (isSimpleColumn(elemNode)) {
                continue;
            }
            // This is a nested struct

            if (parentName == null) {
                // With no parent name passed in, the first join sets it to this entity's name, and
                // that name is then used for the remaining joins.
                parentName = entityName;
            }

            ExprNode ioExprNode = elemNode.getExpr(ElemNode.IO_EXPR);
            IoNode ioNode = null;
            if (ioExprNode != null) {
                // The cast assumes that any IO expression on a nested element has an IoNode
                // function; only DatabaseJoinNode functions produce a join, and other nested
                // elements are skipped.
                ioNode = (IoNode)ioExprNode.getFunc();
            }

            if (ioNode instanceof DatabaseJoinNode) {
                // Example: parent name orders and target struct item give the nested entity name
                // orders_item. The nested call receives the element's own name as its parent name,
                // so its joins and nested entities are named from that.
                String targetName = elemNode.getInheritsFromUserName();
                String targetEntityName = parentName + "_" + targetName;

                // The element's effective rep must be a database rep; its createEntity builds and
                // registers the joined entity before the join values refer to it.
                DatabaseRepRuntimeImpl targetRep = (DatabaseRepRuntimeImpl)elemNode.getEffectiveRep();
                PersistentClass targetEnt = targetRep.createEntity(
                        context,
                        targetEntityName,
                        targetName,
                        elemNode,
                        elemNode.getName());
                if (targetEnt == null) {
                    return null;
                }
                Table targetTable = targetEnt.getRootTable();

                DatabaseJoinNode dbJoinNode = (DatabaseJoinNode)ioNode;
                // Recorded after the nested call has recorded its own joins, which produces the
                // order that setupCreateEntity reverses.
                context._joinList.add(new JoinInfo(
                        parentName,
                        DatabaseNameFixer.elemToDbTableColumn(elemNode.getName()),
                        dbJoinNode.getJoinType()));

                Value joinValue;
                // An element that iterates, other than as root, maps to a collection of target
                // rows; otherwise it maps to a single referenced row.
                if (elemNode.canIterNotRoot()) {
                    // One to Many join
                    joinValue = joinOneToMany(
                            context,
                            entity,
                            targetEnt,
                            table,
                            targetTable,
                            elemNode,
                            ioExprNode,
                            dbJoinNode);
                }
                else {
                    // Many to one join
                    joinValue = joinManyToOne(
                            context, table, targetTable, targetEnt, elemNode, ioExprNode, dbJoinNode);
                }
                // Join properties are made read-only, so saving this entity never writes through
                // the association.
                Property prop = addProp(null, joinValue, elemNode, entity, pkInfo);
                prop.setInsertable(false);
                prop.setUpdateable(false);

            }
        }

        metadataBuildingContext.getMetadataCollector().addEntityBinding(entity);

        if (_log.isDebugEnabled()) {
            _log.debug("createEntity: DONE " + tableName + " entity: " + entity);
        }

        return entity;
    }

    /**
     * Returns the table the main context already knows under this name, so entities on one table
     * share its columns. Otherwise it creates a quoted table with one column per scalar child, in
     * child order.
     */
    protected Table createTable(
            DatabaseIoRuntimeContext context,
            String tableName,
            RuntimeElemNode rowElem)
    {

        MetadataBuildingContext metadataBuildingContext = context._mainContext.getMetadataBuildingContext();

        Table table = context._mainContext.getTable(null, null, tableName);
        if (table != null) {
            return table;
        }

        table = metadataBuildingContext.getMetadataCollector().addTable(null, null, tableName, null, false, metadataBuildingContext);
        table.setQuoted(true);

        // Go through the list of the elems in rowElem, and create columns for
        // them
        int len = rowElem.getChildCount();
        for (int i = 0; i < len; i++) {
            RuntimeElemNode elemNode = (RuntimeElemNode)rowElem.getChildAt(i);

            if (isSimpleColumn(elemNode)) {
                // Each column gets its own basic value, typed from the element's data type and
                // format; a type with no Hibernate equivalent goes to Util.impossible.
                SimpleValue value = new BasicValue(metadataBuildingContext, table);
                BasicTypeReference<?> hibType =
                        HibernateTypes.typeToHibernateType(elemNode.getDataType(), elemNode.getDataFormat());
                if (hibType == null) {
                    Util.impossible("No Hibernate type found for type: "
                            + Types.typeToString(elemNode.getDataType())
                            + ": "
                            + elemNode.getDataType());
                }

                value.setTypeName(hibType.getName());

                // The column name is wrapped in backticks, while the name binding uses the
                // unquoted form.
                String unfixedName = DatabaseNameFixer.elemToDbTableColumn(elemNode.getName());

                // Column names are always quoted
                Column column = new Column();

                column.setValue(value);
                column.setLength(elemNode.getMaxSize());
                column.setNullable(elemNode.isNullable());
                // The type index is the child's position among all children, counting nested ones
                // that get no column.
                column.setTypeIndex(i);
                column.setName("`"
                        + unfixedName
                        + "`");

                table.addColumn(column);
                metadataBuildingContext.getMetadataCollector().addColumnNameBinding(table, unfixedName, column);

                // The value and the column refer to each other; createEntity later reads this
                // value back from the column to build the scalar property.
                value.addColumn(column);

                if (_log.isDebugEnabled()) {
                    _log.debug("createTable: add column: " + column + " value: " + value);
                }
            }
        }

        if (_log.isDebugEnabled()) {
            _log.debug("createTable: created: " + table);
        }
        return table;
    }

    /**
     * @param column could be null for reference property
     */
    protected Property addProp(
            Column column,
            Value value,
            RuntimeElemNode elemNode,
            RootClass entity,
            PrimaryKeyInfo pkInfo)
    {

        Property prop = new Property();
        prop.setValue(value);
        prop.setUpdateable(true);

        String unfixedName = DatabaseNameFixer.elemToDbTableColumn(elemNode.getName());
        prop.setName(unfixedName);

        if (_log.isDebugEnabled()) {
            _log.debug("addProp: value: "
                    + value
                    + " elem: "
                    + elemNode
                    + " prop: "
                    + prop);
        }

        // Values that are not simple values, such as the one-to-many set, always become normal
        // properties. Simple values, including many-to-one values, go through bindProperty, which
        // keeps key columns off the normal property list.
        if (!(value instanceof SimpleValue) || !pkInfo.bindProperty(
                column,
                prop,
                (SimpleValue)value,
                elemNode)) {
            // Not part of primary key, add normally
            entity.addProperty(prop);
        }

        return prop;
    }

    /**
     * Gets the DatabaseRepRuntimeImpl associated with the rowElem, when we are
     * in a part of the map that is using the database, via IoRead or IoWrite.
     * 
     * @return null if an error occurred, tracked in the status of the context.
     *         This will never return a non-single table rep
     */
    protected DatabaseRepRuntimeImpl getSingleTableRep(
            DatabaseIoRuntimeContext context,
            String tableName,
            RuntimeElemNode rowElem)
    {

        if (rowElem instanceof ElemNode || rowElem instanceof MapElemNode) {
            StructNode singleStruct;
            // A root element uses its own struct. Any other element uses the struct it inherits
            // from, a map's element the single row struct of the context's table (tableName may
            // have lost its schema). A missing or deleted struct is recorded as an error and gives
            // null.
            if (rowElem instanceof MapElemNode) {
                singleStruct = _database.findSingleTableStruct(context._table);
            }
            else if (rowElem == rowElem.getStructNode().getRootElem()) {
                singleStruct = rowElem.getStructNode();
            }
            else {
                singleStruct = rowElem.getInheritsFrom();
            }

            if (singleStruct == null || singleStruct.isDeleted()) {
                StatusItemInternal re = context._results.addItem(
                        4,
                        1113);
                re.addDescription(Messages.DatabaseRepRuntimeImpl_Table, tableName);
                re.addNode(109, rowElem);
                return null;
            }

            // The resolved struct must carry a database rep; otherwise a 1114 item of severity 4
            // is recorded and null returned.
            RepNode dbRep = singleStruct.getRepByType(NodeTypeNumbers.REP_DATABASE);
            if (dbRep == null) {
                StatusItemInternal re = context._results.addItem(
                        4,
                        1114);
                re.addDescription(Messages.DatabaseRepRuntimeImpl_Table, tableName);
                re.addNode(singleStruct);
                return null;
            }
            return (DatabaseRepRuntimeImpl)dbRep.getRepRuntime();
        }

        // Now it must be a struct being used as a
        // single table rep (its wholeRep was set to the
        // same Rep for IoRead/IoWrite)
        RepRuntime repRuntime = rowElem.getRepRuntime();
        // An element without its own rep runtime uses its parent's rep runtime.
        if (repRuntime == null) {
            RuntimeElemNode parentElem = (RuntimeElemNode)rowElem.getParentBaseNode();
            repRuntime = parentElem.getRepRuntime();
        }

        // Anything other than a single-table database rep at this point goes to Util.impossible.
        if (!(repRuntime instanceof DatabaseRepRuntimeImpl)) {
            Util.impossible();
        }

        DatabaseRepRuntimeImpl dbRepRuntime = (DatabaseRepRuntimeImpl)repRuntime;
        if (!dbRepRuntime.isSingleTableRep()) {
            Util.impossible();
        }

        return dbRepRuntime;
    }

    /**
     * Find the primary key of a table based on how it's defined in the rep.
     * Either the primary key is directly specified, or it is specified
     * indirectly via the table's struct's Rep.
     * 
     * @return a list of elements that define the primary key of the table.
     *         <p>
     *         This will return null if there is an error, which will be
     *         recorded in the status.
     */
    protected List findPrimaryKey(
            DatabaseIoRuntimeContext context,
            String tableName,
            RuntimeElemNode rowElem)
    {
        // Example: with no key of its own and a single-table rep keyed on id, the result is that
        // rep's [id]. An empty list from that rep is returned as is, and PrimaryKeyInfo then
        // records the empty-key item.
        List primaryKey = getPrimaryKey();
        if (primaryKey == null || primaryKey.size() == 0) {
            DatabaseRepRuntimeImpl dbRep = getSingleTableRep(context, tableName, rowElem);
            if (dbRep == null) {
                return null;
            }
            primaryKey = dbRep.getPrimaryKey();
            if (primaryKey == null) {
                StatusItemInternal re = context._results.addItem(
                        4,
                        1112);
                re.addDescription(Messages.DatabaseRepRuntimeImpl_Table, tableName);
                return null;
            }
        }

        return primaryKey;
    }

    /**
     * One join clause recorded while nested entities are built; toString renders it for the IO
     * context's join string.
     */
    protected static class JoinInfo
    {
        String _parent;
        String _property;
        String _type;

        JoinInfo(
                String parent,
                String property,
                int type)
        {
            _parent = parent;
            _property = property;

            // Join types 1, 2 and 3 select inner, left outer and right outer.
            switch (type)
            {
            case 1:
                _type = "inner";
                break;
            case 2:
                _type = "left outer";
                break;
            case 3:
                _type = "right outer";
                break;
            }
        }

        @Override
        public String toString()
        {
            // Example: a type 2 join of property items on parent P renders as "left outer join "
            // followed by the converted P, then "_.items as items_". The parent side is written as
            // its converted name plus an underscore, and the joined target is aliased as its
            // property name plus an underscore.
            return _type
                    + " join "
                    + DatabaseNameFixer.dbTableColumnToHibernateEntity(_parent)
                    + "_."
                    + _property
                    + " as "
                    + _property
                    + "_";
        }
    }

    /**
     * @param context
     * @param entity parent entity
     * @param targetEntity
     * @param table parent table
     * @param targetTable
     * @param exprHolder exprHolder that triggered the join for the child
     * @param ioExprNode IO function that triggered the join
     * @param dbJoinNode DatabaseJoinNode that was explicitly part of the io
     *            function
     */
    protected Value joinOneToMany(
            DatabaseIoRuntimeContext context,
            PersistentClass entity,
            PersistentClass targetEntity,
            Table table,
            Table targetTable,
            ExprHolderNode exprHolder,
            ExprNode ioExprNode,
            DatabaseJoinNode dbJoinNode)
    {

        if (_log.isDebugEnabled()) {
            _log.debug("joinOneToMany: parent: " + entity + " child: " + targetEntity);
        }

        MetadataBuildingContext metadataBuildingContext = context._mainContext.getMetadataBuildingContext();
        // one/to/many
        org.hibernate.mapping.Set set = new org.hibernate.mapping.Set(metadataBuildingContext, entity);

        String unfixedName = DatabaseNameFixer.elemToDbTableColumn(exprHolder.getName());

        // The collection is named after the element, fetched eagerly with a join, not lazy, and
        // filtered by the join function's where string when it has one.
        set.setRole(unfixedName);
        set.setFetchMode(FetchMode.JOIN);
        set.setLazy(false);

        // Add the where string if we have it
        String where;
        if ((where = dbJoinNode.getWhereString()) != null) {
            set.setWhere(where);
        }

        // Rows of the target table form the collection, which is registered as a collection
        // binding before its element and key are set.
        set.setCollectionTable(targetTable);
        metadataBuildingContext.getMetadataCollector().addCollectionBinding(set);

        // Each collection element is one row of the target entity.
        OneToMany oneToMany = new OneToMany(metadataBuildingContext, set.getOwner());
        set.setElement(oneToMany);
        oneToMany.setReferencedEntityName(targetEntity.getEntityName());
        oneToMany.setAssociatedClass(targetEntity);

        // Here we set up the relationship specified in the join function.
        // The first argument of the Join function are the parent
        // columns, and the second are the children (this one).

        ExprNode parentColExpr = (ExprNode)ioExprNode.getArgValue(0, null);
        ExprNode childColExpr = (ExprNode)ioExprNode.getArgValue(1, null);

        // See how many columns we have in the key
        int childCount = parentColExpr.getArgCount(null);

        KeyValue keyValue;

        // The parent is the primary key of the table, we use the primary key
        // value and we're done
        if (childCount == 0 || areColumnsPrimaryKey(getColumnList(parentColExpr, table), table)) {
            // Example: parent columns [id], where id is the parent's whole primary key, key the
            // collection on the parent identifier; an empty parent column list does the same.
            keyValue = entity.getIdentifier();
            if (_log.isDebugEnabled()) {
                _log.debug("joinOneToMany: parent param is primary key: " + keyValue);
            }
        }
        else {

            // We have something else, a single or multiple keys
            if (childCount == 1) {
                // If "one", we can use that directly
                String firstCol = getColumnForParam(parentColExpr, 0, table).getName();
                // With one non-key parent column, the collection references the parent property
                // named after that column instead of the identifier.
                set.setReferencedPropertyName(firstCol);
                keyValue = (KeyValue)entity.getReferencedProperty(firstCol).getValue();

                if (_log.isDebugEnabled()) {
                    _log.debug("joinOneToMany: parent param is single non-primary key: " + keyValue);
                }
            }
            else {
                // However if there are multiple columns, then we have to
                // set up the composite property on the container
                String propsName = DatabaseNameFixer.entityNameFromTableName(
                        DatabaseNameFixer.tableNameFromTable(
                                table,
                                context._database.getDatabaseType()))
                        + "_"
                        + DatabaseNameFixer.elemToDbTableColumn(exprHolder.getName());

                if (_log.isDebugEnabled()) {
                    _log.debug("joinOneToMany: multi-column - creating: "
                            + propsName
                            + " in: "
                            + targetEntity);
                }

                // Add the composite property to both the child and the parent
                addProperties(propsName, targetEntity, targetTable, childColExpr, metadataBuildingContext);
                // A component with the same name, <parent entity>_<element column>, is built on
                // the child from the child columns and on the parent from the parent columns; the
                // collection references the parent's component.
                addProperties(propsName, entity, table, parentColExpr, metadataBuildingContext);

                set.setReferencedPropertyName(propsName);

                // The key is the newly added component
                keyValue = (KeyValue)entity.getReferencedProperty(propsName).getValue();

                if (_log.isDebugEnabled()) {
                    _log.debug("joinOneToMany: parent param is multi-column non-primary key: " + keyValue);
                }

            }
        }

        // The key lives on the target table and depends on the chosen parent key value; its
        // columns are the child columns from argument 1, in the order listed.
        SimpleValue key = new DependantValue(metadataBuildingContext, targetTable, keyValue);
        set.setKey(key);

        // Add the column that corresponds to the join target
        // (other end of this table)
        addColumnsToValue(childColExpr, key, targetTable);

        if (_log.isDebugEnabled()) {
            _log.debug("joinOneToMany: " + set);
        }
        return set;
    }

    /**
     * @return the ManyToOne instance that also defines the unique key on the
     *         target table
     */
    protected SimpleValue joinManyToOne(
            DatabaseIoRuntimeContext context,
            Table table,
            Table targetTable,
            PersistentClass targetEntity,
            ExprHolderNode exprHolder,
            ExprNode ioExprNode,
            DatabaseJoinNode dbJoinNode)
    {

        MetadataBuildingContext metadataBuildingContext = context._mainContext.getMetadataBuildingContext();
        // The many-to-one lives on the parent table and is fetched eagerly with a join; the parent
        // columns in argument 0 become its foreign key columns.
        ManyToOne manyToOne = new ManyToOne(metadataBuildingContext, table);
        manyToOne.setReferencedEntityName(targetEntity.getEntityName());
        manyToOne.setFetchMode(FetchMode.JOIN);
        manyToOne.setLazy(false);

        // Get the parent columns for the foreign key
        ExprNode parentColExpr = (ExprNode)ioExprNode.getArgValue(0, null);
        addColumnsToValue(parentColExpr, manyToOne, table);

        // See if the target is just the primary key
        ExprNode childColExpr = (ExprNode)ioExprNode.getArgValue(1, null);
        int childCount = childColExpr.getArgCount(null);

        // An empty child column list, or one that matches the target's primary key exactly, keeps
        // the default reference to the target identifier.
        if (childCount == 0 || areColumnsPrimaryKey(getColumnList(childColExpr, targetTable), targetTable)) {
            if (_log.isDebugEnabled()) {
                _log.debug("joinManyToOne: child param is primary key: " + manyToOne);
            }

            return manyToOne;
        }

        String targetPropertyName;

        // Otherwise the reference goes to a target property: the property of the single child
        // column, or a new component named <parent entity>_<element column> that holds all child
        // columns.
        if (childCount == 1) {
            // If the child is one column, use that
            targetPropertyName = getColumnForParam(childColExpr, 0, targetTable).getName();
        }
        else {

            // If there are multiple child columns, we have to create a property
            // on the child entity that has them
            // and register that with the manyToOne.setReferencedPropertyName(

            targetPropertyName = DatabaseNameFixer.entityNameFromTableName(
                    DatabaseNameFixer.tableNameFromTable(
                            table,
                            context._database.getDatabaseType()))
                    + "_"
                    + DatabaseNameFixer.elemToDbTableColumn(exprHolder.getName());

            if (_log.isDebugEnabled()) {
                _log.debug("joinManytoOne: multi-column - creating: "
                        + targetPropertyName
                        + " in: "
                        + targetEntity);
            }

            addProperties(targetPropertyName, targetEntity, targetTable, childColExpr, metadataBuildingContext);
        }

        manyToOne.setReferencedPropertyName(targetPropertyName);

        // The referenced property is marked as an alternate unique key, and the child columns get
        // a unique key on the target table, so the reference points at a unique value. Example:
        // child columns (c1, c2) give a unique key on (c1, c2).
        Property targetProp = targetEntity.getProperty(targetPropertyName);
        ((SimpleValue)targetProp.getValue()).setAlternateUniqueKey(true);

        List keyColumns = new ArrayList();
        for (int j = 0; j < childCount; j++) {
            Column joinCol = getColumnForParam(childColExpr, j, targetTable);
            keyColumns.add(joinCol);

        }
        targetTable.createUniqueKey(keyColumns);
        manyToOne.setReferenceToPrimaryKey(false);

        if (_log.isDebugEnabled()) {
            _log.debug("joinManyToOne: multiple columns: "
                    + keyColumns
                    + " value: "
                    + manyToOne);
        }

        return manyToOne;
    }

    /**
     * Adds the properties to the entity so that composite ids can be accessed
     */
    protected Component addProperties(
            String propsName,
            PersistentClass targetEntity,
            Table targetTable,
            ExprNode childColExpr,
            MetadataBuildingContext metadataBuildingContext)
    {

        if (_log.isDebugEnabled()) {
            _log.debug("addProperties: multi-column - "
                    + propsName
                    + " entity: "
                    + targetEntity);
        }

        // The component is dynamic and not embedded, with role <entity>.<propsName>. It and each
        // member property can be neither inserted nor updated, since the same columns are also
        // mapped by the entity's scalar properties.
        Component props = new Component(metadataBuildingContext, targetEntity);
        props.setEmbedded(false);
        props.setRoleName(targetEntity.getEntityName() + "." + propsName);

        props.setDynamic(true);
        Property prop = new Property();
        prop.setName(propsName);
        prop.setValue(props);
        prop.setUpdateable(false);
        prop.setInsertable(false);

        targetEntity.addProperty(prop);

        List cols = getColumnList(childColExpr, targetTable);
        int len = cols.size();

        Column col;
        for (int i = 0; i < len; i++) {
            col = (Column)cols.get(i);
            // Each member gets a fresh basic value on the same column, with the Hibernate type
            // copied from the column's existing value, and is named after the column.
            SimpleValue value = new BasicValue(metadataBuildingContext, targetTable);
            value.setTypeName(col.getValue().getType().getName());
            value.setTable(targetTable);
            value.addColumn(col);

            prop = new Property();
            prop.setValue(value);
            prop.setName(col.getName());
            prop.setUpdateable(false);
            prop.setInsertable(false);

            props.addProperty(prop);

            if (_log.isDebugEnabled()) {
                _log.debug("addProperties: multi-column - added: " + prop);
            }

        }

        return props;
    }

    protected Column getColumnForParam(
            ExprNode colExpr,
            int i,
            Table targetTable)
    {

        // Argument i must be a reference to an element, whose name in backtick-quoted column form
        // finds the table column. An unresolved reference, or a name with no column, throws a
        // RuntimeException naming the reference or column and the table.
        ExprRefCommonNode exprRef = (ExprRefCommonNode)colExpr.getArgValue(i, null);
        ExprHolderNode exprHolderChild = exprRef.getReferencedNode();
        if (exprHolderChild == null) {
            throw new RuntimeException(NLS.bind(
                    Messages.DatabaseRepRuntimeImpl_0,
                    exprRef.toString(),
                    targetTable.getName()));
        }

        Column lookCol = new Column();
        lookCol.setName("`"
                + DatabaseNameFixer.elemToDbTableColumn(exprHolderChild.getName())
                + "`");

        Column retCol = targetTable.getColumn(lookCol);
        if (retCol == null) {
            throw new RuntimeException(NLS.bind(
                    Messages.DatabaseRepRuntimeImpl_0,
                    lookCol.getName(),
                    targetTable.getName()));
        }
        return retCol;
    }

    protected void addColumnsToValue(
            ExprNode colExpr,
            SimpleValue value,
            Table table)
    {

        // Adds the column of every argument in order, so the column order in the join function
        // decides the key column order.
        int childCount = colExpr.getArgCount(null);

        for (int j = 0; j < childCount; j++) {
            value.addColumn(getColumnForParam(colExpr, j, table));
        }
    }

    protected List getColumnList(
            ExprNode colExpr,
            Table table)
    {

        // Performs the same lookup as addColumnsToValue, collecting the columns into a list for
        // comparison or for building a component.
        List list = new ArrayList();

        int childCount = colExpr.getArgCount(null);

        for (int j = 0; j < childCount; j++) {
            list.add(getColumnForParam(colExpr, j, table));
        }

        return list;
    }

    /**
     * @return true if the columns are exactly the primary key columns of the
     *         table, in order
     */
    protected boolean areColumnsPrimaryKey(
            List columnList,
            Table targetTable)
    {

        // Compares by object identity in key order, so it relies on the list holding the table's
        // own column objects, as returned by getColumnForParam. Example: key (a, b) with list [a,
        // b] is true, while [b, a] or [a] is false; a table without a primary key gives false.
        PrimaryKey pk = targetTable.getPrimaryKey();
        if (pk == null) {
            return false;
        }

        if (pk.getColumnSpan() != columnList.size()) {
            return false;
        }
        Iterator cols = pk.getColumns().iterator();

        if (cols != null) {
            int i = 0;
            while (cols.hasNext()) {
                Column pkCol = (Column)cols.next();
                if (columnList.get(i++) != pkCol) {
                    return false;
                }
            }
        }
        return true;
    }

    public DatabaseNode getDatabase()
    {
        return _database;
    }

    public void setDatabase(
            DatabaseNode database)
    {
        _database = database;
    }

    public List getPrimaryKey()
    {
        return _primaryKey;
    }

    public void setPrimaryKey(
            List primaryKey)
    {
        _primaryKey = primaryKey;
    }

    public String getGenerationStrategy()
    {
        return _generationStrategy;
    }

    /**
     * False for a null or empty strategy, which includes an imported assigned strategy.
     */
    @Override
    public boolean isHasGenerationStrategy()
    {
        String gs = getGenerationStrategy();
        if (StringUtils.isEmpty(gs) || gs.equals("")) {
            return false;
        }
        return true;
    }

    public void setGenerationStrategy(
            String generationStrategy)
    {
        _generationStrategy = generationStrategy;
    }

    public String getGenerationSequence()
    {
        return _generationSequence;
    }

    public void setGenerationSequence(
            String generationSequence)
    {
        _generationSequence = generationSequence;
    }

    public String getGenerationColumn()
    {
        return _generationColumn;
    }

    public void setGenerationColumn(
            String generationColumn)
    {
        _generationColumn = generationColumn;
    }

    public String getTable()
    {
        return _table;
    }

    public void setTable(
            String table)
    {
        _table = table;
    }

    /**
     * Null until PrimaryKeyInfo records a composite key against this single-table rep.
     */
    public Set getCompositePrimaryKeySet()
    {
        return _compositePrimaryKeySet;
    }

    /**
     * Writes the version, then the database as a reference, the table, the generation settings,
     * the single-table flag, the primary key list, and finally the base class's data; the two
     * import methods read them back under the same names.
     */
    @Override
    public void doExport(
            ImportExportContext context)
        throws IOException
    {
        int version = CURRENT_VERSION;
        context.exportVersion(NodeTypeNumbers.REP_RUNTIME_DATABASE, version);

        context.exportPropByRef(getDatabase(), "database");
        context.exportPropString(getTable(), "table");

        context.exportPropString(getGenerationStrategy(), "generationStrategy");
        context.exportPropString(getGenerationSequence(), "generationSequence");
        context.exportPropString(getGenerationColumn(), "generationColumn");

        context.exportPropBoolean(isSingleTableRep(), "singleTableRep");

        context.exportList(getPrimaryKey(), "primaryKey");

        super.doExport(context);
    }

    @Override
    public void doImportProperties(
            ImportExportContext context)
        throws IOException
    {
        _version = context.importVersion(NodeTypeNumbers.REP_RUNTIME_DATABASE, CURRENT_VERSION);

        setDatabase((DatabaseNode)context.importPropByRef("database", NodeTypeNumbers.DATABASE));
        setTable(context.importPropString("table"));

        String genStrategy = context.importPropString("generationStrategy");
        // A stored assigned strategy is cleared to empty, so bindProperty sets no generator and
        // isHasGenerationStrategy reports false.
        if (genStrategy != null && genStrategy.equals("assigned")) {
            genStrategy = "";
        }
        setGenerationStrategy(genStrategy);

        setGenerationSequence(context.importPropString("generationSequence"));
        setGenerationColumn(context.importPropString("generationColumn"));

        setSingleTableRep(context.importPropBoolean("singleTableRep"));

        super.doImportProperties(context);
    }

    @Override
    public void doImportObjects(
            ImportExportContext context)
        throws IOException
    {

        // The primary key list is read in the objects phase, separately from the scalar properties
        // read in doImportProperties.
        setPrimaryKey(context.importList("primaryKey"));

        super.doImportObjects(context);
    }

    @Override
    public String toString()
    {
        return super.toString()
                + " Database: "
                + StringUtils.defaultStringNone(_database)
                + " table: "
                + StringUtils.defaultStringNone(_table);
    }

    @Override
    public RepConfigBase getRepConfig()
    {
        return null;
    }

    /**
     * Called by build, getReader and getWriter. Any value of the system property enables the rep;
     * without the property a RuntimeException is thrown.
     */
    private void checkSupport()
    {
        // The database rep must be enabled by a system property
        if (System.getProperty("org.talend.transform.enable.database.rep") == null) {
            throw new RuntimeException(com.valtano.transform.runtime.rep.Messages.DatabaseRepRuntimeImpl_Unsupported);
        }
    }

}
