/*
 * Publisher front end that application threads call. Each publication is cloned, wrapped in a
 * PubSubmitMsg with a fresh ID, and queued to a GenericPublisherEventSourceHandler, which does the
 * sending from its own request queue. The constructor builds that handler and immediately sends
 * its session-init interest spec.
 */
package com.selnono.rfa.internal.session.generic;

import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.StandardPrincipalIdentity;
import com.selnono.rfa.internal.session.EventSourceImpl;
import com.selnono.rfa.internal.session.PubIdGenerator;
import com.selnono.rfa.internal.session.PublisherEventSourceHandler;
import com.selnono.rfa.internal.session.SessionImpl;
import com.selnono.rfa.internal.session.msg.PubSubmitMsg;
import com.selnono.rfa.session.GenericPub;
import com.selnono.rfa.session.GenericPublisher;
import com.selnono.rfa.session.GenericPublisherInterestSpec;
import com.selnono.rfa.session.Publication;

public class GenericPublisherImpl
    extends EventSourceImpl
    implements GenericPublisher
{

    public GenericPublisherImpl(String name
             ,boolean wantCompletionEvents
             ,StandardPrincipalIdentity principal
             ,SessionImpl session)
    {
        super(name, principal, session);

        _eventSourceHandler = new GenericPublisherEventSourceHandler(name, session, this, wantCompletionEvents);
        ((PublisherEventSourceHandler)_eventSourceHandler).sendSessionInitInterestSpec();
    }

    /**
     * Returns the new publication ID at once, before anything is sent; the same ID is what a
     * PubErrorEventMsg carries if this publication later fails.
     */
    public long publish(GenericPub pub)
    {
        Publication clone = (Publication)pub.clone();
        PubSubmitMsg msg = new PubSubmitMsg(Message.PUB_SUBMIT_MSG, clone, _principal);
        long pubid = PubIdGenerator.getNextLongId();
        msg.setPubId(pubid);

        msg.send(_eventSourceHandler.getRequestQueue(), null, null, null);
        return pubid;
    }

    public Handle registerClient(EventQueue eventQueue
                                ,GenericPublisherInterestSpec interestSpec
                                ,Client client
                                ,Object closure)
    {
        return registerClientForInterestSpec(eventQueue, interestSpec, client, closure);
    }

    // Begin of EventSource Interface
    public int getEventSourceType()
    {
        return 105;
    }

    // End of EventSource Interface

}
