// Stand-in for the event server's client API: written from this project's callers.
package com.ibm.events;

/**
 * Describes a component of the event infrastructure. No member is called in this project.
 */
public class ComponentMetaData {
}
