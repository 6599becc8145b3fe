/*
 * Adds publisher support to an event source handler: a success and failure handler with this
 * object as its processor, a waiter with this object as its client, and a session-init interest
 * request. destroy clears the clients, lets the subclass release the session-init handle and
 * cancels the waiter timer before removing the handler from the session.
 */
package com.selnono.rfa.internal.session;

import com.selnono.rfa.internal.common.HandleImpl;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.session.msg.InterestSpecOpenReqMsg;

/** Base EventSourceHandler for publishers; it queues waiting requests
  * and notifies clients of publish success and failure.
  */
public abstract class PublisherEventSourceHandler 
	extends EventSourceHandler
	implements PubESHWaiterClient, PubSuccessFailProcessor
{
	protected PubSuccessFailHandler _pubSuccessFailHandler;
	protected PubESHWaiter _waiter;
	protected HandleInt _sessionInitHandle;

	public PublisherEventSourceHandler(
		String name,
		SessionImpl sImpl,
		EventSourceImpl esi,
		boolean wantCompletionEvents)
	{
		super(name, sImpl, esi, wantCompletionEvents);
		_pubSuccessFailHandler = new PubSuccessFailHandler(this);
		// Naming the handler also creates its command error event pool, so this must come before
		// any event it builds.
		_pubSuccessFailHandler.setName(esi.getName());
        _waiter = new PubESHWaiter(_sessionImpl.getMainloop(), _sessionImpl.getComponentName(), this);
	}
	
	public void destroy()
	{
	    _pubSuccessFailHandler.destroy();
	    cleanupSessionInitHandle();
        _waiter.destroy();
        
        super.destroy();
	}

    protected abstract void cleanupSessionInitHandle();

    public void sendSessionInitInterestSpec()
	{
	    EventSourceHandlerInterestSpec eshSpec = createESHInterestSpec();
	    // The handle is cleared first, so it stays null when no spec is returned.
	    _sessionInitHandle = null;
	    
	    if (eshSpec != null)
	    {
		    _sessionInitHandle = new HandleImpl();
		    _sessionInitHandle.setClient(this);
		    _sessionInitHandle.setEventSource(eventSource());
		    _sessionInitHandle.setWantsCompletionEvents(false);
		    _sessionInitHandle.setInterestSpec(eshSpec);
		    InterestSpecOpenReqMsg interestSpecOpenReq = new InterestSpecOpenReqMsg(_sessionInitHandle);
		    // Sent on this handler's own request queue with no event queue or closure; this
		    // handler is the client for the responses.
		    interestSpecOpenReq.send(getRequestQueue(), null, this, null);
	    }
	}

}
