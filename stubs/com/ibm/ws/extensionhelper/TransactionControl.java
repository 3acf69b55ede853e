// Stand-in for the application server's extension helper: hands on to geronimo-transaction.
package com.ibm.ws.extensionhelper;

import com.ibm.ws.Transaction.TransactionManagerFactory;
import com.ibm.ws.extensionhelper.exception.InconsistentTransactionException;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

/**
 * Runs a unit of work in a transaction of its own.
 */
public class TransactionControl {

    /**
     * Suspend the caller's transaction and begin a new one.
     *
     * @param requiresNew whether a new transaction is needed; this stand-in always begins one.
     * @param unusedFlag not used by this stand-in.
     * @return the handle to give to postinvoke.
     */
    public TxHandle preinvoke(boolean requiresNew, boolean unusedFlag) throws NotSupportedException, SystemException {
        TransactionManager txMgr = TransactionManagerFactory.getTransactionManager();
        TxHandle handle = new TxHandle(txMgr.suspend());
        txMgr.begin();
        return handle;
    }

    /**
     * Commit the transaction begun by preinvoke, or roll it back when it is marked rollback-only,
     * then resume the caller's transaction.
     *
     * @param handle the handle that preinvoke returned.
     * @throws InconsistentTransactionException when the transaction did not commit.
     */
    public void postinvoke(TxHandle handle)
            throws InconsistentTransactionException, InvalidTransactionException, SystemException {
        TransactionManager txMgr = TransactionManagerFactory.getTransactionManager();
        try {
            if (txMgr.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
                txMgr.rollback();
            } else {
                txMgr.commit();
            }
        } catch (RollbackException | HeuristicMixedException | HeuristicRollbackException e) {
            throw new InconsistentTransactionException(e);
        } finally {
            if (handle.suspended != null) {
                txMgr.resume(handle.suspended);
            }
        }
    }
}
