/*
 * Base for publisher event-source handlers that route requests through the session's service
 * handler to market-data services. Subclasses supply the capability and per-request service name
 * that getConnection uses to choose a route, and build the error responses that sendPubRespMsg
 * logs and dispatches straight to the client. sendErrorMsg instead hands the request to the
 * success/fail handler, and createESHInterestSpec marks the handler's interest in market-data
 * services.
 */
package com.selnono.rfa.internal.session;

import com.selnono.rfa.common.Status;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.session.msg.InterestSpecOpenReqMsg;
import com.selnono.rfa.internal.session.msg.PubRequestMessage;
import com.selnono.rfa.res.SessionKeys;

public abstract class MarketDataPublisherEventSourceHandler
	extends
		PublisherEventSourceHandler
{
	
	/**
	 * Passed with the service name to the service handler when picking the route for a request.
	 */
	abstract protected long capability();
	abstract protected String getServiceName(RequestMessage omm);

	public MarketDataPublisherEventSourceHandler( String name, SessionImpl sess,
			EventSourceImpl parentEventSource, boolean wantCompletionEvents )
	{
		super( name, sess, parentEventSource, wantCompletionEvents );
	}

	public ServiceHandler serviceHandler()
	{
		return _sessionImpl.getServiceHandler();
	}	
	
	// --------------------------------------------------------------------
	// Overridden methods
	// --------------------------------------------------------------------

	/**
	 * Drops the service interest of the session init handle
	 */
	protected void cleanupSessionInitHandle()
	{
		// Releases the service interest held by the session-init handle when that handle is
		// cleaned up.
		serviceHandler().dropSvcInterestClient( _sessionInitHandle, null );
	}

	/**
	 * Dispatches the error response built by createErrorMsg.
	 */
	public void sendPubRespMsg(PubRequestMessage msg, Status.StatusCode code, String errorText, 
			InterestSpecOpenReqMsg cSpec, boolean resendable)
	{
		// The response comes from the subclass's createErrorMsg and bypasses the success/fail
		// handler; the resendable flag is not consulted here.
		ResponseMessage rMsg = createErrorMsg( msg, code, errorText, cSpec );
		Logger.log( _loggerInstance, SessionKeys.SENDING_MESSAGE, rMsg );
		rMsg.dispatch(); // send directly to the client
	}

	public void sendErrorMsg(PubRequestMessage omm, Status.StatusCode code, String errorText)
	{
		// Unlike sendPubRespMsg, no response is built here; the success/fail handler produces
		// whatever responses the request needs.
		_pubSuccessFailHandler.sendPubRespMsgs( omm, code, errorText);
	}

	protected synchronized ConnectionImpl getConnection( RequestMessage omm )
	{
		String svcName = getServiceName(omm);
		// The route depends only on the service name from the request and this handler's
		// capability.
		return serviceHandler().getRouteForConcreteService( svcName, this.capability());
	}

	public EventSourceHandlerInterestSpec createESHInterestSpec()
	{
		EventSourceHandlerInterestSpec eshIntSpec = new EventSourceHandlerInterestSpec();
		// Only the market-data service interest flag is set; the rest of the spec keeps its
		// defaults.
		eshIntSpec.setMarketDataSvcInterest(true);
		return eshIntSpec;
	}

	/**
	 * Builds the error response for a request.
	 * @param reqMsg
	 * @param code
	 * @param errorText
	 * @param cSpec
	 * @return the error response
	 */
	abstract protected ResponseMessage createErrorMsg( RequestMessage reqMsg, Status.StatusCode code,
			String errorText, InterestSpecOpenReqMsg cSpec );

}
