// Stand-in for the application server's work area service: written from this project's callers.
package com.ibm.ws.workarea;

import com.ibm.websphere.workarea.UserWorkArea;

/**
 * The server's work area, whose current context can be suspended and restored.
 */
public class UserWorkAreaServerImpl implements UserWorkArea {

    /**
     * How many contexts are suspended.
     */
    private int depth;

    /**
     * Suspend the current work area context.
     */
    public void push() {
        depth++;
    }

    /**
     * Restore the context suspended last.
     */
    public void pop() {
        depth--;
    }

    /**
     * Get how many contexts are suspended.
     *
     * @return the depth.
     */
    public int getDepth() {
        return depth;
    }
}
