// Stand-in for the application server's transaction service: hands on to geronimo-transaction.
package com.ibm.ws.Transaction;

import javax.transaction.TransactionManager;
import javax.transaction.xa.XAException;

import org.apache.geronimo.transaction.manager.TransactionManagerImpl;

/**
 * Gives the one transaction manager of the server.
 */
public class TransactionManagerFactory {

    /**
     * The shared transaction manager.
     */
    private static final TransactionManager TRANSACTION_MANAGER = create();

    /**
     * Get the shared transaction manager.
     *
     * @return the transaction manager.
     */
    public static TransactionManager getTransactionManager() {
        return TRANSACTION_MANAGER;
    }

    /**
     * Create the geronimo transaction manager.
     */
    private static TransactionManager create() {
        try {
            return new TransactionManagerImpl();
        } catch (XAException xe) {
            throw new IllegalStateException(xe);
        }
    }
}
