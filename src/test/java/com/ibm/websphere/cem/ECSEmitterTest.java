package com.ibm.websphere.cem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.websphere.CorrelationSphere.CorrelationControler;
import com.ibm.websphere.cem.exception.EmitterFactoryCreationException;
import com.ibm.ws.extensionhelper.ExtensionHelper;

import eventserver.MemoryEmitterFactory;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the jobs of ECSEmitter as application code would, against the stand-in event server.
 */
public class ECSEmitterTest {

    /**
     * The stand-in event server, bound at the default JNDI name.
     */
    private static final MemoryEmitterFactory SERVER = new MemoryEmitterFactory();

    /**
     * Does the application server's part: binds the event server and the extension helper.
     */
    @BeforeClass
    public static void bindServerObjects() throws NamingException {
        bind("com/ibm/events/configuration/emitter/Default", SERVER);
        bind("services:websphere/ExtensionHelper", new ExtensionHelper());
    }

    /**
     * Ends the spheres a test left open on this thread, and forgets what the server received.
     */
    @After
    public void cleanUp() {
        CorrelationControler spheres = new CorrelationControler();
        while (spheres.getCurrentSphereID() != null) {
            spheres.endCorrelationSphere(spheres.getCurrentSphereID());
        }
        SERVER.getReceivedEvents().clear();
    }

    /**
     * Binds an object in the in-memory JNDI.
     */
    private static void bind(String name, Object value) throws NamingException {
        new InitialContext().rebind(name, value);
    }

    @Test
    public void opensNestedSpheresAndRefusesAnUnboundFactory() {
        ECSEmitter outer = new ECSEmitter(null, "A");
        assertFalse(outer.hasNoCorrelationData());
        ECSEmitter inner = new ECSEmitter(null, "B");
        assertEquals("B", inner.getCurrentEcsID());
        assertEquals("A", inner.getParentEcsID());
        ECSEmitter plain = new ECSEmitter(null, null);
        assertEquals("B", plain.getCurrentEcsID());
        assertEquals("A", plain.getParentEcsID());

        EmitterFactoryCreationException e = assertThrows(EmitterFactoryCreationException.class,
            () -> new ECSEmitter("jobs/unbound", "C"));
        assertTrue(e.getMessage().startsWith("The EmitterFactory is not bound in JNDI"));
        assertEquals("B", new ECSEmitter(null, null).getCurrentEcsID());
    }
}
