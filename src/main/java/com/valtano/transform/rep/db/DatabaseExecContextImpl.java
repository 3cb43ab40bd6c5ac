/*
 * Keeps the Hibernate sessions and session factories that one map execution uses, keyed by
 * database node. getSession caches one session per node and gets its factory through
 * getSessionFactory. That method takes a database runtime context shared in the map runtime's map,
 * building it on first use from the node's configuration and a class loader that can see the
 * project's JDBC drivers. close ends every cached session and then drops the factory references,
 * while the shared runtime contexts stay in the map runtime.
 */
package com.valtano.transform.rep.db;

import com.valtano.transform.ClasspathModel;
import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemInternal;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IProject;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseExecContextImpl
    implements DatabaseExecContextInternal
{
    // How we log messages in this class
    private static final Logger _log =
        LoggerFactory.getLogger(DatabaseExecContextImpl.class);

    /**
     * Caches the factories obtained for this context. Its keys are what getDatabases reports, so a
     * node appears there only after a factory was obtained for it.
     */
    protected Map<DatabaseNode, SessionFactory> _sessionFactoryMap =
        new ConcurrentHashMap<DatabaseNode, SessionFactory>();

    /**
     * Holds one open session per database node, created lazily by getSession and closed in
     * closeSessions.
     */
    protected Map<DatabaseNode, Session> _sessionMap =
        new ConcurrentHashMap<DatabaseNode, Session>();

    private final MapOrStructRuntimeInternal _mapRuntime;


    DatabaseExecContextImpl(MapOrStructRuntimeInternal mapRuntime)
    {
        _mapRuntime = mapRuntime;
    }

    @Override
    public Set<DatabaseNode> getDatabases()
    {
        // Returns the map's live key-set view, so it reflects later additions and the clear done
        // by close.
        return _sessionFactoryMap.keySet();
    }


    @Override
    public Session getSession(DatabaseNode dbNode, MapExecutionContextInternal ec)
    {
        final DatabaseExecContextImpl instance = this;
        // Opens a session only when none is cached for the node; ConcurrentHashMap computes the
        // value atomically, so concurrent callers for the same node share one session.
        return _sessionMap.computeIfAbsent(dbNode, d -> {
            SessionFactory sf = instance.getSessionFactory(d, ec);
            return sf.openSession();
        });
    }


    public SessionFactory getSessionFactory(DatabaseNode dbNode, MapExecutionContextInternal ec)
    {
        // Delegates to the three-argument overload with this run's execution status and the stored
        // map runtime, and caches the result per node.
        return _sessionFactoryMap.computeIfAbsent(dbNode,
            d -> getSessionFactory(dbNode, ec.getExecutionStatusInternal(), _mapRuntime));
    }

    /**
     * Get the database info, creating it if it does not exist
     * 
     * @param dbNode
     * @param es
     * @param mapRuntime
     * @return
     */
    public SessionFactory getSessionFactory(final DatabaseNode dbNode,
                                            final ExecutionStatusInternal es,
                                            final MapOrStructRuntimeInternal mapRuntime)
    {

        // The runtime context is stored in the map runtime's map rather than in this object, so
        // later calls with the same map runtime reuse it instead of rebuilding configuration and
        // factory.
        DatabaseMainRuntimeContext dbContext =
            mapRuntime.getDatabaseMainContextMap().computeIfAbsent(dbNode, d -> {

                Properties cfg = new Properties();
                setupConfiguration(dbNode, cfg, es);

                // Hibernate must link to the connection driver classes. That must be done
                // on the classpath of the map project which might be different from the classpath
                // which contains the Hibernate jars. So this classloader
                // must be used to open the connection that will find the connection driver classes

                Thread currentThread = Thread.currentThread();
                // Saved so the finally block can restore the thread's own loader whether
                // construction succeeds or throws.
                ClassLoader originalCl = currentThread.getContextClassLoader();

                ClasspathModel.OurClassLoader driverCl = null;

                try
                {
                    // The Hibernate loader becomes the parent of the driver loader.
                    ClassLoader hibernateCl = DatabaseMainRuntimeContextImpl.class.getClassLoader();
                    driverCl = buildDriverClassLoader(dbNode, es, hibernateCl);
                    // Set as the context loader only while the runtime context is constructed, so
                    // code that looks up drivers through the context class loader can find them.
                    currentThread.setContextClassLoader(driverCl);
                    return new DatabaseMainRuntimeContextImpl(cfg, driverCl);
                } catch (Exception e)
                {
                    // On failure the driver loader is closed and the exception propagates out of
                    // computeIfAbsent, so nothing is stored for the node.
                    ClasspathModel.closeClassLoader(driverCl);
                    throw e;
                } finally
                {
                    currentThread.setContextClassLoader(originalCl);
                }
            });
        // When no runtime context is available, reports status item 64/1133 with the node name and
        // returns null.
        if (dbContext == null)
        {
            StatusItemInternal re =
                es.addItem(64, 1133);
            re.addDescription(Messages.DatabaseConfiguration_IllegalArgumentException,
                dbNode.getName());
            return null;
        }
        return dbContext.getSessionFactory();
    }


    /**
     * Setup configuration for building session factory and for creating connections
     * 
     * @param dbNode
     * @param configuration
     * @param es
     */
    public static void setupConfiguration(DatabaseNode dbNode,
                                          Properties configuration,
                                          ExecutionStatusInternal es)
    {
        dbNode.setupConfiguration(configuration, es);
        // Set after the node's own settings, so these two values override any the node supplies.
        configuration.setProperty("hibernate.connection.autocommit", "true");
        configuration.setProperty("hibernate.allow_update_outside_transaction", "true");
    }

    /**
     * Create a classloader for the JDBC driver from the project classpath and the studio jars of
     * the database node. Falls back to an empty classloader with the given parent.
     */
    private static ClasspathModel.OurClassLoader buildDriverClassLoader(DatabaseNode dbNode,
                                                                        ExecutionStatusInternal es,
                                                                        ClassLoader parent)
    {
        try
        {
            RuntimeEngineInternal re = (RuntimeEngineInternal)es.getRuntime();
            IProject project = re.getCurrentProject();
            // Copied into a new list so the studio jars can be appended without changing the list
            // that ClasspathModel returned.
            List<String> classpathUris =
                new ArrayList<String>(ClasspathModel.getClasspathList(re, project));
            List<String> studioJarList = dbNode.getStudioJarList();
            if (studioJarList != null)
                classpathUris.addAll(studioJarList);
            return (ClasspathModel.OurClassLoader)ClasspathModel.getClassPathClassLoader(project,
                classpathUris,
                parent);

        } catch (Exception e)
        {
            _log.warn("Could not build driver classloader, falling back to Hibernate bundle classloader", e);
            // Any failure resolving the runtime, project or classpath yields a loader with no
            // URLs, which leaves every class lookup to the parent.
            ClassLoader dummy = new ClasspathModel.OurClassLoader(new URL[0], parent);
            return (ClasspathModel.OurClassLoader)dummy;
        }
    }

    @Override
    public void close(MapExecutionContextInternal ec)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("closing database sessions");
        }
        // Need to close the database sessions before anything else
        closeSessions();
        // Only the references are dropped here; the factories are not closed in this method.
        _sessionFactoryMap.clear();
    }

    protected void closeSessions()
    {
        // Each session is closed before the map is cleared, so after close getSession opens a
        // fresh session for a node.
        Iterator<Session> sessions = _sessionMap.values().iterator();
        while (sessions.hasNext())
        {
            Session session = sessions.next();
            if (_log.isDebugEnabled())
                _log.debug("closed session: " + session);
            session.close();
        }
        _sessionMap.clear();
    }


    @Override
    public String toString()
    {
        return "databaseExecContext:  sessions: " + _sessionMap;
    }
}
