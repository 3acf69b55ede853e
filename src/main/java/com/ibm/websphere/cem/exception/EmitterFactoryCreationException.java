package com.ibm.websphere.cem.exception;

/**
 * Unchecked exception thrown when no usable EmitterFactory can be found in JNDI.
 */
public class EmitterFactoryCreationException extends RuntimeException {

    /**
     * Creates the exception with its message.
     */
    public EmitterFactoryCreationException(String message) {
        // Unchecked, so callers need not declare it. This form carries no cause.
        super(message);
    }

    /**
     * Creates the exception with its message and cause.
     */
    public EmitterFactoryCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
