// Stand-in for the application server's work area service: written from this project's callers.
package com.ibm.websphere.workarea;

/**
 * A work area: context that travels with the work of a thread. No member is called in this project.
 */
public interface UserWorkArea {
}
