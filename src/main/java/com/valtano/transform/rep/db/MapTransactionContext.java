package com.valtano.transform.rep.db;

import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.db.transaction.InternalTransactionManager;
import com.valtano.transform.db.transaction.InternalTransactionManagerFactory;
import com.valtano.transform.map.TransactionProperties;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.StatusItemInternal;

import java.sql.SQLException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.sql.DataSource;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds Hibernate configuration, sessions and transaction boundaries for one map runtime,
 * according to its transaction support: none, local, internal distributed (a JTA manager created
 * here) or external distributed.
 */
public class MapTransactionContext
{
  private static final Logger _log = LoggerFactory.getLogger(MapTransactionContext.class);

  /**
   * The runtime that we are part of.
   */
  protected MapOrStructRuntimeInternal _mapRuntime;

  /**
   * Starts empty in the constructor, and nothing in this class reads or writes it afterwards.
   */
  protected Properties _configProperties;

  /** Time out in seconds for our internal transactions. */
  final static int INTERNAL_TRANSACTION_TIMEOUT = 60;

  /**
   * Internal data sources are bound under this prefix plus the database node name, e.g.
   * "java:comp/env/datasources/" + "orders".
   */
  final static String INTERNAL_DATASOURCES_JNDI_LOCATION = "java:comp/env/datasources/";

  // for distributed transactions
  private InternalTransactionManager _internalTransactionManager;
  /**
   * Created by the first successful run of initDistributedInternalTransactionManager and shared by
   * every database configured under internal distributed support. Begin, commit and rollback all
   * use it.
   */
  private UserTransaction _internalUserTransaction;

  private Context _jndiContext;

  /**
   * In-memory JNDI factory. Hibernate is pointed at it, and getJNDIContext falls back to it, so
   * both must see the same shared namespace.
   */
  public static final String SIMPLE_JNDI_FACTORY = "org.osjava.sj.memory.MemoryContextFactory";

  public static final String SIMPLE_JNDI_SHARED = "org.osjava.sj.jndi.shared";

  public MapTransactionContext(MapOrStructRuntimeInternal mapRuntime)
  {
    _mapRuntime = mapRuntime;
    _configProperties = new Properties();
  }

  /**
   * Returns null only for internal distributed support, when the execution status reaches severity
   * 64 or more after the begin. The check covers the whole run, so an earlier item of that
   * severity also gives null.
   */
  public Session getTransactedSession(SessionFactory sessionFactory, MapExecutionContextInternal ec)
  {
    Session session = null;

    switch (getTransactionSupport())
    {
      case NONE:
        session = sessionFactory.openSession();
        break;

      case LOCAL:
        session = sessionFactory.openSession();
        session.beginTransaction();
        break;

      case DISTRIBUTED_INTERNAL:
        // Must come before getCurrentSession, because the "jta" session context set in
        // setJTATransactionConfig binds the session to the active JTA transaction.
        beginDistributedInternalTransaction(ec);

        // If beginning the distributed transaction failed, the status has an
        // error, so we can't go on
        if (ec.getExecutionStatus().getOverallSeverity() >= 64)
          return null;
        session = sessionFactory.getCurrentSession();
        break;

      case DISTRIBUTED:
        session = sessionFactory.getCurrentSession();
        session.beginTransaction();
        break;
    }
    return session;

  }

  // Called for a particular database
  public SessionFactory getSessionFactory(DatabaseNode dbNode, ExecutionStatusInternal es)
  {
    // Get the context for the database itself, creating it if needed
    DatabaseMainRuntimeContext dbContext = _mapRuntime.getDatabaseMainContextMap()
        .computeIfAbsent(dbNode, d -> {
      // Runs only when the runtime's map has no context for this node. Later calls reuse the
      // cached session factory, so configuration status items appear only on the first call.
      Properties cfg = new Properties();
      dbNode.setupConfiguration(cfg, es);
      // Applied after the node's own settings, so transaction-dependent values win on shared keys.
      setupConfiguration(dbNode, cfg, es);
      return new DatabaseMainRuntimeContextImpl(cfg);
    });

    if (dbContext == null)
    {
      StatusItemInternal re = es.addItem(64, 1133);
      re.addDescription(Messages.DatabaseConfiguration_IllegalArgumentException, dbNode.getName());
      return null;
    }

    return dbContext.getSessionFactory();
  }

  /**
   * Set the configuration properties that depend on the kind of transaction
   * support.
   */
  public void setupConfiguration(DatabaseNode dbNode, Properties cfg, ExecutionStatusInternal es)
  {
    // LOCAL adds nothing here; its transaction is begun per session in getTransactedSession.
    // Errors are recorded in es rather than thrown, so the caller still builds a context from
    // whatever properties were set before the failure.
    try
    {
      switch (getTransactionSupport())
      {
        case NONE:
          // getTransactedSession never begins a transaction in this mode, so statements autocommit
          // and updates must be allowed without one.
          cfg.setProperty("hibernate.connection.autocommit", "true");
          cfg.setProperty("hibernate.allow_update_outside_transaction", "true");
          break;

        case DISTRIBUTED_INTERNAL:
          setDistributedInternalProperties(cfg, dbNode, es);
          break;

        case DISTRIBUTED:
          setDistributedProperties(cfg, dbNode, es);
          break;
      }
    }
    catch (IllegalArgumentException e)
    {
      StatusItemInternal re = es.addItem(64, 1133);
      re.setException(e);
      re.addDescription(Messages.DatabaseConfiguration_IllegalArgumentException, dbNode.getName());
    }
  }

  /**
   * Set the values for configuration for the distributed transactions.
   */
  protected void setDistributedInternalProperties(Properties cfg, DatabaseNode dbNode, ExecutionStatusInternal es)
  {
    try
    {
      // Must run first, since registerInternalDataSource uses the manager to create the XA data
      // source.
      initDistributedInternalTransactionManager(es);

      // Set up the JNDI stuff
      cfg.setProperty("hibernate.jndi.class", SIMPLE_JNDI_FACTORY);
      // Hibernate passes "hibernate.jndi." properties into its InitialContext, so its context
      // joins the shared in-memory namespace where the data source is bound.
      cfg.setProperty("hibernate.jndi." + SIMPLE_JNDI_SHARED, "true");

      String xaDataSourceClass = dbNode.getXaDataSourceClassName();
      if (xaDataSourceClass == null)
      {
        throw new IllegalArgumentException(dbNode.getBaseTypeNode() + " does not support XA");
      }

      // Reads URL, user and password from cfg, so the node's own configuration must already be in
      // cfg, as getSessionFactory ensures.
      String dataSourceJNDIName = registerInternalDataSource(cfg, dbNode.getName(), xaDataSourceClass);

      cfg.setProperty("hibernate.connection.datasource", dataSourceJNDIName);

      // Remove this - it gets put in by default
      cfg.remove("hibernate.connection.provider_class");

      // Set the rest of the transaction properties
      setJTATransactionConfig(cfg);
    }
    catch (NamingException e)
    {
      // The rethrown exception is recorded again by setupConfiguration, so one naming failure
      // yields two status items.
      StatusItemInternal re = es.addItem(64, 1133);
      re.setException(e);
      re.addDescription(Messages.DatabaseConfiguration_NamingException, dbNode.getName());

      // Rethrow this exception as an IllegalArgumentException for the caller
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Creates the manager and user transaction once, on the first successful call, with the 60 second timeout set
   * before any begin. A failure is recorded, then rethrown as IllegalArgumentException so
   * setupConfiguration records it as well.
   */
  protected void initDistributedInternalTransactionManager(ExecutionStatusInternal es)
  {
    try
    {
      if (_internalUserTransaction == null)
      {
        _internalTransactionManager = InternalTransactionManagerFactory.createInternalTransactionManager();
        UserTransaction userTransaction = _internalTransactionManager.createTransaction();
        userTransaction.setTransactionTimeout(INTERNAL_TRANSACTION_TIMEOUT);
        _internalUserTransaction = userTransaction;
      }
    }
    catch (SystemException e)
    {
      StatusItemInternal re = es.addItem(64, 1132);
      re.setException(e);
      re.addDescription(Messages.DatabaseTM_SystemException, getTransactionManagerLookupStrategy());

      // Rethrow this exception as an IllegalArgumentException for the caller
      throw new IllegalArgumentException(e);
    }

  }

  protected void setDistributedProperties(Properties cfg, DatabaseNode dbNode, ExecutionStatusInternal es)
  {
    // Only checks that a name is present; the name is not put into cfg here.
    String dataSourceJNDIName = dbNode.getDataSourceJNDIName();
    if (dataSourceJNDIName == null)
    {
      throw new IllegalArgumentException("Configuration did not specify a data source JNDI name");
    }
    setJTATransactionConfig(cfg);
  }

  /**
   * Set the configuration items that are common between the internal and the
   * external configuration.
   */
  protected void setJTATransactionConfig(Properties cfg)
  {
    // All three settings below are required. A missing one throws IllegalArgumentException after
    // any earlier properties have already been set.
    cfg.setProperty("hibernate.current_session_context_class", "jta");

    if (getTransactionFactory() != null)
    {
      cfg.setProperty("hibernate.transaction.coordinator_class", getTransactionFactory());
    }
    else
    {
      throw new IllegalArgumentException("Configuration did not specify a transaction factory");
    }

    if (getTransactionManagerLookupStrategy() != null)
    {
      cfg.setProperty("hibernate.transaction.jta.platform", getTransactionManagerLookupStrategy());
    }
    else
    {
      throw new IllegalArgumentException("Configuration did not specify a transaction manager lookup strategy");
    }

    if (getUserTransactionJNDIName() != null)
    {
      cfg.setProperty("hibernate.jta.UserTransaction", getUserTransactionJNDIName());
    }
    else
    {
      throw new IllegalArgumentException("Configuration did not specify a user transaction JNDI name");
    }
  }

  /**
   * Register the XADataSource with the Simple JNDI implementation
   */
  protected synchronized String registerInternalDataSource(Properties cfg, String name, String xaDataSourceClass)
      throws NamingException
  {
    // Synchronized with the other JNDI methods on this instance. Binds only when the lookup
    // finds nothing; an existing entry is reused with the URL and credentials it was created with.
    if (_log.isDebugEnabled())
    {
      _log.debug("registering DataSource " + name + " class=" + xaDataSourceClass);
    }
    String datasourceJNDIName = INTERNAL_DATASOURCES_JNDI_LOCATION + name;

    Context ctx = getJNDIContext();
    DataSource dataSource;
    try
    {
      dataSource = (DataSource) ctx.lookup(datasourceJNDIName);
    }
    catch (NameNotFoundException e)
    {
      dataSource = null;
    }

    if (dataSource == null)
    {
      dataSource = _internalTransactionManager.createTransactedDataSource(xaDataSourceClass, name,
          cfg.getProperty("hibernate.connection.url"), cfg.getProperty("hibernate.connection.username"),
          cfg.getProperty("hibernate.connection.password"));

      ctx.rebind(datasourceJNDIName, dataSource);
    }
    return datasourceJNDIName;
  }

  /**
   * Begin the internal distributed transaction, reporting any failure in the
   * execution status.
   */
  protected void beginDistributedInternalTransaction(MapExecutionContextInternal ec)
  {
    try
    {
      // Failures are recorded, not thrown. getTransactedSession checks the severity afterwards to
      // decide whether to continue.
      _internalUserTransaction.begin();
    }
    catch (SystemException e)
    {
      StatusItemInternal re = ec.getExecutionStatusInternal().addItem(64, 1132);
      re.setException(e);
      re.addDescription(Messages.DatabaseTM_SystemException, getTransactionManagerLookupStrategy());
    }
    catch (NotSupportedException e)
    {
      StatusItemInternal re = ec.getExecutionStatusInternal().addItem(64, 1132);
      re.setException(e);
      re.addDescription(Messages.DatabaseTM_NotSupportedException, getTransactionManagerLookupStrategy());
    }
  }

  /**
   * Commit or abort the transactions.
   *
   */
  public void endTransaction(DatabaseExecContextInternal dbContext, MapExecutionContextInternal ec)
  {
    if (_log.isDebugEnabled())
    {
      _log.debug("ending database transactions");
    }

    // Cleared before rolling back, so an exception during rollback is reported under 1134 rather
    // than 1106.
    boolean commit = true;

    try
    {
      // This is checking the whole map run
      if (ec.getExecutionStatus().getOverallSeverity() >= 64)
      {
        commit = false;
        // NONE has no case here, so nothing is committed or rolled back for it.
        switch (getTransactionSupport())
        {
          case LOCAL:
            endJDBCTransactions(dbContext, false);
            break;

          case DISTRIBUTED_INTERNAL:
            endDistributedInternalTransaction(dbContext, ec, false);
            break;

          case DISTRIBUTED:
            endDistributedTransactions(dbContext, false);
            break;
        }
      }
      else
      {
        // No error - all ok
        switch (getTransactionSupport())
        {
          case LOCAL:
            endJDBCTransactions(dbContext, true);
            break;

          case DISTRIBUTED_INTERNAL:
            endDistributedInternalTransaction(dbContext, ec, true);
            break;

          case DISTRIBUTED:
            endDistributedTransactions(dbContext, true);
            break;
        }

      }

    }
    catch (Exception e)
    {
      Exception e1 = e;

      // Adds one status item per exception in the chain. An SQLException is followed through
      // getNextException, stopping at null or at a self-reference, and its cause is not followed.
      // Any other exception is followed through getCause.
      while (e1 != null)
      {
        StatusItemInternal re = ec.getExecutionStatusInternal().addItem(64, commit ? 1106 : 1134);
        re.setException(e1);

        // Report chained SQL exceptions, otherwise follow the causes
        if (e1 instanceof SQLException)
        {
          SQLException newEx = ((SQLException) e1).getNextException();
          if (newEx == e1)
          {
            break;
          }
          e1 = newEx;
        }
        else
        {
          if (e1.getCause() != null)
          {
            e1 = (Exception) e1.getCause();
            continue;
          }
          break;
        }
      }
    }
  }

  /**
   * End the JDBC transactions, either commit their effects, or "roll them back"
   * (no time to undo)
   */
  protected void endJDBCTransactions(DatabaseExecContextInternal dbContext, boolean commit)
  {
    if (_log.isDebugEnabled())
    {
      _log.debug((commit ? "committing" : "aborting") + " JDBC transactions");
    }

    // Databases are ended one by one; an exception stops the loop, leaves later databases unended
    // and goes to endTransaction's handler.
    for (DatabaseNode dbNode : dbContext.getDatabases())
    {
      Session session = dbContext.getSession(dbNode, null);
      Transaction tx = session.getTransaction();

      if (tx != null)
      {
        if (commit)
        {
          tx.commit();
        }
        else
        {
          tx.rollback();
        }
      }
    }
  }

  /**
   * End the distributed transactions, either commit their effects, or "roll them
   * back" (no time to undo)
   */
  protected void endDistributedInternalTransaction(DatabaseExecContextInternal dbContext,
      MapExecutionContextInternal ec, boolean commit)
      throws SecurityException, IllegalStateException, RollbackException, HeuristicMixedException,
      HeuristicRollbackException, SystemException
  {
    if (_log.isDebugEnabled())
    {
      _log.debug((commit ? "committing" : "aborting") + " internal JTA transaction");
    }

    // One user transaction spans all databases, so dbContext is not used. Exceptions reach
    // endTransaction for reporting.
    if (commit)
    {
      _internalUserTransaction.commit();
    }
    else
    {
      _internalUserTransaction.rollback();
    }
  }

  /**
   * Commit or roll back the session transactions of the global JTA
   * transaction.
   */
  protected synchronized void endDistributedTransactions(DatabaseExecContextInternal dbContext, boolean commit)
  {

    if (_log.isDebugEnabled())
    {
      _log.debug((commit ? "releasing" : "aborting") + " global JTA transaction");
    }

    // Same per-session commit or rollback as endJDBCTransactions, but synchronized on this
    // instance.
    for (DatabaseNode dbNode : dbContext.getDatabases())
    {
      Session session = dbContext.getSession(dbNode, null);
      Transaction tx = session.getTransaction();
      if (tx != null)
      {
        if (commit)
        {
          tx.commit();
        }
        else
        {
          tx.rollback();
        }
      }
    }
  }

  /**
   * Get the JNDI context thread safe, lazy.
   *
   */
  protected synchronized Context getJNDIContext() throws NamingException
  {
    if (_jndiContext == null)
    {
      try
      {
        // Creating an InitialContext with no factory configured does not fail by itself; the first
        // operation does, hence the probe below.
        _jndiContext = new InitialContext();

        // Just to make sure we get this exception
        _jndiContext.getNameInNamespace();
      }
      catch (NoInitialContextException e)
      {
        // Same factory and shared flag that setDistributedInternalProperties gives Hibernate, so
        // both see one namespace.
        Properties props = new Properties();
        props.put(Context.INITIAL_CONTEXT_FACTORY, SIMPLE_JNDI_FACTORY);
        props.put(SIMPLE_JNDI_SHARED, "true");
        _jndiContext = new InitialContext(props);
      }
    }

    return _jndiContext;
  }

  /**
   * Release the configuration resources held for the database.
   */
  protected void closeConfiguration(DatabaseNode dbNode, ExecutionStatusInternal es)
  {
    // Only internal distributed support holds per-database resources to release.
    switch (getTransactionSupport())
    {
      case DISTRIBUTED_INTERNAL:
        unregisterInternalDataSources(dbNode, es);
        break;

      default:
        break;
    }
  }

  /**
   * Remove the XADataSource with the Simple JNDI implementation, this cleans up
   * the datastores, connection pool, etc. - essentially it is closed.
   */
  protected synchronized void unregisterInternalDataSources(DatabaseNode dbNode, ExecutionStatusInternal es)
  {
    // Stays "unknown" in the description if getJNDIContext fails before the name is read.
    String dataSourceName = "unknown";

    try
    {
      Context ctx = getJNDIContext();
      dataSourceName = dbNode.getName();

      DataSource dataSource = (DataSource) ctx.lookup(INTERNAL_DATASOURCES_JNDI_LOCATION + dataSourceName);
      if (dataSource != null)
      {
        _internalTransactionManager.closeTransactedDataSource(dataSource);
        ctx.unbind(INTERNAL_DATASOURCES_JNDI_LOCATION + dataSourceName);
      }
    }
    catch (NamingException e)
    {
      // Not much to do here
      StatusItemInternal re = es.addItem(4, 1133);
      re.setException(e);
      re.addDescription(Messages.DatabaseConfiguration_NamingException, dataSourceName);
    }
  }

  /**
   * No map or runtime keeps transaction properties, so the defaults below apply (local
   * transactions).
   */
  private TransactionProperties getTransactionProperties()
  {
    return null;
  }

  /**
   * Falls back to DEFAULT_TRANSACTION_SUPPORT when the runtime has no transaction properties. The
   * string getters below return null instead, which setJTATransactionConfig turns into
   * IllegalArgumentException.
   */
  TransactionProperties.TransactionSupport getTransactionSupport()
  {
    if (getTransactionProperties() == null)
    {
      return TransactionProperties.DEFAULT_TRANSACTION_SUPPORT;
    }
    return getTransactionProperties().getTransactionSupport();
  }

  private String getTransactionFactory()
  {
    if (getTransactionProperties() == null)
    {
      return null;
    }
    return getTransactionProperties().getTransactionFactory();
  }

  private String getTransactionManagerLookupStrategy()
  {
    if (getTransactionProperties() == null)
    {
      return null;
    }
    return getTransactionProperties().getTransactionManagerLookupStrategy();
  }

  private String getUserTransactionJNDIName()
  {
    if (getTransactionProperties() == null)
    {
      return null;
    }
    return getTransactionProperties().getUserTransactionJNDIName();
  }

}
