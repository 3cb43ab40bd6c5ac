/*
 * Static runtime helpers that generated map code calls to fetch a single string value from a
 * database and, optionally, run an update afterwards. databaseLookup reads the thread's execution
 * context, decides whether to cache, checks the runtime cache, gets a Hibernate session for the
 * output column's database node and runs the select and then the update as Hibernate work on the
 * session's JDBC connection. Failures become status items attached to a map element, and the
 * method then returns null. emitRuntimeSupportCall writes the class reference and function name
 * used to call these helpers.
 */
package com.valtano.transform.rep.db;

import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.func.functions.DatabaseColumnBaseNode;
import com.valtano.transform.func.functions.JavaNode;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapRuntimeImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.exception.SQLGrammarException;
import org.hibernate.jdbc.ReturningWork;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.db.DatabaseLookup;

/**
 * Runtime support for database lookups and updates.
 * 
 */
public class RuntimeSupportDatabase extends
    org.talend.transform.runtime.common.RuntimeSupportDatabase
{
    private static final Logger _log = LoggerFactory.getLogger(RuntimeSupportDatabase.class);

    public static final String DATABASE_LOOKUP = "databaseLookup";

    /**
     * Only static members; the class is never instantiated.
     */
    private RuntimeSupportDatabase()
    {
    }

    /**
     * outputColumn names the column node used to find the database. sqlSelect
     * is the actual select statement to produce the value for the lookup. If
     * there is an update statement, it is performed after a lookup that found
     * a value. selectParms and selectParmTypes are the parameter values and
     * types that will be used for a prepared statement. cache is 0=use
     * default, 1=always cache, any other value=don't cache
     */
    public static String databaseLookup(String outputColumn, String sqlSelect,
        ArrayList<String> selectParms, ArrayList<String> selectParmTypes,
        String sqlUpdate, ArrayList<String> updateParms,
        ArrayList<String> updateParmTypes, int cache, String mapElem)
    {
        MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();
        RuntimeEngineInternal runtime = ec.getRuntime();

        // Example: cache 1 caches; cache 0 caches only when runtime.isCaching() is true; cache 2
        // never caches.
        boolean useCache = (cache == 1 || (cache == 0 && runtime.isCaching()) ? true
            : false);

        String result = null;

        // Example: column "c1", select "select x from t where id=?" and parameters [5] give the
        // key "c1select x from t where id=?[5]".
        String cacheKey = outputColumn + sqlSelect + selectParms.toString();
        // The cache is read only when there is no update, so a lookup with an update always
        // reaches the database and performs it; sqlUpdate must be non-null.
        if (useCache && sqlUpdate.length() == 0) {
            result = (String)runtime.getCachedItem(cacheKey);
            if (result != null) {
                if (_log.isDebugEnabled())
                    _log.debug("databaseLookup - found: " + cacheKey
                        + " in cache");
                return result;
            }
        }

        DatabaseNode dbNode = DatabaseColumnBaseNode.getDatabaseNode(ec.getRuntime(),
                outputColumn);

        Session session = DatabaseSessionFactory.getSession(dbNode, ec);
        // Without a session the lookup returns null and records no status item.
        if (session == null)
            return null;

        try {
            result = lookup(session, sqlSelect, selectParms, selectParmTypes);
            // A null result returns before caching and before the update, so nulls are never
            // cached and the update runs only after a value was found.
            if (result == null)
                return null;

            if (useCache)
                runtime.addCachedItem(cacheKey, result);

            if (sqlUpdate.length() > 0)
                update(session, sqlUpdate, updateParms, updateParmTypes);

            return result;
        } catch (Exception ex) {
            // A grammar error carrying an SQLException is reported with that SQLException plus the
            // error message and the select text; any other exception is reported with the
            // exception itself and the select text when present.
            if (ex.getCause() != null
                && ex.getCause() instanceof SQLGrammarException) {
                SQLGrammarException sqlex = (SQLGrammarException)ex.getCause();
                if (sqlex.getSQLException() != null) {
                    StatusItemImpl si = (StatusItemImpl)ec.getExecutionStatusInternal().addItem(
                        4,
                        1101,
                        sqlex.getSQLException());
                    si.addDescription(201,
                        sqlex.getMessage());
                    si.addDescription(201,
                        sqlSelect);
                    ec.addMapNode(si, mapElem);
                    return null;
                }
            }
            StatusItemImpl si = (StatusItemImpl)ec.getExecutionStatusInternal().addItem(
                4, 1101,
                ex);
            if (sqlSelect != null)
                si.addDescription(201,
                    sqlSelect);
            ec.addMapNode(si, mapElem);

            return null;
        }
    }

    private static String lookup(Session session, String sqlQuery,
        List<String> parms, List<String> parmTypes)
    {
        // The select runs on the session's own JDBC connection; an SQLException from
        // DatabaseLookup propagates out of doReturningWork to databaseLookup's catch.
        ReturningWork<String> work = new ReturningWork<String>()
        {
            @Override
            public String execute(Connection conn) throws SQLException
            {
                return DatabaseLookup.lookup(conn, sqlQuery, parms, parmTypes);
            }
        };
        return session.doReturningWork(work);
    }

    private static void update(Session session, final String sqlUpdate,
        final List<String> parms, final List<String> parmTypes)
    {
        // The update uses the same session, and so the same connection, as the preceding select.
        Work work = new Work()
        {
            @Override
            public void execute(Connection conn) throws SQLException
            {
                DatabaseLookup.update(conn, sqlUpdate, parms, parmTypes);
            }
        };
        session.doWork(work);
    }

    public static void emitRuntimeSupportCall(StringBuffer sb, String function)
    {
        // Example: function "databaseLookup" yields the mangled class name, a colon, then
        // "databaseLookup".
        sb.append(JavaNode.getMangledClassName(RuntimeSupportDatabase.class.getName()));
        sb.append(":");
        sb.append(function);
    }
}
