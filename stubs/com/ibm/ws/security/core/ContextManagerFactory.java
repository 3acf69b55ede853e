// Stand-in for the application server's security service: hands on to javax.security.auth.Subject.
package com.ibm.ws.security.core;

import com.ibm.websphere.security.WSSecurityException;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;

import javax.security.auth.Subject;
import javax.security.auth.x500.X500Principal;

/**
 * Gives the server's identity and runs work under a given identity.
 */
public class ContextManagerFactory {

    /**
     * The one instance.
     */
    private static final ContextManagerFactory INSTANCE = new ContextManagerFactory();

    /**
     * The subject of the server, holding the server's principal.
     */
    private final Subject serverSubject = new Subject(true,
            Collections.singleton(new X500Principal("CN=server")), Collections.emptySet(), Collections.emptySet());

    /**
     * Get the one instance.
     *
     * @return the instance.
     */
    public static ContextManagerFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Get the subject of the server.
     *
     * @return the server subject.
     */
    public Subject getServerSubject() throws WSSecurityException {
        return serverSubject;
    }

    /**
     * Run the action as the given subject.
     *
     * @return what the action returns.
     * @throws PrivilegedActionException around a checked exception of the action.
     */
    public Object runAsSpecified(Subject subject, PrivilegedExceptionAction action) throws PrivilegedActionException {
        return Subject.doAs(subject, action);
    }
}
