// Stand-in for the event server's client API: written from this project's callers.
package com.ibm.events;

/**
 * Checked exception for a failure of the event infrastructure.
 */
public class EventsException extends Exception {

    /**
     * Creates the exception with its message.
     */
    public EventsException(String message) {
        super(message);
    }

    /**
     * Creates the exception around its cause.
     */
    public EventsException(Throwable cause) {
        super(cause);
    }
}
