/*
 * Runs the request and event queues of an unmanaged market-data publisher. Each submit is checked
 * in turn: its service must not be a group, its subject must pass
 * NPartSubjectHandler.isTIBSubject, and the subject must be at most 255 characters. A submit that
 * passes is sent on a connection's request queue, held by _waiter until its service is up, or
 * answered with a publication error. Interest-spec opens and closes of type 200 go to the
 * session's service handler, and type 111 goes to connection, entitlement and publication-error
 * interest; any other type throws. Publication-error events coming back through processEvent are
 * handed to _pubSuccessFailHandler.
 */
package com.selnono.rfa.internal.session.md;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.InterestSpec;
import com.selnono.rfa.common.Status;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.connection.md.NPartSubjectHandler;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.session.MarketDataPublisherEventSourceHandler;
import com.selnono.rfa.internal.session.SessionImpl;
import com.selnono.rfa.internal.session.msg.InterestSpecCloseReqMsg;
import com.selnono.rfa.internal.session.msg.InterestSpecOpenReqMsg;
import com.selnono.rfa.internal.session.msg.PubErrorEventMsg;
import com.selnono.rfa.internal.session.msg.PubRequestMessage;
import com.selnono.rfa.internal.session.msg.ShutdownReqMsg;
import com.selnono.rfa.res.SessionKeys;
import com.selnono.rfa.session.MarketDataUnmanagedItemPub;
import com.selnono.rfa.session.MarketDataUnmanagedPublisherInterestSpec;
import com.selnono.rfa.session.event.MarketDataSvcStatus;
import com.selnono.rfa.session.event.PubErrorStatus;

public class MarketDataUnManagedPublisherEventSourceHandler extends MarketDataPublisherEventSourceHandler
{
	/**
	 * Returned unchanged by capability().
	 */
	int _capability = 1048580; 
    public MarketDataUnManagedPublisherEventSourceHandler(String name, SessionImpl session, MarketDataUnmanagedPublisherImpl pubnonimpl, boolean wantCompletionEvents)
    {
        super(name, session, pubnonimpl, wantCompletionEvents);
    }

    /**
     * Processes messages from the request queue.
     */
    public void processRequestMessage(RequestMessage msg)
    {
        // Request messages are logged only when the session has item-message tracing turned on.
        if (_sessionImpl.getTraceItemMessages())
            Logger.log(_loggerInstance, SessionKeys.RECEIVED_MESSAGE, msg.toString());

        switch (msg.getMessageType())
        {
            case Message.MARKET_DATA_PUB_SUBMIT_MSG: // submit
                processSubmitMsg((MarketDataPubSubmitMsg) msg);
                break;
            case Message.INTEREST_SPEC_OPEN_REQ_MSG: // interest spec open
                processInterestSpecOpenReqMsg((InterestSpecOpenReqMsg) msg);
                break;
            case Message.INTEREST_SPEC_CLOSE_REQ_MSG: // interest spec close
                processInterestSpecCloseReqMsg((InterestSpecCloseReqMsg) msg);
                break;
            case Message.SHUTDOWN_REQ_MSG: // shutdown
                // The finally block sends the shutdown response even when destroy() throws, so the
                // requester always gets an answer.
                try
                {
                    destroy();
                }
                finally
                {
                	_sessionImpl.sendShutdownRespMsg((ShutdownReqMsg) msg); 
                }
                break;
            default:
                // Unknown request types are logged and dropped, whereas unknown events in
                // processEvent throw.
                Logger.log(_loggerInstance, SessionKeys.INVALID_REQUEST_MESSAGE_TYPE,
                           EnumToString.toString(msg));
                break;
        }
    }

    /**
     * Processes messages from the event queue
     */
    public void processEvent(Event event)
    {
        // Every event on this queue is taken to be a ResponseMessage; anything else fails on this
        // cast.
        ResponseMessage msg = (ResponseMessage) event;

        switch (msg.getMessageType())
        {
            // Completion events need no action here.
            case Message.COMPLETION_MSG:
                break;
            case Message.PUB_ERROR_EVENT_MSG: // publication response
                _pubSuccessFailHandler.sendPubRespMsgs(msg);
                break;
            case Message.MARKET_DATA_SVC_EVENT_MSG: // service event
            	MarketDataSvcEventMsg msvc = (MarketDataSvcEventMsg) msg; 
                // Only the UP state releases the submits held for that service name; any other
                // service state leaves them waiting.
                if (msvc.getStatus().getState()==MarketDataSvcStatus.UP)
                	_waiter.processMessages(msvc.getServiceName()); 
                break;
            default:
                String type = EnumToString.toString(event);
                String err = SessionKeys.INVALID_EVENT_TYPE.format(type, event.getType());
                // An unexpected event type is treated as an internal error and propagates to the
                // caller of processEvent.
                throw new RuntimeException(err);
        }
    }

    protected void processSubmitMsg(MarketDataPubSubmitMsg submit)
    {
        // The publication must be a MarketDataUnmanagedItemPub, since the subject is read from it.
        String subject = ((MarketDataUnmanagedItemPub)submit.getPublication()).getSubject();
        String svcName = getServiceName(submit);
        
        // Checks run in order (group, subject form, subject length), and only the first one that
        // fails produces an error; a group name is rejected before its subject is examined.
        if (_sessionImpl.isGroup(svcName))
        {
            String err = SessionKeys.PUBLISH_TO_GROUP.format(svcName);
            this.sendErrorMsg(submit, PubErrorStatus.PUBLISH_TO_GROUP, err);
        } 
        else if (!NPartSubjectHandler.isTIBSubject(subject))
        {
            String err = SessionKeys.INVALID_SUBJECT.format(subject);
            this.sendErrorMsg(submit, PubErrorStatus.INVALID_SUBJECT, err);
        }
        else if (!checkSubjectLength(subject)) {
            // For a 300-character subject the error is formatted with 300 and the limit of 255.
            String err = SessionKeys.INVALID_SUBJECT_LENGTH.format(subject.length(), 
            		255);
            this.sendErrorMsg(submit, PubErrorStatus.INVALID_SUBJECT, err);
        } 
        else
        {
        	ConnectionImpl connection = getConnection(submit); 
        	// The submit is held in three cases: no connection and _waiter never used; a
        	// connection exists but earlier submits for this service are still waiting, which
        	// keeps them in order; or no connection and _waiter used but already waiting on this
        	// service.
        	if ((connection == null && !_waiter.isUsed()) || (connection != null && _waiter.isWaiting(svcName)) || (connection == null && _waiter.isUsed() && _waiter.isWaiting(svcName)))
        	{
        		String name = getServiceName(submit);
        		_waiter.add(submit, name);
        	}
        	else if (connection == null && _waiter.isUsed() && !_waiter.isWaiting(svcName))
            {
            	String err = SessionKeys.NO_PUB_CONNECTION.format();
                sendErrorMsg(submit, PubErrorStatus.NO_RESOURCES, err);
            }
            else 
            {
                // Reaching this branch means the connection is non-null and nothing is waiting for
                // the service. Marking _waiter used here decides how later submits without a
                // connection are handled.
                _waiter.setUsed();	
                submit.sendClone(connection.requestQueue(), _sessionImpl.responseQueueForConnection(connection), this, null);
            }
        }
    }
    
    // subjects are limited to 255 characters
    private boolean checkSubjectLength(String subject) {
		// The limit is inclusive: 255 characters pass and 256 fail.
		return subject.length() <= 255;
	}

	protected void processInterestSpecOpenReqMsg(InterestSpecOpenReqMsg msg)
    {
        HandleInt handle = msg.getHandle(); 
        InterestSpec interest = handle.getInterestSpec();
        // Type 200 interest goes to the session's service handler; only type 111 continues to the
        // publisher-specific handling below.
        if (interest.getInterestSpecType() == 200) {
        	_sessionImpl.getServiceHandler().addSvcInterestClient(handle, msg);
        } else {
        	if (interest.getInterestSpecType() != 111) {
        		String err = SessionKeys.RECEIVED_INVALID_INTERESTSPEC.format(
        				"MarketDataUnManagedPublisherEventSourceHandler.processInterestSpecOpenReqMsg()");
        		throw new RuntimeException(err);
        	}
        	MarketDataUnmanagedPublisherInterestSpec spec = (MarketDataUnmanagedPublisherInterestSpec) interest;

        	// The publication-error client is registered before connection and entitlement
        	// interest are opened.
        	if (spec.getPubErrorInterest())
        		_pubSuccessFailHandler.addPubErrorInterestClient(msg);

        	// The base-class overload opens connection and entitlement interest according to the
        	// spec's two flags.
        	processInterestSpecOpenReqMsg(msg, spec.getConnectionInterest(), spec.getEntitlementsInterest());
        }
    }

    /**
     * Type 200 drops the service-interest client; any type other than 200 or 111 throws. The
     * publication-error client is removed after connection and entitlement interest are closed.
     */
    protected void processInterestSpecCloseReqMsg(InterestSpecCloseReqMsg msg)
    {
        HandleInt handle = msg.getHandle();
        InterestSpec interest = handle.getInterestSpec();
    	if (interest.getInterestSpecType() == 200) {
    		_sessionImpl.getServiceHandler().dropSvcInterestClient(handle, msg);
    		return;
    	}
    	if (interest.getInterestSpecType() != 111) {
    		String err = SessionKeys.RECEIVED_INVALID_INTERESTSPEC.format(
    				"MarketDataUnmanagedPublisherEventSourceHandler.processInterestSpecOpenReqMsg()");
    		throw new RuntimeException(err);
    	}
    	MarketDataUnmanagedPublisherInterestSpec spec = (MarketDataUnmanagedPublisherInterestSpec) interest;
        processInterestSpecCloseReqMsg(msg, spec.getConnectionInterest(), spec.getEntitlementsInterest());
        // The publication-error client is looked up by handle, so it is removed even when no
        // publication-error interest was requested.
        _pubSuccessFailHandler.removePubErrorClient(handle);
    }

    public void sendPubRespMsg(ResponseMessage msg, InterestSpecOpenReqMsg req)
    {
        // The incoming response must be a PubErrorEventMsg.
        PubErrorEventMsg newErrMsg = (PubErrorEventMsg) msg;
        // Builds a copy addressed to the given open request, keeping the original status code and
        // text but always setting the state to FAILURE.
        PubErrorEventMsg errMsg = new PubErrorEventMsg(req,
                newErrMsg.getPubID(),
                newErrMsg.getPublication(),
                new PubErrorStatus(PubErrorStatus.FAILURE,
                                   newErrMsg.getStatus().getStatusCode(),
                                   newErrMsg.getStatus().getStatusText()
                	  ));

        Logger.log(_loggerInstance, SessionKeys.SENDING_MESSAGE, errMsg);
        errMsg.dispatch();
    }

    public void send(PubRequestMessage msg)
    {
    	String err;
        // Unlike processSubmitMsg, send does no subject or group checks and never holds the
        // message in _waiter; a missing connection fails at once.
        ConnectionImpl connection  = getConnection(msg); 
        if (connection == null)
        {
        	err = SessionKeys.NO_PUB_CONNECTION.format(); 
            this.sendErrorMsg(msg, PubErrorStatus.NO_RESOURCES, err);
            return; 
        }

        boolean ok = false;
        // Either the unmanaged-publish or the unmanaged-contribute capability is enough to allow
        // the send.
        if (connection.connectionCapabilities().hasMarketDataUnmanagedPubCapability() ||
        	connection.connectionCapabilities().hasMarketDataUnmanagedPubContributeCapability())
        	ok = true;
        
        if (!ok) {
            err = SessionKeys.CONNECTION_NOT_PUBLISH.format(connection.getName());
            this.sendErrorMsg(msg, PubErrorStatus.NO_RESOURCES, err);
        } else {
            // The connection's response queue is paired with this handler, so replies come back
            // through processEvent.
            msg.sendClone(connection.requestQueue(), _sessionImpl.responseQueueForConnection(connection), this, null);
        }
    }

 
    protected ResponseMessage createErrorMsg(RequestMessage msg, Status.StatusCode status, String err, InterestSpecOpenReqMsg interestSpecOpenReqMsg)
    {
        // The request must be a MarketDataPubSubmitMsg, because the error carries its publication
        // ID and publication.
        return new PubErrorEventMsg(
                        interestSpecOpenReqMsg, 
                        ((MarketDataPubSubmitMsg)msg).getPubID(), 
                        ((MarketDataPubSubmitMsg)msg).getPublication(), 
                        new PubErrorStatus(PubErrorStatus.FAILURE, status, err));
    }

    public boolean wantsPubRespMsgs(HandleInt handle)
    {
        // The handle's interest spec must be a MarketDataUnmanagedPublisherInterestSpec; the
        // result is just its publication-error interest flag.
        return ((MarketDataUnmanagedPublisherInterestSpec)handle.getInterestSpec()).getPubErrorInterest();
    }
    
    protected String getServiceName(RequestMessage msg) {
    	// The service name is parsed out of the publication's subject, not taken from any separate
    	// field.
    	return NPartSubjectHandler.getServiceFromSubject(((MarketDataUnmanagedItemPub)((MarketDataPubSubmitMsg)msg).getPublication()).getSubject());
    }

	protected long capability() {
		return _capability;
	}
}
