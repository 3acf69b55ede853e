// Stand-in for the Common Base Event model, which no registry here serves: written from this project's callers.
package org.eclipse.hyades.logging.events.cbe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A Common Base Event.
 */
public class CommonBaseEvent {

    /**
     * The name of the event.
     */
    private final String extensionName;

    /**
     * The ID that the event infrastructure gives the event; null until it has one.
     */
    private String globalInstanceId;

    /**
     * The situation that the event reports.
     */
    private Situation situation;

    /**
     * The component that the event comes from.
     */
    private ComponentIdentification sourceComponentId;

    /**
     * The context data elements, each {type, name, value}, in the order they were added.
     */
    private final List<String[]> contextDataElements = new ArrayList<>();

    /**
     * The extended data elements, by name.
     */
    private final Map<String, String> extendedDataElements = new LinkedHashMap<>();

    /**
     * Creates an event with the given name.
     */
    CommonBaseEvent(String extensionName) {
        this.extensionName = extensionName;
    }

    /**
     * Get the name of the event.
     */
    public String getExtensionName() {
        return extensionName;
    }

    /**
     * Get the global instance ID.
     */
    public String getGlobalInstanceId() {
        return globalInstanceId;
    }

    /**
     * Set the global instance ID.
     */
    public void setGlobalInstanceId(String globalInstanceId) {
        this.globalInstanceId = globalInstanceId;
    }

    /**
     * Get the situation.
     */
    public Situation getSituation() {
        return situation;
    }

    /**
     * Set the situation.
     */
    public void setSituation(Situation situation) {
        this.situation = situation;
    }

    /**
     * Get the source component.
     */
    public ComponentIdentification getSourceComponentId() {
        return sourceComponentId;
    }

    /**
     * Set the source component.
     */
    public void setSourceComponentId(ComponentIdentification sourceComponentId) {
        this.sourceComponentId = sourceComponentId;
    }

    /**
     * Add a context data element.
     */
    public void addContextDataElementWithValue(String type, String name, String value) {
        contextDataElements.add(new String[] {type, name, value});
    }

    /**
     * Get the value of the first context data element of the given type and name.
     *
     * @return the value, or null when there is no such element.
     */
    public String getContextDataValue(String type, String name) {
        for (String[] element : contextDataElements) {
            if (element[0].equals(type) && element[1].equals(name)) {
                return element[2];
            }
        }
        return null;
    }

    /**
     * Add an extended data element.
     */
    public void addExtendedDataElement(String name, String value) {
        // A second element with the same name replaces the first here, unlike the Common Base
        // Event model, which adds each element to a list and keeps both.
        extendedDataElements.put(name, value);
    }

    /**
     * Get the extended data elements.
     *
     * @return the values by name, in the order they were added.
     */
    public Map<String, String> getExtendedDataElements() {
        return extendedDataElements;
    }
}
