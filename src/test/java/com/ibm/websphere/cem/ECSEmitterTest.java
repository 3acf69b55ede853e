/*
 * Exercises ECSEmitter through its public methods against in-memory event servers bound in JNDI.
 * It checks the events received, the sphere IDs stamped on them, the modes and transaction of each
 * send, the retry after a failed send, and the exceptions raised. Spheres are kept per thread, so
 * cleanUp ends every sphere a test opened and empties the shared server's list; otherwise one
 * test's spheres would become parents in the next. ObservingServer records what each send saw and
 * can fail the first emitters it hands out.
 */
package com.ibm.websphere.cem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.events.EventsException;
import com.ibm.events.emitter.Emitter;
import com.ibm.websphere.CorrelationSphere.CorrelationControler;
import com.ibm.websphere.cem.exception.EmitterCreationException;
import com.ibm.websphere.cem.exception.EmitterFactoryCreationException;
import com.ibm.websphere.cem.exception.EventEmissionException;
import com.ibm.ws.Transaction.TransactionManagerFactory;
import com.ibm.ws.cem.GeneralEventType;
import com.ibm.ws.extensionhelper.ExtensionHelper;
import com.ibm.ws.session.WBISessionManager;
import com.ibm.ws.workarea.UserWorkAreaServerImpl;

import eventserver.MemoryEmitterFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.eclipse.hyades.logging.events.cbe.CommonBaseEvent;
import org.eclipse.hyades.logging.events.cbe.Situation;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Uses ECSEmitter as application code would, against the stand-in event server.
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
        // Emitters built with a null factory name send to SERVER through this default binding.
        bind("com/ibm/events/configuration/emitter/Default", SERVER);
        bind("services:websphere/ExtensionHelper", new ExtensionHelper());
    }

    /**
     * Ends the spheres a test left open on this thread, and forgets what the server received.
     */
    @After
    public void cleanUp() {
        // A fresh controller sees the spheres of this thread, since they are held per thread and
        // not per instance.
        CorrelationControler spheres = new CorrelationControler();
        while (spheres.getCurrentSphereID() != null) {
            // Each pass ends the innermost sphere, so with A and B open it ends B, then A, and
            // then stops.
            spheres.endCorrelationSphere(spheres.getCurrentSphereID());
        }
        // SERVER is shared by all tests, so clearing it lets each test read its events from index
        // 0.
        SERVER.getReceivedEvents().clear();
    }

    /**
     * Binds an object in the in-memory JNDI.
     */
    private static <T> T bind(String name, T value) throws NamingException {
        // rebind replaces an earlier binding instead of failing, and returning the value lets a
        // caller bind and keep it in one step.
        new InitialContext().rebind(name, value);
        return value;
    }

    /**
     * Checks the sphere IDs that an event carries.
     */
    private static void assertSphereIDs(String current, String parent, CommonBaseEvent event) {
        // The IDs sit in the context data element ECSID; a missing sphere shows as an empty
        // string, not null.
        assertEquals(current, event.getContextDataValue("ECSID", "ECSCurrentID"));
        assertEquals(parent, event.getContextDataValue("ECSID", "ECSParentID"));
    }

    /**
     * A stand-in event server that records, for each send, the emitter's modes, the transaction
     * it ran in and how that transaction ended, and whose first emitters fail every send.
     */
    private static class ObservingServer extends MemoryEmitterFactory {

        /**
         * One entry per send, as transactionMode:synchronizationMode of the emitter that made it,
         * e.g. "12:2".
         */
        final List<String> modes = new ArrayList<>();
        /**
         * The transaction active at each send, or null when there was none.
         */
        final List<Transaction> transactions = new ArrayList<>();
        /**
         * The final status of each transaction a send ran in, added when that transaction
         * completes.
         */
        final List<Integer> completions = new ArrayList<>();
        /**
         * How many more emitters will fail: ObservingServer(0) never fails, ObservingServer(1)
         * fails only its first emitter, and Integer.MAX_VALUE fails all of them.
         */
        private int failingEmitters;
        /** When set, a failing send waits for it to open before it fails. */
        CountDownLatch failGate;

        ObservingServer(int failingEmitters) {
            this.failingEmitters = failingEmitters;
        }

        @Override
        public Emitter getEmitter() {
            // Post-decrement: with 1 left, the first call compares 1 and fails, leaving 0, so the
            // next call compares 0 and succeeds.
            boolean fails = failingEmitters-- > 0;
            return new MemoryEmitter() {
                @Override
                public String sendEvent(CommonBaseEvent event) throws EventsException {
                    // Recorded before anything can throw, so failed sends are counted too.
                    modes.add(getTransactionMode() + ":" + getSynchronizationMode());
                    try {
                        Transaction tx = TransactionManagerFactory.getTransactionManager().getTransaction();
                        transactions.add(tx);
                        if (tx != null) {
                            // The synchronization lets the test learn how the surrounding
                            // transaction ended.
                            tx.registerSynchronization(new Synchronization() {
                                public void beforeCompletion() {
                                }

                                public void afterCompletion(int status) {
                                    completions.add(status);
                                }
                            });
                        }
                    } catch (RollbackException | SystemException e) {
                        // sendEvent may only throw EventsException, so registration errors are
                        // wrapped in it.
                        throw new EventsException(e);
                    }
                    if (fails) {
                        if (failGate != null) {
                            try {
                                // Parks the sending thread in WAITING until the test opens the
                                // gate, so the test can act while the failure is pending.
                                failGate.await();
                            } catch (InterruptedException e) {
                                throw new EventsException(e);
                            }
                        }
                        throw new EventsException("event server down");
                    }
                    // The parent records the event and returns its global instance ID.
                    return super.sendEvent(event);
                }
            };
        }
    }

    @Test
    public void opensNestedSpheresAndRefusesAnUnboundFactory() {
        ECSEmitter outer = new ECSEmitter(null, "A");
        assertFalse(outer.hasNoCorrelationData());
        ECSEmitter inner = new ECSEmitter(null, "B");
        assertEquals("B", inner.getCurrentEcsID());
        assertEquals("A", inner.getParentEcsID());
        // A null sphere ID opens no sphere, so this emitter still sees B inside A.
        ECSEmitter plain = new ECSEmitter(null, null);
        assertEquals("B", plain.getCurrentEcsID());
        assertEquals("A", plain.getParentEcsID());

        // The failed construction must not open C; the last check shows B is still current.
        EmitterFactoryCreationException e = assertThrows(EmitterFactoryCreationException.class,
            () -> new ECSEmitter("jms/unbound", "C"));
        assertTrue(e.getMessage().startsWith("The EmitterFactory is not bound in JNDI"));
        assertEquals("B", new ECSEmitter(null, null).getCurrentEcsID());
    }

    @Test
    public void factoryLookupErrorsBecomeEmitterFactoryCreationException() throws NamingException {
        // A bound value that is not an EmitterFactory and a null binding each give their own
        // message.
        bind("jms/notAFactory", "a string");
        EmitterFactoryCreationException e = assertThrows(EmitterFactoryCreationException.class,
            () -> new ECSEmitter("jms/notAFactory", null));
        assertTrue(e.getMessage().startsWith("The object bound in JNDI is not an EmitterFactory"));
        bind("jms/nothing", null);
        e = assertThrows(EmitterFactoryCreationException.class, () -> new ECSEmitter("jms/nothing", null));
        assertEquals("The JNDI lookup of the EmitterFactory returned no value.", e.getMessage());
    }

    @Test
    public void sendEventTagsTheEventAndReturnsItsID() throws Exception {
        ObservingServer server = bind("jms/one", new ObservingServer(0));
        ECSEmitter emitter = new ECSEmitter("jms/one", "A");
        String id = emitter.sendEvent(emitter.createCommonBaseEvent("X"));
        emitter.sendEvent(emitter.createCommonBaseEvent("Y"), 0, 10);

        CommonBaseEvent received = server.getReceivedEvents().get(0);
        assertEquals("X", received.getExtensionName());
        assertEquals(received.getGlobalInstanceId(), id);
        // A is the only open sphere, so the parent ID is an empty string.
        assertSphereIDs("A", "", received);
        // A default send runs at 12:2, while the explicit 0 and 10 give 10:0: the second argument
        // sets the synchronization mode and the third the transaction mode.
        assertEquals("[12:2, 10:0]", server.modes.toString());
    }

    @Test
    public void sendEventsTagsEveryEventAndRetriesThroughAFreshEmitter() throws Exception {
        // Built only for its side effect of opening sphere A around B.
        new ECSEmitter(null, "A");
        ECSEmitter emitter = new ECSEmitter(null, "B");
        String[] ids = emitter.sendEvents(new CommonBaseEvent[] {
            emitter.createCommonBaseEvent("X"), emitter.createCommonBaseEvent("Y")});
        String[] moreIds = emitter.sendEvents(new CommonBaseEvent[] {emitter.createCommonBaseEvent("Z")}, 0, 10);

        List<CommonBaseEvent> received = SERVER.getReceivedEvents();
        assertArrayEquals(new String[] {received.get(0).getGlobalInstanceId(), received.get(1).getGlobalInstanceId()}, ids);
        assertEquals(received.get(2).getGlobalInstanceId(), moreIds[0]);
        for (CommonBaseEvent event : received) {
            assertSphereIDs("B", "A", event);
        }

        // The first emitter from this server fails, yet exactly one event arrives, so a failed
        // send is retried once through a new emitter; the check repeats for a single event.
        MemoryEmitterFactory flaky = bind("jms/flakyArray", new ObservingServer(1));
        new ECSEmitter("jms/flakyArray", null).sendEvents(new CommonBaseEvent[] {emitter.createCommonBaseEvent("X")});
        assertEquals(1, flaky.getReceivedEvents().size());
        flaky = bind("jms/flakyOne", new ObservingServer(1));
        new ECSEmitter("jms/flakyOne", null).sendEvent(emitter.createCommonBaseEvent("X"));
        assertEquals(1, flaky.getReceivedEvents().size());
    }

    /**
     * The timeout keeps a deadlock from hanging the run.
     */
    @Test(timeout = 10000)
    public void retryDoesNotEvictTheCachedEmitterWhileAnotherCallerHoldsTheCache() throws Exception {
        ObservingServer server = bind("jms/flakyGated", new ObservingServer(1));
        server.failGate = new CountDownLatch(1);
        ECSEmitter emitter = new ECSEmitter("jms/flakyGated", null);
        CommonBaseEvent event = emitter.createCommonBaseEvent("X");
        Thread sender = new Thread(() -> {
            try {
                emitter.sendEvent(event);
            } catch (EventsException e) {
                throw new IllegalStateException(e);
            }
        });
        sender.start();
        // Waits until the sender is parked on the gate, with its first send under way and about to
        // fail.
        while (sender.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }
        // emitterMap is the static emitter cache, keyed by factory name, transaction mode and
        // synchronization mode, e.g. "jms/flakyGated:12:2".
        Field cache = ECSEmitter.class.getDeclaredField("emitterMap");
        cache.setAccessible(true);
        // getEmitter holds the class lock while it reads and fills the cache.
        synchronized (ECSEmitter.class) {
            // Released, the failing send throws and the retry needs the class lock held here, so
            // the sender turns BLOCKED.
            server.failGate.countDown();
            while (sender.getState() != Thread.State.BLOCKED) {
                Thread.sleep(1);
            }
            // While the retry waits for the lock, the failed emitter's entry is still cached:
            // nothing removed it without the lock.
            assertTrue(((Map<?, ?>) cache.get(null)).containsKey("jms/flakyGated:12:2"));
        }
        sender.join();
        // Once the lock is released, the retry delivers the event exactly once.
        assertEquals(1, server.getReceivedEvents().size());
    }

    @Test
    public void synchronizationModeOneSendsInANewCommittedTransaction() throws Exception {
        ObservingServer server = bind("jms/tx", new ObservingServer(0));
        ECSEmitter emitter = new ECSEmitter("jms/tx", null);
        TransactionManager txMgr = TransactionManagerFactory.getTransactionManager();

        // Synchronization mode 1 with transaction mode 11 sends at 10:1 inside a transaction begun
        // for it, which commits and leaves no transaction on the thread.
        emitter.sendEvent(emitter.createCommonBaseEvent("X"), 1, 11);
        assertEquals("10:1", server.modes.get(0));
        assertEquals(Status.STATUS_COMMITTED, (int) server.completions.get(0));
        assertNull(txMgr.getTransaction());

        // With a caller transaction open, mode 1 with transaction mode 10 sends in that same
        // transaction instead of a new one.
        txMgr.begin();
        try {
            emitter.sendEvents(new CommonBaseEvent[] {emitter.createCommonBaseEvent("Y")}, 1, 10);
            assertSame(txMgr.getTransaction(), server.transactions.get(1));
        } finally {
            // Rolled back in finally so the thread carries no transaction into the next test.
            txMgr.rollback();
        }
    }

    @Test
    public void modesSwitchTheDelegateAndRefusedModesFail() throws Exception {
        ECSEmitter emitter = new ECSEmitter(null, null);
        emitter.setTransactionMode(11);
        emitter.setSynchronizationMode(0);
        assertEquals(11, emitter.getTransactionMode());
        assertEquals(0, emitter.getSynchronizationMode());
        assertTrue(emitter.isSynchronizationModeSupported(1));
        assertFalse(emitter.isSynchronizationModeSupported(3));
        // assertSame: the emitter returns the very meta data objects of the server's emitters.
        assertSame(SERVER.getEmitter().getMetaData(), emitter.getMetaData());
        assertSame(SERVER.getEmitter().getFilterMetaData(), emitter.getFilterMetaData());

        // Modes the server refuses make both a send and a setter fail with
        // EmitterCreationException.
        assertThrows(EmitterCreationException.class, () -> emitter.sendEvent(emitter.createCommonBaseEvent("X"), 3, 13));
        assertThrows(EmitterCreationException.class, () -> emitter.setSynchronizationMode(3));
        emitter.close();
        // After close, reading a mode throws NullPointerException.
        assertThrows(NullPointerException.class, emitter::getTransactionMode);
    }

    @Test
    public void addUserDataEventSendsOneReportEventWithThePropertiesAsExtendedData() {
        new ECSEmitter(null, "A");
        ECSEmitter emitter = new ECSEmitter(null, "B");
        Properties defaults = new Properties();
        defaults.setProperty("region", "eu");
        // region is set only in the defaults, yet it is expected in the extended data, so defaults
        // are read too.
        Properties properties = new Properties(defaults);
        properties.setProperty("customer", "c-1");
        emitter.addUserDataEvent(properties);
        // A null Properties still sends an event, with no extended data.
        emitter.addUserDataEvent(null);

        CommonBaseEvent event = SERVER.getReceivedEvents().get(0);
        assertEquals("ECS:" + GeneralEventType.USER_DATA_EVENT, event.getExtensionName());
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("customer", "c-1");
        expected.put("region", "eu");
        // Map equality ignores order; both the own and the default property must appear.
        assertEquals(expected, event.getExtendedDataElements());
        assertEquals("J2EE_Application", event.getSourceComponentId().getSubComponent());
        Situation situation = event.getSituation();
        assertEquals("ReportSituation", situation.getCategoryName());
        assertEquals("EXTERNAL", situation.getReasoningScope());
        assertEquals("STATUS", situation.getReportCategory());
        assertSphereIDs("B", "A", event);
        assertTrue(SERVER.getReceivedEvents().get(1).getExtendedDataElements().isEmpty());
    }

    @Test
    public void failedSendsRaiseAndLeaveTheWorkAreaBalanced() throws NamingException {
        // Every emitter from this server fails, so the retry fails as well.
        bind("jms/down", new ObservingServer(Integer.MAX_VALUE));
        ECSEmitter emitter = new ECSEmitter("jms/down", null);
        // The work area depth is compared before and after to show failed sends leave no work area
        // open.
        UserWorkAreaServerImpl workArea = (UserWorkAreaServerImpl) WBISessionManager.getInstance().userWorkArea;
        int depth = workArea.getDepth();

        assertThrows(EventsException.class, () -> emitter.sendEvents(new CommonBaseEvent[] {emitter.createCommonBaseEvent("X")}));
        // sendEvents passes EventsException up, while addUserDataEvent wraps its failure in the
        // unchecked EventEmissionException.
        assertThrows(EventEmissionException.class, () -> emitter.addUserDataEvent(null));
        assertEquals(depth, workArea.getDepth());
    }

    @Test
    public void releaseAndEndECSEndsTheSphereAndTheOnesNestedInIt() throws Exception {
        new ECSEmitter(null, "A");
        ECSEmitter emitter = new ECSEmitter(null, "B");
        // C is not open, so nothing ends.
        emitter.releaseAndEndECS("C");
        assertEquals("B", emitter.getCurrentEcsID());
        assertEquals("A", emitter.getParentEcsID());

        // Ending the outer sphere A also ends B, which is nested in it.
        emitter.releaseAndEndECS("A");
        assertNull(emitter.getCurrentEcsID());
        assertNull(emitter.getParentEcsID());
        assertTrue(emitter.hasNoCorrelationData());
        emitter.sendEvent(emitter.createCommonBaseEvent("X"));
        // With no sphere open, both IDs are sent as empty strings.
        assertSphereIDs("", "", SERVER.getReceivedEvents().get(0));
    }
}
