package com.selnono.rfa.internal.session;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.InterestSpec;
import com.selnono.rfa.common.StandardPrincipalIdentity;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.EventQueueImpl;
import com.selnono.rfa.internal.common.EventQueueInt;
import com.selnono.rfa.internal.common.HandleImpl;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.SyncClient;
import com.selnono.rfa.internal.common.bean.MBeanLoader;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.session.msg.InterestSpecCloseReqMsg;
import com.selnono.rfa.internal.session.msg.InterestSpecOpenReqMsg;
import com.selnono.rfa.internal.session.msg.ShutdownReqMsg;
import com.selnono.rfa.res.ConnectionKeys;
import com.selnono.rfa.session.Session;

import java.net.InetAddress;

/** EventSourceImpl is the base class for client EventSources.
  This class is not synchronized.
 */
public abstract class EventSourceImpl
	implements EventSource, EventSourceImplMBean
{
	protected String _name;

	/**
	 * Cleared by destroy, so any later destroy call returns at once.
	 */
	protected boolean _active = true;

	protected SessionImpl _session;
	protected EventSourceHandler _eventSourceHandler;
	protected StandardPrincipalIdentity _principal;
	
	protected HandleInt _sessionInitHandle;
    protected Handle _loginHandle;

	public EventSourceImpl(
		String name,
		StandardPrincipalIdentity principal,
		SessionImpl session)
	{
		_name = name;
		_session = session;

		// When no principal is given, one is built from the local user name and host.
		if (principal != null)
			_principal = principal;
		else
			setDefaultPrincipal();

        // register MBean
        MBeanLoader.getBeanMonitor().registerMBean(this,getMBeanObjectName());
        
	}

    /** 
     * Builds MBean object name for this instance.
     * @return String
     */
    String getMBeanObjectName()
    {
        ComponentName compName = _session.getComponentName();
        StringBuilder sb = new StringBuilder();
        sb.append("com.selnono.rfa:");
        sb.append("type=Session,");
        sb.append("name=\"").append(compName).append("\",");
        sb.append("subtype=EventSource,");
        // The hash code keeps names distinct for two event sources with the same name in one
        // session. unregisterMBean rebuilds this string, so every part must stay unchanged after
        // construction.
        sb.append("subname=\"").append(_name).append("-")
        .append(hashCode()).append("\"");
        return sb.toString();
    }
    
	/** Get the session that created this object.
	 * @return the session used to create this EventSource.
	 * @see com.selnono.rfa.session.Session
	 */
	public Session getSession()
	{
		return _session;
	}

	/** Get the EventSource name
		@return
			the name of the event source type.
	 */
	public String getEventSourceName()
	{
		return _name;
	}

    /**
     * Returns the name of this EventSouce
     *
     * @see com.selnono.rfa.internal.session.EventSourceImplMBean#getName()
     */
    public String getName()
    {
        return _name;
    }
    
    /**
     * Returns the EventSource name.
     *
     * @see com.selnono.rfa.internal.session.EventSourceImplMBean#getType()
     */
    public String getType()
    {
        return _name;
    }

    /**
     * @see com.selnono.rfa.internal.session.EventSourceImplMBean#getPrincipalIdentity()
     */
    public String getPrincipalIdentity()
    {
        if (null == _principal)
        {
            return "NONE";
        }
        else
        {
            return _principal.toString();
        }
    }
    
	public EventSourceHandler getEventSourceHandler()
	{
		return _eventSourceHandler;
	}

	/** Let one client register for Control and Status (Data) messages.
		@param queue
			the internal event queue to put Message into.
		@param interest
			the interest that the client registers for.
		@param client
			the client that will process this Message.
		@param closure
			the closure that will be used by client.
		@return
			Handle the handle associated with the interest.
	 */
	protected Handle registerClientForInterestSpec(
		EventQueue queue,
		InterestSpec interest,
		Client client,
		Object closure)
	{
		HandleInt handle = new HandleImpl();
		handle.setEventQueueInt((EventQueueInt) queue);
		handle.setClient(client);
		handle.setClosure(closure);
		handle.setEventSource(this);
		// _eventSourceHandler must be set here; destroy sets it to null.
		handle.setWantsCompletionEvents(_eventSourceHandler.wantsCompletionEvents());
		// The handle keeps a clone of the interest rather than the caller's object.
		handle.setInterestSpec((InterestSpec) interest.clone());

		InterestSpecOpenReqMsg request = new InterestSpecOpenReqMsg(handle);

		if (_session.getTraceItemMessages())
			Logger.log(_session.loggerInstance(), ConnectionKeys.SENDING_MESSAGE, request);

		// The open request goes through the handler's request queue, and the handle is returned
		// before the handler has processed it.
		request.send(_eventSourceHandler.getRequestQueue(), (EventQueueImpl) queue, client, closure);

		return handle;
	}

	/**
	 * Unregister a client from a handle.
	 *
	 * @param handle
	 * The handle which closed.
	 */
	public void unregisterClient(Handle handle)
	{
		HandleInt handleInt = (HandleInt) handle;

        // an inactive handle is already closed, so don't send a duplicate InterestSpecCloseReq message
        if (!handleInt.isActive())
            return;

        // timer interest type
        if (handleInt.getInterestSpec().getInterestSpecType() == 150)
             _session.unregisterTimer(handleInt);
        else
		{
		    // Non-timer handles are closed through the handler's request queue with no reply
		    // queue, client or closure, so nothing answers the close.
		    InterestSpecCloseReqMsg request = new InterestSpecCloseReqMsg(handle);
	
		    if (_session.getTraceItemMessages())
				Logger.log(_session.loggerInstance(), ConnectionKeys.SENDING_MESSAGE, request);
	
	        request.send(_eventSourceHandler.getRequestQueue(), null, null, null);
        }
	}

	/**
	 * getEventSourceType
	 *
	 * @return constant value of a derived class.
	 */
	public abstract int getEventSourceType();

	/**
	 * Destroy the EventSource.
	 * Users destroy the EventSource object when that EventSource is no longer being used.
	 */
	public void destroy()
	{
		// _active is cleared before the shutdown request, so a repeated destroy returns early.
		if (!_active)
			return;

		// issue request to close this EventSourceHandler
		// block until request is complete
		_active = false;

        if (_eventSourceHandler != null)
        {
            // The caller blocks here, dispatching a private queue until the handler answers the
            // shutdown request.
            SyncClient syncClient = new SyncClient();
            EventQueueImpl syncQueue = syncClient.createQueue(this.getName());
            ShutdownReqMsg shutdown = new ShutdownReqMsg(0);
    
            if (_session.getTraceItemMessages())
                Logger.log(_session.loggerInstance(), ConnectionKeys.SENDING_MESSAGE, shutdown);
    
            shutdown.send(_eventSourceHandler.getRequestQueue(), syncQueue, syncClient, null);
            syncClient.dispatchUntilResponse(_session.getTraceItemMessages() ? _session.loggerInstance() : null);
            syncClient.cleanupQueue();
            // Cleared only after the reply arrives; from then on getHandleCount returns 0.
            _eventSourceHandler = null;
        }
        else
            _session.dropEventSource(this);
        
        // Reached on both branches, after any shutdown has completed.
        unregisterMBean();
	}

    /** Unregisters this instance's MBean.
     */
    void unregisterMBean()
    {
        MBeanLoader.getBeanMonitor().unregisterMBean(getMBeanObjectName());
    }
    
	/**
	 * set the default principal identity.
	 */
	protected void setDefaultPrincipal()
	{
		 try
		{
			String user = java.lang.System.getProperty("user.name");
			//Note: for machines with multi NICs, may return the wrong IP Address
			String region = InetAddress.getLocalHost().getHostAddress() + "/" + InetAddress.getLocalHost().getHostName();
			// Created only after both host lookups succeed; if they throw, _principal stays null
			// and getPrincipalIdentity returns "NONE".
			_principal = new StandardPrincipalIdentity();
			_principal.setName(user);
			_principal.setPosition(region);
			_principal.setAppName(Integer.toString(256));
		}
		catch (Exception e)
		{
			;
		}
	}

	public StandardPrincipalIdentity getStandardPrincipal()
	{
		return _principal;
	}

    /**
     * @see com.selnono.rfa.internal.session.EventSourceImplMBean#isActive()
     */
    public boolean isActive()
    {
        return _active;
    }

    /**
     * @see com.selnono.rfa.internal.session.EventSourceImplMBean#getHandleCount()
     */
    public int getHandleCount()
    {
        if (null == _eventSourceHandler)
            return 0;
        else
            return _eventSourceHandler.getHandleCount();
    }
    
    public void clearLoginHandle()
    {
        _loginHandle = null;
    }
    
}
