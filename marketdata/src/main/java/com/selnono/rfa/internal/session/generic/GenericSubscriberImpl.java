/*
 * Subscriber front end called by application threads. Each call builds a request message and
 * queues it to a GenericSubscriberEventSourceHandler, which does the routing from its own request
 * queue. subscribe returns its handle before the open request is processed, and events for it
 * later arrive on the caller's event queue. Because unsubscribe marks the handle inactive on the
 * calling thread, the handler can skip an open request that is still queued.
 */
package com.selnono.rfa.internal.session.generic;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.StandardPrincipalIdentity;
import com.selnono.rfa.internal.common.EventQueueImpl;
import com.selnono.rfa.internal.common.EventQueueInt;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.SubHandleImpl;
import com.selnono.rfa.internal.session.EventSourceImpl;
import com.selnono.rfa.internal.session.SessionImpl;
import com.selnono.rfa.internal.session.md.SubOpenReqMsg;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseAllReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseReqMsg;
import com.selnono.rfa.session.GenericSub;
import com.selnono.rfa.session.GenericSubscriber;
import com.selnono.rfa.session.GenericSubscriberInterestSpec;

public class GenericSubscriberImpl
    extends EventSourceImpl
    implements GenericSubscriber
{
    public GenericSubscriberImpl(String name
             ,boolean wantCompletionEvents
             ,StandardPrincipalIdentity principal
             ,SessionImpl session)
    {
        super(name, principal, session);

        _eventSourceHandler = new GenericSubscriberEventSourceHandler(name, session, this, wantCompletionEvents);
    }

    public Handle subscribe(EventQueue eventQueue
                           ,GenericSub sub
                           ,Client client
                           ,Object closure)
    {
        // The handle holds the queue, client, closure, this event source and a clone of the
        // subscription. The event queue must be an EventQueueInt, and for send an EventQueueImpl,
        // or the casts fail.
        HandleInt handle = new SubHandleImpl();
        handle.setEventQueueInt((EventQueueInt)eventQueue);
        handle.setClient(client);
        handle.setClosure(closure);
        handle.setEventSource(this);
        handle.setWantsCompletionEvents(_eventSourceHandler.wantsCompletionEvents());
        handle.setInterestSpec((GenericSub)sub.clone());
        OpenReqMsg orm = new SubOpenReqMsg(handle, _principal);
        orm.setLastRequest(true);

        orm.send(_eventSourceHandler.getRequestQueue(), (EventQueueImpl)eventQueue, client, closure);
        return handle;
    }

   /**
    * Deactivates the handle before the close request is queued. An open request not yet processed
    * is then dropped by the handler, while one already processed is closed through its watchlist
    * entry.
    */
   public void unsubscribe(Handle handle)
   {
        ((HandleInt)handle).setInactive(true);
        SubCloseReqMsg crm = new SubCloseReqMsg(handle);
        crm.send(_eventSourceHandler.getRequestQueue(), null, null, null);
    }

   public void unsubscribeAll()
   {
       // The pending state is set on the caller's thread before the close-all request is queued;
       // the handler reports it as handled once the watchlist is emptied.
       _eventSourceHandler.processUnsubscribeAllPending();
       SubCloseAllReqMsg cram = new SubCloseAllReqMsg(this);

       cram.send(_eventSourceHandler.getRequestQueue(), null, null, null);
   }

   public Handle registerClient(EventQueue eventQueue
                              ,GenericSubscriberInterestSpec interestSpec
                              ,Client client
                              ,Object closure)
   {
       return registerClientForInterestSpec(eventQueue, interestSpec, client, closure);
   }

// Begin of EventSource Interface
    public int getEventSourceType()
    {
        return 102;
    }

// End of EventSource Interface
}
