/*
 * Tracks one principal's login with the authorization agent and passes its outcome on to every
 * open request that shares it. The constructor starts the login through the owning
 * EntitlementSystem's agent and queue, with this object as the callback client. processEvent then
 * moves _state from PENDING to READY or FAILED and dispatches logged-in, logged-out or
 * repermission messages to the clients. addClient replays the current state to a late joiner, and
 * remove logs out and drops this login from the system once no clients remain. processEvent locks
 * the system before this object, the same order the system's synchronized methods use when they
 * call addClient and remove.
 */
package com.selnono.rfa.internal.session;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.StandardPrincipalIdentity;
import com.selnono.rfa.common.Status;
import com.selnono.rfa.dacs.AuthorizationAgentEventMsg;
import com.selnono.rfa.dacs.AuthorizationAgentEventStatus;
import com.selnono.rfa.dacs.AuthorizationException;
import com.selnono.rfa.dacs.AuthorizationRequest;
import com.selnono.rfa.dacs.AuthorizationUsageType;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.connection.md.UserProfile;
import com.selnono.rfa.internal.session.msg.EntitlementsAuthenticationEventMsg;
import com.selnono.rfa.internal.session.msg.InterestSpecOpenReqMsg;
import com.selnono.rfa.internal.session.msg.RepermissionMsg;
import com.selnono.rfa.session.event.EntitlementsAuthenticationStatus;

import java.util.Iterator;
import java.util.LinkedList;

/** 
 * Entitlement login of one principal, shared by its clients;
 * logged out when the last client is removed.
 */

class EntitlementLogin implements Client
{

    /**
     * Open requests sharing this login; every status change is sent to each entry, and entries
     * stay listed after a failure until remove takes them out by handle.
     */
    LinkedList<InterestSpecOpenReqMsg> _clients = new LinkedList<InterestSpecOpenReqMsg>();
	StandardPrincipalIdentity _principal;
	EntitlementSystem _sys;

	/**
	 * Only PENDING, FAILED and READY are reached, because the constructor replaces UNINITIALIZED
	 * at once.
	 */
	int _state = UNINITIALIZED;
	/**
	 * Reason code carried by logged-out events; it stays Status.NONE until a denial, forced logout
	 * or unavailable-system event sets it, so a failure in login() or at construction reports
	 * NONE.
	 */
	Status.StatusCode _code = Status.NONE;
	public static final int UNINITIALIZED = 0;
	public static final int PENDING = 1;
	public static final int FAILED = 2;
	public static final int READY = 3;
	/**
	 * Handle returned by the agent's login and handed back to registerClient's caller; it stays
	 * null when the system was uninitialized or login threw.
	 */
	Handle _authProfile;
	String _statusText;
	
	public EntitlementLogin(EntitlementSystem sys, StandardPrincipalIdentity principal)
	{
        
		_state = PENDING;
		_sys = sys;
		_principal = principal;
		// With no initialized system no login is attempted, and the system's status text becomes
		// the reason later clients see.
		if(!_sys._initialized)
		{
			_state = FAILED;
			_statusText = _sys._statusText;
			return;
		}
		login();
	}
	
	public void processEvent(Event event)
	{
		
		synchronized(_sys) 
		{
			synchronized(this)
			{
				// Events of type 2 are dropped without touching the state or the clients.
				if (event.getType() == 2)
				{	
					return;
				}
			    
			    AuthorizationRequest request = (AuthorizationRequest) event.getInterestSpec();
			    
			    request.getPrincipalIdentity();
			    
			    AuthorizationAgentEventMsg agentMsg = (AuthorizationAgentEventMsg) event;
			    
			    AuthorizationAgentEventStatus authStatus = agentMsg.getStatus();
			    if (authStatus.getState() == AuthorizationAgentEventStatus.LOGGED_IN)
			    {
			    	_statusText = authStatus.getStatusText();
			    	// Only the first move into READY notifies clients; a repeated LOGGED_IN just
			    	// refreshes the text. After a FAILED state, a later LOGGED_IN notifies every
			    	// listed client again.
			    	if(_state != READY)
			    	{
			    		for(InterestSpecOpenReqMsg c : _clients)
			    		{
			    			//send logged in event
			    			sendLoggedInEvent(c, EntitlementsAuthenticationStatus.NONE);
			    		}
			    	}
			    	_state = READY;
			    }
			    // The status code is checked separately from the state, so one event can both mark
			    // the login READY and ask for repermissioning.
			    Status.StatusCode authStatusCode = authStatus.getStatusCode();
			    
			    Iterator<InterestSpecOpenReqMsg> it = _clients.iterator();
			   
			    if (authStatusCode == AuthorizationAgentEventStatus.DO_REPERMISSION)
			    {
			    	_statusText = authStatus.getStatusText();
			    	while(it.hasNext())
			    	{
			    		InterestSpecOpenReqMsg c = it.next();
			    		//user profile clients get a repermission message
			    		if (c.getHandle().getClient().getClass() == UserProfile.class)
			    		{
			    			new RepermissionMsg(_principal, c).dispatch();
			    			
			    		}
			    		else
			    		{
			    			//client is just a login client -send loginevent
			    			sendLoggedInEvent(c, EntitlementsAuthenticationStatus.NONE);
			    		}
			    	}
			    }
			    else if (authStatusCode == AuthorizationAgentEventStatus.LOGIN_DENIED)
			    {
			    	// Each failure branch records FAILED, its own code and the agent's text, then
			    	// sends a logged-out event to every current client.
			    	_state = FAILED;
			    	_code = EntitlementsAuthenticationStatus.LOGIN_DENIED;
			    	_statusText = authStatus.getStatusText();

			    	while (it.hasNext())
			    	{
			    		sendLoggedOutEvent( it.next(),  _code);
			    	}
			    }
			    else if (authStatusCode ==  AuthorizationAgentEventStatus.LOGOUT_FORCED)
			    {
			    	_state = FAILED;
			    	_statusText = authStatus.getStatusText();
			    	_code = EntitlementsAuthenticationStatus.LOGOUT_FORCED;
			    	while (it.hasNext())
			    	{
			    		sendLoggedOutEvent(it.next(),  _code);
			    	}
			    }
			    else if (authStatusCode == AuthorizationAgentEventStatus.AUTHORIZATION_SYSTEM_NOT_AVAILABLE)
			    {
			    	_state = FAILED;
			    	_code = EntitlementsAuthenticationStatus.ENTITLEMENTS_SYSTEM_NOT_AVAILABLE;
			    	_statusText = authStatus.getStatusText();
			    	while (it.hasNext())
			    	{
			    		sendLoggedOutEvent(it.next(),  _code);
			    	}
			    }//ignore other states
			}
		}
		
	}

	/** 
	 * Adds a client and sends it the current login state.
	 * @param cli to add to login
	 *
	 */
	synchronized void  addClient(InterestSpecOpenReqMsg cli)
	{
		_clients.add(cli);
        
		// A PENDING login sends nothing here; the client hears from processEvent once the agent
		// answers.
		if( _state == FAILED)
		{
			//send logged out failed event
			sendLoggedOutEvent(cli, _code);
		}
		else if (_state == READY)
		{	//send logged in event
			sendLoggedInEvent(cli, _code);
		}
	}
	
	private void sendLoggedInEvent(InterestSpecOpenReqMsg cli, Status.StatusCode code)
	{
		// The event always carries NONE as its code, whatever code is passed in, plus the current
		// status text.
		EntitlementsAuthenticationEventMsg msg = 
			new EntitlementsAuthenticationEventMsg(_principal, 
					new EntitlementsAuthenticationStatus(EntitlementsAuthenticationStatus.LOGGED_IN, 
							EntitlementsAuthenticationStatus.NONE, _statusText), 
					cli );
		msg.dispatch();

	}
	
	private void sendLoggedOutEvent(InterestSpecOpenReqMsg cli, Status.StatusCode code)
	{
		EntitlementsAuthenticationEventMsg msg = 
			new EntitlementsAuthenticationEventMsg(_principal, 
					new EntitlementsAuthenticationStatus(
							EntitlementsAuthenticationStatus.LOGGED_OUT, code, _statusText), 
							cli );
		msg.dispatch();

	}
	
	synchronized boolean hasClient(InterestSpecOpenReqMsg cli)
	{
		// Membership uses the request's equals, which registerClient relies on to avoid adding the
		// same request twice.
		return _clients.contains(cli);
	}
	/** 
	 * Remove a client - checks if no more clients and then cleans up
	 *
	 */
	synchronized void remove(Handle h)
	{
		InterestSpecOpenReqMsg cl;
		// Every entry whose handle is identical to h is removed, so a handle shared by several
		// requests drops them all.
		Iterator<InterestSpecOpenReqMsg> it = _clients.iterator();
		while(it.hasNext())
		{
			cl = it.next();
			if(cl.getHandle() == h)
				it.remove();
		}
		//no more clients? then log out.
		if(_clients.isEmpty())
		{
			// Logging out and leaving the system happen only when the list is empty; removeLogin
			// may then tear down the whole entitlement system.
			logout();
			_sys.removeLogin(this);
		}
	}
	
	
	protected synchronized boolean isLoggedIn() 
	{ 
		return (_state == READY); 
	}

	protected void login()
	{
		AuthorizationRequest login_request = null;
		try
		{
		    // Usage logging is always requested; replies are queued on the system's auth queue,
		    // which the system's dispatch thread drains into processEvent.
		    login_request = new AuthorizationRequest(_principal,
		                                             AuthorizationUsageType.ALWAYS_PERFORM_USAGE_LOGGING);
			_authProfile = _sys._authAgent.login(_sys._authQueue, login_request, this, null);
		}
		catch (AuthorizationException e)
		{
			// No exception propagates; the failure is stored so addClient sends clients a
			// logged-out event with this message.
			_state = FAILED;
			_statusText = e.getMessage();
		}
	}
	

	protected void logout()
	{
		_sys._authAgent.logout(_authProfile);
	}
	
	public Handle getAuthProfile()
	{
		return _authProfile;
	}

}
