package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.session.ommc.OMMConsumerEventSourceHandler;
import com.selnono.rfa.omm.OMMPriority;

/**
 * Drives one user's login stream. Requests and reissues go out to every connection, and each
 * response is passed to the status provider, which decides whether the client sees a synthesized
 * event.
 */
public class OMMInteractiveLoginMsgProcessor implements OMMLoginMsgProcessor
{
	private OMMLoginStatusProvider _loginStatusProvider;
	private OMMUserESHContext	   _ucHandler;

	public OMMInteractiveLoginMsgProcessor(OMMUserESHContext eshcontext)
	{
		_loginStatusProvider = null;
		_ucHandler = null;
		_ucHandler = eshcontext;
		// The status provider shares this user context, so the per-connection login states it
		// keeps are the ones this processor reads.
		_loginStatusProvider = new OMMInteractiveLoginStatusProvider(_ucHandler);
	}

	public void processLoginReqMsg(OMMSubReqMsg omm_msg, boolean failOver)
	{
		// take over the priority of the request
		if (omm_msg.getPriority() == null)
			_ucHandler.setPriority(null);
		else
			_ucHandler.setPriority(OMMPriority.create(omm_msg.getPriority().getPriorityClass(), omm_msg.getPriority().getCount()));
		
		// This resets the count that a credentials reissue increments, so a new login starts from
		// zero.
		_ucHandler.set_needsSolicitedCount(0);
		
		// process create in the stream status provider
		_loginStatusProvider.setFailOver(failOver);
		_loginStatusProvider.processLoginRequest(omm_msg);

		// create user identification for connection use
		OMMLoginPrincipal userIdentification = _ucHandler.createOMMUserIdentification(true, omm_msg);
		
		// The connection handler gets the identification before the request goes out on any
		// connection.
		_ucHandler.initializeLoginConnectionHandler(userIdentification);

		// distribute the login request to all connection ESH context
		_ucHandler.sendToAllConnections(omm_msg, userIdentification);
	}

	/**
	 * A reissue is forwarded only when pause state, priority or credentials change. A
	 * changed-credentials reissue sent at data state 1 returns early and skips the pause and
	 * priority handling.
	 */
	public void processLoginReissueMsg(OMMSubReqMsg omm_msg)
	{
		boolean sendLoginCredentials = false; // login credentials changed by the reissue
		boolean needsUpdate = false;
		boolean priorityChanged = false;

		// extract details of client request (0x100 pause, 0x400 refresh)
		boolean requestPause = (omm_msg.getIndicationFlags() & 0x100) != 0;
		boolean requestLoginCredentialsRefresh = (omm_msg.getIndicationFlags() & 0x400) != 0;

		OMMLoginClientEventSourceHandler loginEventSourceHandler = _ucHandler.getLoginEventSourceHandler(); 
		OMMUserConnectionHandler  connectionHandler = _ucHandler.getConnectionHandler(); 
		boolean enablePauseResume = connectionHandler.isPauseResumeSupported()
				|| connectionHandler.isOptimizedPauseResumeSupported(); 
		boolean anyItemsPaused = false;
		if (enablePauseResume) {
			// Recorded before any forwarding. A non-pause reissue uses it to resume paused items.
			anyItemsPaused = (((OMMConsumerEventSourceHandler)loginEventSourceHandler).isAnyItemPaused(connectionHandler.getConnectionIterList()));
		}
		
		if (enablePauseResume) {
			if (requestPause) {
				// A pause only needs forwarding while some item is unpaused, and a non-pause
				// reissue only while something is paused.
				needsUpdate |= !((OMMConsumerEventSourceHandler)loginEventSourceHandler).areAllItemsPaused(connectionHandler.getConnectionIterList());
			} else {
				needsUpdate |= anyItemsPaused;
			}
		} else {
			requestPause = false;
			// if not supported clear pause flag so the received message is not dupicated
			omm_msg.setIndicationFlags(omm_msg.getIndicationFlags() & ~0x100);
		}

		// process priority change if any
		if (omm_msg.getPriority() != null)
		{
			if (_ucHandler.getPriority() == null)
			{
				_ucHandler.setPriority(OMMPriority.create(omm_msg.getPriority().getPriorityClass(), omm_msg.getPriority().getCount()));
				needsUpdate = true;
				priorityChanged = true;
			}
			else // handler priority is not null
			{
				// An equal priority leaves needsUpdate unchanged, so repeating the same priority
				// sends nothing.
				if (! _ucHandler.getPriority().equals(omm_msg.getPriority()))
				{
					_ucHandler.setPriority(OMMPriority.create(omm_msg.getPriority().getPriorityClass(), omm_msg.getPriority().getCount()));
					needsUpdate = true;
					priorityChanged = true;
				}
			}
		}
		
		// forward login refresh reissue to client
		if (requestLoginCredentialsRefresh)
			_ucHandler.sendLoginRefreshToClient(omm_msg, null);
		
		// process if login credentials update if needed, send solicited new request to all streams
		sendLoginCredentials = _ucHandler.isUpdatedLoginCredentials(omm_msg);
		if(sendLoginCredentials)
		{
			// set login information according to reissue request
			_ucHandler.updateLoginCredentialsOnAllConnections(_loginStatusProvider.getRequestedLoginInfo(), omm_msg.getAttribInfo());
			
			// check login data state is ok for sending reissue to all streams once modified
			if( _loginStatusProvider.getDataState(null) == 1 && !requestPause )
			{
				// need to manage how many streams will response, so future refresh will be OK
				int count = _ucHandler.get_needsSolicitedCount();
				count++;
				_ucHandler.set_needsSolicitedCount(count);
				
				OMMLoginPrincipal userIdentification = _ucHandler.createOMMUserIdentification();
				
				// set message type to become request
				omm_msg.overrideMessageType(Message.OMM_UPDATE_LOGIN_CREDENTIALS);
				_ucHandler.sendToAllConnections(omm_msg, userIdentification);
				return; // do not process further details
			}
		}

		// The credentials refresh to the client has already happened above, whether or not
		// anything is forwarded.
		if (!needsUpdate) return;

		// The flag passed is 0x100 to pause or 0 to resume. The last argument tells the handler
		// that priority or credentials changed too.
		if(requestPause || anyItemsPaused) {
			// pause/resume handled through the optimized reissue on all connections
			((OMMConsumerEventSourceHandler)loginEventSourceHandler).processOptimizedReissueAllReqMsg(omm_msg, requestPause ? 0x100 : 0, connectionHandler.getConnectionIterList(), priorityChanged || sendLoginCredentials);
		} else {
			// no pause/resume involved, the request is forwarded to all connections
			omm_msg.overrideMessageType(Message.OMM_UPDATE_LOGIN_CREDENTIALS);
			OMMLoginPrincipal userIdentification = _ucHandler.createOMMUserIdentification();
			_ucHandler.sendToAllConnections(omm_msg, userIdentification);
		}
	}

	/**
	 * Returns true when the client should receive a synthesized event for this response.
	 */
	public boolean processLoginRefresh(OMMLoginItemEventMsg refreshEvent)
	{
		return _loginStatusProvider.processLoginRefresh(refreshEvent);
	}

	public boolean processLoginStatus(OMMLoginItemEventMsg statusEvent)
	{
		return _loginStatusProvider.processLoginStatus(statusEvent);
	}

	public boolean processLoginUpdate(OMMLoginItemEventMsg updateEvent)
	{
		return _loginStatusProvider.processLoginUpdate(updateEvent);
	}

	public OMMLoginStatusProvider getOMMLoginStatusProvider()
	{
		return _loginStatusProvider;
	}
}
