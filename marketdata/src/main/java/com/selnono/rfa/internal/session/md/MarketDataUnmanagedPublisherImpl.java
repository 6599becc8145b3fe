package com.selnono.rfa.internal.session.md;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.InterestSpec;
import com.selnono.rfa.common.StandardPrincipalIdentity;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.session.EventSourceImpl;
import com.selnono.rfa.internal.session.PubIdGenerator;
import com.selnono.rfa.internal.session.PublisherEventSourceHandler;
import com.selnono.rfa.internal.session.SessionImpl;
import com.selnono.rfa.res.SessionKeys;
import com.selnono.rfa.session.MarketDataUnmanagedItemPub;
import com.selnono.rfa.session.MarketDataUnmanagedPub;
import com.selnono.rfa.session.MarketDataUnmanagedPublisher;
import com.selnono.rfa.session.TimerIntSpec;

/**
 * Client-facing unmanaged publisher. Each publish is turned into a submit message on the event
 * source handler's request queue.
 */
public class MarketDataUnmanagedPublisherImpl extends EventSourceImpl implements MarketDataUnmanagedPublisher
{
    public MarketDataUnmanagedPublisherImpl(String name, boolean wantCompletionEvents, StandardPrincipalIdentity principal, SessionImpl session)
    {
        super(name, principal, session);
        _eventSourceHandler = new MarketDataUnManagedPublisherEventSourceHandler(name, session, this, wantCompletionEvents);
        ((PublisherEventSourceHandler)_eventSourceHandler).sendSessionInitInterestSpec();
    }

    public long publish(MarketDataUnmanagedPub publication)
    {
    	MarketDataUnmanagedItemPub umpub = (MarketDataUnmanagedItemPub)publication;
        // A clone of the publication is queued, not the caller's object.
        MarketDataUnmanagedPub unmanagedPublication = (MarketDataUnmanagedPub)umpub.clone();
        MarketDataPubSubmitMsg submitMsg = new MarketDataPubSubmitMsg(unmanagedPublication, _principal);
        // The id is set on the message before it is queued, because error events for this
        // publication carry it. The caller gets it back at once; failures arrive later as events.
        long pubid = PubIdGenerator.getNextLongId();
        submitMsg.setPubId(pubid);
        submitMsg.send(_eventSourceHandler.getRequestQueue(), null, null, null);
        return pubid;
    }

    /**
     * Registers a client for an unmanaged publisher interest spec or a timer.
     *
     * @param queue
     *          the EventQueue events are delivered to
     * @param intSpec
     *          must not be null; an unmanaged publisher interest spec or a timer interest spec
     * @param client
     *          the Client callback interface to invoke when an event is available
     * @param closure
     *          an arbitrary object returned when an event is available
     * @return
     *          The Handle object that is associated with this registration
     */
    public Handle registerClient(EventQueue queue, InterestSpec intSpec, Client client, Object closure)
    {
        if (intSpec == null)
        {
            String err = SessionKeys.INTEREST_SPEC_NOT_SET.format();
            throw new IllegalArgumentException(err);
        }

        // Only types 111 and 150 are accepted; anything else throws IllegalArgumentException.
        switch (intSpec.getInterestSpecType())
        {
            case 111: // unmanaged publisher
                return registerClientForInterestSpec(queue, intSpec, client, closure);
            case 150: // timer
                return _session.registerTimer(this, queue, (TimerIntSpec) intSpec, client, closure);
            default:
                String type = EnumToString.toString(intSpec);
                String err = SessionKeys.INVALID_INTEREST_SPEC.format(type, intSpec.getInterestSpecType());
                throw new IllegalArgumentException(err);
       }
    }

    public int getEventSourceType()
    {
        return 104;
    }
}
