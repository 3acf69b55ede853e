package com.ibm.websphere.CorrelationSphere;

import com.ibm.websphere.cem.exception.NoContextException;

import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Keeps the nested correlation spheres of the calling thread, innermost last. Every instance on
 * one thread sees the same spheres.
 */
public class CorrelationControler {

    /**
     * The open sphere IDs of each thread, outermost first.
     */
    private static final ThreadLocal<List<String>> SPHERES = ThreadLocal.withInitial(ArrayList::new);

    /**
     * Open a new sphere inside the current one.
     *
     * @param ecsID the ID of the new sphere.
     */
    public void openNewCorrelationSphere(String ecsID) {
        // Duplicates are kept. Opening "A" twice gives [A, A], and each copy needs its own end.
        SPHERES.get().add(ecsID);
    }

    /**
     * End the given sphere and every sphere nested in it. An ID that is not open ends nothing.
     *
     * @param ecsID the ID of the sphere to end.
     */
    public void endCorrelationSphere(String ecsID) {
        List<String> spheres = SPHERES.get();
        // The last index ends the innermost copy of a repeated ID. Ending A in [A, B, A] leaves
        // [A, B].
        int index = spheres.lastIndexOf(ecsID);
        if (index >= 0) {
            // Clearing the sub-list removes the sphere and every later, nested one from the
            // thread's own list in place.
            spheres.subList(index, spheres.size()).clear();
        }
    }

    /**
     * Get the innermost open sphere.
     *
     * @return its ID, or null when no sphere is open.
     */
    public String getCurrentSphereID() {
        return sphereFromInside(0);
    }

    /**
     * Get the sphere around the innermost open one.
     *
     * @return its ID, or null when there is none.
     */
    public String getParentSphereID() {
        return sphereFromInside(1);
    }

    /**
     * Get the open sphere that lies the given number of levels out from the innermost one.
     */
    private String sphereFromInside(int level) {
        List<String> spheres = SPHERES.get();
        // With [A, B, C], level 0 gives index 2 (C) and level 1 gives index 1 (B). An index below
        // 0 gives null.
        int index = spheres.size() - 1 - level;
        return index >= 0 ? spheres.get(index) : null;
    }

    /**
     * Get a new initial naming context.
     *
     * @return the context.
     * @throws NoContextException when the context cannot be created.
     */
    public static Context getContext() {
        try {
            // A new context on every call. A NamingException is rethrown unchecked, with its text
            // as the message.
            return new InitialContext();
        } catch (NamingException ne) {
            throw new NoContextException(ne.toString(), ne);
        }
    }
}
