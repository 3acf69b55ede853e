// Stand-in for the application server's session manager: written from this project's callers.
package com.ibm.ws.session;

import com.ibm.websphere.workarea.UserWorkArea;
import com.ibm.ws.workarea.UserWorkAreaServerImpl;

/**
 * The server's session manager, which holds the user work area.
 */
public class WBISessionManager {

    /**
     * The one instance.
     */
    private static final WBISessionManager INSTANCE = new WBISessionManager();

    /**
     * The user work area of the server.
     */
    public UserWorkArea userWorkArea = new UserWorkAreaServerImpl();

    /**
     * Get the one instance.
     *
     * @return the session manager.
     */
    public static WBISessionManager getInstance() {
        return INSTANCE;
    }
}
