/*
 * Runs a generic subscriber's requests from its request queue and keeps a watchlist that maps each
 * open subscription handle to the connection serving it. An open request picks a connection with
 * generic-subscription capability, records it in a WatchlistEntry and forwards a clone there. A
 * close looks up that entry to reach the same connection. Close-all and destroy empty the
 * watchlist and broadcast to every connection. Events from connections are forwarded through
 * processEvent, and a subscription with no usable connection gets a FAILURE status event instead.
 */
package com.selnono.rfa.internal.session.generic;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.InterestSpec;
import com.selnono.rfa.common.Status;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.session.EventSourceHandler;
import com.selnono.rfa.internal.session.SessionImpl;
import com.selnono.rfa.internal.session.msg.InterestSpecCloseReqMsg;
import com.selnono.rfa.internal.session.msg.InterestSpecOpenReqMsg;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;
import com.selnono.rfa.internal.session.msg.ShutdownReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseAllReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseReqMsg;
import com.selnono.rfa.res.SessionKeys;
import com.selnono.rfa.session.GenericSubscriberInterestSpec;
import com.selnono.rfa.session.event.GenericSubStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  This handler manages a watchlist of OpenReqMsg items, keyed by HandleInt.
 *  <br><br> The watchlist is used to
 *  <ul><li>close a stream, in which case this handler will close the stream on the connection that currently
 *  has the stream open.</li>
 *  <li>remember which connections have already been tried for a stream while choosing a route.</li>
 *  </ul>
 */
public class GenericSubscriberEventSourceHandler
    extends EventSourceHandler
{
    /**
     * Holds only streams that were routed to a connection; a failed open never enters it, and an
     * entry leaves it on close or close-all.
     */
    protected Map _watchlist; // element key = HandleInt, element value = WatchlistEntry

    public GenericSubscriberEventSourceHandler(String name
                                          ,SessionImpl session
                                          ,GenericSubscriberImpl eventSource
                                          ,boolean wantsCompletionEvents)
    {
        super(name, session, eventSource, wantsCompletionEvents);
        _watchlist = new HashMap(session.getInitialWatchlistSize());
    }

    public void destroy()
    {
        processSubCloseAllReqMsg(new SubCloseAllReqMsg(_eventSource));
        super.destroy();
    }
    public int getHandleCount()
    {
        // Watchlist streams count on top of the base class's handles.
        return super.getHandleCount()+_watchlist.size();
    }

    public void processRequestMessage(RequestMessage msg)
    {
        if (_sessionImpl.getTraceItemMessages())
            Logger.log(_loggerInstance, SessionKeys.RECEIVED_MESSAGE, msg.toString());

        switch (msg.getMessageType()) {
        case Message.SUB_OPEN_REQ_MSG: // subscription open
            processSubOpenReqMsg((OpenReqMsg)msg);
            break;
        case Message.SUB_CLOSE_REQ_MSG: // subscription close
            processSubCloseReqMsg((SubCloseReqMsg)msg);
            break;
        case Message.SUB_CLOSE_ALL_REQ_MSG: // close all subscriptions
            processSubCloseAllReqMsg((SubCloseAllReqMsg)msg);
            break;
        case Message.INTEREST_SPEC_OPEN_REQ_MSG: // interest spec open
            processInterestSpecOpenReqMsg((InterestSpecOpenReqMsg)msg);
            break;
        case Message.INTEREST_SPEC_CLOSE_REQ_MSG: // interest spec close
            processInterestSpecCloseReqMsg((InterestSpecCloseReqMsg)msg);
            break;
        case Message.SHUTDOWN_REQ_MSG: // shutdown
            // The shutdown response is sent even if destroy throws; destroy first closes every
            // watched stream.
            try {
                destroy();
            } finally {
                _sessionImpl.sendShutdownRespMsg((ShutdownReqMsg)msg);
            }
            break;
        default:
            Logger.log(_loggerInstance, SessionKeys.INVALID_REQUEST_MESSAGE_TYPE, EnumToString.toString(msg));
        }
    }

    /**
     * A handle made inactive by unsubscribe before this message was processed is skipped, so
     * nothing is sent for it.
     */
    protected void processSubOpenReqMsg(OpenReqMsg msg)
    {
        HandleInt handle = msg.getHandle();
        if (!handle.isActive()) {// already unsubscribed
            return;
        }
        InterestSpec spec = handle.getInterestSpec();
        // Only interest-spec type 107 is accepted for a subscription open.
        if (spec.getInterestSpecType() != 107) {
            Object[] args = {EnumToString.toString(spec), new Integer(spec.getInterestSpecType())};
            String text = SessionKeys.INVALID_INTEREST_SPEC.format(args);
            throw new RuntimeException(text);
        }
        WatchlistEntry watchListEntry = new WatchlistEntry(msg);
        ConnectionImpl impl = getNextRoute(msg, watchListEntry);
        // No capable untried connection: the requester gets a FAILURE status with NO_RESOURCES,
        // and no watchlist entry is kept.
        if (impl == null) {
            String msgText = SessionKeys.NO_SUB_CONNECTION.format();
            sendGenericStatus(msg, GenericSubStatus.FAILURE, GenericSubStatus.NO_RESOURCES, msgText, true);
        } else {
            // The entry is stored before the clone is sent, so a later close can find the
            // connection. The entry goes with the clone as its closure, and
            // processGenericSubEventMsg expects to read it back from each event.
            watchListEntry._triedConnectionList.add(impl);
            watchListEntry._activeConnection = impl;
            _watchlist.put(handle, watchListEntry);
            msg.sendClone(impl.requestQueue(), _sessionImpl.responseQueueForConnection(impl), this, watchListEntry);
        }
    }

    /**
     * Return the next route to be used for the provide OpenReqMsg/WatchlistEntry combination.
     *
     * @param msg the consumer requesting a stream.
     * @param watchListEntry - the watch list entry for the stream.
     * @return the next route to be used to process the stream, may be null.
     */
    private ConnectionImpl getNextRoute(OpenReqMsg msg, WatchlistEntry watchListEntry)
    {
        // Scans every connection, skips those in the entry's tried list, and keeps the last one
        // with generic-subscription capability. For example, with A capable, B not capable and C
        // capable, and none tried, the result is C; with C already tried, it is A. If no capable
        // connection is left, the result is null. Any message type other than SUB_OPEN_REQ_MSG
        // throws.
        switch (msg.getMessageType()) {
        case Message.SUB_OPEN_REQ_MSG:
            Iterator iter = _sessionImpl.connectionHandler().getConnectionIterList();
            ConnectionImpl microConn, nextRoute = null;
            while (iter.hasNext()) {
                microConn = (ConnectionImpl)iter.next();
                if (watchListEntry._triedConnectionList.contains(microConn))
                    continue;
                if (microConn.connectionCapabilities().hasGenericSubCapability())
                    nextRoute = microConn;
            }
            return nextRoute;
        default:
            String text = SessionKeys.UNEXPECTED_MSGTYPE.format("ConnectionHandler.getNextRoute()",msg.getMessageType());
            throw new RuntimeException(text);
        }
    }

    /**
     * Closes one stream on the connection it was opened on. An unknown or already closed handle,
     * including one whose open failed or was skipped, is ignored. Removing the entry first means a
     * second close for the same handle does nothing.
     */
    protected void processSubCloseReqMsg(SubCloseReqMsg msg)
    {
        HandleInt handle = (HandleInt)msg.getHandle();
        WatchlistEntry watchListEntry = (WatchlistEntry)_watchlist.remove(handle);
        if (watchListEntry == null) {
            return;
        }
        msg.send(watchListEntry._activeConnection.requestQueue(), null, null, null);
    }

    /**
     * Marks every watched handle inactive, the same state unsubscribe sets, and empties the
     * watchlist. It then reports the unsubscribe-all as handled, following
     * processUnsubscribeAllPending in GenericSubscriberImpl.unsubscribeAll. Finally it broadcasts
     * the close-all to every connection, not only those holding streams.
     */
    protected void processSubCloseAllReqMsg(SubCloseAllReqMsg msg)
    {
        Iterator iter = _watchlist.values().iterator();
        while (iter.hasNext()) {
            WatchlistEntry wle = (WatchlistEntry)iter.next();
            wle._subOpenReqMsg.getHandle().setInactive(true);
        }
        _watchlist.clear();
        processUnsubscribeAllHandled();

        _sessionImpl.connectionHandler().sendToAllConnections(msg, null, 64L, null);
    }

    protected void processInterestSpecOpenReqMsg(InterestSpecOpenReqMsg msg)
    {
        HandleInt handle = msg.getHandle();
        InterestSpec spec = handle.getInterestSpec();
        // Only type 110 is accepted and cast to GenericSubscriberInterestSpec; its connection and
        // entitlements flags go to the base class.
        if (spec.getInterestSpecType() != 110) {
            Object[] args = {EnumToString.toString(spec), new Integer(spec.getInterestSpecType())};
            String text = SessionKeys.INVALID_INTEREST_SPEC.format(args);
            throw new RuntimeException(text);
        }
        GenericSubscriberInterestSpec gsis = (GenericSubscriberInterestSpec)spec;
        processInterestSpecOpenReqMsg(msg, gsis.getConnectionInterest(), gsis.getEntitlementsInterest());
    }

    protected void processInterestSpecCloseReqMsg(InterestSpecCloseReqMsg msg)
    {
        HandleInt handle = msg.getHandle();
        InterestSpec spec = handle.getInterestSpec();
        // Closing mirrors opening: the same flags tell the base class which registrations to undo.
        if (spec.getInterestSpecType() != 110) {
            Object[] args = {EnumToString.toString(spec), new Integer(spec.getInterestSpecType())};
            String text = SessionKeys.INVALID_INTEREST_SPEC.format(args);
            throw new RuntimeException(text);
        }
        GenericSubscriberInterestSpec gsis = (GenericSubscriberInterestSpec)spec;
        processInterestSpecCloseReqMsg(msg, gsis.getConnectionInterest(), gsis.getEntitlementsInterest());
    }

    protected void processGenericSubEventMsg(GenericSubEventMsg msg)
    {
        // The first event for a stream ends route selection: the entry stops being pending and its
        // tried-connection list is released.
        WatchlistEntry watchEntry = (WatchlistEntry)msg.getClosure();
        if (watchEntry._isPending){
            watchEntry._isPending = false;
            watchEntry._triedConnectionList = null;
        }

        if (_sessionImpl.getTraceItemMessages())
            Logger.log(_loggerInstance, SessionKeys.FORWARDING_MESSAGE, msg);

        // Forwarded as received; this handler does not change or filter the event.
        msg.dispatch();
    }

    public void processEvent(Event event)
    {
        ResponseMessage respmsgdx = (ResponseMessage)event;
        switch (respmsgdx.getMessageType()) {
        // 1100 is the message type set by GenericSubEventMsg's constructors.
        case 1100:
            processGenericSubEventMsg((GenericSubEventMsg)respmsgdx);
            break;
        case Message.CONNECTION_STATUS_MSG:
        case Message.COMPLETION_MSG:
            // ignored
            break;
        default:
            {
                Object[] args = {EnumToString.toString(event), event.getType()};
                String text = SessionKeys.INVALID_EVENT_TYPE.format(args);
                throw new RuntimeException(text);
            }
        }
    }

    /**
     * Builds a status-only event with null data for the request, taking the subject from the
     * request's GenericSub interest spec. The event is dispatched directly instead of going
     * through a connection.
     */
    protected void sendGenericStatus(OpenReqMsg request, Status.State state, Status.StatusCode statusCode, String statusText, boolean dispatchable)
    {
        GenericSubStatus genericStatus = new GenericSubStatus(state, statusCode, statusText);
        GenericSubEventMsg genericEventMsg =  new GenericSubEventMsg(request, genericStatus, null, dispatchable);
        if (_sessionImpl.getTraceItemMessages())
            Logger.log(_loggerInstance, SessionKeys.SENDING_MESSAGE, genericEventMsg.toString());

        genericEventMsg.dispatch();
    }

    /**
     * Per-stream routing state, stored in _watchlist and carried as the closure of the forwarded
     * open request.
     */
    protected class WatchlistEntry
    {
        public WatchlistEntry(OpenReqMsg openReqMsg){
            _subOpenReqMsg = openReqMsg;
        }

        protected OpenReqMsg _subOpenReqMsg;  //the original request

        protected boolean _isPending = true;  //true until the first event for the stream arrives
        /**
         * Set to null by processGenericSubEventMsg when the first event arrives, so it is only
         * usable while the entry is pending.
         */
        protected List _triedConnectionList = new ArrayList();  //connections already tried for this stream

        protected ConnectionImpl _activeConnection;       //connection providing data for this handleint
    }
}
