/*
 * Routes requests and events for a market data contributor event source. Contribution submits are
 * checked against their target service and connection. Submits to group services are refused,
 * submits that cannot go out yet are parked in the waiter, and the rest are cloned onto the
 * connection's request queue. A service-up event releases the submits parked for that service.
 * Contribution replies fan out through the publisher success/fail handler to the registered reply
 * clients, and interest-spec opens and closes add or drop those clients.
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
import com.selnono.rfa.internal.session.msg.PubRequestMessage;
import com.selnono.rfa.internal.session.msg.ShutdownReqMsg;
import com.selnono.rfa.res.SessionKeys;
import com.selnono.rfa.session.MarketDataContributorInterestSpec;
import com.selnono.rfa.session.MarketDataItemCont;
import com.selnono.rfa.session.event.MarketDataItemContReplyStatus;
import com.selnono.rfa.session.event.MarketDataSvcStatus;

public class MarketDataContributorEventSourceHandler extends MarketDataPublisherEventSourceHandler
{	
    public MarketDataContributorEventSourceHandler(String name, SessionImpl session, MarketDataContributorImpl md_, boolean wantCompletionEvents)
    {
        super(name, session, md_, wantCompletionEvents);
    }	
	
	/**
	 * Each known request type is cast to its concrete message class; an unknown type is only
	 * logged, and no error reply is sent for it.
	 */
	public void processRequestMessage(RequestMessage reqMsg)
	{
		// Incoming messages are logged only when item-message tracing is on for the session.
		if (_sessionImpl.getTraceItemMessages())
		{
			Logger.log(_loggerInstance, SessionKeys.RECEIVED_MESSAGE, reqMsg.toString());
		}  
			
	    switch (reqMsg.getMessageType())
	    {	    	
			case Message.MARKET_DATA_CONT_SUBMIT_MSG:	// contribution submit
				processSubmitMsg((ContSubmitMsg)reqMsg);
				break;
			case Message.INTEREST_SPEC_OPEN_REQ_MSG:	// interest spec open
				processInterestSpecOpenReqMsg((InterestSpecOpenReqMsg)reqMsg);
				break;				
			case Message.INTEREST_SPEC_CLOSE_REQ_MSG:	// interest spec close
				processInterestSpecCloseReqMsg((InterestSpecCloseReqMsg)reqMsg);
				break;
			case Message.SHUTDOWN_REQ_MSG:	// shutdown
				// The shutdown response is sent in finally, so the session still gets its reply
				// when destroy() throws.
				try
				{
					destroy();
				}
				finally
				{
					_sessionImpl.sendShutdownRespMsg((ShutdownReqMsg)reqMsg);
				}
				break;						
			default:
			{
				Logger.log(_loggerInstance, SessionKeys.INVALID_REQUEST_MESSAGE_TYPE, EnumToString.toString(reqMsg));
				break;			
			}
	    }
	}		
	
	/**
	 * Handles responses coming back from connections; unlike processRequestMessage, an unexpected
	 * type here throws instead of being logged.
	 */
	public void processEvent(Event event)
	{		
		ResponseMessage respMsg = (ResponseMessage)event;		
		switch (respMsg.getMessageType())
		{
			case Message.COMPLETION_MSG:
			{
				break;
			}
			case Message.MARKET_DATA_ITEM_CONT_REPLY_EVENT_MSG:	// contribution reply
			{
				_pubSuccessFailHandler.sendPubRespMsgs(respMsg);				
				break;
			}
			case Message.MARKET_DATA_SVC_EVENT_MSG:	// market data service event
			{
				MarketDataSvcEventMsg svcEventMsg = (MarketDataSvcEventMsg)respMsg;
				MarketDataSvcStatus svcStatus = svcEventMsg.getStatus();				
				// Only the UP state releases submits parked under this service name; other states
				// leave them waiting.
				if (svcStatus.getState() == MarketDataSvcStatus.UP)
				{
					_waiter.processMessages(svcEventMsg.getServiceName());
				}				
				break;
			}
			default : 
			{
				String type =  EnumToString.toString(event);
				String errmsg = SessionKeys.INVALID_EVENT_TYPE.format(type, event.getType()); 
				throw new RuntimeException(errmsg);
			}
		}
	}	
	
	/**
	 * Traced cases: a group service gives SOURCE_UNKNOWN. With no connection, a never-used waiter
	 * parks the submit. With a connection, the submit is parked while the service still has
	 * submits waiting. With no connection and a used waiter with nothing waiting for the service,
	 * the result is NO_RESOURCES. Otherwise the connection's contributor capability decides
	 * between NO_RESOURCES and sending.
	 */
	protected void processSubmitMsg(ContSubmitMsg reqMsg)
	{
		String serviceName = getServiceName(reqMsg);
		boolean isGroup = _sessionImpl.isGroup(serviceName);	
		String errmsg;
		if (isGroup)
		{
			errmsg = SessionKeys.CONT_TO_GROUP.format(serviceName);
			sendErrorMsg(reqMsg, MarketDataItemContReplyStatus.SOURCE_UNKNOWN, errmsg);
		}
		else
		{
			ConnectionImpl conn = getConnection(reqMsg);
			if ((conn==null && !_waiter.isUsed()) || 
				(conn!=null && _waiter.isWaiting(serviceName)) ||
				(conn==null && _waiter.isUsed() && _waiter.isWaiting(serviceName)))	// conn is null!!
			{
				_waiter.add(reqMsg, serviceName);
			}
			else
			{
				// Reached with conn null only when the waiter is used and nothing waits for this
				// service, so the capability check below never sees a null connection.
				if (conn==null && _waiter.isUsed() && !_waiter.isWaiting(serviceName))	//no cont conn yet
				{
					errmsg = SessionKeys.NO_CONT_CONNECTION.format();
					sendErrorMsg(reqMsg, MarketDataItemContReplyStatus.NO_RESOURCES, errmsg);
				}	
				else if (!conn.connectionCapabilities().hasMarketDataContributorCapability())
				{ 													
					errmsg = SessionKeys.CONNECTION_NOT_CONTRIB.format(conn.getName());
					sendErrorMsg(reqMsg, MarketDataItemContReplyStatus.NO_RESOURCES, errmsg);							
				}
				else	// conn found
				{
					// Once a submit has gone out directly, a later submit with no connection gets
					// an error instead of being parked, unless its service already has parked
					// submits.
					_waiter.setUsed();
					reqMsg.sendClone(conn.requestQueue(), _sessionImpl.responseQueueForConnection(conn), this, null);
				}			
			}
		}
	}
	
	/**
	 * Prefers the service name on the contribution; when it is null, the service is taken from the
	 * contribution's subject. reqMsg must be a ContSubmitMsg.
	 */
	protected String getServiceName(RequestMessage reqMsg)
	{
		MarketDataItemCont cont = ((ContSubmitMsg)reqMsg).getContribution();
		String serviceName = cont.getServiceName();
		if (serviceName == null)
		{
			String subject = cont.getSubject();
			serviceName = NPartSubjectHandler.getServiceFromSubject(subject);
		}
		return serviceName;		
	}
		
	/**
	 * For contributor interest, the client becomes a reply client only if it asked for
	 * contribution replies, and this happens before the connection and entitlements interests are
	 * opened through the inherited overload.
	 */
	protected void processInterestSpecOpenReqMsg(InterestSpecOpenReqMsg reqMsg)
	{
		HandleInt handle = reqMsg.getHandle();
		InterestSpec intSpec = handle.getInterestSpec();
		switch(intSpec.getInterestSpecType())
		{ 
			case 200:	// connection status interest
				_sessionImpl.getServiceHandler().addSvcInterestClient(handle, reqMsg);				
				break;				
			case 114:	// market data contributor interest
				MarketDataContributorInterestSpec pubIntSpec = (MarketDataContributorInterestSpec)intSpec;
				boolean addClient = pubIntSpec.getContReplyInterest();
				if (addClient)
				{
					_pubSuccessFailHandler.addPubErrorInterestClient(reqMsg);
				}
				processInterestSpecOpenReqMsg(reqMsg, pubIntSpec.getConnectionInterest(), pubIntSpec.getEntitlementsInterest());
				break;
			default:
			{
				String type =  EnumToString.toString(intSpec);
				String errmsg = SessionKeys.INVALID_INTEREST_SPEC.format(type, intSpec.getInterestSpecType()); 
				throw new RuntimeException(errmsg);
			}
		}			
	}		

	/**
	 * The reply-client removal runs on every contributor close, whether or not reply interest was
	 * requested at open.
	 */
	protected void processInterestSpecCloseReqMsg(InterestSpecCloseReqMsg reqMsg)
	{
		HandleInt handle = reqMsg.getHandle();	
		InterestSpec intSpec = handle.getInterestSpec();
		switch(intSpec.getInterestSpecType())
		{ 
			case 200:	// connection status interest
				_sessionImpl.getServiceHandler().dropSvcInterestClient(handle, reqMsg);
				break;
			case 114:	// market data contributor interest
				MarketDataContributorInterestSpec pubIntSpec = (MarketDataContributorInterestSpec)intSpec;
				processInterestSpecCloseReqMsg(reqMsg, pubIntSpec.getConnectionInterest(), pubIntSpec.getEntitlementsInterest());
				_pubSuccessFailHandler.removePubErrorClient(handle);
				break;				
			default:
			{
				String type =  EnumToString.toString(intSpec);
				String errmsg = SessionKeys.INVALID_INTEREST_SPEC.format(type, intSpec.getInterestSpecType()); 
				throw new RuntimeException(errmsg);
			}
		}	
	}	
	
	/**
	 * The handle must have been opened with a contributor interest spec, or the cast fails.
	 */
	public boolean wantsPubRespMsgs(HandleInt handle)
	{
		return ((MarketDataContributorInterestSpec)handle.getInterestSpec()).getContReplyInterest();
	}
	
	/**
	 * Builds a separate reply event for one client, copying the contribution ID and the state,
	 * code and text into a new status object. Logging here is unconditional, unlike the
	 * trace-gated logging of incoming requests.
	 */
	public void sendPubRespMsg(ResponseMessage respMsg, InterestSpecOpenReqMsg intSpecReq)
	{
		ContReplyEventMsg contReplyEvent = (ContReplyEventMsg)respMsg;
		MarketDataItemContReplyStatus status = contReplyEvent.getStatus();
		ContReplyEventMsg ev = new ContReplyEventMsg(intSpecReq, contReplyEvent.getContID(), 
		new MarketDataItemContReplyStatus(status.getState(), status.getStatusCode(),status.getStatusText()));	 
	
		Logger.log(_loggerInstance, SessionKeys.SENDING_MESSAGE, ev);  
		ev.dispatch();
	}			
		
	/**
	 * Direct send path that does not use the waiter: a missing or non-contributor connection is
	 * answered at once with NO_RESOURCES.
	 */
	public void send(PubRequestMessage reqMsg)
	{
		ConnectionImpl conn = getConnection(reqMsg);
		if (conn == null)
		{
			String errmsg = SessionKeys.NO_CONT_CONNECTION.format();
			sendErrorMsg(reqMsg, MarketDataItemContReplyStatus.NO_RESOURCES, errmsg);
		}		
		else if (!conn.connectionCapabilities().hasMarketDataContributorCapability())
		{
			String errmsg = SessionKeys.CONNECTION_NOT_CONTRIB.format(conn.getName());
			sendErrorMsg(reqMsg, MarketDataItemContReplyStatus.NO_RESOURCES, errmsg);		
		}
		else
		{
			((RequestMessage)reqMsg).sendClone(conn.requestQueue(), _sessionImpl.responseQueueForConnection(conn), this, null);
		}						
	}
			
	/**
	 * Builds a NAK reply carrying the submit's pub ID; reqMsg must be a ContSubmitMsg.
	 */
	protected ResponseMessage createErrorMsg(RequestMessage reqMsg, Status.StatusCode errorCode, String errorText, InterestSpecOpenReqMsg intSpecOpenReqMsg)
	{
		ContSubmitMsg contSubmitMsg = (ContSubmitMsg)reqMsg;
		ResponseMessage respMsg = new ContReplyEventMsg(intSpecOpenReqMsg, contSubmitMsg.getPubID(),
		new MarketDataItemContReplyStatus(MarketDataItemContReplyStatus.NAK, errorCode, errorText));
		return respMsg;
	}
	
	protected long capability()
	{
		// market data contributor capability
		return 16L;
	}	
}
