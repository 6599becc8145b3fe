/*
 * Keeps the publisher clients that registered for success and failure notices and fans each notice
 * out to them through a PubSuccessFailProcessor. Every registered handle goes into one map.
 * Handles whose processor wants publisher response messages at registration also go into a second
 * map, which is used for command error events. Response messages are re-checked against the
 * processor at send time and handed back to it, while command error events are built from a pool
 * and dispatched directly. setName must run before any command error event is built, since it
 * creates that pool.
 */
package com.selnono.rfa.internal.session;

import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.Status;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.session.msg.InterestSpecOpenReqMsg;
import com.selnono.rfa.internal.session.msg.PubRequestMessage;
import com.selnono.rfa.internal.session.omm.OMMCmdErrorPubEventMsg;
import com.selnono.util.SinglePool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** 
 * PubSuccessFailHandler handles notification of handles of 
 * Success and Failure Responses.
 */
public class PubSuccessFailHandler
{
	protected Map<Handle, InterestSpecOpenReqMsg> _pubSuccessFailClients = new HashMap<Handle, InterestSpecOpenReqMsg>();
	/**
	 * A subset of the first map, fixed at registration by the processor's wantsPubRespMsgs answer
	 * for the handle.
	 */
	protected Map<Handle, InterestSpecOpenReqMsg> _clientsInterestedInCmdErrorEvents = new HashMap<Handle, InterestSpecOpenReqMsg>();
	protected PubSuccessFailProcessor _processor;
    SinglePool _cmdErrorEventPool;
    
    /**
     * Mode values for notifyClientsOfSubmitErr: in decide mode each event is told whether more
     * clients follow, while in copy mode moreClients stays true for every event.
     */
    static final byte DECIDE_COPY_OMMMsg = 0;
    static final byte COPY_OMMMsg = 1;
    
    String _name;
    
	public PubSuccessFailHandler(PubSuccessFailProcessor p)
	{
	    _processor = p;
	}

	protected void destroy()
	{
		// clear submit error clients
		    _pubSuccessFailClients.clear();
	}

	public void addPubErrorInterestClient(InterestSpecOpenReqMsg request)
	{
		_pubSuccessFailClients.put(request.getHandle(), request);
		// The processor is asked once here; a later change in its answer does not move the handle
		// into or out of the command error map.
		if (_processor.wantsPubRespMsgs(request.getHandle()))
		{
			_clientsInterestedInCmdErrorEvents.put(request.getHandle(), request);
		}
	}

	public void removePubErrorClient(Handle handle)
	{
		_pubSuccessFailClients.remove(handle);
		_clientsInterestedInCmdErrorEvents.remove(handle);
	}

	public void closeAllPubErrorClients()
	{
	    // iterate over a copy because removePubErrorClient modifies the map
	    for (Handle handle : new ArrayList<Handle>(_pubSuccessFailClients.keySet()))
	    {
	        ((HandleInt)handle).setInactive(true);
	        // Each handle is marked inactive before it is removed from both maps, so a later
	        // unregisterClient on it sends no close request.
	        removePubErrorClient(handle);
	    }
	}

	public void sendPubRespMsgs(PubRequestMessage requestMsg, Status.StatusCode statusCode, String statusText)
	{
	    HandleInt handle;
	    InterestSpecOpenReqMsg openReq;
	    Iterator<Handle> it = _pubSuccessFailClients.keySet().iterator();
	    while (it.hasNext())
	    {
	        handle = (HandleInt)it.next();
	        // Unlike the command error map, interest is checked again for each handle on every
	        // send.
	        if (_processor.wantsPubRespMsgs(handle))
	        {
	        	openReq = _pubSuccessFailClients.get(handle);
	            // The last argument passes false for the command error event flag on every call.
	            _processor.sendPubRespMsg(requestMsg, statusCode, statusText, openReq, false);
	        }
	    }
	}

	// client type 3: interactive publisher (consumer side)
	public void notifyConsumerClientsOfSubmitErr(PubRequestMessage requestMsg, String statusText)
    {
        notifyClientsOfSubmitErr(requestMsg, statusText, 3, DECIDE_COPY_OMMMsg);
    }
	// client type 2: interactive provider
	public void notifyProvClientsOfSubmitErr(PubRequestMessage requestMsg, String statusText)
    {
        notifyClientsOfSubmitErr(requestMsg, statusText, 2, COPY_OMMMsg);
    }
	
    /**
     * Dispatches command error events for a submit error to clients that registered for them.
     * @param requestMsg
     */
    public void notifyClientsOfSubmitErr(PubRequestMessage requestMsg, String statusText, int clientType, int mode)
    {
        InterestSpecOpenReqMsg openReq;
        // The size is taken before the loop, and count is compared with it to find the last
        // client; with three clients count runs 1, 2, 3, so the first two events get moreClients
        // true and the third gets false.
        int clientsInterestedInCmdErrorEvents = _clientsInterestedInCmdErrorEvents.size(); 
        boolean moreClients = true;
        int count = 1;
        Iterator<Handle> it = _clientsInterestedInCmdErrorEvents.keySet().iterator();
        OMMCmdErrorPubEventMsg evt = null;
        while (it.hasNext())
        {
            HandleInt handle = (HandleInt)it.next();
            // The open request is looked up in the full client map by the same handle.
            openReq = _pubSuccessFailClients.get(handle);
            if (mode == DECIDE_COPY_OMMMsg)
            {
                if (count++ < clientsInterestedInCmdErrorEvents)
                {
                    moreClients = true;
                }
                else
                    moreClients = false;
            }
            if (clientType == 3)
            {
             evt = OMMCmdErrorPubEventMsg.createConsCmdErrorEventFromSubmitMsg(_cmdErrorEventPool, requestMsg, statusText, openReq, 0, moreClients);   
            }
            else if (clientType == 2)
            {
                evt = OMMCmdErrorPubEventMsg.createProvCmdErrorEventFromSubmitMsg(_cmdErrorEventPool, requestMsg, statusText, openReq, 0, moreClients);
            }
            
            evt.dispatch();
        }
    }
	
	public void sendConnCmdErrorEvent2App(ResponseMessage responseMsg, int clientType)
	{
	    Iterator<Handle> it = _clientsInterestedInCmdErrorEvents.keySet().iterator();
		// The response must be an OMMCmdErrorPubEventMsg, as it is cast before the loop; each
		// interested client gets its own event built from it.
		OMMCmdErrorPubEventMsg cmdErrEvent = (OMMCmdErrorPubEventMsg)responseMsg;
		OMMCmdErrorPubEventMsg evt = null;
	    while (it.hasNext())
	    {
	        HandleInt handle = (HandleInt)it.next();
	        InterestSpecOpenReqMsg openReq = _pubSuccessFailClients.get(handle);
	        if (clientType == 3)
	        {
	            evt = OMMCmdErrorPubEventMsg.createConsCmdErrorEventFromCmdErrEvent(_cmdErrorEventPool, cmdErrEvent, openReq);
	        }
	        else if (clientType == 2)
	        {
	            evt = OMMCmdErrorPubEventMsg.createProvCmdErrorEventFromCmdErrEvent(_cmdErrorEventPool, cmdErrEvent, openReq);
	        }
	        evt.dispatch();
	    }
	}
	
	/**
	 * Forwards a response message to the clients that want publisher response messages.
	 * @param responseMsg
	 */
	public void sendPubRespMsgs(ResponseMessage responseMsg)
	{
	    HandleInt handle;
	    InterestSpecOpenReqMsg openReq;
	    Iterator<Handle> it = _pubSuccessFailClients.keySet().iterator();
	    while (it.hasNext())
	    {
	        handle = (HandleInt)it.next();
	        if (_processor.wantsPubRespMsgs(handle))
	        {
	        	openReq = _pubSuccessFailClients.get(handle);
	            _processor.sendPubRespMsg(responseMsg, openReq);
	        }
	    }
	}

    public void setName(String name)
    {
        _name = name;
        // The pool is rebuilt on each call and named after the given name.
        _cmdErrorEventPool = new SinglePool(10, _name + "-session-cmdErrorEventPool");
    }
}
