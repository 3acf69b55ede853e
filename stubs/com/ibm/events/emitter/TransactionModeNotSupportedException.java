// Stand-in for the event server's client API: written from this project's callers.
package com.ibm.events.emitter;

/**
 * Thrown when an emitter does not support a transaction mode.
 */
public class TransactionModeNotSupportedException extends EmitterException {

    /**
     * Creates the exception with its message.
     */
    public TransactionModeNotSupportedException(String message) {
        super(message);
    }
}
