// Stand-in for the application server's extension helper: written from this project's callers.
package com.ibm.ws.extensionhelper;

/**
 * The server's helper services; the application server binds one in JNDI.
 */
public class ExtensionHelper {

    /**
     * Get the transaction control.
     *
     * @return a transaction control.
     */
    public TransactionControl getTransactionControl() {
        return new TransactionControl();
    }
}
