// Stand-in for the event server's client API: written from this project's callers.
package com.ibm.events.filter;

/**
 * Checked exception for a failure of an event filter.
 */
public class FilterException extends Exception {
}
