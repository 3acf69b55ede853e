/*
 * Runs the emitter library end to end against an in-memory event server. It binds the objects an
 * application server would supply in JNDI and opens two nested correlation spheres. It then sends
 * events in several ways, ends the spheres, shows the error for an unbound factory name, and
 * prints each recorded event with its sphere IDs and extended data.
 */
import com.ibm.websphere.cem.ECSEmitter;
import com.ibm.websphere.cem.exception.EmitterFactoryCreationException;
import com.ibm.ws.extensionhelper.ExtensionHelper;

import eventserver.MemoryEmitterFactory;

import java.util.Properties;

import javax.naming.InitialContext;

import org.eclipse.hyades.logging.events.cbe.CommonBaseEvent;

/**
 * Uses ECSEmitter as application code would, then prints what the event server received.
 */
public class EcsExample {

    /**
     * Binds what the application server would, then uses the library.
     */
    public static void main(String[] args) throws Exception {
        MemoryEmitterFactory eventServer = new MemoryEmitterFactory();
        InitialContext jndi = new InitialContext();
        // Emitters built with a null factory name use the factory bound at this default name, so
        // their events land in eventServer.
        jndi.bind("com/ibm/events/configuration/emitter/Default", eventServer);
        jndi.bind("services:websphere/ExtensionHelper", new ExtensionHelper());

        ECSEmitter outer = new ECSEmitter(null, "order-42");
        // Built after order-42, this sphere nests inside it, so the next line prints current
        // payment-7 and parent order-42.
        ECSEmitter inner = new ECSEmitter(null, "payment-7");
        System.out.println("current " + inner.getCurrentEcsID() + ", parent " + inner.getParentEcsID());

        inner.sendEvent(inner.createCommonBaseEvent("PaymentStarted"));
        inner.sendEvents(new CommonBaseEvent[] {
            inner.createCommonBaseEvent("CardChecked"), inner.createCommonBaseEvent("CardCharged")});
        // The second argument is the synchronization mode and the third the transaction mode; the
        // tests show 1 with 11 reaching the server as transaction mode 10, in a new transaction
        // that commits.
        inner.sendEvent(inner.createCommonBaseEvent("ReceiptQueued"), 1, 11);

        inner.setTransactionMode(10);
        System.out.println("transaction mode " + inner.getTransactionMode());

        Properties user = new Properties();
        user.setProperty("customer", "c-1001");
        user.setProperty("amount", "19.90");
        inner.addUserDataEvent(user);

        inner.releaseAndEndECS("payment-7");
        // With payment-7 ended, order-42 is the only open sphere, so OrderPaid carries it as
        // current and an empty parent.
        outer.sendEvent(outer.createCommonBaseEvent("OrderPaid"));
        outer.releaseAndEndECS("order-42");
        System.out.println("no correlation data left: " + outer.hasNoCorrelationData());

        try {
            // Nothing is bound at this name, so the constructor throws, with a message starting
            // "The EmitterFactory is not bound in JNDI".
            new ECSEmitter("jms/NoSuchFactory", null);
        } catch (EmitterFactoryCreationException e) {
            System.out.println("unbound name: " + e.getMessage());
        }

        System.out.println("the event server received:");
        for (CommonBaseEvent event : eventServer.getReceivedEvents()) {
            System.out.println("  " + event.getExtensionName()
                + " current=" + event.getContextDataValue("ECSID", "ECSCurrentID")
                + " parent=" + event.getContextDataValue("ECSID", "ECSParentID")
                + " data=" + event.getExtendedDataElements());
        }
    }
}
