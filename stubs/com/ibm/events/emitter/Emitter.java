// Stand-in for the event server's client API: written from this project's callers.
package com.ibm.events.emitter;

import com.ibm.events.ComponentMetaData;
import com.ibm.events.EventsException;
import com.ibm.events.filter.FilterException;

import org.eclipse.hyades.logging.events.cbe.CommonBaseEvent;

/**
 * Sends Common Base Events to the event infrastructure.
 */
public interface Emitter {

    /**
     * Send one event.
     *
     * @return the event's global instance ID.
     */
    String sendEvent(CommonBaseEvent event) throws EventsException;

    /**
     * Send an array of events.
     *
     * @return the events' global instance IDs, in order.
     */
    String[] sendEvents(CommonBaseEvent[] events) throws EventsException;

    /**
     * Get the transaction mode.
     */
    int getTransactionMode();

    /**
     * Set the transaction mode.
     */
    void setTransactionMode(int mode) throws TransactionModeNotSupportedException;

    /**
     * Get the synchronization mode.
     */
    int getSynchronizationMode();

    /**
     * Set the synchronization mode.
     */
    void setSynchronizationMode(int mode) throws EmitterException;

    /**
     * Tell whether a synchronization mode is supported.
     */
    boolean isSynchronizationModeSupported(int mode);

    /**
     * Get the meta data of this emitter.
     */
    ComponentMetaData getMetaData();

    /**
     * Get the meta data of this emitter's filter.
     */
    ComponentMetaData getFilterMetaData() throws FilterException;
}
