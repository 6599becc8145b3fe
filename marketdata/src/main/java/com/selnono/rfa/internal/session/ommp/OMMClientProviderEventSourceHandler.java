/*
 * Routes requests and events for a provider event source that serves user connections.
 * processRequestMessage switches on the request's numeric type to handle shutdown, publishing to
 * user connections, login, login-stream close, interest spec open and close, and closing all
 * client sessions. processEvent handles only command-error events and throws on any other type. A
 * user context built in the constructor holds the connection handler that login, logout and
 * publishing go through. _pubSuccessFailHandler tracks the clients that take part in publish-error
 * reporting.
 */
package com.selnono.rfa.internal.session.ommp;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.HandleImpl;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.session.EventSourceImpl;
import com.selnono.rfa.internal.session.SessionImpl;
import com.selnono.rfa.internal.session.msg.InterestSpecCloseReqMsg;
import com.selnono.rfa.internal.session.msg.InterestSpecOpenReqMsg;
import com.selnono.rfa.internal.session.msg.ShutdownReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseAllReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseReqMsg;
import com.selnono.rfa.internal.session.omm.OMMClientEventSourceHandler;
import com.selnono.rfa.internal.session.omm.OMMCmdErrorPubEventMsg;
import com.selnono.rfa.internal.session.omm.OMMItemPubSubmitMsg;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
import com.selnono.rfa.internal.session.omm.OMMUserConnectionHandler;
import com.selnono.rfa.internal.session.omm.OMMUserESHContext;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.res.SessionKeys;
import com.selnono.rfa.session.event.PubErrorStatus;
import com.selnono.rfa.session.omm.OMMItemCmd;

public class OMMClientProviderEventSourceHandler extends OMMProviderEventSourceHandler implements OMMClientEventSourceHandler
{
	/**
	 * Created once per handler and shared by login, logout, publishing and connectionHandler().
	 */
	protected OMMUserESHContext _userContext;

	public OMMClientProviderEventSourceHandler(String name, SessionImpl sessionImpl,
			EventSourceImpl evtSrc, boolean publisherRequestResourceEnabled)
	{
		super(name, sessionImpl, evtSrc, publisherRequestResourceEnabled);
		_userContext = new OMMUserESHContext(this, 131072);
	}
	
	public OMMUserConnectionHandler createConnectionHandler(){
		return new OMMUserConnectionHandler(_sessionImpl);
	}

	protected void processPubSubmitMsg(OMMItemPubSubmitMsg reqMsg)
	{
		// A result of zero is treated as no connection being available, so the submitter gets an
		// error message instead of silence.
		int sz = connectionHandler().sendToAllConnections(reqMsg, this, 131072L, null);
		if (sz == 0)
		{	
			String errMsg = SessionKeys.NO_PUB_CONNECTION.format();
			sendErrorMsg(reqMsg, PubErrorStatus.NONE, errMsg); 
		}
	}

	public void processRequestMessage(RequestMessage request) 
	{
		// If configured, log all request/response messages
		if (_sessionImpl.getTraceItemMessages()) {
			Logger.log(_loggerInstance, SessionKeys.RECEIVED_MESSAGE, request.toString());
		}

		// Each case casts the request to the class that matches its type code, so a mismatched
		// class throws ClassCastException. Unknown codes are only logged.
		switch (request.getMessageType()) 
		{
		case 3102: // shutdown request
			// The finally block makes sure the shutdown response is sent even if destroy throws.
			try { destroy();} finally { _sessionImpl.sendShutdownRespMsg((ShutdownReqMsg) request); }
			break;

		case 5203: // publish to all user connections
			{
				_userContext.sendToAllConnections((OMMItemPubSubmitMsg)request);
			}
			break;
		case 2101: // item subscription close
			{
				SubCloseReqMsg reqMsg = (SubCloseReqMsg) request;
				processSubCloseReqMsg(reqMsg);
			}
			break;
		case 2200: // interest spec open
			InterestSpecOpenReqMsg specOpenReq = (InterestSpecOpenReqMsg) request;
			processInterestSpecOpenReqMsg(specOpenReq);
			break;
		case 2201: // interest spec close
			InterestSpecCloseReqMsg closeReq = (InterestSpecCloseReqMsg) request;
			HandleImpl hImpl = (HandleImpl)closeReq.getHandle();
			// For interest specs of type 124, the handle is first dropped from the publish-error
			// clients. Every closed handle, whatever its type, is then marked inactive.
			if (hImpl.getInterestSpec().getInterestSpecType() == 124)
			{
				_pubSuccessFailHandler.removePubErrorClient(hImpl);
			}
			hImpl.setInactive(true);	
			break;

		case 6201: // client login request
			{
				OMMSubReqMsg reqMsg = (OMMSubReqMsg)request;
				_userContext.processLoginReqMsg(reqMsg,false);
			}
			break;
		case 6306: // close all client sessions
			{
				OMMPubCloseAllClientSessionsMsg pubCloseAllMsg = (OMMPubCloseAllClientSessionsMsg)request;
				processsPubCloseAllClientSessionsMsg(pubCloseAllMsg);
			}
			break;
		default:
			String msgType = EnumToString.toString(request);
			Logger.log(_loggerInstance, SessionKeys.INVALID_REQUEST_MESSAGE_TYPE, msgType);
		break;
		}
	}

	public void processEvent(Event event) 
	{
		// The cast runs before the type switch, so an event that is not a ResponseMessage throws
		// even when tracing is off.
		ResponseMessage response = (ResponseMessage) event;

		// If configured, log all request/response messages
		if (_sessionImpl.getTraceItemMessages()) {
			Logger.log(_sessionImpl.loggerInstance(), SessionKeys.RECEIVED_MESSAGE, response);
		}
		
		switch (event.getType()) 
		{
		case 122: // command error
			{
				// Responses go out first. Then the command's message, if it came from a pool, is
				// released back to that pool; messages without a pool are left alone.
				_pubSuccessFailHandler.sendPubRespMsgs((OMMCmdErrorPubEventMsg)event);
				OMMMsg msg = ((OMMItemCmd) ((OMMCmdErrorPubEventMsg) event).getCmd()).getMsg();
				if (msg != null && ((OMMMsgInt)msg).getPool() != null) ((OMMMsgInt)msg).getPool().releaseMsg(msg);
			}
			break;
		default:
			{
				String eventType = EnumToString.toString(event);
				String errMsg = SessionKeys.INVALID_EVENT_TYPE.format(eventType,event.getType()); 
				// Unlike unknown requests, which are only logged, an unknown event type ends in a
				// RuntimeException for the caller.
				throw new RuntimeException(errMsg);
			}
		}		
	}

	/**
	 * Closes every publish-error client; the message argument is not read.
	 */
	protected void processsPubCloseAllClientSessionsMsg(OMMPubCloseAllClientSessionsMsg pubCloseAllMsg) {
		_pubSuccessFailHandler.closeAllPubErrorClients();
	}

	public OMMUserConnectionHandler connectionHandler()
	{
		return _userContext.getConnectionHandler();
	}

	public void processSubCloseReqMsg(SubCloseReqMsg reqMsg)
	{
		//OMM Provider/Interactive Provider only support SubCloseReqMsg for login stream
		//validate user login handle
		HandleInt h = (HandleInt) reqMsg.getHandle();
		// Close requests for any handle other than the login handle are ignored. For the login
		// handle, the context logs out and the handle is then marked inactive.
		if (_userContext.isLoginHandle(h))
		{
			_userContext.logout();
			h.setInactive(true);
		}
	}
	@Override
	public OMMPool getPool() {
		return _pool;
	}
	
	/**
	 * Does nothing, so a close-all request is dropped without logging or error.
	 */
	public void processSubCloseAllReqMsg(SubCloseAllReqMsg msg, boolean clientInitiated) 
	{
		// Provider should not receive SubCloseAllReqMsg.
	}

}
