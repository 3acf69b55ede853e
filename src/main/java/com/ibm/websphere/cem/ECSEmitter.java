package com.ibm.websphere.cem;

import com.ibm.events.ComponentMetaData;
import com.ibm.events.EventsException;
import com.ibm.events.emitter.Emitter;
import com.ibm.events.emitter.EmitterException;
import com.ibm.events.emitter.EmitterFactory;
import com.ibm.events.emitter.TransactionModeNotSupportedException;
import com.ibm.events.filter.FilterException;
import com.ibm.websphere.CorrelationSphere.CorrelationControler;
import com.ibm.websphere.cem.exception.EmitterCreationException;
import com.ibm.websphere.cem.exception.EmitterFactoryCreationException;
import com.ibm.websphere.cem.exception.EventEmissionException;
import com.ibm.websphere.cem.exception.NoContextException;
import com.ibm.websphere.security.WSSecurityException;
import com.ibm.websphere.workarea.UserWorkArea;
import com.ibm.ws.Transaction.TransactionManagerFactory;
import com.ibm.ws.cem.EventContentMediator;
import com.ibm.ws.cem.GeneralEventType;
import com.ibm.ws.cem.MessageHelper;
import com.ibm.ws.extensionhelper.ExtensionHelper;
import com.ibm.ws.extensionhelper.TransactionControl;
import com.ibm.ws.extensionhelper.TxHandle;
import com.ibm.ws.extensionhelper.exception.InconsistentTransactionException;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.security.core.ContextManagerFactory;
import com.ibm.ws.session.WBISessionManager;
import com.ibm.ws.workarea.UserWorkAreaServerImpl;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

import org.eclipse.hyades.logging.events.cbe.CommonBaseEvent;
import org.eclipse.hyades.logging.events.cbe.ComponentIdentification;
import org.eclipse.hyades.logging.events.cbe.EventFactory;
import org.eclipse.hyades.logging.events.cbe.Situation;

/**
 * The ECSEmitter class is an implementation of the Emitter
 * interface that deals with nested correlation sphere data
 * in WebSphere. The ECSEmitter class is used for emitting Common Base
 * Events (CBE) from within the server environment.
 * <p><B>Note:</B> Nested correlation spheres (ECS) operate on the concept that a
 * ECS will end before an outer ECS. Therefore, if a parent ECS
 * ends, any nested ECS will complete before the parent ECS completes. 
 * Developers using nested ECS need to plan carefully to avoid producing
 * unexpected results. <br><br><br>
 * 
 */
public class ECSEmitter implements Emitter {

    /**
     * MessageHelper provides consistent access to properties files.
     */
    private static final MessageHelper MSG_HELPER = new MessageHelper();
    
    /**
     * Get the Logger for the CEM plug-in.
     */
    private static final Logger logger = MessageHelper.getCEMLogger();

    /**
     * Set the name of the Logger for this class.
     */
    private static final String logClassName = "com.ibm.websphere.cem";
    
    /**
     * Property key for the event namespace extension of Common Base Event correlation data.
     */
    private static final String ECS_FULL_NAME = "ECSID";
    
    /**
     * Identifies a HashMap of EmitterFactories that are used by this class.
     */
    private static HashMap factoryMap;

    /**
     * Identifies a HashMap of Emitters that are used by this class.
     */
    private static HashMap emitterMap;

    
    /**
     * Instance variables to keep track of the current ECS ID.
     */
    private String currentEcsID = null;

    /**
     * Instance variables to keep track of the parent ECS ID.
     */
    private String parentEcsID = null;

    /**
     * Delegate.
     */
    private Emitter emitterDelegate = null;

    /**
     * Variable to keep track of the used factory.
     */
    private String factoryName;

    /**
     * Variable to keep track of the current transaction mode setting.
     */
    private int currentTAMode;

    /**
     * Variable to keep track of the current synchronization mode setting.
     */
    private int currentSynchMode;

    /**
     * Variable to keep track of the current JNDI name.
     */
    private String localJndiName = null;

    /**
     * CorrelationControler object. 
     */
    private CorrelationControler _correlControler = null;
    
    /**
     * Synchronization mode invalid warning message.
     */
    private static final String SYNCHRONIZATION_MODE_INVALID = "synchronization.mode.invalid";
    
    /**
     * Transaction mode invalid warning message.
     */
    private static final String TRANSACTION_MODE_INVALID = "transaction.mode.invalid";




    
    /**
     * Constructor for the ECSEmitter.
     * @param _jndiName the EmitterFactory JNDI name
     * @param _ecsID the new ECS ID to be added into the existing ECS ID stack; whenever ECSEmitter is 
     * instantiated with an ECS ID, the existing ECS ID stack will be re-built with the new ECS ID 
     * and its parent ECS ID; therefore, the ECSEmitter will manipulate ECS ID stack instead of the old 
     * single-leveled correlation ID. During the initialization of the ECSEmitter, the _jndiName identifies 
     * an EmitterFactory that is used to create a new instance of an Emitter that represents an actual mechanism 
     * for sending Common Base Events using this ECSEmitter. See getEmitterFactory() for more details. 
     * @throws EmitterFactoryCreationException when the EmitterFactory interface cannot be located.
     */
    public ECSEmitter(String _jndiName, String _ecsID) throws EmitterFactoryCreationException {
        // The default modes are transaction 12 and synchronization 2, the same pair that the
        // no-mode sendEvent and sendEvents overloads use.
        String methodName = "<init>"; 
        logger.logp(Level.FINE,logClassName,methodName,"entry");
          
        
        this.factoryName = _jndiName;
        this.currentTAMode = 12;
        this.currentSynchMode = 2;
        this.localJndiName = _jndiName;

        // A factory or emitter that cannot be created makes the constructor throw, and the
        // correlation sphere is then never opened.
        this.emitterDelegate = getEmitter(localJndiName, currentTAMode, currentSynchMode);

        this._correlControler = new CorrelationControler();       
        // A non-null ID opens a new nested sphere, so the parent becomes the sphere that was
        // current before. A null ID keeps whatever sphere is already current, which may itself be
        // null.
        if(_ecsID != null){
            this._correlControler.openNewCorrelationSphere(_ecsID);
            this.setTempCurrentEcsID(_ecsID);
            String parEcsID = this._correlControler.getParentSphereID();
            this.setTempParentEcsID(parEcsID);         
        }else{
            String curEcsID = this._correlControler.getCurrentSphereID();
            this.setTempCurrentEcsID(curEcsID);
            String parEcsID = this._correlControler.getParentSphereID();
            this.setTempParentEcsID(parEcsID);
        }
        logger.logp(Level.FINE,logClassName,methodName,"exit");
    }
    
    
    /**
     * Send given Common Base Event to Common Event Infrastructure with 
     * the default synchronization and transaction modes.
     * 
     * @param event The Common Base Event to send to Common Event Infrastructure.
     * 
     * @return CommonBaseEvent.getGlobalInstanceID().
     * 
     * @throws EventsException when the event cannot be sent for delivery.
     */
    public synchronized String sendEvent(CommonBaseEvent event) throws EventsException {
        return this.sendEvent(event, 2, 12);
    }
    

    /**
     * Send given Common Base Event to Common Event Infrastructure with the specified
     * <code>synchMode</code> and <code>txMode</code>. 
     * 
     * @param event The Common Base Event to send to Common Event Infrastructure.
     * 
     * @param synchMode the synchronization mode used for sending the event.
     * 
     * @param txMode the transaction mode used for sending the event.
     * 
     * @return CommonBaseEvent.getGlobalInstanceID().
     * 
     * @throws EventsException if send operation fails, after the retry attempt.
     */
    public synchronized String sendEvent(CommonBaseEvent event, int synchMode, int txMode) throws EventsException {
               
        String methodName="sendEvent()"; 
        logger.logp(Level.FINE,logClassName,methodName, "entry");

        // An invalid mode is only logged as a warning. The call still goes on and hands the value
        // to the emitter.
        if ((synchMode != 1)  
            && (synchMode != 2) 
            && (synchMode != 0) ) {
            
            logger.logp(Level.WARNING,logClassName,methodName,MSG_HELPER.getMessage(ECSEmitter.SYNCHRONIZATION_MODE_INVALID));
            
        }
        
        if ((txMode != 12) 
                && (txMode != 11) 
                && (txMode != 10) ) {
         
                logger.logp(Level.WARNING,logClassName,methodName,MSG_HELPER.getMessage(ECSEmitter.TRANSACTION_MODE_INVALID));
        }
        
        String curID    = "";
        String parID    = "";
        
        // A missing current or parent ID is sent as an empty string, so every event always carries
        // both context values.
        if(this.getCurrentEcsID() != null){
            curID = this.getCurrentEcsID();
        }
        if(this.getParentEcsID() != null){
            parID = this.getParentEcsID();
        }
        
        // This changes the caller's event object. Sending the same event again adds the context
        // data a second time.
        event.addContextDataElementWithValue(ECS_FULL_NAME, "ECSCurrentID", curID);
        event.addContextDataElementWithValue(ECS_FULL_NAME, "ECSParentID", parID);
        
        // The emitter is chosen from the modes passed in, not from the delegate. This method
        // therefore never changes emitterDelegate.
        Emitter tmpEmitter  = getEmitter(this.localJndiName, txMode, synchMode);

        String result = null;
        // The work area is pushed before sending and popped in the finally block. This keeps the
        // push and pop balanced on every exit path, including rethrows.
        suspendWA();
        try {
        	   
            TransactionManager txMgr = TransactionManagerFactory.getTransactionManager();
            
            // With no caller transaction and synchronization mode 1, the send runs in a new local
            // transaction. Every other case sends directly as the server subject.
            if(txMgr.getTransaction()==null && tmpEmitter.getSynchronizationMode()==1) {       
            
                result=(String) sendWithNewTx(tmpEmitter, event, synchMode);
                
            } else {
            
            // Try to use existing emitter with a Privileged Action and existing subject
            result = (String)AccessController.doPrivileged(new PrivilegedExceptionAction() {
            
                public Object run() throws Exception {
            
                try {
                     	// The send runs as the server subject, not the caller's identity. A
                     	// failure while getting the subject is raised as a RuntimeException; a failed
                     	// send is handed on to the retry branch below.
                     	Subject subject = getSubject();

						return ContextManagerFactory.getInstance().runAsSpecified(subject, 
                         new PrivilegedExceptionAction() {
            
                             public Object run() throws EventsException {
                                 return tmpEmitter.sendEvent(event); }
                         });
                } catch (PrivilegedActionException we) {
                FFDCFilter.processException(we, "com.ibm.websphere.cem.ECSEmitter.sendEvent()", "280", this);
                 logger.logp(Level.WARNING, logClassName, methodName, MSG_HELPER.getMessage("unexpected.runtime.exception",we.toString()));
                    // The send's own exception is handed on, so that the retry branch below
                    // sends the event again through a fresh emitter.
                    throw we.getException();
                }
                } // end run()
            }); // doPrivileged()    
          }  
        } catch (SystemException e) {
        	throw new EventsException(e);
		} catch (RuntimeException re) {
            logger.logp(Level.SEVERE, logClassName, methodName, MSG_HELPER.getMessage("unexpected.runtime.exception",re.toString()));
            throw re;
        } catch (PrivilegedActionException e) {
            Exception nestedException = e.getException();
            if (!(nestedException instanceof EventsException)) {
                // Not an Event exception - not expected!
                throw new EventsException(nestedException);
            }
            // Get a fresh emitter instance and stick it in the cache
            Emitter tmpEmitter1 = refreshEmitter(localJndiName, txMode, synchMode);

            // Time to try again!
            try {
                
                TransactionManager txMgr = TransactionManagerFactory.getTransactionManager();
                if(txMgr.getTransaction()==null && tmpEmitter1.getSynchronizationMode()==1) {       
                
                    result=(String) sendWithNewTx(tmpEmitter1, event, synchMode);
                    
                } else {
                    result = (String)AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    
                        public Object run() throws Exception {
                    
                        	try {
                         	Subject subject = getSubject();
                            return ContextManagerFactory.getInstance().runAsSpecified(subject, 
                             new PrivilegedExceptionAction() {
                                      public Object run() throws EventsException {
                                      return tmpEmitter1.sendEvent(event);
                                      }
                              });
                            } catch (PrivilegedActionException we) {
                            FFDCFilter.processException(we, "com.ibm.websphere.cem.ECSEmitter.sendEvent()", "337", this);
                             logger.logp(Level.WARNING, logClassName, methodName, MSG_HELPER.getMessage("unexpected.runtime.exception",we.toString()));
                             throw we.getException(); }
                         }
                        });
                     }  
            

          } catch (PrivilegedActionException e2) {
             Exception nestedException2 = e2.getException();
              if (nestedException2  instanceof EventsException) {
               throw (EventsException) nestedException2 ;
            }
             throw new EventsException(nestedException2 );
        } catch (Exception e1) {
                   throw new EventsException(e1);
              }
            
        } finally {
        	resumeWA();
        }
        

        logger.logp(Level.FINE,logClassName,methodName,"exit");

        return result;

    }
    
    /**
     * Send given array of Common Base Event Array to Common Event Infrastructure 
     * with the default synchronization and transaction modes.
     * 
     * @param events Common Base Event Array to send to Common Event Infrastructure.
     * 
     * @return CommonBaseEvent.getGlobalInstanceID() for each element of the array 
     * in the same order that the events were received.
     * 
     * @throws EventsException when the events cannot be sent for delivery.
     */
    public synchronized String[] sendEvents(CommonBaseEvent[] events) throws EventsException {
        return this.sendEvents(events, 2, 12);
    }
    
/**
     * Send given array of Common Base Event Array to Common Event Infrastructure with 
     * the specified <code>synchMode</code> and <code>txMode</code>.
     * 
     * @param events Common Base Event Array to send to Common Event Infrastructure.
     * 
     * @param synchMode the synchronization mode used for sending the events.
     * 
     * @param txMode the transaction mode used for sending the events.
     * 
     * @return CommonBaseEvent.getGlobalInstanceID() for each element of the array 
     * in the same order that the events were received.
     * 
     * @throws EventsException if send operation fails, after the retry attempt.
     */ 
    public synchronized String[] sendEvents(CommonBaseEvent[] events, int synchMode, int txMode) throws EventsException {

        String methodName="sendEvents"; 
        
        logger.logp(Level.FINE,logClassName,methodName,"entry");

        if ((synchMode != 1)  
            && (synchMode != 2) 
            && (synchMode != 0) ) {            
                logger.logp(Level.WARNING,logClassName,methodName,MSG_HELPER.getMessage(ECSEmitter.SYNCHRONIZATION_MODE_INVALID));        
        }
        
        if ((txMode != 12) 
                && (txMode != 11) 
                && (txMode != 10) ) {
                logger.logp(Level.WARNING,logClassName,methodName,MSG_HELPER.getMessage(ECSEmitter.TRANSACTION_MODE_INVALID));
        }
            
        String curID    = "";
        String parID    = "";
        
        if(this.getCurrentEcsID() != null){
            curID = this.getCurrentEcsID();
        }
        if(this.getParentEcsID() != null){
            parID = this.getParentEcsID();
        }

        // Every event in the array is tagged with the same current and parent IDs before any of
        // them is sent. A null element throws NullPointerException before anything is sent.
        for(int i=0; i<events.length; i++){
            events[i].addContextDataElementWithValue(ECS_FULL_NAME, "ECSCurrentID", curID);
            events[i].addContextDataElementWithValue(ECS_FULL_NAME, "ECSParentID", parID);
        }
        
        String[] result = null;
        Emitter tmpEmitter = getEmitter(this.localJndiName, txMode, synchMode);
                
        suspendWA();
        try {

            TransactionManager txMgr = TransactionManagerFactory.getTransactionManager();
            if(txMgr.getTransaction()==null && tmpEmitter.getSynchronizationMode()==1) {       
                
                result=(String[]) (sendWithNewTx(tmpEmitter, events, synchMode));
                    
            } else {
            
               // Try to use existing emitter with a Privileged Action
               result = (String[])AccessController.doPrivileged(new PrivilegedExceptionAction() {
    
               public Object run() throws EventsException {
            
                 return tmpEmitter.sendEvents(events);
               }
               });
   
            }
        } catch (SystemException e) {
        	throw new EventsException(e);
		} catch (RuntimeException re) {
            logger.logp(Level.SEVERE, logClassName, methodName, MSG_HELPER.getMessage("unexpected.runtime.exception",re.toString()));
            throw re;
        } catch (PrivilegedActionException e) {
            Exception nestedException = e.getException();
            if (!(nestedException instanceof EventsException)) {
                // Not an Event exception - not expected!
                throw new EventsException(nestedException);
            }
            // Get a fresh emitter instance and stick it in the cache
            Emitter tmpEmitter1 = refreshEmitter(localJndiName, txMode, synchMode);

               try {
                     
                 TransactionManager txMgr = TransactionManagerFactory.getTransactionManager();
                     if(txMgr.getTransaction()==null && tmpEmitter1.getSynchronizationMode()==1) {       
                 
                     result=(String[]) (sendWithNewTx(tmpEmitter1, events, synchMode));
                     
                     } else {   
                                    
                       result = (String[])AccessController.doPrivileged(new PrivilegedExceptionAction() {

                            public Object run() throws EventsException {

                            return tmpEmitter1.sendEvents(events);
                         }
                        });
                         
                   }
                       } catch (PrivilegedActionException e2) {
                         Exception nestedException2 = e2.getException();
                         if (nestedException2  instanceof EventsException) {
                            throw (EventsException) nestedException2 ;
                         }
                         throw new EventsException(nestedException2 );
                      } catch (Exception e1) {
                            throw new EventsException(e1);
                    }
            
        } finally {
        	resumeWA();
        }
        

        logger.logp(Level.FINE,logClassName,methodName,"exit");

        return result;
    }

    
    
    /**
     * Update this current transaction mode at runtime. When the mode changes,
     * the delegate is replaced by a cached emitter for the new mode.
     * 
     * @param mode transaction mode to be used with this object.
     * 
     * @throws TransactionModeNotSupportedException if current provider's emitter cannot 
     * support this mode.
     */
    public void setTransactionMode(int mode) throws TransactionModeNotSupportedException {  	
        
    	// The delegate is replaced only when the mode really changes. The new emitter comes from
    	// the shared cache and is not created fresh.
    	if (currentTAMode != mode){
    		currentTAMode = mode;
    		this.emitterDelegate = getEmitter(this.factoryName, currentTAMode, currentSynchMode);
    	}       
    }
    
    /**
     * Get this emitter object's current transaction mode.
     * 
     * @return the transaction mode of the delegate emitter.
     */
    public int getTransactionMode(){ 
    	// This returns the delegate's mode, not currentTAMode. It throws NullPointerException
    	// after close().
    	return this.emitterDelegate.getTransactionMode();
    }
    
    /**
     * Get this emitter objects current synchronization mode.
     * 
     * @return the synchronization mode of the delegate emitter.
     */
    public int getSynchronizationMode(){ 
    	return this.emitterDelegate.getSynchronizationMode();
    }
    
    /**
     * Update this current synchronization mode at runtime. When the mode changes,
     * the delegate is replaced by a cached emitter for the new mode.
     * 
     * @param mode the synchronization mode to be used with this object.
     * 
     * @throws EmitterException when mode does not reflect a valid state.
     */
    public void setSynchronizationMode(int mode) throws EmitterException{
    	
    	if (currentSynchMode != mode){
    		currentSynchMode = mode;
    		this.emitterDelegate = getEmitter(this.factoryName, currentTAMode, currentSynchMode);
        }
    }


    public ComponentMetaData getMetaData() {
        return this.emitterDelegate.getMetaData();
    }

    public ComponentMetaData getFilterMetaData() throws FilterException {
        return this.emitterDelegate.getFilterMetaData();
    }

    /**
     * Releases the delegate emitter of this object.
     */
    public void close() throws EventsException {
        // Only the reference is cleared. The emitter stays in the static cache and can be reused
        // by other instances.
        this.emitterDelegate = null;
    }

    /**
     * Asks the delegate emitter whether the given synchronization mode is supported.
     */
    public boolean isSynchronizationModeSupported(int smode){ 
        return this.emitterDelegate.isSynchronizationModeSupported(smode);
    }
    

    /**
     * Get the current ECS ID within this emitter.
     * 
     * @return the current ECS ID.
     */
    public String getCurrentEcsID(){
        return this.currentEcsID;
    }

    /**
     * Set the current ECS ID within this emitter.
     * 
     * @param newCurEcsID the new current ECS ID to be set.
     * 
     */
    public void setTempCurrentEcsID(String newCurEcsID){
        this.currentEcsID = newCurEcsID;
    }
    
    /**
     * Get the parent ECS ID within this emitter.
     * 
     * @return the parent ECS ID.
     */
    public String getParentEcsID(){
        return this.parentEcsID;
    }

    /**
     * Set the parent ECS ID within this emitter.
     * 
     * @param newParEcsID the new parent ECS ID to be set.
     * 
     */
    public void setTempParentEcsID(String newParEcsID){
        this.parentEcsID = newParEcsID;
    }
    
    /**
     * End the ECS nested sphere up to and including the ID 
     * passed in. Refresh the current and the parent nested
     * sphere ID.
     *
     * @param ecsID the ID of nested ECS to be released  
     * 
     */

    public void releaseAndEndECS(String ecsID){
        String methodName = "releaseAndEndECS";

        logger.logp(Level.FINE,logClassName,methodName,"entry");
        
        // Ends the given sphere, then reads the current and parent IDs again, so that later events
        // carry the correlation state left after it ended.
        this._correlControler.endCorrelationSphere(ecsID);
        
        this.setTempCurrentEcsID(this._correlControler.getCurrentSphereID());
        
        this.setTempParentEcsID(this._correlControler.getParentSphereID());
               
        logger.logp(Level.FINE,logClassName,methodName,"exit");
    }
    
    /**
     * Create a user data CommonBaseEvent for the current ECS and send it.
     * All the key-value pairs are mapped into the extended data elements
     * of the CBE; each invocation creates and sends one CommonBaseEvent.
     * 
     * @param properties the key-value pairs to be added to the Common Base Event.
     */
    
    public synchronized void addUserDataEvent(Properties properties){
        String methodName = "addUserDataEvent";
        logger.logp(Level.FINE,logClassName,methodName,"entry");

        CommonBaseEvent event = null;
        EventFactory eventFactory = EventContentMediator.getEventFactory();
        // The event name is "ECS:" followed by the text of the user data event type.
        StringBuffer eventNameBuffer = new StringBuffer("ECS:");
        String eventTypeString = GeneralEventType.USER_DATA_EVENT.toString();
        eventNameBuffer.append(eventTypeString);
        String eventName = eventNameBuffer.toString();
        event = this.createCommonBaseEvent(eventName);
        
        // A null or empty Properties still sends an event, just with no extended data. Keys come
        // from propertyNames, so defaults in the Properties are included.
        if((null != properties)&&!properties.isEmpty()){
            Enumeration propertyKeys = properties.propertyNames();
            while (propertyKeys.hasMoreElements()){
                String key =(String) propertyKeys.nextElement();
                String value = properties.getProperty(key);
                event.addExtendedDataElement(key, value);
            }
        }
        
        ComponentIdentification compID = eventFactory.createComponentIdentification();
        // For J2EE application the following constant is fixed.
        compID.setSubComponent("J2EE_Application");
        event.setSourceComponentId(compID);
        
        Situation situation = event.getSituation();

        situation.setCategoryName("ReportSituation");
        situation.setReportSituation("EXTERNAL", "STATUS");
        
        // A send failure is turned into the unchecked EventEmissionException, because this method
        // declares no checked exceptions.
        try {
            this.sendEvent(event);
        } catch (EventsException e) {    
            FFDCFilter.processException(e, "com.ibm.ws.events.sop.EventHelper.createEvent", "473", new Object[]{event, this.emitterDelegate});
            String msg = MSG_HELPER.getMessage("event.exception", e.toString());
            throw new EventEmissionException(msg, e);
        }
         
         logger.logp(Level.FINE,logClassName,methodName,"exit");
    }
    
    
    /**
     * Create a minimal version of the CBE, populated with a situation.
     * @param eventName of the CommonBaseEvent.
     * @return CommonBaseEvent
     */

    public CommonBaseEvent createCommonBaseEvent(String eventName){
        String methodName = "createCommonBaseEvent";
        logger.logp(Level.FINE,logClassName,methodName,"entry");
        CommonBaseEvent event = EventContentMediator.getCBEWithSituation(eventName);   
        logger.logp(Level.FINE,logClassName,methodName,"exit");
        return event;
    }

    // The Emitter Cache - there is an Emitter for each transaction and
    // synchronization mode per JNDI reference.

    /**
     * Get an EmitterFactory for the passed-in JNDI name. The factory is looked up
     * in JNDI on first use and cached afterwards.
     */

    private static synchronized EmitterFactory getEmitterFactory( final String jndiName){
        
        EmitterFactory myEmitterFactory = null;
        final Context  myContext;
        String methodName = "getEmitterFactory";
        logger.logp(Level.FINE,logClassName,methodName,"entry");

        if (factoryMap == null) {
              factoryMap = new HashMap();
            } else
        {
            myEmitterFactory = (EmitterFactory) factoryMap.get(jndiName);
        }
        
        if (myEmitterFactory == null) {
            try{
                myContext = CorrelationControler.getContext();

            // The lookup runs privileged, so the caller's own permissions do not limit it. Lookup
            // failures become EmitterFactoryCreationException, which escapes doPrivileged
            // unchanged.
            myEmitterFactory = (EmitterFactory)AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {

                try {
                       // use privileged action so no security is taken into account
                    return  (EmitterFactory) myContext.lookup(jndiName);
                
                } catch (NameNotFoundException nnfe) {

                    FFDCFilter.processException(nnfe, "com.ibm.websphere.cem.ECSEmitter.ECSEmitter", "74", new Object[0]);                
                    logger.logp(Level.WARNING, logClassName, methodName, "emitter.factory.notfound");   
                    String msg = MSG_HELPER.getMessage("emitter.factory.notfound", nnfe.toString());
                    throw new EmitterFactoryCreationException(msg, nnfe);
                } catch (NamingException ne) {
                    FFDCFilter.processException(ne, "com.ibm.websphere.cem.ECSEmitter.ECSEmitter", "88", new Object[0]);
                    logger.logp(Level.WARNING, logClassName, methodName, "emitter.jndi.exception");
                    String msg = MSG_HELPER.getMessage("emitter.jndi.exception", ne.toString());
                    throw new EmitterFactoryCreationException(msg, ne); 
                } catch (ClassCastException cce) {
                    
                    FFDCFilter.processException(cce, "com.ibm.websphere.cem.ECSEmitter.ECSEmitter", "100", new Object[0]);
                    logger.logp(Level.WARNING, logClassName, methodName, "emitter.factory.incorrect");
                    String msg = MSG_HELPER.getMessage("emitter.factory.incorrect", cce.toString());
                    throw new EmitterFactoryCreationException(msg, cce);
                }
             }
            });
            
                // A lookup that returns null is reported as an error and is not stored, so nothing
                // is cached unless it is a usable factory.
                if (null == myEmitterFactory) {
                    logger.logp(Level.WARNING, logClassName, methodName, "emitter.factory.no.value");
                    String msg = MSG_HELPER.getMessage("emitter.factory.no.value");
                    throw new EmitterFactoryCreationException(msg);
                } else {
                
                    factoryMap.put(jndiName, myEmitterFactory);
                }

                
            } catch (NoContextException nce) {
               FFDCFilter.processException(nce, "com.ibm.websphere.cem.ECSEmitter.ECSEmitter", "88", new Object[0]);
                logger.logp(Level.WARNING, logClassName, methodName, "emitter.jndi.exception");
                String msg = MSG_HELPER.getMessage("emitter.jndi.exception", nce.toString());
                throw new EmitterFactoryCreationException(msg, nce); 

           }
        }

        
        logger.logp(Level.FINE,logClassName,methodName,"exit");

        return myEmitterFactory;
        
    }
    
    /**
     * Evicts the cached emitter for this factory and mode pair and builds a new one. It is used
     * after a send fails with an EventsException, so the retry does not reuse a possibly broken
     * emitter.
     */
    private static Emitter refreshEmitter(String factory, int taMode, int synchMode) {
        
        Emitter resultEmitter = null;
        String emitterID = factory + ":" + Integer.toString(taMode) + ":" + Integer.toString(synchMode);
        // Taking the class lock, as getEmitter does, keeps other callers from reading or changing
        // the cache between the removal and the re-creation.
        synchronized (ECSEmitter.class) {
            
        //  But don't let anybody in until we get one back
            
        //  remove the current emitter object from  cache
        emitterMap.remove(emitterID);
            
        //  Go again - this should always create a new instance. Leave everything in a synchronized
        //  state -- the getEmitter status will be redundant - but simpler logic all around.
        resultEmitter = ECSEmitter.getEmitter(factory, taMode, synchMode);
            
        }
        return resultEmitter;
    }

/**
 * Cache key example: "jms/EF:12:2" for factory "jms/EF", transaction mode 12 and synchronization
 * mode 2. With a null factory name the lookup uses the default factory, but the key still starts
 * with "null". Both forms can exist side by side for the same factory.
 */
private static synchronized Emitter getEmitter( String passedFactoryName, int taMode, int synchMode){
        
        String methodName = "getEmitter";
    //  If the factory is null, we'll use the default one of course!
        String factoryName = "com/ibm/events/configuration/emitter/Default";
        Emitter returnEmitter = null;
        if (passedFactoryName!= null) {
            factoryName=passedFactoryName;
        }

        EmitterFactory myEmitterFactory = ECSEmitter.getEmitterFactory(factoryName);
        // The key is built from passedFactoryName and not from the resolved factoryName. This
        // keeps the key in step with refreshEmitter, which builds it the same way. Changing only
        // one of the two would make refreshEmitter evict the wrong entry.
        String emitterID = passedFactoryName + ":" + Integer.toString(taMode) + ":" + Integer.toString(synchMode);


        // The map is created lazily under the class lock, which refreshEmitter takes as well. It
        // must not run before the first getEmitter call has created the map.
        if (emitterMap == null) {
              emitterMap = new HashMap();
            } else
        {
              returnEmitter = (Emitter) emitterMap.get(emitterID);
        }
        
        if (returnEmitter == null) {
            logger.logp(Level.FINE,logClassName,methodName,"Didn't find emitter in cache for the emitterID "+emitterID +". Creating a CEI emitter ...");

            //   couldn't find emitter, so create one
            try{
              
                // A newly created emitter is cached only after both modes have been set. When
                // creation fails, nothing is cached and EmitterCreationException is thrown.
                returnEmitter = myEmitterFactory.getEmitter();
                returnEmitter.setTransactionMode(taMode);
                returnEmitter.setSynchronizationMode(synchMode);
            } catch (EmitterException ee) {
                FFDCFilter.processException(ee, "com.ibm.websphere.cem.ECSEmitter.ECSEmitter", "119", new Object[]{myEmitterFactory});
                logger.logp(Level.WARNING, logClassName, methodName, "emitter.exception");
                String msg = MSG_HELPER.getMessage("emitter.exception", ee.toString());
                
                
                throw new EmitterCreationException(msg, ee); 
            }  catch (EventsException ce) {
                FFDCFilter.processException(ce, "com.ibm.websphere.cem.ECSEmitter.ECSEmitter", "130", new Object[]{myEmitterFactory});
                logger.logp(Level.WARNING, logClassName, methodName, "emitter.execption");
                String msg = MSG_HELPER.getMessage("emitter.exception", ce.toString());
                
                
                throw new EmitterCreationException(msg, ce); 
            }
            emitterMap.put(emitterID, returnEmitter);
            logger.logp(Level.FINE,logClassName,methodName,"Cached an emitter into cache with emitterID "+emitterID);
        }
        
        return returnEmitter;
    }


    /**
     * Push and pop act only when the session work area is a UserWorkAreaServerImpl. Any other work
     * area is left untouched.
     */
    private void suspendWA() {
           // The work area is looked up lazily and kept once found. While it is still null, each
           // call looks it up again.
           if (_wbiSessionWorkArea == null)
         _wbiSessionWorkArea = WBISessionManager.getInstance().userWorkArea;

           if (_wbiSessionWorkArea != null && _wbiSessionWorkArea instanceof UserWorkAreaServerImpl) {

           ((UserWorkAreaServerImpl) _wbiSessionWorkArea).push();

        }
    }
    
    private void resumeWA() {
        if (_wbiSessionWorkArea == null)
         _wbiSessionWorkArea = WBISessionManager.getInstance().userWorkArea;

           if (_wbiSessionWorkArea != null && _wbiSessionWorkArea instanceof UserWorkAreaServerImpl) {

           ((UserWorkAreaServerImpl) _wbiSessionWorkArea).pop();

        }
    }
    
    
    private UserWorkArea _wbiSessionWorkArea = null;


		/**
		 * True when no correlation sphere is current. It asks the controller directly instead of
		 * reading the cached currentEcsID.
		 */
		public boolean hasNoCorrelationData() {
			return (_correlControler.getCurrentSphereID() == null) ;
		}

   /**
    * Sends one event or an array in a transaction started here, so that delivery through a
    * synchronization mode 1 emitter has a transaction when the caller has none. The payload type
    * picks the call: a CommonBaseEvent[] goes through sendEvents, anything else is cast to
    * CommonBaseEvent.
    */
   private Object sendWithNewTx(final Emitter oldEmitter, final Object cbe, final int synchMode) throws EventsException, PrivilegedActionException{
	   String methodName="sendWithNewTx";
	    
	   Object result=null;
	   final boolean isArray=(cbe instanceof CommonBaseEvent[]); 
	   logger.logp(Level.FINE, logClassName, methodName, "Using UOW manager to complete a unit of work to asynchronously send event in new transaction to CEI server");
	   if (isArray) {
	       logger.logp(Level.FINE, logClassName, methodName, "ESCEmitter will send a CBE Array to CEI server");
	   } else {
	       logger.logp(Level.FINE, logClassName, methodName, "ESCEmitter will send one CBE Array to CEI server");
	   }
	   
	    try {
	     Context initialContext = CorrelationControler.getContext();
	        
	           // Make a javax lookup to EHI
	        ExtensionHelper extHelper = (ExtensionHelper)initialContext.lookup("services:websphere/ExtensionHelper");
	       
	        //Retrieve and configure Transaction Control
	        TransactionControl tranControl = extHelper.getTransactionControl();
	               
	        TxHandle txHandle = null;
	        try {

	          // start the new transaction.   
	          txHandle = tranControl.preinvoke(true,false);    
           
	          // A PrivilegedActionException from this block is not wrapped here. It is rethrown to
	          // the caller, whose retry logic depends on seeing it unwrapped.
	          result=AccessController.doPrivileged(new PrivilegedExceptionAction() {
	            public Object run() throws EventsException {
	                Object result=null;
	                // An emitter in transaction mode 11 is swapped for a fresh mode 10 emitter
	                // from the cache. The swap evicts and replaces the cached entry for that
	                // factory, mode 10 and this synchronization mode.
	                if (oldEmitter.getTransactionMode()==11) {
	                   
                    Emitter newEmitter=refreshEmitter(localJndiName, 10, synchMode);
                    result=(isArray)?
                           newEmitter.sendEvents((CommonBaseEvent[]) cbe):
                           newEmitter.sendEvent((CommonBaseEvent) cbe);
	                } else {
	                    result=(isArray)?
	                            oldEmitter.sendEvents((CommonBaseEvent[]) cbe):
	                            oldEmitter.sendEvent((CommonBaseEvent) cbe);
	                }
	                return result;
	            }
	          });
	             
	     } finally {
	            // commit the transaction
	            tranControl.postinvoke(txHandle);
	        }
	    } catch (NotSupportedException e) {
	           throw new EventsException(e);
	       } catch (InvalidTransactionException e) {
	           throw new EventsException(e);
	       } catch (InconsistentTransactionException  e) {
               throw new EventsException(e);
           } catch (NamingException  e) {
               throw new EventsException(e);
           } catch (SystemException  e) {
               throw new EventsException(e);
           } catch(PrivilegedActionException e1) {
               throw e1;
           }
	       return result;
      }

   
   /**
    * Gets the server subject. A security failure is logged and raised again as a RuntimeException,
    * so callers inside privileged actions do not need to declare it.
    */
   private Subject getSubject() {
       try {
			return ContextManagerFactory.getInstance().getServerSubject();
		   } catch (WSSecurityException se) {

		   	FFDCFilter.processException(se, "com.ibm.websphere.cem.ECSEmitter.sendEvent()", "1126", this);
		   	logger.logp(Level.WARNING, logClassName, "sendEvent()", MSG_HELPER.getMessage("unexpected.runtime.exception",se.toString()));
		   	throw new RuntimeException(se);
		   }
   }

}
