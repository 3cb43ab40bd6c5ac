package com.valtano.transform.db.transaction;

import com.valtano.transform.db.transaction.atomikos.AtomikosInternalTransactionManager;

/**
 * Factory for creating instances of the {@link InternalTransactionManager} and associated information.
 *
 */
public final class InternalTransactionManagerFactory
{
    /**
     * A private constructor keeps this a static-only factory.
     */
    private InternalTransactionManagerFactory()
    {
        // Clients can not instantiate this!
    }

    /**
     * Creates an {@link InternalTransactionManager}.
     * @return the internal transaction manager to use
     */
    public static InternalTransactionManager createInternalTransactionManager() {
        // Each call returns a new manager. Calling init before use and close afterwards is left to
        // the caller.
        return new AtomikosInternalTransactionManager();
    }

    /**
     * Returns the Hibernate 3 transaction factory class name to use with this internal
     * transaction manager.
     * @return the Hibernate 3 transaction factory
     */
    public static String getTransactionFactory() {
        // This name and the lookup class below both come from the Atomikos implementation, so they
        // must change together with the manager created above.
        return AtomikosInternalTransactionManager.HIBERNATE_JTA_TRANSACTION_FACTORY;
    }

    /**
     * Returns the Hibernate 3 transaction manager lookup class to use with this internal
     * transaction manager.
     * @return the Hibernate 3 transaction manager lookup class.
     */
    public static String getTransactionManagerLookupStrategy() {
        return AtomikosInternalTransactionManager.HIBERNATE_JTA_TRANSACTION_MANAGER_STRATEGY;
    }
}
