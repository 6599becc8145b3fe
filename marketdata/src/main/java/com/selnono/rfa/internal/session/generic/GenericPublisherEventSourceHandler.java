/*
 * Handles the request and event traffic of a generic publisher inside the session.
 * processRequestMessage routes each queued request. Submissions are broadcast to every connection
 * through the connection handler. Interest-spec opens and closes register clients for connection
 * status or publication errors. Shutdown tears the handler down and then answers the session.
 * Submissions made before any connection is usable are parked in _waiter under an empty key, and
 * processEvent replays them when a connection UP event arrives. The sendPubRespMsg overloads turn
 * a failure into a FAILURE PubErrorEventMsg for a given open request and dispatch it.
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
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.session.EventSourceHandlerInterestSpec;
import com.selnono.rfa.internal.session.PublisherEventSourceHandler;
import com.selnono.rfa.internal.session.SessionImpl;
import com.selnono.rfa.internal.session.msg.ConnectionEventMsg;
import com.selnono.rfa.internal.session.msg.InterestSpecCloseReqMsg;
import com.selnono.rfa.internal.session.msg.InterestSpecOpenReqMsg;
import com.selnono.rfa.internal.session.msg.PubErrorEventMsg;
import com.selnono.rfa.internal.session.msg.PubRequestMessage;
import com.selnono.rfa.internal.session.msg.PubSubmitMsg;
import com.selnono.rfa.internal.session.msg.ShutdownReqMsg;
import com.selnono.rfa.res.SessionKeys;
import com.selnono.rfa.session.GenericPub;
import com.selnono.rfa.session.GenericPublisherInterestSpec;
import com.selnono.rfa.session.event.ConnectionStatus;
import com.selnono.rfa.session.event.PubErrorStatus;

public class GenericPublisherEventSourceHandler
    extends PublisherEventSourceHandler
{

    public GenericPublisherEventSourceHandler(String name
                                          ,SessionImpl session
                                          ,GenericPublisherImpl eventSource
                                          ,boolean wantsCompletionEvents)
    {
        super(name, session, eventSource, wantsCompletionEvents);
    }

    /**
     * Drops the connection-interest client registered under _sessionInitHandle from the connection
     * handler.
     */
    protected void cleanupSessionInitHandle()
    {
        _sessionImpl.connectionHandler().dropConnectionInterestClient(_sessionInitHandle);
    }

    /**
     * Only connection interest is set, and processEvent depends on connection events to release
     * submissions parked in _waiter.
     */
    public EventSourceHandlerInterestSpec createESHInterestSpec()
    {
        EventSourceHandlerInterestSpec eshis = new EventSourceHandlerInterestSpec();
        eshis.setConnectionInterest(true);
        return eshis;
    }

    /**
     * The message type picks the handler method, and the message is cast to the matching class, so
     * a type code and class that disagree fail with ClassCastException.
     */
    public void processRequestMessage(RequestMessage msg)
    {
        if (_sessionImpl.getTraceItemMessages())
            Logger.log(_loggerInstance, SessionKeys.RECEIVED_MESSAGE, msg.toString());

        switch (msg.getMessageType()) {
        case Message.PUB_SUBMIT_MSG: // publication submit
            processPubSubmitMsg((PubSubmitMsg)msg);
            break;
        case Message.INTEREST_SPEC_OPEN_REQ_MSG: // interest spec open
            processInterestSpecOpenReqMsg((InterestSpecOpenReqMsg)msg);
            break;
        case Message.INTEREST_SPEC_CLOSE_REQ_MSG: // interest spec close
            processInterestSpecCloseReqMsg((InterestSpecCloseReqMsg)msg);
            break;
        case Message.SHUTDOWN_REQ_MSG: // shutdown
            // destroy runs inside try so the shutdown response still reaches the session when
            // destroy throws; the exception still propagates after the finally block.
            try {
                destroy();
            } finally {
                _sessionImpl.sendShutdownRespMsg((ShutdownReqMsg)msg);
            }
            break;
        default:
            // Unknown request types are only logged and dropped, whereas unknown event types in
            // processEvent throw.
            Logger.log(_loggerInstance, SessionKeys.INVALID_REQUEST_MESSAGE_TYPE, EnumToString.toString(msg));
        }
    }

    /**
     * Sends one publication to every connection, or parks it. While _waiter reports waiting, the
     * message is queued for later. A broadcast that reaches no connection is also queued as long
     * as no send has ever succeeded. After the first successful send, setUsed makes a
     * zero-connection result an immediate NO_PUB_CONNECTION error instead.
     */
    protected void processPubSubmitMsg(PubSubmitMsg msg)
    {
        String errmsg;

        ((GenericPub)msg.getPublication()).getSubject();
        //waiting for status to be up
        if (_waiter.isWaiting(""))
        {
            // Return without sending; the message goes out when a connection UP event calls
            // _waiter.processMessages.
            _waiter.add(msg, "");
            return;
        }
        // n is the number of connections the message was handed to; for example, with two
        // connections up n is 2, and the else branch marks _waiter used.
        int n = _sessionImpl.connectionHandler().sendToAllConnections(msg, this, 32L, null);

        if (n == 0)
        //no connection
        {
            if (!_waiter.isUsed())  //never had a successful connection
            {
                _waiter.add(msg, "");
            }
            else
            {
                errmsg = SessionKeys.NO_PUB_CONNECTION.format();
                sendErrorMsg(msg, PubErrorStatus.NONE, errmsg);
            }
        }
        else
        {
            _waiter.setUsed();
        }
    }

    public void destroy()
    {
        super.destroy();
    }

    /**
     * Publication errors are passed to _pubSuccessFailHandler, a connection event in state UP
     * flushes the parked submissions, completion events are dropped, and any other type throws.
     */
    public void processEvent(Event event)
    {
        ResponseMessage respmsg = (ResponseMessage)event;
        switch (respmsg.getMessageType()) {
        case Message.PUB_ERROR_EVENT_MSG:
            _pubSuccessFailHandler.sendPubRespMsgs(respmsg);
            break;
        case Message.CONNECTION_EVENT_MSG:
            ConnectionEventMsg ceMsg = (ConnectionEventMsg)respmsg;
            // Only UP releases the parked submissions; other connection states leave them queued.
            if (ceMsg.getConnectionStatus().getState() == ConnectionStatus.UP) {
                _waiter.processMessages("");
            }
            break;
        case Message.COMPLETION_MSG:
            // ignored
            break;
        default:
            {
                Object[] args = {EnumToString.toString(event), event.getType()};
                String text = SessionKeys.INVALID_EVENT_TYPE.format(args);
                // The RuntimeException carries the event's description and type.
                throw new RuntimeException(text);
            }
        }
    }

    /**
     * Dispatches an interest-spec open by type code. Code 200 registers the requester directly as
     * a connection-interest client. Code 113 is cast to GenericPublisherInterestSpec; if its
     * pub-error flag is set, the requester is first added to _pubSuccessFailHandler, and then the
     * base class handles the connection and entitlements flags. Any other code throws.
     */
    protected void processInterestSpecOpenReqMsg(InterestSpecOpenReqMsg msg)
    {
        HandleInt handle = msg.getHandle();
        InterestSpec spec = handle.getInterestSpec();
        int type = spec.getInterestSpecType();
        if (type == 200) {
            _sessionImpl.connectionHandler().addConnectionInterestClient(msg);
        } else if (type == 113) {
            GenericPublisherInterestSpec gpis = (GenericPublisherInterestSpec)spec;
            if (gpis.getPubErrorInterest()) {
                _pubSuccessFailHandler.addPubErrorInterestClient(msg);
            }
            processInterestSpecOpenReqMsg(msg, gpis.getConnectionInterest(), gpis.getEntitlementsInterest());
        } else {
            Object[] args = {EnumToString.toString(spec), new Integer(spec.getInterestSpecType())};
            String text = SessionKeys.INVALID_INTEREST_SPEC.format(args);
            throw new RuntimeException(text);
        }
    }

    /**
     * Only code 113 is accepted. The base class undoes the connection and entitlements
     * registrations, and then the handle is removed from the error clients whether or not it asked
     * for error interest.
     */
    protected void processInterestSpecCloseReqMsg(InterestSpecCloseReqMsg msg)
    {
        HandleInt handle = msg.getHandle();
        InterestSpec spec = handle.getInterestSpec();
        if (spec.getInterestSpecType() == 113) {
            GenericPublisherInterestSpec gpis = (GenericPublisherInterestSpec)spec;
            processInterestSpecCloseReqMsg(msg, gpis.getConnectionInterest(), gpis.getEntitlementsInterest());
            _pubSuccessFailHandler.removePubErrorClient(handle);
        } else {
            Object[] args = {EnumToString.toString(spec), new Integer(spec.getInterestSpecType())};
            String text = SessionKeys.INVALID_INTEREST_SPEC.format(args);
            throw new RuntimeException(text);
        }
    }

    /**
     * Unlike processPubSubmitMsg, this path never parks the message: if no connection receives it,
     * a NO_PUB_CONNECTION error is reported at once.
     */
    public void send(PubRequestMessage pubRequestMessage)
    {
        int n = _sessionImpl.connectionHandler().sendToAllConnections(pubRequestMessage, this, 32L, null);
        if (n == 0) {
            String errmsg = SessionKeys.NO_PUB_CONNECTION.format();
            sendErrorMsg(pubRequestMessage, PubErrorStatus.NONE, errmsg);
        }
    }

    /**
     * Used by processPubSubmitMsg and send with status NONE when no connection took the message.
     */
    public void sendErrorMsg(PubRequestMessage pubRequestMessage
                           ,Status.StatusCode status
                           ,String errmsg)
    {
        _pubSuccessFailHandler.sendPubRespMsgs(pubRequestMessage, status, errmsg);
    }

    public boolean wantsPubRespMsgs(HandleInt handle)
    {
        // The cast fails for a handle whose interest spec is not a GenericPublisherInterestSpec.
        GenericPublisherInterestSpec gpis = (GenericPublisherInterestSpec)handle.getInterestSpec();
        return gpis.getPubErrorInterest();
    }

    /**
     * Builds a FAILURE event addressed to the given open request and dispatches it. The event
     * carries the publication's ID and the publication itself. The request must be a PubSubmitMsg,
     * since the publication is read through that cast.
     */
    public void sendPubRespMsg(PubRequestMessage pubRequestMessage
                             ,Status.StatusCode status
                             ,String errmsg
                             ,InterestSpecOpenReqMsg openReqMsg
                             ,boolean isDispatchable)
    {
        PubErrorEventMsg event =
            new PubErrorEventMsg(openReqMsg
                                ,pubRequestMessage.getPubID()
                                ,((PubSubmitMsg)pubRequestMessage).getPublication()
                                ,new PubErrorStatus
                                      (PubErrorStatus.FAILURE
                                      ,status
                                      ,errmsg)
                                );
        Logger.log(_loggerInstance, SessionKeys.SENDING_MESSAGE, event);
        event.dispatch();
    }

    /**
     * Re-addresses a publication error from a connection to one open request. The pub ID, status
     * code and status text are copied into a new FAILURE event with no publication attached. The
     * response must be a PubErrorEventMsg.
     */
    public void sendPubRespMsg(ResponseMessage responseMessage
                             ,InterestSpecOpenReqMsg openReqMsg)
    {
        PubErrorEventMsg respmsg = (PubErrorEventMsg)responseMessage;
        PubErrorEventMsg event = new PubErrorEventMsg
                                        (openReqMsg
                                        ,respmsg.getPubID()
                                        ,null
                                        ,new PubErrorStatus
                                             (PubErrorStatus.FAILURE
                                             ,respmsg.getStatus().getStatusCode()
                                             ,respmsg.getStatus().getStatusText()
                                             )
                                        );
        Logger.log(_loggerInstance, SessionKeys.SENDING_MESSAGE, event);
        event.dispatch();
    }
}
