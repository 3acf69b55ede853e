// Stand-in for the event server's client API: written from this project's callers.
package com.ibm.events.emitter;

import com.ibm.events.EventsException;

/**
 * Checked exception for a failure of an emitter.
 */
public class EmitterException extends EventsException {

    /**
     * Creates the exception with its message.
     */
    public EmitterException(String message) {
        super(message);
    }
}
