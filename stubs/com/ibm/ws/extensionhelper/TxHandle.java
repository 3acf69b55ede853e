// Stand-in for the application server's extension helper: written from this project's callers.
package com.ibm.ws.extensionhelper;

import javax.transaction.Transaction;

/**
 * The handle of a transaction begun by TransactionControl.preinvoke.
 */
public class TxHandle {

    /**
     * The caller's transaction, suspended while the new one runs; null when there was none.
     */
    final Transaction suspended;

    /**
     * Creates the handle.
     */
    TxHandle(Transaction suspended) {
        this.suspended = suspended;
    }
}
