package com.ibm.websphere.cem.exception;

/**
 * Unchecked exception thrown when an event cannot be sent.
 */
public class EventEmissionException extends RuntimeException {

    /**
     * Creates the exception with its message and cause.
     */
    public EventEmissionException(String message, Throwable cause) {
        // Unchecked, so callers need not declare it.
        super(message, cause);
    }
}
