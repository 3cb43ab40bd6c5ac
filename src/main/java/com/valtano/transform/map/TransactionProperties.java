/*
 * Holds the transaction settings of a mapping: the support mode, an optional transaction manager
 * lookup strategy and a user transaction JNDI name. doExport and doImportProperties move these
 * settings through an ImportExportContext under the string keys declared below. A mode equal to
 * the default is not written, and a missing mode key is read back as that default. The lookup
 * strategy and JNDI name are only written and read for the two distributed modes.
 * getTransactionManagerLookupStrategy and getTransactionFactory take values from
 * InternalTransactionManagerFactory when the mode is DISTRIBUTED_INTERNAL.
 */
package com.valtano.transform.map;

import com.valtano.base.ImportExportContext;
import com.valtano.transform.db.transaction.InternalTransactionManagerFactory;

import java.io.IOException;

/**
 * Governs all the transaction-related properties.
 */
public class TransactionProperties
{
    
    /**
     * Modes are saved with toString and restored with valueOf, so renaming a constant makes saved
     * data with the old name fail to import.
     */
    public enum TransactionSupport
    {
        // No transaction support
        NONE,
        // Local transactions
        LOCAL,
        // Distributed transactions with the internal transaction manager
        DISTRIBUTED_INTERNAL,
        // Distributed transactions with an external transaction manager
        DISTRIBUTED
    }
    
    // Pairs of display message and transaction support value
    public static final Object[] TRANSACTION_SUPPORT_TYPES = new Object[] {
        Messages.TransactionProperties_0, TransactionSupport.NONE, 
        Messages.TransactionProperties_1, TransactionSupport.LOCAL,
        Messages.TransactionProperties_2, TransactionSupport.DISTRIBUTED_INTERNAL,
        Messages.TransactionProperties_3, TransactionSupport.DISTRIBUTED
    };

    /**
     * Starts as LOCAL, the default, which doExport does not write.
     */
    protected TransactionSupport _transactionSupport = DEFAULT_TRANSACTION_SUPPORT;

    // Transaction manager lookup strategy (distributed only)
    protected String _transactionManagerLookupStrategy;

    // User transactions are standard JTA
    protected String _userTransactionJNDIName = DEFAULT_USER_TRANSACTION_JNDI_NAME;

    /**
     * Factory class name that getTransactionFactory returns in DISTRIBUTED mode.
     */
    public static final String JTA_TRANSACTION_FACTORY =
            "org.hibernate.transaction.JTATransactionFactory"; //$NON-NLS-1$
    /**
     * Changing this constant changes how data saved without a transactionSupport key is read,
     * because import falls back to it.
     */
    public static final TransactionSupport DEFAULT_TRANSACTION_SUPPORT =
            TransactionSupport.LOCAL;
    public static final String DEFAULT_USER_TRANSACTION_JNDI_NAME =
            "java:comp/UserTransaction"; //$NON-NLS-1$

    /**
     * Property keys used by both export and import, so they must stay identical between the two.
     */
    public static final String TRANSACTION_SUPPORT = "transactionSupport"; //$NON-NLS-1$
    public static final String TRANSACTION_MANAGER_LOOKUP_STRATEGY =
            "transactionManagerLookupStrategy"; //$NON-NLS-1$
    public static final String USERTRANSACTION_JNDI_NAME =
            "usertransactionJndiName"; //$NON-NLS-1$

    
    public TransactionProperties()
    {
    
    }

    public TransactionSupport getTransactionSupport()
    {
        return _transactionSupport;
    }

    public void setTransactionSupport(TransactionSupport obj)
    {

        _transactionSupport = obj;
    }

    // This is unusual - gets the internal transaction manager lookup
    // strategy even if it hasn't been set (up until this point)
    public String getTransactionManagerLookupStrategy()
    {
        // The internal factory's strategy is used only when no strategy was set and the mode is
        // DISTRIBUTED_INTERNAL. An explicit value wins in every mode, and other modes can return
        // null.
        if ((_transactionManagerLookupStrategy == null) &&
            (_transactionSupport == TransactionSupport.DISTRIBUTED_INTERNAL)) {
            return InternalTransactionManagerFactory.getTransactionManagerLookupStrategy();
        }
        return _transactionManagerLookupStrategy;
    }

    public void setTransactionManagerLookupStrategy(String transactionManagerLookupStrategy)
    {

        _transactionManagerLookupStrategy = transactionManagerLookupStrategy;
    }

    /**
     * @return the userTransactionJNDIName
     */
    public String getUserTransactionJNDIName()
    {
        return _userTransactionJNDIName;
    }

    /**
     * @param userTransactionJNDIName the userTransactionJNDIName to set
     */
    public void setUserTransactionJNDIName(String userTransactionJNDIName)
    {
        _userTransactionJNDIName = userTransactionJNDIName;
    }

    // These need to match the various hibernate property
    // settings that need to be set (see
    // InternalTransactionManagerFactory)
    
    public String getTransactionFactory()
    {
        // NONE and LOCAL fall through to null.
        if (_transactionSupport == TransactionSupport.DISTRIBUTED_INTERNAL) {
            return InternalTransactionManagerFactory.getTransactionFactory();
        }
        if (_transactionSupport == TransactionSupport.DISTRIBUTED) {
            return JTA_TRANSACTION_FACTORY;
        }
        return null;
    }

    public void doExport(ImportExportContext ctx) throws IOException
    {

        // LOCAL writes nothing and NONE writes only its mode, while both distributed modes also
        // write the strategy and the JNDI name.
        if (_transactionSupport != DEFAULT_TRANSACTION_SUPPORT) {
            ctx.exportPropString(_transactionSupport.toString(), TRANSACTION_SUPPORT);
            if (_transactionSupport == TransactionSupport.DISTRIBUTED_INTERNAL ||
                _transactionSupport == TransactionSupport.DISTRIBUTED) {
                // Goes through the getter, so an unset strategy in DISTRIBUTED_INTERNAL mode is
                // saved as the internal factory's value.
                ctx.exportPropString(getTransactionManagerLookupStrategy(),
                        TRANSACTION_MANAGER_LOOKUP_STRATEGY);
                ctx.exportPropString(getUserTransactionJNDIName(),
                        USERTRANSACTION_JNDI_NAME);
            }
        }

    }

    public void doImportProperties(ImportExportContext ictx, int version)
            throws IOException
    {

        // If the key is absent, the mode falls back to the default below.
        String ts = ictx.importPropString(TRANSACTION_SUPPORT);
        if (ts != null) {
            // valueOf throws IllegalArgumentException for a name that matches no constant.
            _transactionSupport = TransactionSupport.valueOf(ts);
            if (_transactionSupport == TransactionSupport.DISTRIBUTED_INTERNAL ||
                _transactionSupport == TransactionSupport.DISTRIBUTED) {
                // For the other modes these two fields keep whatever values they already had.
                _transactionManagerLookupStrategy = ictx.importPropString(TRANSACTION_MANAGER_LOOKUP_STRATEGY);
                _userTransactionJNDIName = ictx.importPropString(USERTRANSACTION_JNDI_NAME);
            }
        }
        else {
            // Only the mode is reset here, and the strategy and JNDI fields are left as they are.
            _transactionSupport = DEFAULT_TRANSACTION_SUPPORT;
        }
    }
    
    @Override
    public TransactionProperties clone()
    {
        // Copies through the getters, so a DISTRIBUTED_INTERNAL source with no strategy produces a
        // clone that stores the internal strategy explicitly and keeps it if its mode changes
        // later.
        TransactionProperties to = new TransactionProperties();
        to.setTransactionSupport(getTransactionSupport());
        to.setTransactionManagerLookupStrategy(getTransactionManagerLookupStrategy());
        to.setUserTransactionJNDIName(getUserTransactionJNDIName());
        return to;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("transactionSupport: " + getTransactionSupport().toString()); //$NON-NLS-1$
        // Shows the derived strategy, not only the stored field.
        sb.append(", transactionManagerLookupStrategy: " + getTransactionManagerLookupStrategy()); //$NON-NLS-1$
        sb.append(", userTransactionJNDIName: " + getUserTransactionJNDIName()); //$NON-NLS-1$
        return sb.toString();
    }

}
