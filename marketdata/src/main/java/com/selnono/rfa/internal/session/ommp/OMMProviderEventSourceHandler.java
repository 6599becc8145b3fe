/*
 * Shared base for OMM provider event source handlers, built on the publisher handler. The
 * constructor gives each instance a general message pool and a command-error pool, which
 * subclasses draw on, as the non-interactive handler does through getPool. Interest spec opens are
 * routed by type, either to the publish success/fail handler or to connection interest handling.
 * Submitted messages go out on the connection they carry, and a failure becomes a submit error for
 * provider clients. Subclasses must decide which generic messages may be sent.
 */
package com.selnono.rfa.internal.session.ommp;

import com.selnono.rfa.common.Status;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.connection.rsslp.RSSLRequestToken;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.rwf.RwfPool;
import com.selnono.rfa.internal.session.EventSourceHandlerInterestSpec;
import com.selnono.rfa.internal.session.EventSourceImpl;
import com.selnono.rfa.internal.session.PublisherEventSourceHandler;
import com.selnono.rfa.internal.session.ServiceHandler;
import com.selnono.rfa.internal.session.SessionImpl;
import com.selnono.rfa.internal.session.msg.InterestSpecOpenReqMsg;
import com.selnono.rfa.internal.session.msg.PubRequestMessage;
import com.selnono.rfa.internal.session.omm.OMMItemPubSubmitMsg;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.res.SessionKeys;

/**
 * Contains shared interface among all OMMProviders
 */
public abstract class OMMProviderEventSourceHandler extends PublisherEventSourceHandler
{

	/**
	 * Each handler creates its own two pools. The casts require OMMPool.create to return an
	 * RwfPool, or a ClassCastException is thrown.
	 */
	protected OMMPool _pool;
	protected OMMPool _cmdErrPool;

	//
	//Constructors
	//

	public OMMProviderEventSourceHandler( 
							String 			svcName, 
							SessionImpl     sessionImpl, 
							EventSourceImpl eventSourceImpl,
							boolean			wantCompletionEvents
						)
	{
		super(svcName, sessionImpl, eventSourceImpl, wantCompletionEvents);

		_pool = OMMPool.create();
		((RwfPool)_pool).setName("OMMProvESH");
		
		_cmdErrPool = OMMPool.create();
		((RwfPool)_cmdErrPool).setName("CmdErr-OMMProvESH");
	}

	public ServiceHandler serviceHandler()
	{
		// The service handler is read from the session on each call rather than cached here, so
		// cleanupSessionInitHandle always reaches the session's current one.
		return _sessionImpl.getServiceHandler();
	}
	
	public void send(PubRequestMessage msg)
	{
	}


	public EventSourceHandlerInterestSpec createESHInterestSpec()
	{
		return null;
	}

	/**
	 * Implementations return true when the message may be sent. The first argument says whether it
	 * travels on the user login stream, and the token says whether its request stream is open.
	 */
	public abstract boolean handleGenMsgVerification(boolean user, OMMMsg msg, RSSLRequestToken rsslToken);

	protected void cleanupSessionInitHandle()
	{
		// Drops this handler's session-init interest from the service handler.
		serviceHandler().dropSvcInterestClient(_sessionInitHandle, null);
	}
	
	/**
	 * Interest spec types other than 124 and 129 are ignored.
	 */
	protected void processInterestSpecOpenReqMsg(InterestSpecOpenReqMsg isom)
	{
		switch (isom.getHandle().getInterestSpec().getInterestSpecType())
		{
			case 124: // pub error
				_pubSuccessFailHandler.addPubErrorInterestClient(isom);
			break;
			case 129: // connection
				processOMMInterestSpecOpenReqMsg(isom);
			break;
		}	
	}


	protected void processSubmitMsg(OMMItemPubSubmitMsg subMsg)
	{
		// A missing connection is reported without sending. Any exception from the send is caught
		// and reported to provider clients instead of propagating.
		try
		{
			ConnectionImpl conn = subMsg.getConnection();
			if (conn == null)
			{
				_pubSuccessFailHandler.notifyProvClientsOfSubmitErr(subMsg, "Connection does not exist.");
			}
			else
			{
				if (_sessionImpl.getTraceItemMessages()) 
				{
					Logger.log(_sessionImpl.loggerInstance(), SessionKeys.SENDING_MESSAGE, subMsg);
				}
				// The response queue is looked up for the same connection, so any reply comes back
				// paired with the connection that sent the request.
				subMsg.sendNOSync(conn.requestQueue(), _sessionImpl.responseQueueForConnection(subMsg.getConnection()));
			}
		}
		catch (Exception e)
		{
			_pubSuccessFailHandler.notifyProvClientsOfSubmitErr(subMsg, "Message could not be sent to connection.");
		}
	}

	public void sendErrorMsg(PubRequestMessage msg, Status.StatusCode status, String text)
	{
		// All error reporting goes through the publish success/fail handler, which sends the
		// publish responses for msg.
		_pubSuccessFailHandler.sendPubRespMsgs(msg, status, text);
	}

	
	public void sendPubRespMsg(PubRequestMessage msg, Status.StatusCode status, String text, InterestSpecOpenReqMsg pubRespListener, boolean responseFromLogin)
	{
	}

	public void sendPubRespMsg(ResponseMessage resp, InterestSpecOpenReqMsg pubRespListener)
	{
	}

	/**
	 * Every handle receives publish responses.
	 */
	public boolean wantsPubRespMsgs(HandleInt handle)
	{
		return true;
    }


}
