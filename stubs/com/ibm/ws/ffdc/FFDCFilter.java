// Stand-in for the application server's failure data capture: logs through java.util.logging.
package com.ibm.ws.ffdc;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Records failures for later diagnosis.
 */
public class FFDCFilter {

    /**
     * Record a failure.
     *
     * @param th the failure.
     * @param sourceId where it happened.
     * @param probeId which probe in that place saw it.
     * @param caller the object that saw it.
     */
    public static void processException(Throwable th, String sourceId, String probeId, Object caller) {
        Logger.getLogger("com.ibm.ws.ffdc").log(Level.INFO, "Failure at " + sourceId + ", probe " + probeId, th);
    }
}
