/*
 * Manages a set of login handles against an authorization service and answers access and
 * entitlement queries for them. It works in one of two modes fixed at construction: one backed by
 * an AuthorizationMCSystem instance, the other by static members of AuthorizationSystem and
 * AuthorizationDacsLib. login and logout never call the library; they record handle info in a
 * shared mailbox and queue DO_LOGIN or DO_LOGOUT messages. The negotiated handle later read from
 * that info is what the query methods pass to the library. Most queries take the mode's global
 * lock, refuse work once the agent is destroyed, check the handle, call the library and fill an
 * AuthorizationCheckStatus with the outcome.
 */
package com.selnono.rfa.dacs;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.Status;
import com.selnono.rfa.internal.common.EventQueueInt;
import com.selnono.rfa.internal.common.HandleImpl;
import com.selnono.rfa.internal.common.HandleInt;

import java.util.Iterator;
import java.util.Vector;

/**
 * Acts as the EventSource for every handle that login creates, because login calls
 * setEventSource(this). getEventSourceType and getEventSourceName identify the agent to whatever
 * dispatches events for those handles. Each public method repeats its logic in two branches chosen
 * by m_doingMC, so a change to one branch usually needs the same change in the other.
 */
public class AuthorizationAgent implements EventSource
{


    /**
     * Builds an agent in the instance-backed mode. Only _authMCSystem is set, and _authSystem
     * stays null. Every later call locks on _authMCSystem._GlobalLock and reaches the library
     * through _authMCSystem._authDacsLib. The constructors are protected, so agents are created
     * from within this package or by subclasses, typically by the owning system, which keeps a
     * reference that destroy later removes.
     */
    protected AuthorizationAgent(AuthorizationMCSystem authSys, String authorizationAgentName, boolean  withCompletionEvents)
    {
	_authorizationAgentName = authorizationAgentName;
	_withCompletionEvents = withCompletionEvents;
	_authMCSystem = authSys;
	m_doingMC = true;

    }

    /**
     * Builds an agent in the static mode. _authSystem is stored only so destroy can unregister the
     * agent. Every other call in this mode uses the static AuthorizationSystem._GlobalLock,
     * AuthorizationSystem._authMailBox and static AuthorizationDacsLib methods, so all agents in
     * this mode share one lock and one mailbox.
     */
    protected AuthorizationAgent(AuthorizationSystem authSys, String authorizationAgentName, boolean  withCompletionEvents)
    {
	_authorizationAgentName = authorizationAgentName;
	_withCompletionEvents = withCompletionEvents;
	_authSystem = authSys;
	m_doingMC = false;

    }

    /**
     * Tears the agent down in three ordered steps: log out every handle, detach from the owning
     * system, then mark the agent destroyed. A second call still runs logoutAll, but after the
     * first call _destroy is already true, so each logout returns at once and nothing is sent. The
     * owning system is also already null, so nothing is removed twice.
     */
    public void destroy()
    {
	// This must run first. logout returns without doing anything once _destroy is true, and in the
	// instance-backed mode also once _authMCSystem is null. If either were changed earlier, no
	// DO_LOGOUT messages would be queued and the handle info would stay in the mailbox.
	logoutAll();
	
	// Removes this agent from whichever system created it and drops the reference. The null checks
	// make a repeated destroy harmless.
	if (m_doingMC)
	{
	    if(_authMCSystem != null)
	    {
		_authMCSystem.removeAuthorizationAgentRef(this);
		_authMCSystem = null;
	    }
	}
	else
	{
	    if(_authSystem != null)
	    {
		_authSystem.removeAuthorizationAgentRef(this);
		_authSystem = null;
	    }
	}
	// _destroy only ever goes from false to true. Every guarded method tests it inside the lock,
	// so a call that passes the test finishes before the flag matters to it.
	if(_destroy==false)
	    {
		_destroy=true;
            }
    }

    /**
     * Starts an asynchronous login and returns the new handle at once. The handle does not yet
     * carry a negotiated handle, so the query methods answer "Login Pending" for it until the
     * mailbox info reports a value other than -1 and isLoggedIn is true. Throws
     * AuthorizationException if the agent or its system has been destroyed.
     */
    public Handle login(EventQueue eventQueue, AuthorizationRequest authorizationRequest, 
			Client client, Object closure)  
	throws AuthorizationException
    {
	HandleInt reutersHandle=null;
	if(m_doingMC==true)
	{
	    // In the instance-backed mode a destroyed agent has no lock object, so this check has to
	    // come before the synchronized block. Without it the synchronized statement would throw
	    // NullPointerException.
	    if(_authMCSystem == null)
		throw new AuthorizationException("AuthorizationMCSystem is distroyed");
	    synchronized(_authMCSystem._GlobalLock)
	    {
		// Checked again under the lock, because destroy may run between the null test above and
		// taking the lock.
		if(_destroy==false)
		{
		    reutersHandle = new HandleImpl();

		    // The handle carries the client, closure and request so that events delivered for this
		    // login can be routed back to the caller with its own context object.
		    reutersHandle.setClient(client);
		    
		    reutersHandle.setClosure(closure);
		    
		    reutersHandle.setInterestSpec(authorizationRequest);

		    // The cast requires the caller's queue to be the internal EventQueueInt type. Any
		    // other EventQueue implementation makes login fail with ClassCastException before
		    // anything is registered.
		    reutersHandle.setEventQueueInt((EventQueueInt)eventQueue);
		    
		    reutersHandle.setEventSource(this);
		    
		    // Mirrors the agent-wide flag into each handle. logout later reads it back through
		    // wantsCompletionEvent to choose the argument for setInactive.
		    if (_withCompletionEvents == true)
			reutersHandle.setWantsCompletionEvents();
		    
		    // The info record is put in the mailbox before the DO_LOGIN message is queued, so it
		    // is already there when the message arrives. The lookups in logout and the query
		    // methods find handles through this record, keyed by the handle.
		    AuthorizationHandleInfo handleInfo = new AuthorizationHandleInfo(reutersHandle);
		    
		    _authMCSystem._authMailBox.putAuthorizationHandleInfo(handleInfo);
		    
		    // Membership in _handles is what the query methods test first. A handle from another
		    // agent, or one already logged out, is not in this agent's list and is answered "Not
		    // logged In".
		    _handles.add(reutersHandle);
		    
		    // -1 is passed as the negotiated handle because none exists yet. The same -1 is what
		    // the query methods treat as "Login Pending".
		    AuthorizationIPCMessage ipcMessage = new AuthorizationIPCMessage(AuthorizationIPCMessage.DO_LOGIN,reutersHandle,-1);
		    
		    _authMCSystem._authMailBox.putMessage(ipcMessage);
		 }
		else
		{
		 throw new AuthorizationException( "AuthorizationMCSystem is distroyed");
		}
	    }
	}
	else
	{
	    // Same sequence as the branch above, but on the static lock and mailbox shared by every
	    // agent in this mode, so logins from different static-mode agents are serialized against
	    // each other.
	    synchronized(AuthorizationSystem._GlobalLock)
	    {
		if(_destroy==false)
		{
		    reutersHandle = new HandleImpl();

		    reutersHandle.setClient(client);
		    
		    reutersHandle.setClosure(closure);
		    
		    reutersHandle.setInterestSpec(authorizationRequest);

		    reutersHandle.setEventQueueInt((EventQueueInt)eventQueue);
		    
		    reutersHandle.setEventSource(this);
		    
		    if (_withCompletionEvents == true)
			reutersHandle.setWantsCompletionEvents();
		    
		    AuthorizationHandleInfo handleInfo = new AuthorizationHandleInfo(reutersHandle);
		    
		    AuthorizationSystem._authMailBox.putAuthorizationHandleInfo(handleInfo);
		    
		    _handles.add(reutersHandle);
		    
		    AuthorizationIPCMessage ipcMessage = new AuthorizationIPCMessage(AuthorizationIPCMessage.DO_LOGIN,reutersHandle,-1);
		    
		    AuthorizationSystem._authMailBox.putMessage(ipcMessage);
		}
		else
		{
		    throw new AuthorizationException( "AuthorizationSystem is distroyed");
            	}
	    }
	}
	// Always a fresh HandleImpl. Logging in twice with the same request produces two independent
	// handles, each needing its own logout.
	return reutersHandle;
    }

    /**
     * Ends one login. A null handle, a destroyed agent or a handle not owned by this agent is
     * ignored without error. A handle already marked inactive is only dropped from _handles.
     * Otherwise a DO_LOGOUT is queued if mailbox info exists, the handle is marked inactive, and
     * both the list entry and the mailbox info are removed.
     */
    public void logout(Handle handle) 
    {
	if(handle==null)
	    {
		return ;
	    }
	if(m_doingMC==true)
	{
	    // destroy sets _authMCSystem to null, so a destroyed agent has no lock to take.
	    if(_authMCSystem == null)
		{
		    return ;
		}
	    synchronized(_authMCSystem._GlobalLock)
	    {
		if(_destroy==true)
		    {
			return ;
		    }
		// The cast assumes handles come from login. Membership is tested right after, so a foreign
		// handle that is not a HandleInt fails here with ClassCastException before that test is
		// reached.
		HandleInt reutersHandle = (HandleInt)handle;
		// Makes repeated logout of the same handle a no-op: the first call removes it from
		// _handles, so later calls return here.
		if(_handles.contains(reutersHandle)==false)
		    {
			return ;
		    }
		// A handle that is no longer active but still listed is cleaned out of _handles without
		// queueing a DO_LOGOUT. Its mailbox info, if any, is not deleted on this path.
		if(reutersHandle.isActive()==false)
		    {
			_handles.remove(reutersHandle);
			return ;
		    }
		long negotiatedHandle=-1;
		// If the info record is missing, no DO_LOGOUT is sent, but the handle is still deactivated
		// and removed below.
		AuthorizationHandleInfo handleInfo = _authMCSystem._authMailBox.getAuthorizationHandleInfoByRHandle(reutersHandle);
		if(handleInfo!=null)
		    {
			// The DO_LOGOUT message carries the negotiated handle read from the info record.
			// Unlike DO_LOGIN's -1, it may be a real value or still -1 if the login had not
			// completed when logout was called.
			negotiatedHandle = handleInfo.getDHandle();
			
			AuthorizationIPCMessage ipcMessage = new AuthorizationIPCMessage(AuthorizationIPCMessage.DO_LOGOUT,reutersHandle,negotiatedHandle);
			
			_authMCSystem._authMailBox.putMessage(ipcMessage);
		    }
		// setInactive receives true when the handle asked for completion events and false
		// otherwise. That choice is taken from the flag copied into the handle during login.
		if(reutersHandle.wantsCompletionEvent())
		    {
			reutersHandle.setInactive(true);
		    }
		else
		    {
			reutersHandle.setInactive(false);
		    }
		// The handle is removed from _handles and its info from the mailbox only after the message
		// is queued. The message holds its own reference to the handle, so deleting the info
		// afterwards does not affect the queued message.
		_handles.remove(reutersHandle);
		_authMCSystem._authMailBox.deleteAuthorizationHandleInfoByRHandle(reutersHandle);
		
		return ;
	     }
	}
	else
	{
	    // Static-mode twin of the branch above, using AuthorizationSystem's static lock and
	    // mailbox. The instance-mode null check on the owning system has no counterpart here
	    // because nothing static is cleared by destroy.
	    synchronized(AuthorizationSystem._GlobalLock)
	    {
		if(_destroy==true)
		{
		    return ;
		}
		HandleInt reutersHandle = (HandleInt)handle;
		if(_handles.contains(reutersHandle)==false)
		{
		    return ;
		}
		if(reutersHandle.isActive()==false)
		{
		    _handles.remove(reutersHandle);
		    return ;
		}
		long negotiatedHandle=-1;
		AuthorizationHandleInfo handleInfo = AuthorizationSystem._authMailBox.getAuthorizationHandleInfoByRHandle(reutersHandle);
		if(handleInfo!=null)
		{
		    negotiatedHandle = handleInfo.getDHandle();
		    AuthorizationIPCMessage ipcMessage = new AuthorizationIPCMessage(AuthorizationIPCMessage.DO_LOGOUT,reutersHandle,negotiatedHandle);
		    
		    AuthorizationSystem._authMailBox.putMessage(ipcMessage);
		}
		if(reutersHandle.wantsCompletionEvent())
		{
		    reutersHandle.setInactive(true);
		}
		else
	        {
		    reutersHandle.setInactive(false);
		}
		_handles.remove(reutersHandle);
		AuthorizationSystem._authMailBox.deleteAuthorizationHandleInfoByRHandle(reutersHandle);
		
		return ;
	    }
	}
    }

    /**
     * Logs out every handle this agent holds. Each call to logout goes through its own lock
     * acquisition, so the handles are released one at a time rather than as one atomic step.
     */
    public void logoutAll()
    {
        // Iterates over a copy because logout removes entries from _handles. Walking the Vector's
        // own iterator while it shrinks would throw ConcurrentModificationException.
        Vector copyHandles = new Vector(_handles);
        Iterator iterHandles = copyHandles.iterator();
        while (iterHandles.hasNext())
        {
            Handle handle = (Handle) iterHandles.next();
            logout(handle);
        }
        copyHandles.removeAllElements();
    }



    /**
     * Subscription check with defaults: no request type, clientSide true, empty uuid and no
     * encoded message. All checkSubscription overloads and all checkPublication overloads funnel
     * into commonCheck and differ only in which arguments they fix.
     */
    public AuthorizationCheckResult checkSubscription(Handle handle,
                                               AuthorizationUsageType usageType,
                                               AuthorizationCheckStatus status,
                                               String serviceName)
					       throws AuthorizationException
    {

	return commonCheck(SUBSCRIPTION,handle, usageType, null,status, true, serviceName, ""
,null);
    }

    /**
     * Adds a request type to the basic subscription check. uuid is still "" and encMsg is still
     * null.
     */
    public AuthorizationCheckResult checkSubscription(Handle handle, AuthorizationUsageType usageType, AuthorizationRequestType                                         requestType,  AuthorizationCheckStatus status, String serviceName)
					       throws AuthorizationException
    {

	return commonCheck(SUBSCRIPTION, handle, usageType, requestType, status, true, serviceName, ""
,null);
    }

    /**
     * Adds a uuid. requestType stays null and clientSide stays true.
     */
    public AuthorizationCheckResult checkSubscription(Handle handle, AuthorizationUsageType usageType, AuthorizationCheckStatus status, String serviceName, String uuid)
					       throws AuthorizationException
    {

	return commonCheck(SUBSCRIPTION, handle, usageType, null, status, true, serviceName, uuid,null);
    }

    public AuthorizationCheckResult checkSubscription(Handle handle, AuthorizationUsageType usageType, AuthorizationRequestType                                         requestType,  AuthorizationCheckStatus 
status, String serviceName, String uuid)
					       throws AuthorizationException
    {

	return commonCheck(SUBSCRIPTION, handle, usageType, requestType, status, true, serviceName, uuid,null);
    }

    public AuthorizationCheckResult checkSubscription(Handle handle, AuthorizationUsageType usageType, AuthorizationCheckStatus status, String serviceName, String uuid, byte[] encMsg)
					       throws AuthorizationException
    {

	return commonCheck(SUBSCRIPTION, handle, usageType, null, status, true, serviceName, uuid,encMsg);
    }

    /**
     * The only subscription overloads that let the caller choose clientSide are this one and the
     * next. The others pass true, while every checkPublication overload passes false.
     */
    public AuthorizationCheckResult checkSubscription(Handle handle, AuthorizationUsageType usageType, AuthorizationCheckStatus status, boolean clientSide, String serviceName, String uuid, byte[] encMsg)
					       throws AuthorizationException
    {

	return commonCheck(SUBSCRIPTION, handle, usageType, null, status, clientSide, serviceName, uuid,encMsg);
    }
    
    public AuthorizationCheckResult checkSubscription(Handle handle, AuthorizationUsageType usageType, AuthorizationRequestType requestType, AuthorizationCheckStatus status, boolean clientSide, String serviceName, String uuid, byte[] encMsg)
					       throws AuthorizationException
    {

	return commonCheck(SUBSCRIPTION, handle, usageType, requestType, status, clientSide, serviceName, uuid,encMsg);
    }
    
    public AuthorizationCheckResult checkSubscription(Handle handle, AuthorizationUsageType usageType, AuthorizationRequestType requestType, AuthorizationCheckStatus status, String serviceName, String uuid, byte[] encMsg)
					       throws AuthorizationException
    {

	return commonCheck(SUBSCRIPTION, handle, usageType, requestType, status, true, serviceName, uuid,encMsg);
    }

    /**
     * Publication check with defaults: clientSide false, no request type, empty uuid and no
     * encoded message.
     */
    public AuthorizationCheckResult checkPublication(Handle handle,
                                              AuthorizationUsageType usageType,
                                              AuthorizationCheckStatus status,
                                              String serviceName)
					      throws AuthorizationException
    {

	return commonCheck(PUBLICATION,handle, usageType, null, status, false, serviceName, ""
,null);
    }

    public AuthorizationCheckResult checkPublication(Handle handle, AuthorizationUsageType usageType,
			  AuthorizationCheckStatus status, String serviceName, 
			  String uuid)
    throws AuthorizationException
    {

    return commonCheck(PUBLICATION,handle, usageType, null, status, false, serviceName, uuid ,null);
    }

    /**
     * The fullest publication form. There is no publication overload taking a request type, so
     * publication checks always pass null for it.
     */
    public AuthorizationCheckResult checkPublication(Handle handle, AuthorizationUsageType usageType, AuthorizationCheckStatus status, String serviceName, String uuid, byte[] encMsg)
					       throws AuthorizationException
    {

	return commonCheck(PUBLICATION, handle, usageType, null, status, false, serviceName, uuid,encMsg);
    }

    /**
     * Runs one access check. It takes the mode's lock, throws if the agent is destroyed, walks the
     * login guards, rejects a blank service name, then asks the library. Each outcome is written
     * into status: LOGGED_OUT with a fixed text for login problems, LOGGED_IN with the library's
     * text for a library denial, and LOGGED_IN with ACCESS_ALLOWED on success. checkType is
     * SUBSCRIPTION or PUBLICATION and is passed through unchanged.
     */
    private AuthorizationCheckResult commonCheck(AuthorizationCheckType checkType, Handle handle,
                                          AuthorizationUsageType usageType, 
					  AuthorizationRequestType requestType, 
                                          AuthorizationCheckStatus status, boolean clientSide, 
                                          String serviceName, String uuid, byte[] encMsg)
                                          throws AuthorizationException
    {
	if(m_doingMC==true)
	{
	    if(_authMCSystem == null)
		throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
	    // The lock is held across the library call, so checks, logins and logouts in the same mode
	    // never run in parallel.
	    synchronized(_authMCSystem._GlobalLock)
	    {
		// Destroy is reported by throwing, whereas login problems are reported through status and
		// an ACCESS_DENIED return.
		if(_destroy==true)
		{
		    throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
		}
		
		// First of five login guards, all answering LOGGED_OUT. For example, a handle that was
		// logged out is no longer in _handles and stops at the second guard with "Not logged In".
		// A handle whose login was just queued passes the first four guards but has getDHandle()
		// == -1 and stops at the fifth with "Login Pending".
		if(handle==null)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		
		if(_handles.contains(handle)==false)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		
		HandleInt reutersHandle = (HandleInt)handle;
		if(reutersHandle.isActive()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		// A handle can be in _handles and active yet have no info record, for example if the info
		// was deleted elsewhere. It is then treated as not logged in.
		AuthorizationHandleInfo handleInfo = _authMCSystem._authMailBox.getAuthorizationHandleInfoByRHandle(reutersHandle);
		if(handleInfo==null)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		long negotiatedHandle = handleInfo.getDHandle();
		// Both conditions are needed: a negotiated handle may be assigned before isLoggedIn
		// becomes true, and either one alone answers "Login Pending".
		if( negotiatedHandle == -1 || handleInfo.isLoggedIn()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Login Pending");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		// Only checked after the login guards, so a caller not logged in gets the login text even
		// with a blank service name. serviceName must not be null: trim on null throws
		// NullPointerException. A name of only spaces, such as "  ", counts as empty.
		if(serviceName.trim().length()==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText("Access Denied: Service Name supplied is empty");
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		// A one-element array used as an out parameter. The library may write a reason into
		// errorText[0], which becomes the status text on denial.
		String errorText[] = new String[1];
		// Any result other than ACCESS_DENIED is reported below as allowed. The library's result
		// is not returned directly; one of the two constants is.
		AuthorizationCheckResult result = _authMCSystem._authDacsLib._VerifyGenericMC(negotiatedHandle,checkType, usageType, requestType,errorText,
								    clientSide,
								    serviceName,uuid,encMsg);	
		if(result == AuthorizationCheckResult.ACCESS_DENIED)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_IN,errorText[0]);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		status.setState(AuthorizationCheckStatus.LOGGED_IN);
		status.setStatusCode(AuthorizationCheckStatus.ACCESS_ALLOWED);
		status.setStatusText("Access Allowed:");
		status.setRate(2147483646);
		status.setTimeliness(2147483646);
		
		return AuthorizationCheckResult.ACCESS_ALLOWED;
	    }
	}
	else
	{
	    // Static-mode twin of the branch above. It calls the static
	    // AuthorizationDacsLib._VerifyGeneric instead of the instance method on
	    // _authMCSystem._authDacsLib. The guard chain and status texts are the same.
	    synchronized(AuthorizationSystem._GlobalLock)
	    {
		if(_destroy==true)
		{
		    throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
		}
		
		if(handle==null)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		
		if(_handles.contains(handle)==false)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		
		HandleInt reutersHandle = (HandleInt)handle;
		if(reutersHandle.isActive()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		AuthorizationHandleInfo handleInfo = AuthorizationSystem._authMailBox.getAuthorizationHandleInfoByRHandle(reutersHandle);
		if(handleInfo==null)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		long negotiatedHandle = handleInfo.getDHandle();
		if( negotiatedHandle == -1 || handleInfo.isLoggedIn()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Login Pending");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		if(serviceName.trim().length()==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText("Access Denied: Service Name supplied is empty");
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		String errorText[] = new String[1];
		AuthorizationCheckResult result = AuthorizationDacsLib._VerifyGeneric(negotiatedHandle,checkType, usageType, requestType,errorText, clientSide,serviceName,uuid,encMsg);	
		if(result == AuthorizationCheckResult.ACCESS_DENIED)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_IN,errorText[0]);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		status.setState(AuthorizationCheckStatus.LOGGED_IN);
		status.setStatusCode(AuthorizationCheckStatus.ACCESS_ALLOWED);
		status.setStatusText("Access Allowed:");
		status.setRate(2147483646);
		status.setTimeliness(2147483646);
		
		return AuthorizationCheckResult.ACCESS_ALLOWED;
	    }
	}
    }

    /**
     * Fills vPEList from the library for one service and a range string. It uses the same login
     * guards as commonCheck, then resolves the service name to an id and passes 'C' as the list
     * kind. getPEPublicationList and getODPEList are the same method with 'P' and 'D'. Results
     * arrive only through vPEList, whose element type is set by the library.
     */
    public AuthorizationCheckResult getPEList(Handle handle, AuthorizationCheckStatus status, String serviceName, 
                                       String peRange,Vector vPEList)
				       	throws AuthorizationException
    {
	// A null output vector is a caller error and throws before any lock or destroy check.
	if(vPEList==null)
	    {
		throw new AuthorizationException("Access Denied: vPEList is null");
	    }
	// The vector is emptied before any other check. On every denial or exception after this point
	// the caller is left with an empty list, never with stale entries.
	vPEList.removeAllElements();
	if(m_doingMC==true)
	{
	    if(_authMCSystem == null)
		throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
	    synchronized(_authMCSystem._GlobalLock)
	    {
		if(_destroy==true)
		{
		    throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
		}
		if(handle==null)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		if(_handles.contains(handle)==false)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		HandleInt reutersHandle = (HandleInt)handle;
		if(reutersHandle.isActive()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		AuthorizationHandleInfo handleInfo = _authMCSystem._authMailBox.getAuthorizationHandleInfoByRHandle(reutersHandle);
		if(handleInfo == null)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		long negotiatedHandle = handleInfo.getDHandle();
		if( negotiatedHandle== -1 || handleInfo.isLoggedIn()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Login Pending");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		if(serviceName.trim().length()==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText("Access Denied: Service Name supplied is empty");
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		String range;
		
		// A null peRange is replaced by the full default range "0-4294967295". A given range is
		// only trimmed, so " 5-10 " becomes "5-10" and is not otherwise validated here.
		if(peRange == null)
		{
		    range ="0-4294967295";
		}
		else
		{
		    range = peRange.trim();
		}
		String errorText[] = new String[1];
	    	// The service id lookup reports failure by returning 0, with the reason in
	    	// errorText[0]. That reason becomes the status text, and the state stays LOGGED_IN
	    	// because the login guards already passed.
	    	int lookUpServiceId = _authMCSystem._authDacsLib._LookupServiceIDMC(serviceName, errorText);
		if(lookUpServiceId==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		// 'C' is the list kind passed to the library for this method. Changing it would change
		// which list the library returns.
		AuthorizationCheckResult result = _authMCSystem._authDacsLib._LookupPEListMC('C', negotiatedHandle, lookUpServiceId, range, vPEList, errorText);	
		if(result== AuthorizationCheckResult.ACCESS_DENIED)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		status.setState(AuthorizationCheckStatus.LOGGED_IN);
		status.setStatusCode(AuthorizationCheckStatus.ACCESS_ALLOWED);
		status.setStatusText("Access Allowed:");
		status.setRate(2147483646);
		status.setTimeliness(2147483646);
		return AuthorizationCheckResult.ACCESS_ALLOWED;
	     }
	}
	else
	{
	    // Static-mode twin: same guards and texts, but the static
	    // AuthorizationDacsLib._LookupServiceID and _LookupPEList are called under the static
	    // lock.
	    synchronized(AuthorizationSystem._GlobalLock)
	    {
		if(_destroy==true)
		{
		    throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
		}
		if(handle==null)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		if(_handles.contains(handle)==false)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		HandleInt reutersHandle = (HandleInt)handle;
		if(reutersHandle.isActive()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		AuthorizationHandleInfo handleInfo = AuthorizationSystem._authMailBox.getAuthorizationHandleInfoByRHandle(reutersHandle);
		if(handleInfo == null)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		long negotiatedHandle = handleInfo.getDHandle();
		if( negotiatedHandle== -1 || handleInfo.isLoggedIn()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Login Pending");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		if(serviceName.trim().length()==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText("Access Denied: Service Name supplied is empty");
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		String range;
		
		if(peRange == null)
		{
		    range ="0-4294967295";
		}
		else
		{
		    range = peRange.trim();
		}
		String errorText[] = new String[1];
	    	int lookUpServiceId = AuthorizationDacsLib._LookupServiceID(serviceName, errorText);
		if(lookUpServiceId==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		AuthorizationCheckResult result = AuthorizationDacsLib._LookupPEList('C', negotiatedHandle, lookUpServiceId, range, vPEList, errorText);	
		if(result== AuthorizationCheckResult.ACCESS_DENIED)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		status.setState(AuthorizationCheckStatus.LOGGED_IN);
		status.setStatusCode(AuthorizationCheckStatus.ACCESS_ALLOWED);
		status.setStatusText("Access Allowed:");
		status.setRate(2147483646);
		status.setTimeliness(2147483646);
		return AuthorizationCheckResult.ACCESS_ALLOWED;
	     }
	}
    }

    /**
     * Same as getPEList except that 'P' is passed as the list kind to the library in both modes.
     */
    public AuthorizationCheckResult getPEPublicationList(Handle handle, 
                                       AuthorizationCheckStatus status, 
                                       String serviceName, 
                                       String peRange, Vector vPEList)
            throws AuthorizationException
    {
	if(vPEList==null)
	    {
		throw new AuthorizationException("Access Denied: vPEList is null");
	    }
	vPEList.removeAllElements();
	if(m_doingMC==true)
	{
	    if(_authMCSystem == null)
		throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
	    synchronized(_authMCSystem._GlobalLock)
	    {
		if(_destroy==true)
		{
		    throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
		}
		if(handle==null)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		if(_handles.contains(handle)==false)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		HandleInt reutersHandle = (HandleInt)handle;
		if(reutersHandle.isActive()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		AuthorizationHandleInfo handleInfo = _authMCSystem._authMailBox.getAuthorizationHandleInfoByRHandle(reutersHandle);
		if(handleInfo == null)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		long negotiatedHandle = handleInfo.getDHandle();
		if( negotiatedHandle== -1 || handleInfo.isLoggedIn()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Login Pending");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		if(serviceName.trim().length()==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText("Access Denied: Service Name supplied is empty");
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		String range;
		
		if(peRange == null)
		{
		    range ="0-4294967295";
		}
		else
		{
		    range = peRange.trim();
		}
		String errorText[] = new String[1];
	    	int lookUpServiceId = _authMCSystem._authDacsLib._LookupServiceIDMC(serviceName, errorText);
		if(lookUpServiceId==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		// 'P' here is the only difference from getPEList's library call. The service id and range
		// are resolved in the same way.
		AuthorizationCheckResult result = _authMCSystem._authDacsLib._LookupPEListMC('P', negotiatedHandle, lookUpServiceId, range, vPEList, errorText);	
		if(result== AuthorizationCheckResult.ACCESS_DENIED)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		status.setState(AuthorizationCheckStatus.LOGGED_IN);
		status.setStatusCode(AuthorizationCheckStatus.ACCESS_ALLOWED);
		status.setStatusText("Access Allowed:");
		status.setRate(2147483646);
		status.setTimeliness(2147483646);
		return AuthorizationCheckResult.ACCESS_ALLOWED;
	     }
	}
	else
	{
	    synchronized(AuthorizationSystem._GlobalLock)
	    {
		if(_destroy==true)
		{
		    throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
		}
		if(handle==null)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		if(_handles.contains(handle)==false)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		HandleInt reutersHandle = (HandleInt)handle;
		if(reutersHandle.isActive()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		AuthorizationHandleInfo handleInfo = AuthorizationSystem._authMailBox.getAuthorizationHandleInfoByRHandle(reutersHandle);
		if(handleInfo == null)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		long negotiatedHandle = handleInfo.getDHandle();
		if( negotiatedHandle== -1 || handleInfo.isLoggedIn()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Login Pending");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		if(serviceName.trim().length()==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText("Access Denied: Service Name supplied is empty");
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		String range;
		
		if(peRange == null)
		    {
			range ="0-4294967295";
		    }
		else
		    {
			range = peRange.trim();
		    }
		String errorText[] = new String[1];
	    	int lookUpServiceId = AuthorizationDacsLib._LookupServiceID(serviceName, errorText);
		if(lookUpServiceId==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		AuthorizationCheckResult result = AuthorizationDacsLib._LookupPEList('P', negotiatedHandle, lookUpServiceId, 
range, vPEList, errorText);	
		if(result== AuthorizationCheckResult.ACCESS_DENIED)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		status.setState(AuthorizationCheckStatus.LOGGED_IN);
		status.setStatusCode(AuthorizationCheckStatus.ACCESS_ALLOWED);
		status.setStatusText("Access Allowed:");
		status.setRate(2147483646);
		status.setTimeliness(2147483646);
		return AuthorizationCheckResult.ACCESS_ALLOWED;
	     }
	}
    }

    /**
     * Same as getPEList except that 'D' is passed as the list kind to the library in both modes.
     */
    public AuthorizationCheckResult getODPEList(Handle handle, AuthorizationCheckStatus status, 
                                       String serviceName, String peRange, Vector vPEList)
				       	throws AuthorizationException
    {
	if(vPEList==null)
	    {
		throw new AuthorizationException("Access Denied: vPEList is null");
	    }
	vPEList.removeAllElements();
	if(m_doingMC==true)
	{
	    if(_authMCSystem == null)
		throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
	    synchronized(_authMCSystem._GlobalLock)
	    {
		if(_destroy==true)
		    {
			throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
		    }
		if(handle==null)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		if(_handles.contains(handle)==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		HandleInt reutersHandle = (HandleInt)handle;
		if(reutersHandle.isActive()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		AuthorizationHandleInfo handleInfo = _authMCSystem._authMailBox.getAuthorizationHandleInfoByRHandle(reutersHandle);
		if(handleInfo == null)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		long negotiatedHandle = handleInfo.getDHandle();
		if( negotiatedHandle== -1 || handleInfo.isLoggedIn()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Login Pending");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		if(serviceName.trim().length()==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText("Access Denied: Service Name supplied is empty");
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		String range;
		
		if(peRange == null)
		    {
			range ="0-4294967295";
		    }
		else
		    {
			range = peRange.trim();
		    }
		String errorText[] = new String[1];
	    	int lookUpServiceId = _authMCSystem._authDacsLib._LookupServiceIDMC(serviceName, errorText);
		if(lookUpServiceId==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		// 'D' is the only difference from the other two PE list calls.
		AuthorizationCheckResult result = _authMCSystem._authDacsLib._LookupPEListMC('D', negotiatedHandle, lookUpServiceId, range, vPEList, errorText);	
		if(result== AuthorizationCheckResult.ACCESS_DENIED)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		status.setState(AuthorizationCheckStatus.LOGGED_IN);
		status.setStatusCode(AuthorizationCheckStatus.ACCESS_ALLOWED);
		status.setStatusText("Access Allowed:");
		status.setRate(2147483646);
		status.setTimeliness(2147483646);
		return AuthorizationCheckResult.ACCESS_ALLOWED;
	     }
	}
	else
	{
	    synchronized(AuthorizationSystem._GlobalLock)
	    {
		if(_destroy==true)
		{
		    throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
		}
		if(handle==null)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		if(_handles.contains(handle)==false)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		HandleInt reutersHandle = (HandleInt)handle;
		if(reutersHandle.isActive()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		AuthorizationHandleInfo handleInfo = AuthorizationSystem._authMailBox.getAuthorizationHandleInfoByRHandle(reutersHandle);
		if(handleInfo == null)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		long negotiatedHandle = handleInfo.getDHandle();
		if( negotiatedHandle== -1 || handleInfo.isLoggedIn()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Login Pending");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		if(serviceName.trim().length()==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText("Access Denied: Service Name supplied is empty");
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		String range;
		
		if(peRange == null)
		    {
			range ="0-4294967295";
		    }
		else
		    {
			range = peRange.trim();
		    }
		String errorText[] = new String[1];
	    	int lookUpServiceId = AuthorizationDacsLib._LookupServiceID(serviceName, errorText);
		if(lookUpServiceId==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		AuthorizationCheckResult result = AuthorizationDacsLib._LookupPEList('D', negotiatedHandle, lookUpServiceId, 
range, vPEList, errorText);	
		if(result== AuthorizationCheckResult.ACCESS_DENIED)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		status.setState(AuthorizationCheckStatus.LOGGED_IN);
		status.setStatusCode(AuthorizationCheckStatus.ACCESS_ALLOWED);
		status.setStatusText("Access Allowed:");
		status.setRate(2147483646);
		status.setTimeliness(2147483646);
		return AuthorizationCheckResult.ACCESS_ALLOWED;
	     }
	}
    }

    /**
     * Fills vSubscriptionList for one service. It uses the same guards and service id lookup as
     * the PE list methods, but takes no range and calls _LookupSubscriptionList or its MC form
     * with the negotiated handle.
     */
    public AuthorizationCheckResult getSubscriptionList(Handle handle, AuthorizationCheckStatus status, 
                                       String serviceName, Vector vSubscriptionList)
				       	throws AuthorizationException
    {
	if(vSubscriptionList==null)
	    {
		throw new AuthorizationException("Access Denied: vSubscriptionList is null");
	    }
	// As in the PE list methods, the caller's vector is emptied up front, so a denial leaves it
	// empty.
	vSubscriptionList.removeAllElements();
	if(m_doingMC==true)
	{
	    if(_authMCSystem == null)
		throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
	    synchronized(_authMCSystem._GlobalLock)
	    {
		if(_destroy==true)
		{
		    throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
		}
		if(handle==null)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		if(_handles.contains(handle)==false)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		HandleInt reutersHandle = (HandleInt)handle;
		if(reutersHandle.isActive()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		AuthorizationHandleInfo handleInfo = _authMCSystem._authMailBox.getAuthorizationHandleInfoByRHandle(reutersHandle);
		if(handleInfo == null)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		long negotiatedHandle = handleInfo.getDHandle();
		if( negotiatedHandle== -1 || handleInfo.isLoggedIn()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Login Pending");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		if(serviceName.trim().length()==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText("Access Denied: Service Name supplied is empty");
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
				
		String errorText[] = new String[1];
	    	int lookUpServiceId = _authMCSystem._authDacsLib._LookupServiceIDMC(serviceName, errorText);
		if(lookUpServiceId==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		AuthorizationCheckResult result = _authMCSystem._authDacsLib._LookupSubscriptionListMC(negotiatedHandle, lookUpServiceId,  vSubscriptionList, errorText);	
		if(result== AuthorizationCheckResult.ACCESS_DENIED)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		status.setState(AuthorizationCheckStatus.LOGGED_IN);
		status.setStatusCode(AuthorizationCheckStatus.ACCESS_ALLOWED);
		status.setStatusText("Access Allowed:");
		status.setRate(2147483646);
		status.setTimeliness(2147483646);
		return AuthorizationCheckResult.ACCESS_ALLOWED;
	     }
	}
	else
	{
	    synchronized(AuthorizationSystem._GlobalLock)
	    {
		if(_destroy==true)
		{
		    throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
		}
		if(handle==null)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		if(_handles.contains(handle)==false)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		HandleInt reutersHandle = (HandleInt)handle;
		if(reutersHandle.isActive()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		AuthorizationHandleInfo handleInfo = AuthorizationSystem._authMailBox.getAuthorizationHandleInfoByRHandle(reutersHandle);
		if(handleInfo == null)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		long negotiatedHandle = handleInfo.getDHandle();
		if( negotiatedHandle== -1 || handleInfo.isLoggedIn()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Login Pending");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		if(serviceName.trim().length()==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText("Access Denied: Service Name supplied is empty");
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
				
		String errorText[] = new String[1];
	    	int lookUpServiceId = AuthorizationDacsLib._LookupServiceID(serviceName, errorText);
		if(lookUpServiceId==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		AuthorizationCheckResult result = AuthorizationDacsLib._LookupSubscriptionList(negotiatedHandle, 
lookUpServiceId,  vSubscriptionList, errorText);	
		if(result== AuthorizationCheckResult.ACCESS_DENIED)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		status.setState(AuthorizationCheckStatus.LOGGED_IN);
		status.setStatusCode(AuthorizationCheckStatus.ACCESS_ALLOWED);
		status.setStatusText("Access Allowed:");
		status.setRate(2147483646);
		status.setTimeliness(2147483646);
		return AuthorizationCheckResult.ACCESS_ALLOWED;
	     }
	}
    }

    /**
     * Publication counterpart of getSubscriptionList: same checks and service id lookup, then
     * _LookupPublicationList or its MC form fills vPublicationList.
     */
    public AuthorizationCheckResult getPublicationList(Handle handle, AuthorizationCheckStatus status, 
                                       String serviceName, Vector vPublicationList)
				       	throws AuthorizationException
    {
	if(vPublicationList==null)
	    {
		throw new AuthorizationException("Access Denied: vPublicationList is null");
	    }
	vPublicationList.removeAllElements();
	if(m_doingMC==true)
	{
	    if(_authMCSystem == null)
		throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
	    synchronized(_authMCSystem._GlobalLock){
		if(_destroy==true)
		{
		    throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
		}
		if(handle==null)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		if(_handles.contains(handle)==false)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		HandleInt reutersHandle = (HandleInt)handle;
		if(reutersHandle.isActive()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		AuthorizationHandleInfo handleInfo = _authMCSystem._authMailBox.getAuthorizationHandleInfoByRHandle(reutersHandle);
		if(handleInfo == null)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		long negotiatedHandle = handleInfo.getDHandle();
		if( negotiatedHandle== -1 || handleInfo.isLoggedIn()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Login Pending");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		if(serviceName.trim().length()==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText("Access Denied: Service Name supplied is empty");
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
				
		String errorText[] = new String[1];
	    	int lookUpServiceId = _authMCSystem._authDacsLib._LookupServiceIDMC(serviceName, errorText);
		if(lookUpServiceId==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		AuthorizationCheckResult result = _authMCSystem._authDacsLib._LookupPublicationListMC(negotiatedHandle, lookUpServiceId,   vPublicationList, errorText);	
		if(result== AuthorizationCheckResult.ACCESS_DENIED)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		status.setState(AuthorizationCheckStatus.LOGGED_IN);
		status.setStatusCode(AuthorizationCheckStatus.ACCESS_ALLOWED);
		status.setStatusText("Access Allowed:");
		status.setRate(2147483646);
		status.setTimeliness(2147483646);
		return AuthorizationCheckResult.ACCESS_ALLOWED;
	     }
	}
	else
	{
	    synchronized(AuthorizationSystem._GlobalLock){
		if(_destroy==true)
		{
		    throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
		}
		if(handle==null)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		if(_handles.contains(handle)==false)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		HandleInt reutersHandle = (HandleInt)handle;
		if(reutersHandle.isActive()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		AuthorizationHandleInfo handleInfo = AuthorizationSystem._authMailBox.getAuthorizationHandleInfoByRHandle(reutersHandle);
		if(handleInfo == null)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		long negotiatedHandle = handleInfo.getDHandle();
		if( negotiatedHandle== -1 || handleInfo.isLoggedIn()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Login Pending");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		if(serviceName.trim().length()==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText("Access Denied: Service Name supplied is empty");
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
				
		String errorText[] = new String[1];
	    	int lookUpServiceId = AuthorizationDacsLib._LookupServiceID(serviceName, errorText);
		if(lookUpServiceId==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		AuthorizationCheckResult result = AuthorizationDacsLib._LookupPublicationList(negotiatedHandle, 
lookUpServiceId,   
vPublicationList, errorText);	
		if(result== AuthorizationCheckResult.ACCESS_DENIED)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		status.setState(AuthorizationCheckStatus.LOGGED_IN);
		status.setStatusCode(AuthorizationCheckStatus.ACCESS_ALLOWED);
		status.setStatusText("Access Allowed:");
		status.setRate(2147483646);
		status.setTimeliness(2147483646);
		return AuthorizationCheckResult.ACCESS_ALLOWED;
	     }
	}
    }

    /**
     * Unlike the other list methods, this takes no handle and needs no login. Only the service
     * name, the destroy flag and the library decide the outcome. The status state is set to
     * LOGGED_IN on every path, even though nothing here checks a login.
     */
    public AuthorizationCheckResult getPeToSubServiceList(AuthorizationCheckStatus status, String serviceName,
        Vector vPeToSubServiceElement) throws AuthorizationException
    {
	if(vPeToSubServiceElement==null)
	    {
		throw new AuthorizationException("Access Denied: vPeToSubServiceElement is null");
	    }
	// The blank-name test runs before the vector is cleared and before the lock is taken. A blank
	// name therefore leaves the caller's vector untouched and is answered even after destroy, and
	// a null name throws NullPointerException here.
	if(serviceName.trim().length()==0)
	    {
		status.setState(AuthorizationCheckStatus.LOGGED_IN);
		status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
		status.setStatusText("Access Denied: Service Name supplied is empty");
		status.setRate(2147483646);
		status.setTimeliness(2147483646);
		return AuthorizationCheckResult.ACCESS_DENIED;
	    }
	// Cleared only once the name passes. From here on the flow matches the other list methods
	// minus the handle guards.
	vPeToSubServiceElement.removeAllElements();
	if(m_doingMC==true)
	{
	    if(_authMCSystem == null)
		throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
	    synchronized(_authMCSystem._GlobalLock)
	    {
		if(_destroy==true)
		{
		    throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
		}
				
		String errorText[] = new String[1];
	    	int lookUpServiceId = _authMCSystem._authDacsLib._LookupServiceIDMC(serviceName, errorText);
		if(lookUpServiceId==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		// Only the service id is passed to the library; there is no negotiated handle to pass
		// because no login is involved.
		AuthorizationCheckResult result = _authMCSystem._authDacsLib._LookupPe2SubServiceListMC(lookUpServiceId,  vPeToSubServiceElement, errorText);	
		if(result== AuthorizationCheckResult.ACCESS_DENIED)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		status.setState(AuthorizationCheckStatus.LOGGED_IN);
		status.setStatusCode(AuthorizationCheckStatus.ACCESS_ALLOWED);
		status.setStatusText("Access Allowed:");
		status.setRate(2147483646);
		status.setTimeliness(2147483646);
		return AuthorizationCheckResult.ACCESS_ALLOWED;
	     }
	}
	else
	{
	    synchronized(AuthorizationSystem._GlobalLock)
	    {
		if(_destroy==true)
		{
		    throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
		}
				
		String errorText[] = new String[1];
	    	int lookUpServiceId = AuthorizationDacsLib._LookupServiceID(serviceName, errorText);
		if(lookUpServiceId==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		AuthorizationCheckResult result = AuthorizationDacsLib._LookupPe2SubServiceList(lookUpServiceId,  
vPeToSubServiceElement, errorText);	
		if(result== AuthorizationCheckResult.ACCESS_DENIED)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		status.setState(AuthorizationCheckStatus.LOGGED_IN);
		status.setStatusCode(AuthorizationCheckStatus.ACCESS_ALLOWED);
		status.setStatusText("Access Allowed:");
		status.setRate(2147483646);
		status.setTimeliness(2147483646);
		return AuthorizationCheckResult.ACCESS_ALLOWED;
	     }
	}
    }

    /**
     * Fills vUserSubServices for the logged-in user of this handle and one service. It uses the
     * common guards and service id lookup, then _LookupUserSubServiceList or its MC form.
     */
    public AuthorizationCheckResult getUserSubServiceList(Handle handle, AuthorizationCheckStatus status, 
                                       String serviceName, Vector vUserSubServices)
				       	throws AuthorizationException
    {
	if(vUserSubServices==null)
	    {
		throw new AuthorizationException("Access Denied: vUserSubServices is null");
	    }
	vUserSubServices.removeAllElements();
	if(m_doingMC==true)
	{
	    if(_authMCSystem == null)
		throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
	    synchronized(_authMCSystem._GlobalLock)
	    {
		if(_destroy==true)
		{
		    throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
		}
		if(handle==null)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		if(_handles.contains(handle)==false)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		HandleInt reutersHandle = (HandleInt)handle;
		if(reutersHandle.isActive()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		AuthorizationHandleInfo handleInfo = _authMCSystem._authMailBox.getAuthorizationHandleInfoByRHandle(reutersHandle);
		if(handleInfo == null)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		long negotiatedHandle = handleInfo.getDHandle();
		if( negotiatedHandle== -1 || handleInfo.isLoggedIn()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Login Pending");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		if(serviceName.trim().length()==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText("Access Denied: Service Name supplied is empty");
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
				
		String errorText[] = new String[1];
	    	int lookUpServiceId = _authMCSystem._authDacsLib._LookupServiceIDMC(serviceName, errorText);
		if(lookUpServiceId==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		AuthorizationCheckResult result = _authMCSystem._authDacsLib._LookupUserSubServiceListMC(negotiatedHandle, 
lookUpServiceId,   
vUserSubServices, errorText);	
		if(result== AuthorizationCheckResult.ACCESS_DENIED)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		status.setState(AuthorizationCheckStatus.LOGGED_IN);
		status.setStatusCode(AuthorizationCheckStatus.ACCESS_ALLOWED);
		status.setStatusText("Access Allowed:");
		status.setRate(2147483646);
		status.setTimeliness(2147483646);
		return AuthorizationCheckResult.ACCESS_ALLOWED;
	     }
	}
	else
	{
	    synchronized(AuthorizationSystem._GlobalLock)
	    {
		if(_destroy==true)
		{
		    throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
		}
		if(handle==null)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		if(_handles.contains(handle)==false)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		HandleInt reutersHandle = (HandleInt)handle;
		if(reutersHandle.isActive()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		AuthorizationHandleInfo handleInfo = AuthorizationSystem._authMailBox.getAuthorizationHandleInfoByRHandle(reutersHandle);
		if(handleInfo == null)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		long negotiatedHandle = handleInfo.getDHandle();
		if( negotiatedHandle== -1 || handleInfo.isLoggedIn()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Login Pending");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		if(serviceName.trim().length()==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText("Access Denied: Service Name supplied is empty");
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
				
		String errorText[] = new String[1];
	    	int lookUpServiceId = AuthorizationDacsLib._LookupServiceID(serviceName, errorText);
		if(lookUpServiceId==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		AuthorizationCheckResult result = AuthorizationDacsLib._LookupUserSubServiceList(negotiatedHandle, 
lookUpServiceId,   vUserSubServices, errorText);	
		if(result== AuthorizationCheckResult.ACCESS_DENIED)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		status.setState(AuthorizationCheckStatus.LOGGED_IN);
		status.setStatusCode(AuthorizationCheckStatus.ACCESS_ALLOWED);
		status.setStatusText("Access Allowed:");
		status.setRate(2147483646);
		status.setTimeliness(2147483646);
		return AuthorizationCheckResult.ACCESS_ALLOWED;
	     }
	}
    }

    /**
     * Same flow as getUserSubServiceList, but the library call is _LookupUserOdSubServiceList or
     * its MC form. The output vector is cleared in the same way.
     */
    public AuthorizationCheckResult getUserSubServiceListOd(Handle handle, AuthorizationCheckStatus status, 
                                       String serviceName, Vector vUserSubServices)
				       	throws AuthorizationException
    {
	if(vUserSubServices==null)
	    {
		throw new AuthorizationException("Access Denied: vUserSubServices is null");
	    }
	vUserSubServices.removeAllElements();
	if(m_doingMC==true)
	{
	    if(_authMCSystem == null)
		throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
	    synchronized(_authMCSystem._GlobalLock)
	    {
		if(_destroy==true)
		{
		    throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
		}
		if(handle==null)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		if(_handles.contains(handle)==false)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		HandleInt reutersHandle = (HandleInt)handle;
		if(reutersHandle.isActive()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		AuthorizationHandleInfo handleInfo = _authMCSystem._authMailBox.getAuthorizationHandleInfoByRHandle(reutersHandle);
		if(handleInfo == null)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		long negotiatedHandle = handleInfo.getDHandle();
		if( negotiatedHandle== -1 || handleInfo.isLoggedIn()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Login Pending");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		if(serviceName.trim().length()==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText("Access Denied: Service Name supplied is empty");
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
				
		String errorText[] = new String[1];
	    	int lookUpServiceId = _authMCSystem._authDacsLib._LookupServiceIDMC(serviceName, errorText);
		if(lookUpServiceId==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		AuthorizationCheckResult result = _authMCSystem._authDacsLib._LookupUserOdSubServiceListMC(negotiatedHandle, 
lookUpServiceId,   vUserSubServices, errorText);	
		if(result== AuthorizationCheckResult.ACCESS_DENIED)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		status.setState(AuthorizationCheckStatus.LOGGED_IN);
		status.setStatusCode(AuthorizationCheckStatus.ACCESS_ALLOWED);
		status.setStatusText("Access Allowed:");
		status.setRate(2147483646);
		status.setTimeliness(2147483646);
		return AuthorizationCheckResult.ACCESS_ALLOWED;
	     }
	}
	else
	{
	    synchronized(AuthorizationSystem._GlobalLock)
	    {
		if(_destroy==true)
		{
		    throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
		}
		if(handle==null)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		if(_handles.contains(handle)==false)
		{
		    commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
		    return AuthorizationCheckResult.ACCESS_DENIED;
		}
		HandleInt reutersHandle = (HandleInt)handle;
		if(reutersHandle.isActive()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		AuthorizationHandleInfo handleInfo = AuthorizationSystem._authMailBox.getAuthorizationHandleInfoByRHandle(reutersHandle);
		if(handleInfo == null)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Not logged In");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		long negotiatedHandle = handleInfo.getDHandle();
		if( negotiatedHandle== -1 || handleInfo.isLoggedIn()==false)
		    {
			commonAccessDenied(status, AuthorizationCheckStatus.LOGGED_OUT,"Access Denied: Login Pending");
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		if(serviceName.trim().length()==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText("Access Denied: Service Name supplied is empty");
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
				
		String errorText[] = new String[1];
	    	int lookUpServiceId = AuthorizationDacsLib._LookupServiceID(serviceName, errorText);
		if(lookUpServiceId==0)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		AuthorizationCheckResult result = AuthorizationDacsLib._LookupUserOdSubServiceList(negotiatedHandle, 
lookUpServiceId,   vUserSubServices, errorText);	
		if(result== AuthorizationCheckResult.ACCESS_DENIED)
		    {
			status.setState(AuthorizationCheckStatus.LOGGED_IN);
			status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
			status.setStatusText(errorText[0]);
			status.setRate(2147483646);
			status.setTimeliness(2147483646);
			return AuthorizationCheckResult.ACCESS_DENIED;
		    }
		status.setState(AuthorizationCheckStatus.LOGGED_IN);
		status.setStatusCode(AuthorizationCheckStatus.ACCESS_ALLOWED);
		status.setStatusText("Access Allowed:");
		status.setRate(2147483646);
		status.setTimeliness(2147483646);
		return AuthorizationCheckResult.ACCESS_ALLOWED;
	     }
	}
    }

    /**
     * Reads one permission variable into content[0]. Unlike the other queries, a missing, foreign,
     * inactive or unregistered handle is not denied here: the library is called with a negotiated
     * handle of 0 instead. status is never written, and the result is whatever the library
     * returns.
     */
    public AuthorizationCheckResult getPermissionVariable(Handle handle,
                                   AuthorizationCheckStatus status, 
                                   String permissionVariableName,
                                   String[] content)
                       throws AuthorizationException
    {
	// 0 is the value sent to the library when no usable handle is found. Note that this differs
	// from the -1 that other methods treat as "Login Pending"; a handle whose info still holds -1
	// passes -1 through.
	long negotiatedHandle = 0;
	AuthorizationCheckResult result = AuthorizationCheckResult.ACCESS_DENIED;

	// Parameter errors throw instead of returning ACCESS_DENIED. Both checks run before the lock
	// and before the destroy check.
	if(permissionVariableName==null || permissionVariableName.length()==0 )
	{
	    throw new AuthorizationException("Access Denied: Invalid parameter passed");
	}
	if(content==null || content.length<1 )
	{
	    throw new AuthorizationException("Access Denied: Invalid parameter passed");
	}
	// Preset so that content[0] holds "UNKNOWN" even if a destroy exception is thrown below or the
	// library leaves the slot unset.
	content[0]="UNKNOWN";
	if(m_doingMC==true)
	{
	    if(_authMCSystem == null)
		throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
	    synchronized(_authMCSystem._GlobalLock)
	    {
		if(_destroy==true)
		{
		    throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
		}
		// Each nested test only narrows whether a real negotiated handle is found. Failing any of
		// them just leaves negotiatedHandle at 0 and carries on to the library call.
		if(handle!=null)
		{
		    if(_handles.contains(handle)==true)
		    {
			HandleInt reutersHandle = (HandleInt)handle;
			if(reutersHandle.isActive())
			{
			    AuthorizationHandleInfo handleInfo = _authMCSystem._authMailBox.getAuthorizationHandleInfoByRHandle(reutersHandle);
			    if(handleInfo != null)
				negotiatedHandle = handleInfo.getDHandle();
			}
		    }
		}

		result = _authMCSystem._authDacsLib._GetPermissionVariableMC( negotiatedHandle, permissionVariableName,content);	
	
		// On denial the slot is reset to "UNKNOWN", overwriting anything the library may have
		// written. Any other result returns with content[0] as the library left it.
		if(result == AuthorizationCheckResult.ACCESS_DENIED)
		{
		    content[0]="UNKNOWN";
		    return result;
		}
		return result;
	     }
	}
	else
	{
	    synchronized(AuthorizationSystem._GlobalLock)
	    {
		if(_destroy==true)
		{
		    throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
		}
		if(handle!=null)
		{
		    if(_handles.contains(handle)==true)
		    {
			HandleInt reutersHandle = (HandleInt)handle;
			if(reutersHandle.isActive())
			{
			    AuthorizationHandleInfo handleInfo = AuthorizationSystem._authMailBox.getAuthorizationHandleInfoByRHandle(reutersHandle);
			    if(handleInfo != null)
				negotiatedHandle = handleInfo.getDHandle();
			}
		    }
		}
		
		result = AuthorizationDacsLib._GetPermissionVariable( negotiatedHandle, permissionVariableName,content);	

		if(result == AuthorizationCheckResult.ACCESS_DENIED)
		{
		    content[0]="UNKNOWN";
		    return result;
		}
		return result;
	    }
	}
    }

    /**
     * Returns the library's dictionary checksum, or 0 once the agent is destroyed. No lock is
     * taken, and in the instance-backed mode _authMCSystem is used without the null test the other
     * methods do.
     */
    public long authorizationDictionaryChecksum()
    {
	if(_destroy==true)
	{
	    return 0;
	}
	long checkSum =0;
	if(m_doingMC==true)
	   checkSum = _authMCSystem._authDacsLib._GetAuthorizationDictionaryChecksumMC();
	else
	   checkSum = AuthorizationDacsLib._GetAuthorizationDictionaryChecksum();
	return checkSum;
    }

    /**
     * Fills vAttributeList with the library's service attributes. No handle or login is involved.
     * A library denial is turned into an AuthorizationException instead of a return value, so a
     * normal return carries whatever non-denied result the library gave.
     */
    public AuthorizationCheckResult	getServiceAttributes(Vector vAttributeList) throws AuthorizationException
    {
	AuthorizationCheckResult result = AuthorizationCheckResult.ACCESS_DENIED;

	if(vAttributeList ==null)
	{
	    throw new AuthorizationException("Access Denied: vSubscriptionList is null");
	}

	if(m_doingMC==true)
	{
	    if(_authMCSystem == null)
		throw new AuthorizationException("Access Denied: AuthorizationMCSystem is destroyed");
	    synchronized(_authMCSystem._GlobalLock)
	    {
		if(_destroy==true)
		{
		    throw new AuthorizationException("Access Denied: AuthorizationMCSystem is destroyed");
		}
		// Cleared only after the destroy check passes, unlike the list methods. A call on a
		// destroyed agent therefore leaves the caller's vector unchanged.
		vAttributeList.clear();
		
		
		String errorText[] = new String[1];
		result = _authMCSystem._authDacsLib._GetServiceAttributesMC(vAttributeList, errorText);	
		if(result == AuthorizationCheckResult.ACCESS_DENIED)
		{
		    String errorMessage = errorText[0];
		    // The exception text always starts with "Access Denied". For example, a library text
		    // of "no service" becomes "Access Denied:no service", while "Access Denied: no
		    // dictionary" is used as given. The test looks for the phrase anywhere in the text,
		    // not only at the start.
		    if(errorMessage.indexOf("Access Denied")==-1)
		    {
			throw new AuthorizationException("Access Denied:" +errorText[0]);
		    }
		    else
		    {
			throw new AuthorizationException(errorText[0]);
		    }
		}
		return result;
	    }
	}
	else
	{
	    synchronized(AuthorizationSystem._GlobalLock)
	    {
		if(_destroy==true)
		{
		    throw new AuthorizationException("Access Denied: AuthorizationSystem is destroyed");
		}
		vAttributeList.clear();
		
		
		String errorText[] = new String[1];
		result = AuthorizationDacsLib._GetServiceAttributes(vAttributeList, errorText);	
		if(result == AuthorizationCheckResult.ACCESS_DENIED)
		{
		    String errorMessage = errorText[0];
		    if(errorMessage.indexOf("Access Denied")==-1)
		    {
			throw new AuthorizationException("Access Denied:" +errorText[0]);
		    }
		    else
		    {
			throw new AuthorizationException(errorText[0]);
		    }
		}
		return result;
	    }
	}
	
    }

    /**
     * Maps the library's status string to a connection state: "DOWN" to CONNECTION_DOWN, "PENDING"
     * to CONNECTION_PENDING, and any other string to CONNECTION_UP. A destroyed agent reports
     * CONNECTION_DOWN without asking the library. Like the checksum, this takes no lock.
     */
    public AuthorizationConnection daemonConnectionState()
    {
	if(_destroy==true)
	    {
		return AuthorizationConnection.CONNECTION_DOWN;
	    }
	String state;
     	if(m_doingMC==true)
	{
	    state = _authMCSystem._authDacsLib._GetCLibStatusMC();
	}
    	else
	{
	    state = AuthorizationDacsLib._GetCLibStatus();
	}
	// The comparisons are exact and case-sensitive, so a value such as "down" falls through to
	// CONNECTION_UP.
	if(state.equals("DOWN"))
	{
	    return AuthorizationConnection.CONNECTION_DOWN;
	}
	if(state.equals("PENDING"))
	{
	    return AuthorizationConnection.CONNECTION_PENDING;
	}
	return AuthorizationConnection.CONNECTION_UP;
    }

    /**
     * Shared writer for the denial paths that use a fixed text. The handle-based methods also
     * write the same five fields inline for blank names and library denials, so a change to the
     * rate or timeliness values has to be made in both places.
     */
    private void commonAccessDenied(AuthorizationCheckStatus status, Status.State state, String text)
    {
	status.setState(state);
	status.setStatusCode(AuthorizationCheckStatus.ACCESS_DENIED);
	status.setStatusText(text);
	status.setRate(2147483646);
	status.setTimeliness(2147483646);
    }

    /**
     * A marker type with two instances, SUBSCRIPTION and PUBLICATION. They are told apart only by
     * identity, and commonCheck passes the chosen one straight to the library.
     */
    static class AuthorizationCheckType { protected AuthorizationCheckType () {} }
    protected static final AuthorizationCheckType SUBSCRIPTION = new AuthorizationCheckType();
    protected static final AuthorizationCheckType PUBLICATION  = new AuthorizationCheckType();

    /**
     * Always 400, taken from _authorizationEventType.
     */
    public int getEventSourceType()
    {
	return _authorizationEventType;
    }
    /**
     * The name given at construction, returned unchanged, possibly null.
     */
    public String getEventSourceName()
    {
	return _authorizationAgentName;
    }

/**
 * True only while the agent is not destroyed and still holds at least one handle. Handles that
 * became inactive but were not yet passed to logout still count, because they stay in _handles
 * until logout removes them.
 */
public boolean hasActiveEventStreams() 
{
	if(_destroy==true)
	    return false;
	else
	{
	    if(_handles.size()>0)
		return true;

	}
	return false;
}

    /**
     * Fixed value returned by getEventSourceType; it is the same for every agent.
     */
    private final int _authorizationEventType =  400;

    private String _authorizationAgentName;
    private boolean _withCompletionEvents;
    /**
     * Set once by destroy and read by almost every method. Most reads happen under the mode's
     * lock; the checksum, connection state and hasActiveEventStreams read it without one.
     */
    private boolean _destroy=false;
    /**
     * Fixed by the constructor that was used. It selects which lock, mailbox and library every
     * method uses.
     */
    private boolean m_doingMC =false;

    /**
     * The handles this agent currently considers logged in. login adds to it, and logout is the
     * only method that removes from it; the query methods use it to reject handles they do not
     * own. Access is guarded by the mode's lock, except for the unlocked copy in logoutAll and the
     * size read in hasActiveEventStreams.
     */
    private Vector _handles = new Vector();
    /**
     * Used only by destroy to unregister this agent. In static mode all other work goes through
     * AuthorizationSystem's static members.
     */
    private AuthorizationSystem _authSystem = null;
    /**
     * The owning system in the instance-backed mode. It supplies the lock, mailbox and library,
     * and destroy sets it to null, which is why most methods test it before synchronizing on its
     * lock.
     */
    protected  AuthorizationMCSystem _authMCSystem = null;
}
