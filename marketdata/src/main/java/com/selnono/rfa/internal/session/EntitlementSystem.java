/*
 * Keeps one process-wide entitlement system that owns the authorization system, agent, event queue
 * and dispatch thread, plus one EntitlementLogin per principal. getEntitlementSystem creates the
 * singleton or re-initializes it after cleanup. registerClient finds or creates the login for a
 * principal and adds the request to it, and unregisterClient removes requests by handle. When the
 * last login is removed, cleanup releases the thread, queue, agent and authorization system and
 * marks the system uninitialized, so the next getEntitlementSystem call acquires them again.
 * setProperties writes static AuthorizationSystem properties, one at a time.
 */
package com.selnono.rfa.internal.session;

import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.StandardPrincipalIdentity;
import com.selnono.rfa.dacs.AuthorizationAgent;
import com.selnono.rfa.dacs.AuthorizationException;
import com.selnono.rfa.dacs.AuthorizationSystem;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.common.ContextPackage;
import com.selnono.rfa.internal.common.EventQueueDispatchThread;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.logging.LoggerInstances;
import com.selnono.rfa.internal.session.msg.EntitlementsAuthenticationEventMsg;
import com.selnono.rfa.internal.session.msg.InterestSpecOpenReqMsg;
import com.selnono.rfa.res.SessionKeys;
import com.selnono.rfa.session.event.EntitlementsAuthenticationStatus;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * The Entitlement manager serves "entitlement clients" such as 
 * the MarketData subsystem.
 * (This is a Singleton; it cleans up when no logins remain)
 */

public class EntitlementSystem
{
	/**
	 * Searched linearly by principal equality; registerClient keeps at most one login per
	 * principal.
	 */
	protected LinkedList<EntitlementLogin> _logins = new LinkedList<EntitlementLogin>();
    protected AuthorizationAgent _authAgent;
    protected EventQueue _authQueue;
	protected AuthorizationSystem _authSystem;
    protected EventQueueDispatchThread _dispatchThread;
    protected Logger.LoggerInstance _loggerInstance;
    /**
     * True only after the acquire, agent, queue and thread steps all succeeded; cleanup sets it
     * back to false.
     */
    protected boolean _initialized;
    /**
     * Reason given to clients and new logins while the system is uninitialized, whether from a
     * failed initialization or from cleanup.
     */
    protected String _statusText;
    protected static EntitlementSystem _entitlementSystem;
	
    
    protected EntitlementSystem()
    {
        _initialized = false;
        _loggerInstance = Logger.LoggerInstance.create(LoggerInstances.ENTITLEMENTS, "Global");
        initializeEntitlements();
        _logins = new LinkedList<EntitlementLogin>();
        
        //register the DACS package version once
        if (!ContextImpl.hasPackage("DACS"))
        {
        	String issue = ContextImpl.getJarVersion( "com.selnono.rfa.dacs.AuthorizationRequest", ContextImpl.DACS_version);
        	ContextPackage p = new ContextPackage("DACS", issue);
        	ContextImpl.registerPackage(p);
        }
    }
    
    private void cleanup()
    {	//Called from removeLogin when no logins remain
        _initialized = false;
        // The dispatch thread is stopped before the queue is deactivated and the agent destroyed,
        // then the authorization system is released last.
        _dispatchThread.cleanup( 100 );
        _authQueue.deactivate(); // release entitlement queue
        _authAgent.destroy();
        _authSystem.release();
        // Kept so registerClient can report the cleanup reason until the next initialization
        // succeeds.
        _statusText = SessionKeys.DACS_CLEANUP.format();
		Logger.log( _loggerInstance, SessionKeys.DACS_CLEANUP );	
    }
    
    
    /**
     * Synchronized on the class so only one instance is created; while the system is
     * uninitialized, each call retries initializeEntitlements.
     */
    public static synchronized EntitlementSystem getEntitlementSystem()
    {
        if (_entitlementSystem == null)
        {
            _entitlementSystem = new EntitlementSystem();
        }
        else if (!_entitlementSystem._initialized)
        {
            _entitlementSystem.initializeEntitlements();
        }
        return _entitlementSystem;
    }
    
    /**
     * Neither creates nor re-initializes the system, so it returns null before the first
     * getEntitlementSystem call.
     */
    public static EntitlementSystem getCurrentEntitlementSystem()
    {
        return _entitlementSystem;
    }
    
    public static boolean isInitialized()
    {
        if (_entitlementSystem == null)
            return false;
        return _entitlementSystem._initialized;
    }
    
    /**
     * Each property sits in its own try, so one rejected value does not stop the rest, and
     * failures are ignored. Null, -1, a negative timeout or false leave the property untouched, so
     * forceCase can set lower-casing but never clear it.
     */
    public static synchronized void setProperties(String daemon, 
            int retryRate, String usagePath, int usageSize, String daemonPath, int startTimeout, boolean forceCase)
    {
    	try
    	{
	        if (daemon != null)
	            AuthorizationSystem.setProperty("dacs.daemon", daemon);
    	} 
    	catch (AuthorizationException e)
    	{}
    	
    	try
    	{
	        if (retryRate != -1)
	            AuthorizationSystem.setProperty("dacs.retry-rate", Integer.toString(retryRate));
    	}
    	catch (AuthorizationException e)
    	{}
    	
    	try
    	{
	        if (usagePath != null)
	               AuthorizationSystem.setProperty("dacs.usage-path", usagePath);
    	}
    	catch (AuthorizationException e)
    	{}
    	
    	try
    	{
	        if (usageSize != -1)
	               AuthorizationSystem.setProperty("dacs.usage-size", Integer.toString(usageSize));
    	}
    	catch (AuthorizationException e)
    	{}
    	
    	try
    	{
	        if (daemonPath != null)
	               AuthorizationSystem.setProperty("dacs.daemon-path", daemonPath);
    	}
    	catch (AuthorizationException e)
    	{};

        try
        {
            if (startTimeout >= 0)
                AuthorizationSystem.setProperty("dacs.daemon-startTimeout", Integer.toString(startTimeout));
        }
        catch (AuthorizationException e)
        {};

        try
        {
            if (forceCase)
                AuthorizationSystem.setProperty("dacs.forceUserNameLowerCase", "true");
        }
        catch (AuthorizationException e)
        {};
    }
    
    public AuthorizationAgent getAuthAgent()
    {
        return _authAgent;
    }
    
    protected void initializeEntitlements()
    {
        try
        {
            // If any step throws AuthorizationException, _initialized stays false, the steps
            // already done keep their new objects, and the formatted failure becomes the status
            // text.
            _authSystem = AuthorizationSystem.acquire( "DACS" ); // DACS
            // create the authorization agent
            _authAgent = _authSystem.createAuthorizationAgent( "rfa:dacs", true );
            
            _authQueue = EventQueue.create("Entitlement system queue");
            // create the dispatch thread
            _dispatchThread = new EventQueueDispatchThread (_authQueue);
            _statusText = "";
            _initialized = true;
        }
        catch ( AuthorizationException ex )
        {
            _statusText = SessionKeys.DACS_INIT_FAILED.format(ex);
            Logger.log( _loggerInstance, SessionKeys.DACS_INIT_FAILED, ex );
        }
    }
    
    public synchronized Handle registerClient(InterestSpecOpenReqMsg client, StandardPrincipalIdentity principal)
    {
    	// A null principal is denied at once with a logged-out, login-denied event and a null
    	// handle, and no login is created.
    	if (principal == null)
    	{
    		String reason = SessionKeys.DACS_UNKNOWN_PRINCIPAL.format();
    		new EntitlementsAuthenticationEventMsg(principal, 
    				new EntitlementsAuthenticationStatus(EntitlementsAuthenticationStatus.LOGGED_OUT, EntitlementsAuthenticationStatus.LOGIN_DENIED, reason), 
    				client).dispatch();
    		return null;
    	}
    	// An uninitialized system denies the client the same way, using the stored failure or
    	// cleanup text as the reason.
    	if (!_initialized)
    	{
    		new EntitlementsAuthenticationEventMsg(principal, 
    				new EntitlementsAuthenticationStatus(EntitlementsAuthenticationStatus.LOGGED_OUT, EntitlementsAuthenticationStatus.LOGIN_DENIED, _statusText), 
    				client).dispatch();
    		return null;
    	}
        EntitlementLogin login = getLogin(principal);
        if (login == null)
        {
        	 // A new login starts its agent login in the constructor and receives the client here;
        	 // the hasClient check below then finds it and adds nothing more.
        	 login = new EntitlementLogin(this, principal);
        	_logins.add(login);
        	login.addClient(client);
        }
        if(!login.hasClient(client))
        	login.addClient(client);
        // May be null when the agent login threw, even though the client is now registered.
        return login.getAuthProfile();
    }

    public synchronized void unregisterClient(Handle authProfileHandle, StandardPrincipalIdentity principal)
    {
    	EntitlementLogin login = getLogin(principal);
        // An unknown principal is ignored.
        if(login == null)
        	return;
        login.remove(authProfileHandle);
    }
    
    public synchronized boolean isLoggedIn(StandardPrincipalIdentity principal)
    {
        EntitlementLogin login =  getLogin(principal);
        if(login == null)
        	return false;
        return login.isLoggedIn();
    }
    
    /** 
     * Removes a login; when none remain the system is cleaned up
     *
     */
    public void removeLogin(EntitlementLogin login)
    {
    	if(login != null)
    		_logins.remove(login);
    	if (_logins.isEmpty())
    	{
	    	//no logins left, so we cleanup the system.
    		cleanup();
    	}
    }
    protected EntitlementLogin getLogin(StandardPrincipalIdentity p)
	{
		Iterator<EntitlementLogin> it = _logins.iterator();
		EntitlementLogin sess;
		while( it.hasNext() )
		{
			sess = it.next();
			// A null principal never matches, since equals is called on the stored principal.
			if( sess._principal.equals(p) )
				return sess;
		}
		return null;
	}
   /**
    * 
    * @return - returns the logger 
    */
   public Logger.LoggerInstance loggerInstance()
   {
	   return _loggerInstance;
   }
}
