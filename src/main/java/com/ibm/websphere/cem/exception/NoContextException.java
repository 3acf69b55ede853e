package com.ibm.websphere.cem.exception;

/**
 * Unchecked exception thrown when the naming context cannot be created.
 */
public class NoContextException extends RuntimeException {

    /**
     * Creates the exception with its message and cause.
     */
    public NoContextException(String message, Throwable cause) {
        // Unchecked, so getContext needs no throws clause.
        super(message, cause);
    }
}
