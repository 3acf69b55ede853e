// Stand-in for the Common Base Event model, which no registry here serves: written from this project's callers.
package org.eclipse.hyades.logging.events.cbe;

/**
 * Identifies the component that an event comes from.
 */
public class ComponentIdentification {

    /**
     * The sub-component.
     */
    private String subComponent;

    /**
     * Get the sub-component.
     */
    public String getSubComponent() {
        return subComponent;
    }

    /**
     * Set the sub-component.
     */
    public void setSubComponent(String subComponent) {
        this.subComponent = subComponent;
    }
}
