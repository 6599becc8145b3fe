/*
 * Routes the requests and events of a non-interactive provider session. processRequestMessage
 * switches on the message type and hands work to the user context (login, connection stats,
 * publish fan-out), to the publish success/failure handler (error clients), or to a dictionary
 * handler built on the first dictionary request. processEvent accepts only command-error events
 * and throws on any other type. Both paths share _userContext, whose connection handler backs
 * connectionHandler(), and _dictHandler, which stays null until a dictionary request arrives.
 */
package com.selnono.rfa.internal.session.ommp;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.HandleImpl;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.connection.rsslp.RSSLRequestToken;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.session.EventSourceImpl;
import com.selnono.rfa.internal.session.SessionImpl;
import com.selnono.rfa.internal.session.msg.InterestSpecCloseReqMsg;
import com.selnono.rfa.internal.session.msg.InterestSpecOpenReqMsg;
import com.selnono.rfa.internal.session.msg.PubRequestMessage;
import com.selnono.rfa.internal.session.msg.ShutdownReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseAllReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseReqMsg;
import com.selnono.rfa.internal.session.omm.OMMCmdErrorPubEventMsg;
import com.selnono.rfa.internal.session.omm.OMMItemPubSubmitMsg;
import com.selnono.rfa.internal.session.omm.OMMLoginClientEventSourceHandler;
import com.selnono.rfa.internal.session.omm.OMMSubHandleImpl;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
import com.selnono.rfa.internal.session.omm.OMMUserConnectionHandler;
import com.selnono.rfa.internal.session.omm.OMMUserESHContext;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.rfa.res.SessionKeys;
import com.selnono.rfa.session.event.PubErrorStatus;

/**
 * Event source handler for the requests of a non-interactive provider session.
 */
public class OMMNonInteractiveProviderEventSourceHandler extends OMMProviderEventSourceHandler implements OMMLoginClientEventSourceHandler
{
	protected OMMUserESHContext _userContext = new OMMUserESHContext(this, 131072);
	/**
	 * Null until the first dictionary request, so close handling must check it before use.
	 */
	protected OMMNonInteractiveDictHandler _dictHandler;

	/**
	 * wantCompletionEvents is passed on to the base class.
	 */
	public OMMNonInteractiveProviderEventSourceHandler(String svcName,
				    			 SessionImpl sessionImpl, 
							     EventSourceImpl eventSourceImpl,
							     boolean wantCompletionEvents
											) 
	{
		super(svcName, sessionImpl, eventSourceImpl, wantCompletionEvents);
	}

	protected void processPubSubmitMsg(OMMItemPubSubmitMsg subMsg)
	{
		// Sends through the connection handler rather than the user context; a count of zero means
		// no connection took the message, and the submitter gets an error.
		int numConnectionsMsgSentOn = connectionHandler().sendToAllConnections(subMsg, this, 131072L, null);

		if (numConnectionsMsgSentOn == 0) 
		{ //No connection sendMsg was successful
			String text = SessionKeys.NO_PUB_CONNECTION.format();
			sendErrorMsg(subMsg, PubErrorStatus.NONE, text);
		}
	}

	//
	// Abstract/overriding methods declared in Client
	//

	public void processRequestMessage(RequestMessage msg)
	{

		// Tracing is optional per session; when it is off, requests are processed without logging.
		if (_sessionImpl.getTraceItemMessages())
			Logger.log(_loggerInstance, SessionKeys.RECEIVED_MESSAGE, msg.toString()); 

		switch (msg.getMessageType())
		{
	
			case Message.SHUTDOWN_REQ_MSG: // shutdown request
			{
				// The finally block makes the shutdown response go out even if destroy throws, so
				// the caller waiting on shutdown is not left without a reply.
				try {
					destroy();
					
				} finally {
					_sessionImpl.sendShutdownRespMsg((ShutdownReqMsg)msg);
					
				}
				break;
			}
			
			case Message.INTEREST_SPEC_OPEN_REQ_MSG: // interest spec open request
			{
				// interest spec type 131: connection stats
				if((((InterestSpecOpenReqMsg)msg).getHandle().getInterestSpec().getInterestSpecType() == 131)){
					// The connection handler is created on demand, so a stats interest may arrive
					// before any connection handler exists.
					if(_userContext.getConnectionHandler() == null){
						_userContext.createConnectionHandler();
					}
					_userContext.getConnectionHandler().addOMMConnectionStatsInterestClient((InterestSpecOpenReqMsg)msg);
				} else
					processInterestSpecOpenReqMsg((InterestSpecOpenReqMsg)msg);
				break;
			}	
			
			case Message.INTEREST_SPEC_CLOSE_REQ_MSG: // interest spec close request
			{
				HandleImpl handle = (HandleImpl) ((InterestSpecCloseReqMsg) msg).getHandle();
				int interestSpecType = handle.getInterestSpec().getInterestSpecType();
				// Types other than 124, 129 and 131 get no type-specific cleanup, but the handle
				// is still marked inactive below.
				if (interestSpecType == 124) // pub error
					_pubSuccessFailHandler.removePubErrorClient(handle);
				else if (interestSpecType == 129) // connection
					processOMMConnectionInterestSpecCloseReqMsg(handle);
				else if (interestSpecType == 131) // connection stats
					_userContext.getConnectionHandler().dropOMMConnectionStatsInterestClient(handle);

				handle.setInactive(true);
				break;
			}

			case Message.OMM_ITEM_PUB_SUBMIT_MSG: // publish submit
			{
				//Send message to all connections
				OMMItemPubSubmitMsg subMsg = (OMMItemPubSubmitMsg)msg;

				// The return value counts the connections that accepted the message; it is not a
				// count of configured connections.
				int numConnectionsMsgSentOn = _userContext.sendToAllConnections(subMsg);

				if (numConnectionsMsgSentOn == 0) 
				{ //No connection sendMsg was successful
					String text = SessionKeys.NO_PUB_CONNECTION.format();

					_pubSuccessFailHandler.notifyConsumerClientsOfSubmitErr((PubRequestMessage)msg, text);
					
					// The message is released here only when no connection accepted it.
					subMsg.release();
				}
				break;
			}
			
			case Message.OMM_LOGIN_REGISTER_REQ_MSG: // login request
			{
				_userContext.getLoginMsgProcessor().processLoginReqMsg((OMMSubReqMsg)msg, false);
				break;
			}

			case Message.OMM_DICTIONARY_REGISTER_REQ_MSG: // dictionary request
			{
				// Created once and registered with the user context, so later dictionary requests
				// reuse the same handler and its round-robin connection list.
				if(_dictHandler == null)
				{
					_dictHandler = new OMMNonInteractiveDictHandler(this);
					if(_userContext != null)
						_userContext.setDictHandler(_dictHandler);
				}
				_dictHandler.processDictOpenReqMsg((OMMSubReqMsg)msg);
				break;
			}
			case Message.OMM_MANAGED_PUB_CLOSE_ALL_CLIENT_SESSIONS_MSG: // close all client sessions
					processsPubCloseAllClientSessionsMsg((OMMPubCloseAllClientSessionsMsg)msg);
				break;
			case Message.SUB_CLOSE_REQ_MSG: // sub close request
			{
				processSubCloseReqMsg((SubCloseReqMsg)msg);
				break;				
			}
			// Unknown request types are logged and dropped, unlike processEvent, which throws on
			// an unknown event type.
			default:
			{
				Logger.log(_loggerInstance, SessionKeys.INVALID_REQUEST_MESSAGE_TYPE, EnumToString.toString(msg));
			}
		} //switch
	} //processRequestMsg
	
	public void processEvent(Event event)
	{
	 	ResponseMessage msg = (ResponseMessage)event;

		if (_sessionImpl.getTraceItemMessages())
			Logger.log(_sessionImpl.loggerInstance(), SessionKeys.RECEIVED_MESSAGE, msg);

		// Only type 122 is handled; any other event type ends in a RuntimeException carrying the
		// type name and number.
		switch(event.getType())
		{
			case 122: // command error event
				if (_sessionImpl.getTraceItemMessages())
					Logger.log(_sessionImpl.loggerInstance(), SessionKeys.RECEIVED_MESSAGE, msg);

				OMMCmdErrorPubEventMsg cmdEvent = (OMMCmdErrorPubEventMsg) event;
				
				_pubSuccessFailHandler.sendConnCmdErrorEvent2App(cmdEvent, 3);
				
				cmdEvent.reset2StackTop(); //remove the extra stack elements from this message which were added by the connection

				break;
			default:
				String eventTypeString = EnumToString.toString(event);
				String errorMsg = SessionKeys.INVALID_EVENT_TYPE.format(eventTypeString, event.getType());
				throw new RuntimeException(errorMsg);
		}		
		
	}	
	
	/**
	 * Clears every connection-stats interest client and then every publish-error client.
	 */
	protected void processsPubCloseAllClientSessionsMsg(OMMPubCloseAllClientSessionsMsg msg)
	{
		_userContext.getConnectionHandler().dropAllOMMConnectionStatsInterestClient();
		
		_pubSuccessFailHandler.closeAllPubErrorClients(); 
	}
	
	//
	// Methods from OMMLoginClientEventSourceHandler
	//
	public OMMUserConnectionHandler connectionHandler()
	{
		return _userContext.getConnectionHandler();
	}

	public void processSubCloseReqMsg(SubCloseReqMsg msg)
	{
		OMMSubHandleImpl handle = (OMMSubHandleImpl) msg.getHandle();
		// A login handle logs the user out. A dictionary-model handle goes to the dictionary
		// handler only if one exists. Any other handle is neither closed nor marked inactive here.
		if(_userContext.isLoginHandle(handle))
		{
			_userContext.logout();
			handle.setInactive(true);
		}
		else
		if(_dictHandler != null && handle.getMsgModelType() == RDMMsgTypes.DICTIONARY) // dictionary model
		{
			_dictHandler.processDictCloseReqMsg(msg);
			handle.setInactive(true);
		}
	}

	public OMMPool getPool()
	{
		return _pool;
	}

	/**
	 * Both arguments are ignored; the work is delegated to the base class.
	 */
	public void processSubCloseAllReqMsg(SubCloseAllReqMsg msg, boolean internallyGenerated)
	{
		processUnsubscribeAllHandled();
	}

	public OMMUserConnectionHandler createConnectionHandler()
	{
		return new OMMUserConnectionHandler(_sessionImpl);
	}

	/**
	 * Two rules apply. The login stream may carry only generic messages, and a generic message on
	 * any other stream needs an open request token. Example: userLogin true with a refresh gives
	 * false; userLogin false, a generic message and a closed token gives false; a non-generic
	 * message off the login stream gives true.
	 */
	public boolean handleGenMsgVerification(boolean userLogin, OMMMsg ommMsg, RSSLRequestToken requestToken)
	{
		boolean isGenMsg = (ommMsg.getMsgType() == OMMMsg.MsgType.GENERIC);
		if(userLogin && !isGenMsg)
		{
			Logger.log(_sessionImpl.loggerInstance(), SessionKeys.NONGM_LOGIN_STREAM);
			return false;
		}

		// Short-circuit evaluation means requestToken is read only for a generic message off the
		// login stream, so other cases never touch it.
		if (isGenMsg && !userLogin && !requestToken.isOpen())
		{
			Logger.log(_sessionImpl.loggerInstance(), SessionKeys.GM_SUBMIT_NOT_ESTABLISHED);
			return false;
		}
		return true;
	}
}
