/*
 * Adapts Atomikos to the internal transaction manager contract. init builds a throwaway
 * UserTransactionImp and queries its status, turning a SystemException into a setup exception.
 * Data sources are AtomikosDataSourceBean instances configured with the XA class, unique name and
 * connection properties. Each createTransaction call returns a new UserTransactionImp. The factory
 * exposes the two Hibernate class-name constants.
 */
package com.valtano.transform.db.transaction.atomikos;

import com.atomikos.icatch.jta.UserTransactionImp;
import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.valtano.transform.db.transaction.InternalTransactionManager;
import com.valtano.transform.db.transaction.InternalTransactionManagerSetupException;

import java.util.Properties;

import javax.sql.DataSource;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * {@link InternalTransactionManager} implementation that uses Atomikos as an underlying
 * engine to manage transactions.
 *
 */
public class AtomikosInternalTransactionManager implements
		InternalTransactionManager {

	/**
	 * The Atomikos/Hibernate transaction factory class name.
	 */
	public static final String HIBERNATE_JTA_TRANSACTION_FACTORY = "com.atomikos.icatch.jta.hibernate3.AtomikosJTATransactionFactory";
	/**
	 * The Atomikos/Hibernate transaction manager lookup class name.
	 */
	public static final String HIBERNATE_JTA_TRANSACTION_MANAGER_STRATEGY = "com.atomikos.icatch.jta.hibernate3.TransactionManagerLookup";

	@Override
	public void init()
	throws InternalTransactionManagerSetupException {
		try
		{
			// Force some Atomikos initialization so that failures show up here
			UserTransaction ut = new UserTransactionImp();
			ut.getStatus();

		} catch (final SystemException e) {
			// The SystemException is kept as the cause, so the original failure stays in the stack
			// trace.
			throw new InternalTransactionManagerSetupException(e);
		}
	}

	@Override
	public DataSource createTransactedDataSource(
			final String driverName,
			final String uniqueName,
			final String dbUrl,
			final String user,
			final String password) {
		final AtomikosDataSourceBean dataSource = new AtomikosDataSourceBean();
		dataSource.setUniqueResourceName(uniqueName);
		dataSource.setXaDataSourceClassName(driverName);
		// The keys "user", "password" and "URL" become XA properties, so they must match property
		// names that the named XA data source class accepts.
		final Properties props = new Properties();
		props.put("user", user);
		props.put("password", password);
		props.put("URL", dbUrl);

		dataSource.setXaProperties(props);
		return dataSource;
	}

	@Override
	public UserTransaction createTransaction() {
		return new UserTransactionImp();
	}

	/**
	 * Only data sources returned by createTransactedDataSource may be passed, since any other
	 * DataSource fails this cast with a ClassCastException.
	 */
	@Override
	public void closeTransactedDataSource(final DataSource dataSource) {
		((AtomikosDataSourceBean)dataSource).close();
	}

	@Override
	public void close()
	{
	}
}
