/*
 * Routes dictionary requests to connections and handles their replies. A DictWatchlistEntry's
 * open() calls makeDictRequest, which checks the dictionary type and picks a connection through
 * getNextRoute. It records that connection on the entry and sends a clone of the request with this
 * handler as client. Replies come back through processEvent. A FAILURE reply leads to another
 * getNextRoute over the untried connections, with an interim NO_CHANGE status sent to the
 * requester, until none remain and the failure is forwarded. Other replies are forwarded as they
 * are, and replies for an inactive handle are dropped.
 */
package com.selnono.rfa.internal.session.md;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.Status;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.EventQueueImpl;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.common.SubHandleImpl;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.session.ConnectionHandler;
import com.selnono.rfa.internal.session.WatchlistEntry;
import com.selnono.rfa.res.SessionKeys;
import com.selnono.rfa.session.DataDictInfo;
import com.selnono.rfa.session.MarketDataDictSub;
import com.selnono.rfa.session.event.MarketDataDictStatus;

import java.util.Iterator;

/** @exclude */
public class DictHandler implements Client
{
    /**
     * Used only to reach the connection list, the session's logger and the session's response
     * queue; the ComponentName argument is not kept.
     */
    protected ConnectionHandler _connectionHandler; 

    public DictHandler(ComponentName cn, ConnectionHandler ch)
    {
        _connectionHandler = ch;
    }

    /**
     * The entry does nothing until open() is called, which starts routing through makeDictRequest.
     */
    WatchlistEntry createWatchlistEntry(DictReqMsg reqMsg)
    {
        return new DictWatchlistEntry(reqMsg);
    }
    
    /**************************************************************************/
    /*                            Client Interface                            */
    /**************************************************************************/
    public void processEvent(Event event)
    {
        ResponseMessage rsp = (ResponseMessage) event;
        switch (rsp.getMessageType())
        {
            case Message.MARKET_DATA_DICT_EVENT_MSG:
                processMarketDataDictEventMsg((MarketDataDictEventMsg) event);
                break;
            default:
                // Only dictionary events are expected here, since only dictionary requests are
                // sent with this handler as client.
                throw new RuntimeException(SessionKeys.EVENT_INVALID.format("DictHandler.processEvent()", event.toString()));
        }
    }
    
    protected void makeDictRequest(DictWatchlistEntry entry)
    {
        DictReqMsg request = (DictReqMsg) entry.getRequestMsg();

        MarketDataDictSub dr = (MarketDataDictSub) request.getHandle().getInterestSpec();
        // && binds tighter than ||, so this rejects a null DataDictInfo or any type other than
        // SASS and MARKETFEED. The rejection is sent as a complete FAILURE, so getNextRoute's
        // throwing branch is not reached from this path.
        if (dr.getDataDictInfo() == null
            || dr.getDataDictInfo().getDictType() != DataDictInfo.SASS && dr.getDataDictInfo().getDictType() != DataDictInfo.MARKETFEED)
        {
            // Send a status message for a failed/rejected dictionary request due to invalid type.
            sendMarketDataDictStatus(request, MarketDataDictStatus.FAILURE, Status.NONE, SessionKeys.DICT_TYPE_INVALID.format(), true);
            return;            
        }
        ConnectionImpl pConn = null;

        pConn = getNextRoute(entry.getInterestSpec(), entry);
        if (pConn == null)
        {
            // Send a status message for a failed/rejected dictionary request.
            sendMarketDataDictStatus(request, MarketDataDictStatus.FAILURE, 
                                     MarketDataDictStatus.NOT_AVAILABLE, 
                                     SessionKeys.DICT_NO_CONNECTION.format(), true);
            
            return;
        }

        // The connection is marked as tried before sending, so a later FAILURE reply makes
        // getNextRoute skip it instead of retrying the same connection.
        entry.addTriedConnection(pConn);
        entry.setActiveConnection(pConn);
        
        // The handler goes along as client and the entry as closure, which is how
        // processMarketDataDictEventMsg gets the entry back through getClosure.
        request.sendClone(pConn.requestQueue(), responseQueue(), this, entry);
        
    }    

    protected void processMarketDataDictEventMsg(MarketDataDictEventMsg event)
    {
        DictWatchlistEntry entry = (DictWatchlistEntry)event.getClosure();
        DictReqMsg request = (DictReqMsg) entry.getRequestMsg();

        // A handle made inactive by close() stops both forwarding and failover for this request.
        if (!request.getHandle().isActive()) return;
            
        if (event.getStatus().getState() == MarketDataDictStatus.FAILURE)
        {
            // Attempt to recover if not already closed.
            ConnectionImpl pConn;
            // Example: with connections A and B both able to serve the dictionary, a failure from
            // A (already tried) selects B; if B then fails, this returns null and the failure is
            // dispatched.
            pConn = getNextRoute(entry.getInterestSpec(), entry);
            if (pConn == null)
            {
                // Send response event to client.
                Logger.log(loggerInstance(), SessionKeys.FORWARDING_MESSAGE, event.toString());
                event.dispatch();
                return;
            }

            // Send a status message for a failed/rejected dictionary request and trying alternate connection
            String statusTxt = event.getStatus().getStatusText();
            statusTxt += "  Trying alternate connection...";
            // NO_CHANGE with complete=false tells the requester more is coming; DictLoader ignores
            // NO_CHANGE events.
            sendMarketDataDictStatus(request, MarketDataDictStatus.NO_CHANGE, MarketDataDictStatus.NONE, statusTxt, false);

            entry.addTriedConnection(pConn);
            entry.setActiveConnection(pConn);
            
            request.sendClone(pConn.requestQueue(), responseQueue(), this, entry);
        }
        else
        {
            // Send response event to client.
            Logger.log(loggerInstance(), SessionKeys.FORWARDING_MESSAGE, event.toString());
            event.dispatch();
        }
            
    }
    
    protected void sendMarketDataDictStatus(DictReqMsg reqMsg, Status.State state, Status.StatusCode status, String text, boolean complete)
    {
        MarketDataDictStatus dictStatus = new MarketDataDictStatus(state, status, text);
        // Status-only events carry null data.
        MarketDataDictEventMsg event = new MarketDataDictEventMsg(reqMsg, dictStatus, null, complete);
        Logger.log(loggerInstance(), SessionKeys.SENDING_MESSAGE, event.toString());
        event.dispatch();
    }
    
    protected Logger.LoggerInstance loggerInstance()
    {
        return _connectionHandler.session().loggerInstance();
    }
    
    protected EventQueueImpl responseQueue()
    {
        return (EventQueueImpl)(_connectionHandler.session().responseQueue());
    }
    
    protected ConnectionImpl getNextRoute(MarketDataDictSub dr, WatchlistEntry entry)
    {
        ConnectionImpl pConn = null;
        ConnectionImpl selectedConn = null;
        // Iteration follows the connection handler's list order, so earlier connections are
        // preferred among the untried ones.
        Iterator iter = _connectionHandler.getConnectionIterList();
        while (iter.hasNext())
        {
            pConn = (ConnectionImpl) iter.next();
            if (entry.hasTriedConnection(pConn))
            {
                continue;
            }
            if (dr.getDataDictInfo().getDictType() == DataDictInfo.SASS)
            {
                // A connection needs both the matching dictionary capability and a live
                // connection; otherwise it is passed over without being marked as tried.
                if (pConn.connectionCapabilities().hasDataDictSASS3Capability() && pConn.isConnected())
                {
                    selectedConn = pConn;
                    break;
                }
            }
            else if (dr.getDataDictInfo().getDictType() == DataDictInfo.MARKETFEED)
            {
                if (pConn.connectionCapabilities().hasDataDictMarketFeedCapability() && pConn.isConnected())
                {
                    selectedConn = pConn;
                    break;
                }
            }
            else
            {
                // Any other type throws; makeDictRequest filters such types before the first
                // routing.
                throw new RuntimeException(SessionKeys.DICT_INVALID.format(dr.getDataDictInfo().getDictType().toString()));
            }
        }
        // Null when every connection is tried, disconnected or lacks the capability.
        return selectedConn;
    }
    
    protected class DictWatchlistEntry extends WatchlistEntry
    {
        DictWatchlistEntry(DictReqMsg drm)
        {
            super(drm);
        }
        
        public boolean open()
        {
            makeDictRequest(this);
            // Always true: a rejected request is reported through a status event, not through this
            // result.
            return true;
        }
        
        public void close()
        {
            HandleInt hi = ((DictReqMsg)getRequestMsg()).getHandle();
            // Only an active handle is set inactive; a closed one is left alone.
            if (((SubHandleImpl)hi).active())
            {
                hi.setInactive(true);
            }
        }
        
        public HandleInt getHandle()
        {
            return ((DictReqMsg)getRequestMsg()).getHandle();
        }
        
        public MarketDataDictSub getInterestSpec()
        {
            return (MarketDataDictSub)((DictReqMsg) getRequestMsg()).getHandle().getInterestSpec();
        }
                

    }
    
}
