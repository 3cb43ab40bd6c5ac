package com.valtano.transform.db.transaction;

/**
 * Signals an error associated with setting up a transaction manager.
 *
 */
@SuppressWarnings("serial")
public class InternalTransactionManagerSetupException extends Exception {

    /**
     * Creates a new instance of {@link InternalTransactionManagerSetupException}.
     */
    public InternalTransactionManagerSetupException() {
        // Each constructor hands its arguments straight to Exception.
        super();
    }

    /**
     * Creates a new instance of {@link InternalTransactionManagerSetupException}.
     * @param message the error message describing the error.
     * @param cause the exception that caused the error.
     */
    public InternalTransactionManagerSetupException(final String message,
            final Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new instance of {@link InternalTransactionManagerSetupException}.
     * @param message the error message describing the error.
     */
    public InternalTransactionManagerSetupException(final String message) {
        super(message);
    }

    /**
     * Creates a new instance of {@link InternalTransactionManagerSetupException}.
     * @param cause the exception that caused the error.
     */
    public InternalTransactionManagerSetupException(final Throwable cause) {
        // The Atomikos init wraps a SystemException with this constructor. Exception then takes
        // its message from the cause's toString.
        super(cause);
    }
}
