// Stand-in for the event server's client API: written from this project's callers.
package com.ibm.events.emitter;

import com.ibm.events.EventsException;

/**
 * Creates emitters; the application server binds one in JNDI.
 */
public interface EmitterFactory {

    /**
     * Create a new emitter.
     *
     * @return the emitter.
     * @throws EventsException when no emitter can be created.
     */
    Emitter getEmitter() throws EventsException;
}
