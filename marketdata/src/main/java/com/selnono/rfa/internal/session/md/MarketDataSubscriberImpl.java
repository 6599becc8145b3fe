package com.selnono.rfa.internal.session.md;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.InterestSpec;
import com.selnono.rfa.common.StandardPrincipalIdentity;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.EventQueueImpl;
import com.selnono.rfa.internal.common.EventQueueInt;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.SubHandleImpl;
import com.selnono.rfa.internal.session.EventSourceImpl;
import com.selnono.rfa.internal.session.SessionImpl;
import com.selnono.rfa.internal.session.msg.SubCloseAllReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseReqMsg;
import com.selnono.rfa.res.SessionKeys;
import com.selnono.rfa.session.MarketDataItemSub;
import com.selnono.rfa.session.MarketDataSub;
import com.selnono.rfa.session.MarketDataSubscriber;
import com.selnono.rfa.session.TimerIntSpec;

/**
 * This is the subscriber the application calls. Requests become messages that are queued to
 * MarketDataSubscriberEventSourceHandler and handled there.
 */
public class MarketDataSubscriberImpl extends EventSourceImpl implements MarketDataSubscriber
{
    /**
     * Constructor for internal use.
     *
     * @param registryCategory <code>String</code> containing the qualified name of
     *                          the RFA interfaces for which the <code>Subscriber</code> will
     *                          be creating Handles.
     * @param sessionImpl  <code>SessionImpl</code> containing the internal session implementation.
     */
    public MarketDataSubscriberImpl(String registryCategory, 
                              boolean isCompletionEventEnabled, 
                              StandardPrincipalIdentity principal, 
                              SessionImpl sessionImpl
                              )                    
    {
        super(registryCategory, principal, sessionImpl); 
    
        _eventSourceHandler = new MarketDataSubscriberEventSourceHandler(registryCategory, sessionImpl, this, isCompletionEventEnabled); 
    }
    
    /**
     * Opens an interest in a market data subscription stream.
     *
     * @param eventQueue
     *            <code>EventQueue</code> object that this
     *            <code>EventSource</code> should use to queue events.
     * @param interestSpecInt
     *            <code>MarketDataSub</code> object containing the subscription.
     * @param client
     *            <code>Client</code> object to use for client callbacks
     * @param closure
     *            <code>Object</code> reference to an object to be used by the
     *            Application in completion events.
     *
     * @return <code>Handle</code> containing a Subscriber stream Handle (Handle).
     */
    @Override
    public Handle subscribe(EventQueue eventQueue, MarketDataSub interestSpecInt, Client client, Object closure) throws CloneNotSupportedException              
    {        
        // The handle is fully set up before the request is queued, so the handler sees its queue,
        // client, closure and spec.
        HandleInt subHandle = new SubHandleImpl();
        subHandle.setEventQueueInt((EventQueueInt)eventQueue);
        subHandle.setClient(client);
        subHandle.setClosure(closure);
        subHandle.setEventSource(this);
        subHandle.setWantsCompletionEvents(_eventSourceHandler.wantsCompletionEvents());
        // A clone is stored, so the handle does not hold the caller's own spec object.
        subHandle.setInterestSpec((MarketDataSub)interestSpecInt.clone());
       
        RequestMessage subOpenReq = null;
    
        switch (interestSpecInt.getInterestSpecType())
        {
            // Type 106 becomes a dictionary request and skips the name checks. Every other type
            // becomes a SubOpenReqMsg.
            case 106:
                subOpenReq =  new DictReqMsg(subHandle);
                break;
            default:
                subOpenReq =  new SubOpenReqMsg(subHandle, _principal);
                // Names are checked on the caller's thread, so a bad request throws before
                // anything is queued.
                if ((((SubOpenReqMsg)subOpenReq).getItemName() == null || 
                     ((SubOpenReqMsg)subOpenReq).getItemName().length() == 0) ||
                    (((SubOpenReqMsg)subOpenReq).getServiceName() == null || 
                     ((SubOpenReqMsg)subOpenReq).getServiceName().length() == 0))
                {
                    throw new IllegalArgumentException(SessionKeys.INVALID_SUBJECT_ITEM.format());                                        
                }                
                break;
        }
    
        /* Send SubcriptionOpenMsg */       
        subOpenReq.send(_eventSourceHandler.getRequestQueue(), (EventQueueImpl)eventQueue, client, closure);
        // The handle comes back before the open is processed. If it is no longer active when the
        // handler reaches the request, the request is dropped.
        return (Handle)subHandle;
    }

    /**
     * Creates a market data client subscription stream with the caller provided 
     * interest specification synchronously and dispatches a single response.
     * This interface provides an easy way for read only synchronous
     * market data subscription. 
     *
     * @param interestSpecInt  <code>MarketDataSub</code> object containing the subscription.
     * @param client    <code>Client</code> object to use for client callbacks
     * @param closure  <code>Object</code> reference to an object to be used by the
     *                              Application in completion events.
     * @return <code>boolean</code> true if a response was received.
     */
    @Override
    public synchronized boolean subscribeSync(MarketDataSub interestSpecInt, Client client, Object closure) throws CloneNotSupportedException
    {
        // The method is synchronized, so sync subscribes on one subscriber run one at a time. The
        // spec must be a MarketDataItemSub, and it gets the same name checks as subscribe.
        MarketDataItemSub subInt = (MarketDataItemSub) interestSpecInt;
        if (subInt.getItemName() ==  null || subInt.getItemName().length() == 0 ||
             subInt.getServiceName() ==  null || subInt.getServiceName().length() == 0 ) 
         {   
            throw new IllegalArgumentException(SessionKeys.INVALID_SUBJECT_ITEM.format());
         }      
        // A private queue keeps the sync response off the application's own queues.
        EventQueue queue = EventQueue.create("EventQueue for subscribeSync()");
        
        MarketDataSubscribeSyncClient mwSubSyncClient = new MarketDataSubscribeSyncClient(client);

        Handle handle = subscribe(queue, interestSpecInt, (Client)mwSubSyncClient, closure);

        if (handle == null) {        
            return false;
        }
                
        // This dispatches the private queue until the wrapper client sees a response; false means
        // none was received.
        boolean rc = mwSubSyncClient.dispatchUntilResponse(queue);
        
        if (!rc) {
            unsubscribe(handle);
            queue.deactivate();
            queue.destroy();
            return false;
        }

        /* Close the subscription after a response message received. */
        unsubscribe(handle);

        /* Deactivate and destroy the temporary event queue. */
        queue.deactivate();
        queue.destroy();
            
        return true;
    
    }


    /**
     * Closes a stream and unsubscribe interest.
     *
     * @param handle
     *            a specific Handle representing a stream.
     */
    @Override
    public void unsubscribe(Handle handle)
    {
        // A null handle is ignored. Otherwise the close is queued and handled later, where an
        // unknown handle is also ignored.
        if(handle == null) return;
        SubCloseReqMsg subCloseReq = new SubCloseReqMsg(handle);
        subCloseReq.send(_eventSourceHandler.getRequestQueue(), null, null, null);
    }


    /**
     * Closes all streams and unsubscribes all interests.
     */
    @Override
    public void unsubscribeAll()
    {
        // Pending is marked before the close-all is queued. The handler replies through
        // processUnsubscribeAllHandled once it processes the message.
        _eventSourceHandler.processUnsubscribeAllPending();
        SubCloseAllReqMsg subCloseAll = new SubCloseAllReqMsg(this); 
        subCloseAll.send(_eventSourceHandler.getRequestQueue(), null, null, null);
    }
    
    @Override
    public Handle registerClient(EventQueue eventQueue, InterestSpec interestSpec, Client client, Object closure) {
        
        if (interestSpec == null) {
            throw new IllegalArgumentException(SessionKeys.INTEREST_SPEC_NOT_SET.format());
        }
        
        Handle handle;  
        
        // Only types 109 and 150 are accepted. Any other type throws IllegalArgumentException
        // naming the spec and its type.
        switch (interestSpec.getInterestSpecType())
        {
            case 109: 
                handle = registerClientForInterestSpec(eventQueue, interestSpec, client, closure);
                break;                                                
            case 150: 
                handle = _session.registerTimer(this, eventQueue, (TimerIntSpec)interestSpec, client, closure);
                break;
            default:  
                   throw new IllegalArgumentException(SessionKeys.INVALID_INTEREST_SPEC
                       .format(
                          EnumToString.toString(interestSpec), interestSpec.getInterestSpecType()));
        }           
          
        return handle;
    }
    
    
    /* Event source types. */
    @Override
    public int getEventSourceType() { 
        return 101; 
    }      
    
}
