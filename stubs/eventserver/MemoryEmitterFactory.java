// Stand-in for the event server: its emitters keep every event they receive in memory.
package eventserver;

import com.ibm.events.ComponentMetaData;
import com.ibm.events.EventsException;
import com.ibm.events.emitter.Emitter;
import com.ibm.events.emitter.EmitterException;
import com.ibm.events.emitter.EmitterFactory;
import com.ibm.events.emitter.TransactionModeNotSupportedException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.hyades.logging.events.cbe.CommonBaseEvent;

/**
 * An EmitterFactory whose emitters deliver each event into one in-memory list.
 */
public class MemoryEmitterFactory implements EmitterFactory {

    /**
     * The events received by every emitter of this factory, in the order they arrived.
     */
    private final List<CommonBaseEvent> received = new ArrayList<>();

    /**
     * The meta data of this factory's emitters.
     */
    private final ComponentMetaData metaData = new ComponentMetaData();

    /**
     * Create a new emitter that delivers into this factory's list.
     */
    public Emitter getEmitter() throws EventsException {
        return new MemoryEmitter();
    }

    /**
     * Get the events received so far.
     *
     * @return the events, in the order they arrived.
     */
    public List<CommonBaseEvent> getReceivedEvents() {
        return received;
    }

    /**
     * An emitter that supports synchronization modes 0, 1, 2 and transaction modes 10, 11, 12.
     */
    public class MemoryEmitter implements Emitter {

        /**
         * The transaction mode.
         */
        private int transactionMode;

        /**
         * The synchronization mode.
         */
        private int synchronizationMode;

        /**
         * Give the event a new global instance ID when it has none, and keep it.
         */
        public String sendEvent(CommonBaseEvent event) throws EventsException {
            if (event.getGlobalInstanceId() == null) {
                event.setGlobalInstanceId(UUID.randomUUID().toString());
            }
            received.add(event);
            return event.getGlobalInstanceId();
        }

        /**
         * Send each event in turn.
         */
        public String[] sendEvents(CommonBaseEvent[] events) throws EventsException {
            String[] ids = new String[events.length];
            for (int i = 0; i < events.length; i++) {
                ids[i] = sendEvent(events[i]);
            }
            return ids;
        }

        /**
         * Get the transaction mode.
         */
        public int getTransactionMode() {
            return transactionMode;
        }

        /**
         * Set the transaction mode; only 10, 11 and 12 are supported.
         */
        public void setTransactionMode(int mode) throws TransactionModeNotSupportedException {
            if (mode < 10 || mode > 12) {
                throw new TransactionModeNotSupportedException("Transaction mode " + mode + " is not supported.");
            }
            transactionMode = mode;
        }

        /**
         * Get the synchronization mode.
         */
        public int getSynchronizationMode() {
            return synchronizationMode;
        }

        /**
         * Set the synchronization mode; only 0, 1 and 2 are supported.
         */
        public void setSynchronizationMode(int mode) throws EmitterException {
            if (!isSynchronizationModeSupported(mode)) {
                throw new EmitterException("Synchronization mode " + mode + " is not supported.");
            }
            synchronizationMode = mode;
        }

        /**
         * Tell whether the mode is 0, 1 or 2.
         */
        public boolean isSynchronizationModeSupported(int mode) {
            return mode >= 0 && mode <= 2;
        }

        /**
         * Get the meta data of this factory's emitters.
         */
        public ComponentMetaData getMetaData() {
            return metaData;
        }

        /**
         * Get the meta data of this factory's emitters; they have no filter of their own.
         */
        public ComponentMetaData getFilterMetaData() {
            return metaData;
        }
    }
}
