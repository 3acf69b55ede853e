// Stand-in for the Common Base Event model, which no registry here serves: written from this project's callers.
package org.eclipse.hyades.logging.events.cbe;

/**
 * Creates the parts of Common Base Events.
 */
public class EventFactory {

    /**
     * Create an event with the given name.
     */
    public CommonBaseEvent createCommonBaseEvent(String extensionName) {
        return new CommonBaseEvent(extensionName);
    }

    /**
     * Create an empty situation.
     */
    public Situation createSituation() {
        return new Situation();
    }

    /**
     * Create an empty component identification.
     */
    public ComponentIdentification createComponentIdentification() {
        return new ComponentIdentification();
    }
}
