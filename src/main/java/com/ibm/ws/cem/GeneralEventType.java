package com.ibm.ws.cem;

/**
 * The general types of the events that the CEM plug-in creates itself.
 */
public enum GeneralEventType {

    /**
     * An event that carries user data as extended data elements.
     */
    USER_DATA_EVENT
}
