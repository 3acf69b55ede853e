package com.ibm.websphere.cem.exception;

/**
 * Unchecked exception thrown when an emitter cannot be created for the requested modes.
 */
public class EmitterCreationException extends RuntimeException {

    /**
     * Creates the exception with its message and cause.
     */
    public EmitterCreationException(String message, Throwable cause) {
        // Unchecked, so callers need not declare it.
        super(message, cause);
    }
}
