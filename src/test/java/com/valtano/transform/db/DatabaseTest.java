package com.valtano.transform.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.base.BaseNode;
import com.valtano.transform.EditorApi;
import com.valtano.transform.PlatformTests;
import com.valtano.transform.importing.ImporterType;
import com.valtano.transform.rep.db.DatabaseImporter;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.RuntimeFactoryInternal;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.runtime.RuntimeElemNode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.hibernate.exception.SQLGrammarException;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.talend.transform.runtime.api.RuntimeEngine;

/** Database node and table import, on the MariaDB and PostgreSQL servers that .ci/db-setup.sh starts */
class DatabaseTest
{
    @ParameterizedTest
    @CsvSource({"mariadb, MARIADB_PORT, ''", "postgresql, PG_PORT, public."})
    void tablesAreImportedAsStructures(String type, String portVar, String prefix) throws Exception
    {
        String host = System.getenv("DB_HOST"), name = System.getenv("DB_NAME"), user = System.getenv("DB_USER"),
            pw = System.getenv("DB_PASSWORD"), hostPort = host + ":" + System.getenv(portVar);
        assumeTrue(host != null, "DB_HOST not set");
        try (Connection c = DriverManager.getConnection("jdbc:" + type + "://" + hostPort + "/" + name, user, pw);
            Statement s = c.createStatement())
        {
            s.execute("drop table if exists shop_item");
            s.execute("drop table if exists shop_orders");
            s.execute("create table shop_orders (id int primary key, customer varchar(40) not null)");
            s.execute("create table shop_item (id int primary key, order_id int not null references shop_orders(id), qty int)");
            s.execute("insert into shop_orders values (1, 'Ann'), (2, 'Bob')");
        }
        String project = "DatabaseTest" + type;
        PlatformTests.run("-editor", "-action", "create", "-project", project);
        AppRuntimeImpl rt = (AppRuntimeImpl)RuntimeFactoryInternal.createRuntime(null, RuntimeFactoryInternal.RUNTIME_OPTIONS_IMPORT, 10);
        rt.setAllowModifications(true);
        rt.setRuntimeOnly(false);
        rt.startDeferredSaveMode(0);
        rt.setCurrentProject(rt.findProject(project));
        EditorApi api = new EditorApi((RuntimeEngine)rt, null);
        // As the wizard: the importer makes the node, the properties page fills it, then the import runs
        ImporterType it = api.findImporterType("database");
        DatabaseImporter imp = (DatabaseImporter)it.createImporter(api, null);
        ExecutionStatusImpl results = new ExecutionStatusImpl(rt);
        imp.setExecutionStatus(results);
        imp.nodePathCommitted(new Path(project + "/Structures"), "shop");
        DatabaseNode db = imp.getDatabaseNode();
        db.setName("shop");
        db.setDatabaseType(type);
        db.setHostPort(hostPort);
        db.setDatabaseName(name);
        db.setUserName(user);
        db.setPassword(pw);
        imp.setImportAll(true);
        imp.doImport();
        rt.endDeferredSaveMode(null);
        assertEquals(0, results.getOverallSeverity(), results.toString());
        // HQL through the node: the entity is named after the table, schema joined by '_'
        assertEquals(List.of("Ann", "Bob"), db.executeHqlAsList(prefix + "shop_orders",
            "select o.customer from " + prefix.replace('.', '_') + "shop_orders o order by o.id"));
        // A lookup on a table that is gone from the database is reported with the database's message
        try (Connection c = DriverManager.getConnection("jdbc:" + type + "://" + hostPort + "/" + name, user, pw))
        {
            c.createStatement().execute("drop table shop_item");
        }
        Exception e = assertThrows(SQLGrammarException.class,
            () -> db.executeHqlAsList(prefix + "shop_item", "from " + prefix.replace('.', '_') + "shop_item"));
        assertTrue(e.getMessage().contains("shop_item"), e.getMessage());
        rt.close();
        // One struct per table in each folder; the single-row struct has the columns, the key required
        assertEquals("id 1..1 t12,customer 0..1 t2,", columns("/" + project + "/Structures/shop/Single Row Tables/" + prefix + "shop_orders"));
        assertEquals("id 1..1 t12,order_id 0..1 t12,qty 0..1 t12,", columns("/" + project + "/Structures/shop/Single Row Tables/" + prefix + "shop_item"));
        assertTrue(ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(project + "/Databases/shop.xml")).exists());
    }

    static String columns(String structPath)
    {
        AppRuntimeImpl rt = (AppRuntimeImpl)RuntimeFactoryInternal.createRuntime(null, RuntimeFactoryInternal.RUNTIME_OPTIONS_IMPORT, 10);
        StringBuilder sb = new StringBuilder();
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
