package com.selnono.rfa.internal.session.md;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.InterestSpec;
import com.selnono.rfa.common.Status;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.SubHandleImpl;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.session.EventSourceHandler;
import com.selnono.rfa.internal.session.RouteableWatchlistEntry;
import com.selnono.rfa.internal.session.SessionImpl;
import com.selnono.rfa.internal.session.WatchlistEntry;
import com.selnono.rfa.internal.session.msg.InterestSpecCloseReqMsg;
import com.selnono.rfa.internal.session.msg.InterestSpecOpenReqMsg;
import com.selnono.rfa.internal.session.msg.ShutdownReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseAllReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseReqMsg;
import com.selnono.rfa.res.SessionKeys;
import com.selnono.rfa.session.MarketDataSubscriberInterestSpec;
import com.selnono.rfa.session.event.MarketDataItemStatus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The non-public MarketDataSubscriberEventSourceHandler class processes RFA Request Messages.
 *
 */
public class MarketDataSubscriberEventSourceHandler extends EventSourceHandler
{   
    /**
     * Class constructor.
     *
     * @param registryCategory  <code>String</code> containing the registry category.
     * @param subscriberImpl    <code>MarketDataSubscriberImpl</code> containing private /
     *                          protected Subscriber member data and methods of interest.
     */
    public MarketDataSubscriberEventSourceHandler(String registryCategory, SessionImpl sessionImpl, MarketDataSubscriberImpl subscriberImpl, boolean isCompletionEventEnabled)
    {
        // _watchlist is assigned only after super() returns. Nothing the base constructor runs may
        // use it.
        super(registryCategory, sessionImpl, subscriberImpl, isCompletionEventEnabled);
        // Sized from the session's initial watchlist size, to limit rehashing as subscriptions are
        // added.
        _watchlist = new HashMap<HandleInt, WatchlistEntry>(sessionImpl.getInitialWatchlistSize());
    }


    /**
     * Returns Handle count.
     *
     * @return <code>int</code> containing the count.
     */
    @Override
    public int getHandleCount()
    {
        // The base count plus one per watchlist entry. Dictionary requests count here too, since
        // they are kept in the same map.
        return super.getHandleCount() + _watchlist.size();
    }


    /**
     * Destructor method; all subscription closed.
     */
    @Override
    public void destroy()
    {
        // unsubscribe all
        processSubCloseAllReqMsg(new SubCloseAllReqMsg(_eventSource));
        // Every entry is closed and the close-all is sent before the base class is destroyed.
        super.destroy();
    }

    
    /**
     * Represents the SessionThread Request Message demultiplexer.
     *
     * @param msg   <code>RequestMessage</code> containing the RFA Request
     *              Message.
     */
    @Override
    public void processRequestMessage (RequestMessage msg)
    {
        // The trace string is only built when item tracing is on.
        if (_sessionImpl.getTraceItemMessages()) {
            Logger.log(_loggerInstance, SessionKeys.RECEIVED_MESSAGE, msg.toString());
}
        // Each case casts to the class that matches its message type. A code on the wrong class
        // throws ClassCastException.
        switch (msg.getMessageType())
        {
            // request messages
            case Message.SUB_OPEN_REQ_MSG :
                processSubOpenReqMsg((SubOpenReqMsg)msg);
                break;
            case Message.SUB_CLOSE_REQ_MSG :
                processSubCloseReqMsg((SubCloseReqMsg)msg);
                break;
            case Message.SUB_CLOSE_ALL_REQ_MSG :
                processSubCloseAllReqMsg((SubCloseAllReqMsg)msg);
                break;
            case Message.INTEREST_SPEC_OPEN_REQ_MSG :
                processInterestSpecOpenReqMsg((InterestSpecOpenReqMsg)msg);
                break;
            case Message.INTEREST_SPEC_CLOSE_REQ_MSG :
                processInterestSpecCloseReqMsg((InterestSpecCloseReqMsg)msg);
                break;
            case Message.DICT_REQ_MSG :
                /* for dictionary request clients */
                processDictReqMsg((DictReqMsg)msg);
                break;
            case Message.SHUTDOWN_REQ_MSG :
                // The shutdown response is sent in finally, so the requester is answered even when
                // destroy throws.
                try {
                    destroy();
                } finally {
                    _sessionImpl.sendShutdownRespMsg((ShutdownReqMsg)msg);
                }
                break;
            // Unknown types are logged and dropped, not thrown.
            default:
                // should not happen
                Logger.log(_loggerInstance, 
                           SessionKeys.INVALID_REQUEST_MESSAGE_TYPE, 
                           EnumToString.toString(msg));
        }
    }


    /**
     * Processes DICTIONARY_REQ message (for dictionary requests).
     *
     * @param dictReqMsg    <code>DictReqMsg</code> containing the internal
     *                      representation of the Dictionary Request
     *                      Message.
     */
    protected void processDictReqMsg(DictReqMsg dictReqMsg)
    {
        // A request whose handle is no longer active by the time it is processed is dropped
        // without a watchlist entry.
        if (dictReqMsg.getHandle().isActive() == false) return;
        
        /* Add Request to watchlist. */
        WatchlistEntry entry = _sessionImpl.dictHandler().createWatchlistEntry(dictReqMsg);
        // The entry is put in the watchlist before open(), so it can already be found by its
        // handle while it opens.
        _watchlist.put(dictReqMsg.getHandle(), entry);
        entry.open();
    }


    /**
     * Processes SubOpenReqMsg containing Subscription Request Message 
     *   and opens interest on the Subscription/Item stream.
     *
     * @param subOpenReqMsg <code>SubOpenReqMsg</code> containing the internal
     *                      representation of the RFA MarketData Subscription Request
     *                      Message.
     */
    /* In this method, the state of a subscription is represented on the Subscriber handle. */
    protected void processSubOpenReqMsg(SubOpenReqMsg subOpenReqMsg)
    {
        if (subOpenReqMsg.getHandle().isActive() == false) return;

        /* Enforce the InterestSpecType(OptItemInterest). */
        if (subOpenReqMsg.getHandle().getInterestSpec().getInterestSpecType() != 101) {
            String errMsg = SessionKeys.UNEXPECTED_INTERESTSPEC
                .format("ConnectionHandler.getNextRoute()", 
                        subOpenReqMsg.getHandle().getInterestSpec().getInterestSpecType());
            // A wrong interest spec type is thrown as a RuntimeException on this thread. It is not
            // reported to the client as an item status.
            throw new RuntimeException(errMsg);
        }
        
        /* Add Request to watchlist. */
        WatchlistEntry entry = _sessionImpl.getServiceHandler().createWatchlistEntry(subOpenReqMsg, this);
        // As with dictionary requests, the entry is stored before open().
        _watchlist.put(subOpenReqMsg.getHandle(), entry);
        entry.open();
    }


    /**
     * Processes INTEREST_SPEC_OPEN_REQ Message containing a Subscription Request Message.
     *
     * @param interestSpecOpenReqMsg <code>InterestSpecOpenReqMsg</code> containing the internal
     *                      representation of the RFA MarketData Subscription Request
     *                      Message.
     *
     *  In this method, the state of a directory subscription is represented on the Subscriber handle.
     *
     */
    protected void processInterestSpecOpenReqMsg(InterestSpecOpenReqMsg interestSpecOpenReqMsg)
    {
        
        HandleInt scHandle = interestSpecOpenReqMsg.getHandle();
        InterestSpec interestSpec = scHandle.getInterestSpec();
        
        /* Enforce the InterestSpecType. */
        if (interestSpec.getInterestSpecType() !=  109)
        {
            String errMsg = SessionKeys.RECEIVED_INVALID_INTERESTSPEC
                .format("MarketDataSubscriberEventSourceHandler.processInterestSpecOpenReqMsg()");
            throw new RuntimeException(errMsg);
        }
        MarketDataSubscriberInterestSpec subInt = (MarketDataSubscriberInterestSpec) interestSpec;
                       
        /* Add ServiceInterestClient to the service handler for service info updates */
        if (subInt.getMarketDataSvcInterest()) {
            // This goes before the generic processing, because addSvcInterestClient at once
            // replays the current service and group state to the client.
            _sessionImpl.getServiceHandler().addSvcInterestClient(scHandle, interestSpecOpenReqMsg);
        }
            
        // Connection and entitlements interest are handled by the base class using the flags from
        // the spec.
        processInterestSpecOpenReqMsg(interestSpecOpenReqMsg, subInt.getConnectionInterest(), subInt.getEntitlementsInterest());
    }

  
    /**
     * Processes SubCloseReqMsg containing a Subscription Close Request Message,
     * and end interest on the stream.
     *
     * @param subCloseReqMsg        <code>SubCloseReqMsg</code> containing the
     *                              internal representation of the RFA MarketData
     *                              Subscription Close Request Message.
     * <p>
     * the state of a subscription is represented on the Subscriber handle.
     */
    protected void processSubCloseReqMsg(SubCloseReqMsg subCloseReqMsg)
    {
        HandleInt handleInt = (HandleInt)subCloseReqMsg.getHandle();
        WatchlistEntry watchlistEntry = _watchlist.get(handleInt);
        // Unknown handles and handles already removed are ignored, so a repeated unsubscribe does
        // nothing.
        if(watchlistEntry == null) return;

        /* 1. Remove references of the client at the EventSourceHandler */
        watchlistEntry.close();

        /* 2. Send the close message. */ 
        if(watchlistEntry.getActiveConnection() == null) {
            // Do nothing since the request has not been opened to begin with.   
        }
        else {
            if (watchlistEntry.getActiveHandle() != null) {
                // The close goes out on the active route's handle when there is one, not on the
                // client's handle.
                subCloseReqMsg.setHandle(watchlistEntry.getActiveHandle());
            }
            
            // The following sets the EventQueue, Client, Closure to null since
            // the client is closing.
            subCloseReqMsg.send(watchlistEntry.getActiveConnection().requestQueue(), null, null, null);
        }
        
        /* 3. Remove the subscription from the watchlist at the EventSourceHandler. */ 
        _watchlist.remove(handleInt);
    }


    /**
     * Processes SubCloseAllReqMsg containing a Subscription All 
     * Close Request Message, and ends interest on all streams.
     *
     * @param subCloseAllReqMsg     <code>SubCloseAllReqMsg</code> containing the
     *                              internal representation of the RFA MarketData
     *                              Subscription Close All Request Message.
     */
    /* The close-all message is sent to all connections. */
    protected void processSubCloseAllReqMsg(SubCloseAllReqMsg subCloseAllReqMsg)
    {    
        WatchlistEntry curEntry;
        // Entries whose handle is no longer active are not closed again, but clear() below still
        // removes them.
        for (Iterator watchlistEnum = _watchlist.values().iterator(); watchlistEnum.hasNext();) {
            curEntry = (WatchlistEntry)watchlistEnum.next();
            if (((SubHandleImpl)curEntry.getHandle()).active()) { // skip the entry having scheduled handle removal.
                curEntry.close();
            }
        }
       
        // This must come after the per-entry closes. It answers the pending state set by
        // processUnsubscribeAllPending in unsubscribeAll.
        processUnsubscribeAllHandled(); /* send reply for pending unsubscribe-all */
   
        // One close-all goes to every connection instead of one close per entry.
        _sessionImpl.connectionHandler().sendToAllConnections(subCloseAllReqMsg, null, 1L, null);

        /* don't need to remove subscription from EventSourceHandler one by one since entire watchlist is to be cleared */
   
        /* Remove all watchlist-created Handles from the watch list. */
        _watchlist.clear();
    }


    /**
     * Process InterestSpecCloseReqMsg containing a Subscription Close Request Message.
     *
     * @param interestSpecCloseReqMsg <code>InterestSpecCloseReqMsg</code> containing the
     *                      internal representation of the close request.
     */
    protected void processInterestSpecCloseReqMsg(InterestSpecCloseReqMsg interestSpecCloseReqMsg) {
        
        HandleInt scHandle = interestSpecCloseReqMsg.getHandle();
        InterestSpec interestSpec = scHandle.getInterestSpec();
        
        /* Enforce the InterestSpecType. */
        if (interestSpec.getInterestSpecType() !=  109)
        {
            String errMsg = SessionKeys.RECEIVED_INVALID_INTERESTSPEC
                .format("MarketDataSubscriberEventSourceHandler.processInterestSpecOpenReqMsg()");
            throw new RuntimeException(errMsg);
        }
        MarketDataSubscriberInterestSpec subInt = (MarketDataSubscriberInterestSpec) interestSpec;
                             
        /* Drop ServiceInterestClient  by removing it from the ServiceInterestClient collection. */
        if (subInt.getMarketDataSvcInterest()) {
            _sessionImpl.getServiceHandler().dropSvcInterestClient(scHandle, interestSpecCloseReqMsg);
        }     
                         
        processInterestSpecCloseReqMsg(interestSpecCloseReqMsg, subInt.getConnectionInterest(), subInt.getEntitlementsInterest());
    }

             
    /**
     * Sends error message.
     * @param statusMessage 
     */
    protected void sendErrorMsg(WatchlistEntry watchlistEntry, String request, String statusMessage) {

        Status.StatusCode statusCode = null;

        // The entry must be a RouteableWatchlistEntry whose active service is a
        // MarketDataSvcInfoAggregate, and whose request is a SubOpenReqMsg.
        RouteableWatchlistEntry activeWatchlistEntry = (RouteableWatchlistEntry)watchlistEntry; 

        SubOpenReqMsg subOpenReqMsg = (SubOpenReqMsg)watchlistEntry.getRequestMsg();  
        
        // Any request other than "pause" gets ResumeNak.
        if (request.equals("pause")) {
            statusCode = MarketDataItemStatus.PauseNak; 
        }
        else {
            statusCode = MarketDataItemStatus.ResumeNak; 
        }
        
        // The status event keeps the item state at NO_CHANGE and does not clear the cache.
        MarketDataItemEventMsg swoMsgInt = new MarketDataItemEventMsg(subOpenReqMsg, null,
                                                        activeWatchlistEntry._activeService.getQualityOfService(), 
                                                        ((MarketDataSvcInfoAggregate)activeWatchlistEntry._activeService).getDataFormat(), 
                                                        MarketDataItemEventMsg.STATUS, 
                                                        MarketDataItemStatus.NO_CHANGE, 
                                                        statusCode, statusMessage, 
                                                        null /* no DependentInfo */,
                                                        false /*clearCache*/);            
        swoMsgInt.dispatch();
    }

    
    /**
     * Always throws exception since this method must never be used.
     *
     * @param eventInt <code>Event</code> containing the
     *                 event.
     */
    @Override
    public void processEvent(Event eventInt)
    {
        // Events are not routed to this handler. Any call throws a RuntimeException with the event
        // type.
        String errMsg = SessionKeys.RECEIVED_UNEXPECTED_EVENT
            .format("MarketDataSubscriberEventSourceHandler.processEvent()",
                     eventInt.getType());
        throw new RuntimeException(errMsg);
    }


    /**
     * Holds all watchlist for this Client to manage, mapped by SubHandleImpl.
     */
    protected Map<HandleInt, WatchlistEntry> _watchlist;
}
