// Stand-in for the application server's extension helper: written from this project's callers.
package com.ibm.ws.extensionhelper.exception;

/**
 * Checked exception for a transaction that did not end as it should.
 */
public class InconsistentTransactionException extends Exception {

    /**
     * Creates the exception around its cause.
     */
    public InconsistentTransactionException(Throwable cause) {
        super(cause);
    }
}
