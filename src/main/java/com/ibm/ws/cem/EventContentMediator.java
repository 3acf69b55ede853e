package com.ibm.ws.cem;

import org.eclipse.hyades.logging.events.cbe.CommonBaseEvent;
import org.eclipse.hyades.logging.events.cbe.EventFactory;

/**
 * Creates the Common Base Events of the CEM plug-in, all from one event factory.
 */
public class EventContentMediator {

    /**
     * The event factory that the plug-in uses.
     */
    private static final EventFactory EVENT_FACTORY = new EventFactory();

    /**
     * Get the event factory that the plug-in uses.
     *
     * @return the event factory.
     */
    public static EventFactory getEventFactory() {
        // All callers share this one factory, so the plug-in's events come from a single source.
        return EVENT_FACTORY;
    }

    /**
     * Create a Common Base Event with the given name and an empty situation.
     *
     * @param eventName the name of the event.
     * @return the new event.
     */
    public static CommonBaseEvent getCBEWithSituation(String eventName) {
        CommonBaseEvent event = EVENT_FACTORY.createCommonBaseEvent(eventName);
        // Every event made here has a situation object, so callers can set its fields without
        // creating one first.
        event.setSituation(EVENT_FACTORY.createSituation());
        return event;
    }
}
