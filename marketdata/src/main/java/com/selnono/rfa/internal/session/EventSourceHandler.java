/*
 * Tracks the client interests opened against one event source and sends their open and close
 * requests to the session's connection handler. The constructor gives each handler its own request
 * queue, with the handler as that queue's client. The open and close steps keep a handle-to-spec
 * map, and the size of that map is the handle count. A counter guarded by the object's lock
 * records unsubscribe-all requests still in flight. destroy removes the handler, and unless asked
 * to keep it also the event source, from the session.
 */
package com.selnono.rfa.internal.session;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.InterestSpec;
import com.selnono.rfa.common.StandardPrincipalIdentity;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.RequestEventQueueImpl;
import com.selnono.rfa.internal.common.RequestQueueClient;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.session.msg.InterestSpecCloseReqMsg;
import com.selnono.rfa.internal.session.msg.InterestSpecOpenReqMsg;
import com.selnono.rfa.res.SessionKeys;

import java.util.HashMap;
import java.util.Map;

/** EventSourceHandler handles multiple client requests for an EventSource.
  */
public abstract class EventSourceHandler
	implements Client, RequestQueueClient
{
	/**
	 * Keyed by handle: an open for a handle already present replaces its spec, and a close removes
	 * the entry, so the size equals the number of open handles.
	 */
	protected Map<HandleInt, InterestSpec> _interestSpecList =
	    new HashMap<HandleInt, InterestSpec>();
	protected EventSourceImpl _eventSource;
	protected RequestEventQueueImpl _requestQueue;
	protected String _name;
	protected SessionImpl _sessionImpl;
	protected Logger.LoggerInstance _loggerInstance;
	protected boolean _wantsCompletionEvents;
    protected int _unsubscribeAllPendingCount = 0;

	public EventSourceHandler(
		String name,
		SessionImpl sImpl,
		EventSourceImpl esi,
		boolean wantCompletionEvents)
	{
		_name = name;
		_eventSource = esi;
		_sessionImpl = sImpl;
		// The session must be valid here, as the logger instance is taken from it.
		_loggerInstance = _sessionImpl.loggerInstance();
		_requestQueue = new RequestEventQueueImpl(name + " request queue", this);
		_wantsCompletionEvents = wantCompletionEvents;
	}

	public void destroy()
	{
	    destroy(false);
	}

	public void destroy(boolean keepEventSourceHandle)
	{
	    // destroy(true) leaves the event source registered with the session and drops only this
	    // handler; destroy() passes false and drops both.
	    if (!keepEventSourceHandle)
	        _sessionImpl.dropEventSource(eventSource());
		_sessionImpl.dropEventSourceHandler(this);
	}

	public SessionImpl sessionImpl() { return _sessionImpl; }

	public void dispatch(ResponseMessage responseMsg)
	{
		// Logs the message only when item-message tracing is on, then dispatches it either way.
		if (_sessionImpl.getTraceItemMessages())
			Logger.log(_sessionImpl.loggerInstance(), SessionKeys.SENDING_MESSAGE, responseMsg);
	    responseMsg.dispatch();
	}

	public EventSourceHandlerInterestSpec createESHInterestSpec()
	{
	    // Returns null here, so PublisherEventSourceHandler.sendSessionInitInterestSpec sends no
	    // session-init request unless a subclass returns a spec.
	    return null;
	}

	public RequestEventQueueImpl getRequestQueue()
	{
		return _requestQueue;
	}

	public boolean wantsCompletionEvents()
	{
		return _wantsCompletionEvents;
	}

	public String name()
	{
		return _name;
	}

	public EventSourceImpl eventSource()
	{
		return _eventSource;
	}

	protected void processInterestSpecOpenReqMsg(
	    InterestSpecOpenReqMsg openMsg,
	    boolean forwardToConnection,
	    boolean interested)
	{
		HandleInt handle = openMsg.getHandle();
		InterestSpec interestSpec = handle.getInterestSpec();

		if (forwardToConnection)
			_sessionImpl.connectionHandler().addConnectionInterestClient(openMsg);
	    // The spec is recorded locally whether or not the request was forwarded to the connection
	    // handler.
	    _interestSpecList.put(handle, interestSpec);
	}

	protected void processInterestSpecCloseReqMsg(
	    InterestSpecCloseReqMsg closeMsg,
	    boolean dropConnectionClient,
	    boolean interested)
	{
		HandleInt handle = closeMsg.getHandle();

		if (dropConnectionClient)
	        _sessionImpl.connectionHandler().dropConnectionInterestClient(handle);

	    _interestSpecList.remove(handle);
	    // Marking the handle inactive makes EventSourceImpl.unregisterClient return early for it,
	    // so no second close request is sent.
	    handle.setInactive(true);
	}

	protected void processOMMInterestSpecOpenReqMsg(InterestSpecOpenReqMsg openMsg)
	{
	    _sessionImpl.connectionHandler().addOMMConnectionInterestClient(openMsg);
	}

	protected void processOMMConnectionInterestSpecCloseReqMsg(Handle handle)
	{
	    _sessionImpl.connectionHandler().dropOMMConnectionInterestClient(handle);
	}

	public synchronized void processUnsubscribeAllPending()
	{
	    // Each pending call must be matched by one handled call; for example, two pendings and one
	    // handled leave the count at 1, so isUnsubscribeAllPending still returns true.
	    _unsubscribeAllPendingCount++;
	}

	public synchronized void processUnsubscribeAllHandled()
	{
	    _unsubscribeAllPendingCount--;
	}

	public synchronized boolean isUnsubscribeAllPending()
	{
	    return _unsubscribeAllPendingCount > 0;
	}

	public Logger.LoggerInstance getLoggerInstance()
	{
		return _loggerInstance;
	}

	public int getHandleCount()
	{
	    return _interestSpecList.size();
	}

	public StandardPrincipalIdentity principal()
	{
		return _eventSource.getStandardPrincipal();
	}
}
