/*
 * Integration tests of the database node against a live MariaDB or PostgreSQL server. The server
 * is found through the environment variables DB_HOST, DB_NAME, DB_USER and DB_PASSWORD, plus one
 * port variable per type; without DB_HOST the server tests are skipped. The shop helper recreates
 * two linked tables over plain JDBC, creates a project, imports the tables through
 * DatabaseImporter and returns the node with its runtime still open, and each caller closes that
 * runtime. The tests then run HQL, maps built with the editor command line, and inserts, and check
 * the results either through the project's structures or straight through JDBC with sql and rows.
 * Every call to shop drops and recreates the tables, so each test starts from the same two rows,
 * and tests drop tables only after they have used them.
 */
package com.valtano.transform.db;

import static com.valtano.transform.PlatformTests.edit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.base.BaseNode;
import com.valtano.transform.EditorApi;
import com.valtano.transform.PlatformTests;
import com.valtano.transform.rep.db.DatabaseImporter;
import com.valtano.transform.rep.db.DatabaseMainRuntimeContext;
import com.valtano.transform.rep.db.DatabaseMainRuntimeContextImpl;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.RuntimeFactoryInternal;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.runtime.RuntimeElemNode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.hibernate.boot.spi.MetadataBuildingContext;
import org.hibernate.exception.SQLGrammarException;
import org.hibernate.mapping.RootClass;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.talend.transform.runtime.api.RuntimeEngine;

/** Database node and table import, on the MariaDB and PostgreSQL servers that .ci/db-setup.sh starts */
class DatabaseTest
{
    /**
     * Each row gives the database type, which is also the JDBC subprotocol, the environment
     * variable holding the port, and the schema qualifier of table names: empty for MariaDB,
     * "public." for PostgreSQL.
     */
    @ParameterizedTest
    @CsvSource({"mariadb, MARIADB_PORT, ''", "postgresql, PG_PORT, public."})
    void tablesAreImportedAsStructures(String type, String portVar, String prefix) throws Exception
    {
        // The type is part of the project name, so the two parameter runs work in separate
        // projects.
        String project = "DatabaseTest" + type;
        DatabaseNode db = shop(project, type, portVar);
        // HQL through the node: the entity is named after the table, schema joined by '_'
        assertEquals(List.of("Ann", "Bob"), db.executeHqlAsList(prefix + "shop_orders",
            "select o.customer from " + prefix.replace('.', '_') + "shop_orders o order by o.id"));
        // A lookup on a table that is gone from the database is reported with the database's message
        sql(type, portVar, "drop table shop_item");
        // Dropping shop_item alone is allowed because the foreign key runs from shop_item to
        // shop_orders; the entity name is built by turning the dot into '_', e.g.
        // "public_shop_item" on PostgreSQL.
        Exception e = assertThrows(SQLGrammarException.class,
            () -> db.executeHqlAsList(prefix + "shop_item", "from " + prefix.replace('.', '_') + "shop_item"));
        // The message is passed as the failure text, so a mismatch shows what the database
        // reported.
        assertTrue(e.getMessage().contains("shop_item"), e.getMessage());
        ((AppRuntimeImpl)db.getRuntime()).close();
        // One struct per table in each folder; the single-row struct has the columns, the key required
        assertEquals("id 1..1 t12,customer 0..1 t2,", columns("/" + project + "/Structures/shop/Single Row Tables/" + prefix + "shop_orders"));
        // Each column is written as name, min..max occurrence, "t" and the data type number, in
        // table order; columns reads them through a runtime of its own.
        assertEquals("id 1..1 t12,order_id 0..1 t12,qty 0..1 t12,", columns("/" + project + "/Structures/shop/Single Row Tables/" + prefix + "shop_item"));
        // The database node itself is saved as Databases/shop.xml, apart from the structures
        // placed under Structures/shop.
        assertTrue(ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(project + "/Databases/shop.xml")).exists());
    }

    /** A map whose value is a DatabaseLookup of a column by key, run from the command line */
    @ParameterizedTest
    @CsvSource({"mariadb, MARIADB_PORT, ''", "postgresql, PG_PORT, public."})
    void lookupMapFindsRowByKey(String type, String portVar, String prefix) throws Exception
    {
        // Only the import is needed here, so the node's runtime is closed at once; the map runs
        // below work on the saved project.
        String project = "DatabaseLookup" + type;
        ((AppRuntimeImpl)shop(project, type, portVar).getRuntime()).close();
        // Prefix of every column reference in the lookup expressions, e.g.
        // "/DatabaseLookupmariadb/Databases/shop.shop_orders." on MariaDB and
        // "/DatabaseLookuppostgresql/Databases/shop.public.shop_orders." on PostgreSQL; the column
        // name is appended.
        String db = "/" + project + "/Databases/shop." + prefix + "shop_orders.";
        // Q is the input with a single /q/id value and R the output with /r/customer, both XML,
        // built through the struct helper.
        struct(project, "Q", "/q", "/q/id");
        struct(project, "R", "/r", "/r/customer");
        edit(project, "create", "-map", "M");
        edit(project, "propmod", "-map", "M", "-prop", "inputStruct=Q");
        edit(project, "propmod", "-map", "M", "-prop", "outputStruct=R");
        // The output customer is the customer column of the shop_orders row whose id equals the
        // input id; with input id 2 the row is (2, 'Bob'), so the output ends in Bob.
        edit(project, "propmod", "-map", "M", "-node", "out$/r/customer", "-expr", "value=DatabaseLookup([column=\"" + db
            + "customer\"],Equal(DatabaseColumn([column=\"" + db + "id\"]),in$/q/id))");
        String out = PlatformTests.runMap(project, "M", "<q><id>2</id></q>");
        assertTrue(out.endsWith("<r><customer>Bob</customer></r>"), out);
        // A string constant with a quote in the SQL: the row holding that value is found
        sql(type, portVar, "insert into shop_orders values (3, 'O''Brien')");
        edit(project, "create", "-map", "C");
        edit(project, "propmod", "-map", "C", "-prop", "inputStruct=Q");
        edit(project, "propmod", "-map", "C", "-prop", "outputStruct=R");
        // Map C turns the lookup around: it takes the id of the row whose customer equals the
        // constant O'Brien, ignoring the input, and writes it into the customer element.
        edit(project, "propmod", "-map", "C", "-node", "out$/r/customer", "-expr", "value=DatabaseLookup([column=\"" + db
            + "id\"],Equal(DatabaseColumn([column=\"" + db + "customer\"]),Constant([value=\"O'Brien\"])))");
        out = PlatformTests.runMap(project, "C", "<q><id>2</id></q>");
        // Row 3 was inserted just above, so the lookup returns 3.
        assertTrue(out.endsWith("<r><customer>3</customer></r>"), out);
        // The table gone: the run fails, naming the select (the key a parameter) and the database's message
        sql(type, portVar, "drop table shop_item", "drop table shop_orders");
        out = PlatformTests.runMap(project, "M", "<q><id>2</id></q>");
        // The expected text holds the select with the key as the placeholder "id = ?" rather than
        // the value 2, next to the exception name.
        assertTrue(out.contains("Error 1101: select customer from " + prefix + "shop_orders") && out.contains("id = ?")
            && out.contains("SQLGrammarException"), out);
    }

    /** A map writing rows into a table through DatabaseInsert, where the database rep is enabled */
    @ParameterizedTest
    @CsvSource({"mariadb, MARIADB_PORT, ''", "postgresql, PG_PORT, public."})
    void insertMapWritesRows(String type, String portVar, String prefix) throws Exception
    {
        // table is the output-side path of the imported shop_item table structure; its columns sit
        // under a Row element.
        String project = "DatabaseInsert" + type, table = "out$/" + prefix + "shop_item";
        ((AppRuntimeImpl)shop(project, type, portVar).getRuntime()).close();
        // N holds a repeating /new/item (occurMaxTimes=-1) with three values per item; the input's
        // order element feeds the order_id column.
        struct(project, "N", "/new", "/new/item", "/new/item/id", "/new/item/order", "/new/item/qty");
        edit(project, "propmod", "-struct", "N", "-node", "/new/item", "-prop", "groupType=1");
        edit(project, "propmod", "-struct", "N", "-node", "/new/item", "-prop", "occurMaxTimes=-1");
        edit(project, "create", "-map", "I");
        edit(project, "propmod", "-map", "I", "-prop", "inputStruct=N");
        // The output structure is the table structure from the Tables folder, not the single-row
        // one the lookup tests use.
        edit(project, "propmod", "-map", "I", "-prop", "outputStruct=shop/Tables/" + prefix + "shop_item");
        edit(project, "propmod", "-map", "I", "-node", table, "-expr", "io=DatabaseInsert()");
        edit(project, "propmod", "-map", "I", "-node", table + "/Row/id", "-expr", "value=in$/new/item/id");
        edit(project, "propmod", "-map", "I", "-node", table + "/Row/order_id", "-expr", "value=in$/new/item/order");
        edit(project, "propmod", "-map", "I", "-node", table + "/Row/qty", "-expr", "value=in$/new/item/qty");
        // Row 11 breaks the foreign key: it alone is reported, with its own data, and row 12 is still written
        String in = "<new><item><id>10</id><order>1</order><qty>3</qty></item><item><id>11</id><order>9</order></item>"
            + "<item><id>12</id><order>2</order></item></new>";
        // The rep is switched on by a system property only for this run; the finally block clears
        // it even if the run throws, so other tests in the JVM do not see it.
        System.setProperty("org.talend.transform.enable.database.rep", "true");
        String out;
        try
        {
            out = PlatformTests.runMap(project, "I", in);
        }
        finally
        {
            System.clearProperty("org.talend.transform.enable.database.rep");
        }
        // Worked result: item 10 is written as "10 1 3"; item 11 refers to order 9, which
        // shop_orders (ids 1 and 2) lacks, so it is missing; item 12 has no qty, so the column is
        // null and rows prints "null".
        assertEquals("10 1 3,12 2 null,", rows(type, portVar, "select id, order_id, qty from shop_item order by id"));
        // Row 11's report shows only the values it had, id and order_id, with no qty; item 12 must
        // not appear in the output, and the output must also hold "Rows: 2".
        assertTrue(out.contains("Row: {id=11, order_id=9}") && !out.contains("id=12") && out.contains("Rows: 2"), out);
    }

    /** An HSQLDB node given a host and port connects to that server, naming its database */
    @Test
    void hsqldbServerUrlNamesHostAndDatabase() throws Exception
    {
        // shop needs the live MariaDB server for the import; the node's type and address are then
        // switched to HSQLDB, so the URL is built from the new host and port and the DB_NAME
        // database name.
        DatabaseNode db = shop("DatabaseHsqldb", "mariadb", "MARIADB_PORT");
        db.setDatabaseType(DatabaseTypeNode.HSQLDB);
        db.setHostPort("dbhost:9001");
        assertEquals("jdbc:hsqldb:hsql://dbhost:9001/" + System.getenv("DB_NAME"), ((DatabaseTypeNode)db.getBaseTypeNode())
            .buildConnectionUrl(db, new ExecutionStatusImpl(db.getRuntime())));
        ((AppRuntimeImpl)db.getRuntime()).close();
    }

    /** A table of the entities is found by catalog, schema and name, as the interface orders them; no server needed */
    @Test
    void tableIsFoundByCatalogThenSchema() throws Exception
    {
        // The H2 dialect with JDBC metadata access turned off lets Hibernate build the metadata
        // context without any connection.
        Properties cfg = new Properties();
        cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
        cfg.setProperty("hibernate.boot.allow_jdbc_metadata_access", "false");
        DatabaseMainRuntimeContext context = new DatabaseMainRuntimeContextImpl(cfg);
        MetadataBuildingContext mbc = context.getMetadataBuildingContext();
        RootClass entity = new RootClass(mbc);
        entity.setEntityName("shop_orders");
        // Hibernate's addTable takes the schema before the catalog, so this table has schema
        // "sales" and catalog "shop"; getTable below takes the catalog first, so ("shop", "sales",
        // ...) must return this same table object.
        entity.setTable(mbc.getMetadataCollector().addTable("sales", "shop", "shop_orders", null, false, mbc));
        mbc.getMetadataCollector().addEntityBinding(entity);
        assertEquals(entity.getTable(), context.getTable("shop", "sales", "shop_orders"));
        context.close();
    }

    /**
     * Creates the nodes in the order given, so parents must come before their children, and
     * nodes[0] is the root that gets groupType=1; at least one node is needed, or nodes[0] throws.
     * The XML rep is added after all nodes.
     */
    static void struct(String project, String name, String... nodes)
    {
        for (String n : nodes)
            edit(project, "create", "-struct", name, "-node", n);
        edit(project, "propmod", "-struct", name, "-node", nodes[0], "-prop", "groupType=1");
        edit(project, "create", "-struct", name, "-rep", "XML");
    }

    /** Tables shop_orders (2 rows) and shop_item imported into the project as node Databases/shop, its runtime open */
    static DatabaseNode shop(String project, String type, String portVar) throws Exception
    {
        String host = System.getenv("DB_HOST"), name = System.getenv("DB_NAME"), user = System.getenv("DB_USER"),
            pw = System.getenv("DB_PASSWORD"), hostPort = host + ":" + System.getenv(portVar);
        // assumeTrue skips the test rather than failing it when DB_HOST is missing; hostPort is
        // used only after this check.
        assumeTrue(host != null, "DB_HOST not set");
        // Item is dropped before orders because of the foreign key, and "if exists" lets the first
        // run start on an empty database; afterwards shop_orders holds (1, Ann) and (2, Bob) and
        // shop_item is empty.
        sql(type, portVar, "drop table if exists shop_item", "drop table if exists shop_orders",
            "create table shop_orders (id int primary key, customer varchar(40) not null)",
            "create table shop_item (id int primary key, order_id int not null references shop_orders(id), qty int)",
            "insert into shop_orders values (1, 'Ann'), (2, 'Bob')");
        // The project is made through the editor command line; findProject then looks it up in the
        // new runtime.
        PlatformTests.run("-editor", "-action", "create", "-project", project);
        // An import runtime with modifications allowed; deferred saving starts here and is ended
        // below by endDeferredSaveMode once the import has run.
        AppRuntimeImpl rt = (AppRuntimeImpl)RuntimeFactoryInternal.createRuntime(null, RuntimeFactoryInternal.RUNTIME_OPTIONS_IMPORT, 10);
        rt.setAllowModifications(true);
        rt.setRuntimeOnly(false);
        rt.startDeferredSaveMode(0);
        rt.setCurrentProject(rt.findProject(project));
        EditorApi api = new EditorApi((RuntimeEngine)rt, null);
        // The importer is found by its type name through EditorApi and reports into results, which
        // are checked after the import.
        DatabaseImporter imp = (DatabaseImporter)api.findImporterType("database").createImporter(api, null);
        ExecutionStatusImpl results = new ExecutionStatusImpl(rt);
        imp.setExecutionStatus(results);
        // Committing the Structures path with the name shop places the table structures under
        // Structures/shop, the paths that columns later reads.
        imp.nodePathCommitted(new Path(project + "/Structures"), "shop");
        DatabaseNode db = imp.getDatabaseNode();
        db.setName("shop");
        // The type string, such as "mariadb", doubles as the database type name; the other
        // settings come from the environment.
        db.setDatabaseType(type);
        db.setHostPort(hostPort);
        db.setDatabaseName(name);
        db.setUserName(user);
        db.setPassword(pw);
        // Import all tables instead of a selection, so both shop_orders and shop_item get
        // structures.
        imp.setImportAll(true);
        imp.doImport();
        rt.endDeferredSaveMode(null);
        // Any severity above 0 fails the test, with the whole status as the message.
        assertEquals(0, results.getOverallSeverity(), results.toString());
        // The runtime is left open; callers close it through getRuntime.
        return db;
    }

    static Connection connect(String type, String portVar) throws Exception
    {
        return DriverManager.getConnection("jdbc:" + type + "://" + System.getenv("DB_HOST") + ":" + System.getenv(portVar)
            + "/" + System.getenv("DB_NAME"), System.getenv("DB_USER"), System.getenv("DB_PASSWORD"));
    }

    /**
     * Runs the statements in order on one connection in JDBC's default auto-commit mode; a failing
     * statement throws and leaves the earlier ones in effect.
     */
    static void sql(String type, String portVar, String... statements) throws Exception
    {
        try (Connection c = connect(type, portVar); Statement s = c.createStatement())
        {
            for (String statement : statements)
                s.execute(statement);
        }
    }

    /** The rows the select gives, columns separated by ' ', each row ended by ',' */
    static String rows(String type, String portVar, String select) throws Exception
    {
        // Example: rows (10, 1, 3) and (12, 2, NULL) give "10 1 3,12 2 null,"; getString returns
        // null for SQL NULL, and the StringBuilder appends it as "null".
        StringBuilder sb = new StringBuilder();
        try (Connection c = connect(type, portVar); ResultSet r = c.createStatement().executeQuery(select))
        {
            while (r.next())
                for (int i = 1; i <= r.getMetaData().getColumnCount(); i++)
                    sb.append(r.getString(i)).append(i < r.getMetaData().getColumnCount() ? ' ' : ',');
        }
        return sb.toString();
    }

    /**
     * Opens a fresh import runtime, so the structure is read from the saved workspace rather than
     * from the runtime that imported it, and closes it afterwards.
     */
    static String columns(String structPath)
    {
        AppRuntimeImpl rt = (AppRuntimeImpl)RuntimeFactoryInternal.createRuntime(null, RuntimeFactoryInternal.RUNTIME_OPTIONS_IMPORT, 10);
        StringBuilder sb = new StringBuilder();
        // The root element's children are the table columns, each written as name, min..max, "t"
        // and the data type number, ended by ',', e.g. "id 1..1 t12,".
        BaseNode row = ((StructNode)rt.findMainNode(structPath)).getRootElem();
        for (int i = 0; i < row.getChildCount(); i++)
        {
            RuntimeElemNode e = (RuntimeElemNode)row.getChildAt(i);
            sb.append(e.getName()).append(' ').append(e.getOccurMinTimes()).append("..").append(e.getOccurMaxTimes()).append(" t").append(e.getDataType()).append(',');
        }
        rt.close();
        return sb.toString();
    }
}
