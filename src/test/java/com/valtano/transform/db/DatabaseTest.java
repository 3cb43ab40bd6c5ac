package com.valtano.transform.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.transform.EditorApi;
import com.valtano.transform.PlatformTests;
import com.valtano.transform.importing.ImporterType;
import com.valtano.transform.rep.db.DatabaseImporter;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.RuntimeFactoryInternal;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.TreeSet;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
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
            s.execute("drop table if exists item");
            s.execute("drop table if exists orders");
            s.execute("create table orders (id int primary key, customer varchar(40) not null)");
            s.execute("create table item (id int primary key, order_id int not null references orders(id), qty int)");
            s.execute("insert into orders values (1, 'Ann'), (2, 'Bob')");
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
        System.out.println(db.executeHqlAsList(prefix + "orders", "select o.customer from Orders o order by o.id"));
        try { System.out.println(db.executeHqlAsList(prefix + "orders", "from Nope")); } catch (Exception e) { e.printStackTrace(System.out); }
        try { System.out.println(db.executeHqlAsList("nope", "from Orders")); } catch (Exception e) { e.printStackTrace(System.out); }
        rt.close();
        System.out.println(com.valtano.transform.rep.xml.XsdImporterTest.tree("/" + project + "/Structures/shop/Single Row Tables/" + prefix + "item"));
    }
}
