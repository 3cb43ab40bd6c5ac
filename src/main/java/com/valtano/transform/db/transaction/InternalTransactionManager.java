package com.valtano.transform.db.transaction;

import javax.sql.DataSource;
import javax.transaction.UserTransaction;

/**
 * Interface for a transaction manager, used internally to the generated delivery.
 *
 */
public interface InternalTransactionManager
{
    /**
     * Performs whatever initialization must be done to get the internal transaction manager
     * ready. If there is an error during startup, it must report that by throwing an
     * InternalTransactionManagerSetupException.
     *
     * @throws InternalTransactionManagerSetupException
     */
    void init()
    throws InternalTransactionManagerSetupException;

    /**
     * Creates a transacted {@link DataSource}
     * @param driverClass the fully qualified name of the XA data source class name
     * @param uniqueName the unique name for this data source
     * @param dbUrl the URL for the data source
     * @param user the username for the data source
     * @param password the password for the data source
     * @return the fully initialized data source
     */
    public DataSource createTransactedDataSource(
        String driverClass,
        String uniqueName,
        String dbUrl,
        String user,
        String password);

    /**
     * Returns a new instance of a transaction that can be used to manage transactional units
     * of work.
     * @return the transaction
     */
    public UserTransaction createTransaction();

    /**
     * Closes a {@link DataSource} created by
     * an {@link InternalTransactionManager}.
     * @param dataSource the data source to close
     */
    public void closeTransactedDataSource(DataSource dataSource);


    /**
     * Cleans up the transaction manager when it is no longer required.
     */
    void close();
}
