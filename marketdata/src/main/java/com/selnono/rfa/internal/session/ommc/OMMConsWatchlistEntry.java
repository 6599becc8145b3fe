package com.selnono.rfa.internal.session.ommc;

import com.selnono.rfa.common.QualityOfServiceRequest;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.session.RouteableWatchlistEntry;
import com.selnono.rfa.internal.session.SvcInfoAggregate;
import com.selnono.rfa.internal.session.msg.ItemEventMsg;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;
import com.selnono.rfa.internal.session.omm.OMMBatchSubReqMsg;
import com.selnono.rfa.internal.session.omm.OMMItemEventMsg;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMPriority;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.rfa.session.omm.OMMItemIntSpec;

import java.util.Set;

/**
 * OMM consumer watchlist entry
 * 
 * This class extends RouteableWatchlistEntry and adds OMM-specific properties
 * and logic.
 */
public class OMMConsWatchlistEntry extends RouteableWatchlistEntry
{
    /** Event source handler */
    OMMConsumerEventSourceHandler       _esh;
    
    /** OMM service handler */
    protected OMMServiceHandler         _ommServiceHandler;    
    
    /**
     * Indicates the number of additional solicited messages expected for this entry 
     * before it can be considered open successfully to the application.
     */
    int                                 _needsSolicitedCount;
    
    /**
     * Specifies whether or not a status for this entry needs the message key.
     **/
    boolean                             _statusNeedKey;
    
    /**
     * Instantiates a new OMM consumer watchlist entry.
     * 
     * @param openReqMsg the open request message
     * @param svcGroup the service group
     * @param handler the OMM consumer event source handler
     */
    OMMConsWatchlistEntry(OpenReqMsg openReqMsg, OMMSvcGroup svcGroup, OMMConsumerEventSourceHandler handler)
    {
        super(openReqMsg, svcGroup);
        // _esh must be non-null: singleOpen, allowSuspect, sendItemStatus and removeFromWatchlist
        // all dereference it without a check.
        _esh = handler;
    }

    /**
     * Sets whether receive status with message key.
     * 
     * @param statusNeedKey  - true/false 
     */
    public void setStatusNeedKey(boolean statusNeedKey)
    {
        _statusNeedKey = statusNeedKey;
    }

    /**
     * Returns whether receive status with message key. 
     * 
     * @return true if receive status with message key.
     */
    public boolean getStatusNeedKey()
    {
        return _statusNeedKey;
    }

    /**
     * Gets the single open flag.
     * 
     * @return true if single open is set, false otherwise
     */
    @Override
    public boolean singleOpen()
    {
        // Read from the event source's user context on every call; the entry keeps no copy.
        return _esh._userContext.getSingleOpen();
    }
    
    /**
     * Gets the allow suspect flag
     * 
     * @return true, if allow suspect is set. false, not set
     */
    @Override
    public boolean allowSuspect()
    {
        return _esh._userContext.getAllowSuspect();
    }
    
    /**
     * Checks if is snapshot request.
     * 
     * @return true, if is snapshot request
     */
    @Override
    public boolean isSnapshotReq()
    {
        // _requestMsg is cast to OMMSubReqMsg here and in the other getters, so any other
        // OpenReqMsg type throws ClassCastException. Bit 0x200 of the indication flags alone
        // decides the result.
        return (((OMMSubReqMsg)_requestMsg).getIndicationFlags() & 0x200) != 0 ? true : false;
    }
    
    /**
     * Gets the service name specified in the open request message.
     * 
     * @return the service name
     */
    @Override
    public String getRequestedServiceName()
    {
        return ((OMMSubReqMsg)_requestMsg).getServiceName();
    }
    
    /**
     * Gets the service id specified in the open request message.
     * 
     * @return the service id
     */
    @Override
    public Integer getRequestedServiceID()
    {
        return ((OMMSubReqMsg)_requestMsg).getServiceID();
    }
    
    /**
     * Gets the item name specified in the open request message.
     * 
     * @return the item name
     */
    @Override
    public String getRequestedItemName()
    {
        return ((OMMSubReqMsg)_requestMsg).getItemName();
    }
    
    /**
     * Gets the QualityOfService specified in the open request message.
     * 
     * @return the QualityOfService
     */
    @Override
    public QualityOfServiceRequest getRequestedQualityOfService()
    {
        return ((OMMSubReqMsg)_requestMsg).getQualityOfServiceRequest();
    }
    
    /**
     * Sends an item status.
     * 
     * @param name the service name
     * @param streamState the stream state
     * @param dataState the data state
     * @param statusCode the status code
     * @param statusText the status text
     * @param solicited the true if status is sent for solicited, false otherwise
     */
    public void sendItemStatus(String name, byte streamState, byte dataState, short statusCode, String statusText, boolean solicited)
    {    	
    	OMMSubReqMsg subReqMsg = (OMMSubReqMsg)getRequestMsg();
    	// Batch requests only receive statuses with code 23; any other status for them is dropped
    	// without dispatch.
    	if (subReqMsg instanceof OMMBatchSubReqMsg && statusCode != 23)
    	{
    	    return;
    	}
    	// Requests of message model type 4 never receive a status built here.
    	if (subReqMsg.getMsgModelType() == RDMMsgTypes.DIRECTORY) {
    		return;
    	}

        OMMItemEventMsg status = createItemStatus(streamState, dataState, statusCode, statusText, solicited, subReqMsg);
        _esh.dispatch(status);
    }

    /**
     * Creates the item status message for the given request.
     * 
     * @param streamState the stream state
     * @param dataState the data state
     * @param statusCode the status code
     * @param statusText the status text
     * @param solicited true if the status is solicited
     * @param subReqMsg the request message the status is for
     * @return the OMMItemEventMsg
     */
    private OMMItemEventMsg createItemStatus(byte streamState, byte dataState, short statusCode, String statusText,
                                                    boolean solicited, OMMSubReqMsg subReqMsg){

        //SET STATUS
        OMMMsg status = _esh._pool.acquireMsg();
		// The status takes the request's model type and attrib info, so it describes the same item
		// as the request.
		status.setMsgModelType(subReqMsg.getMsgModelType());
        status.setMsgType(OMMMsg.MsgType.STATUS_RESP);
        status.setState(streamState, dataState, statusCode, statusText);
        status.setAttribInfo(subReqMsg.getAttribInfo());

		// Only bit 0x80 (128) is carried over; the new status otherwise starts with no indication
		// flags.
		if ((subReqMsg.getIndicationFlags() & 0x80) != 0)
			status.setIndicationFlags(OMMMsg.Indication.PRIVATE_STREAM);

        return OMMItemEventMsg.createOMMItemEventMsg(null, subReqMsg, solicited, status, true);
    }

    /**
     * Gets the interest spec.
     * 
     * @return the OMM item interest spec
     */
    OMMItemIntSpec getInterestSpec()
    {
        return (OMMItemIntSpec)getHandle().getInterestSpec();
    }
    
    /**
     * Removes the entry from the watchlist
     */
    @Override
    public void removeFromWatchlist()
    {
        // The handle leaves the watchlist before the request's pooled data is returned. Only
        // snapshot requests also drop the message's link back to this entry.
        _esh._watchlist.remove(getHandle());
        ((OMMSubReqMsg)_requestMsg).returnReqMsgDataToPool();
        if (isSnapshotReq())
            ((OMMSubReqMsg)_requestMsg).setSessionWLEntry(null);
    }
    
    /**
     * Checks if watchlist entry needs a solicited message
     */
    @Override
    public boolean needsSolicited()
    {
        return (_needsSolicitedCount > 0);
    }
    
    /**
     * Updates needs solicited count handling the event received.
     * 
     * @param event the event
     */
    @Override
    public void receivedSolicited(ItemEventMsg event)
    {
        // Only refresh-complete events count, and the count never goes below zero; partial
        // refreshes leave it unchanged.
        if ( ((OMMItemEventMsg)event).isRefreshComplete() && 
             (_needsSolicitedCount > 0) )
        {
            _needsSolicitedCount--;    
        }
    }

    /**
     * Sets the pause state for the entry and reissues the message.
     * 
     * @param newRequest a new open request message for the same handle
     * @param sendNow if set to true sends request immediately otherwise an item request timer is created
     * @return the new openReqMsg or null if not reissued
     */
    @Override
    public OpenReqMsg reissue(OpenReqMsg newRequest, boolean sendNow)
    {
        // In newRequest, 0x100 is read as pause, 0x400 as refresh and 0x800 as a view request.
        boolean pause = (0x100 & ((OMMSubReqMsg)newRequest).getIndicationFlags()) != 0 ? true : false;
        boolean refresh = (0x400 & ((OMMSubReqMsg)newRequest).getIndicationFlags()) != 0 ? true : false;
        boolean requestHasViewRequest = (((OMMSubReqMsg)newRequest).getIndicationFlags() & 0x800) != 0;
        boolean currentHasViewRequest = (((OMMSubReqMsg)_requestMsg).getIndicationFlags() & 0x800) != 0;

        // The stored request takes the new pause and refresh bits and keeps all its other bits.
        // Example: stored 0xC00, new request paused without refresh: 0xC00 | 0x100 = 0xD00, then &
        // ~0x400 = 0x900.
        if (pause)
        {
            _isPaused = true;
            // _sendPause stays false until a connected connection is found below.
            _sendPause = false;
            int currentIndFlags = ((OMMSubReqMsg)_requestMsg).getIndicationFlags();
            currentIndFlags |= 0x100;
            if (refresh)
            {
                currentIndFlags |= 0x400;
            }
            else
            {
                currentIndFlags &= ~0x400;
            }
            ((OMMSubReqMsg)_requestMsg).setIndicationFlags(currentIndFlags);
        }
        else
        {
            _isPaused = false;
            int currentIndFlags = ((OMMSubReqMsg)_requestMsg).getIndicationFlags();
            currentIndFlags &= ~0x100;
            if (refresh)
            {
                currentIndFlags |= 0x400;
            }
            else
            {
                currentIndFlags &= ~0x400;
            }
			((OMMSubReqMsg) _requestMsg).setIndicationFlags(currentIndFlags);
        }
        
		// Priority changes only when the new one is non-null and differs. A new OMMPriority is
		// built from its class and count instead of sharing newRequest's object.
		if ( ((OMMSubReqMsg)newRequest).getPriority() != null &&
				!((OMMSubReqMsg)newRequest).getPriority().equals(((OMMSubReqMsg)_requestMsg).getPriority())) {
			
			((OMMSubReqMsg)_requestMsg).setPriority(
					OMMPriority.create(((OMMSubReqMsg)newRequest).getPriority().getPriorityClass(),
								  ((OMMSubReqMsg)newRequest).getPriority().getCount()));
		}
		
        //Update request msg view
		if (currentHasViewRequest || requestHasViewRequest)
			((OMMSubReqMsg) _requestMsg).updateView(((OMMSubReqMsg) newRequest),
						currentHasViewRequest, requestHasViewRequest, _esh._pool);
		
        // Refresh requested
		if (refresh)
			_needRefresh = true;
        
        // If connected, send or schedule the reissue.
        if (_activeConnection != null && _activeConnection.isConnected())
        {
            // Clear pause if the connection supports no pause/resume
            if (pause && !supportPauseResume() && !supportOptimizedPauseResume())
            {
                // When the connection supports neither pause mode, the pause bit is stripped from
                // both messages, so the entry ends unpaused.
                _isPaused = false;
                ((OMMSubReqMsg) newRequest).setIndicationFlags(((OMMSubReqMsg) newRequest).getIndicationFlags() & ~0x100);
                ((OMMSubReqMsg) _requestMsg).setIndicationFlags(((OMMSubReqMsg) _requestMsg).getIndicationFlags() & ~0x100);
            }
            // Set _sendPause, if needed
            if (_isPaused)
            {
				_sendPause = true;
            }
			else
			{
				_sendPause = false;
			}
            
			// sendNow sends at once and returns newRequest; otherwise the result of setSendRequest
			// is returned.
			if (sendNow)
			{
				_svcGroup.sendRequest(this, newRequest, _activeConnection);
				return newRequest;
			}
			else
			{
				return _svcGroup.setSendRequest(this, newRequest, _activeConnection);
			}
        }
        
        return null;
    }
    
    /**
     * Applies the pause and refresh flags of the reissue for optimized pause/resume.
     * 
     * @param newRequest a new open request message for the same handle
     * @return true if the active connection is connected, false otherwise
     */
    @Override
    public boolean reissueOptimizedPAR(OpenReqMsg newRequest)
    {
        // Initialization
        boolean pause = (0x100 & ((OMMSubReqMsg)newRequest).getIndicationFlags()) != 0 ? true : false;
        // Unlike reissue, the stored request's refresh bit is left as is, and nothing is sent. A
        // true result only means the caller has a connected connection to use.
        boolean refresh = (0x400 & ((OMMSubReqMsg)newRequest).getIndicationFlags()) != 0 ? true : false;

        // Reset pause
        if (pause)
        {
            _isPaused = true;
            _sendPause = false;
            ((OMMSubReqMsg)_requestMsg).setIndicationFlags(((OMMSubReqMsg)_requestMsg).getIndicationFlags() | 0x100);
        }
        else
        {
            _isPaused = false;
            ((OMMSubReqMsg)_requestMsg).setIndicationFlags(((OMMSubReqMsg)_requestMsg).getIndicationFlags() & ~0x100);
        }
        
        // Refresh requested
        if (refresh)
            _needRefresh = true;

        // If connected, reissue immediately.
        if (_activeConnection != null && _activeConnection.isConnected())
        {
            // Clear pause if the connection supports no pause/resume
            if (pause && !supportPauseResume() && !supportOptimizedPauseResume())
            {
                _isPaused = false;
                ((OMMSubReqMsg) newRequest).setIndicationFlags(((OMMSubReqMsg) newRequest).getIndicationFlags() & ~0x100);
                ((OMMSubReqMsg) _requestMsg).setIndicationFlags(((OMMSubReqMsg) _requestMsg).getIndicationFlags() & ~0x100);
            }

            // Set _sendPause, if needed
            if (_isPaused)
            {
                _sendPause = true;
            }
            else
            {
                _sendPause = false;
            }

			return true;
        }

		return false;
    }

    /** (non-Javadoc)
     * @see com.selnono.rfa.internal.session.RouteableWatchlistEntry#setOpen()
     */
    @Override
    public OpenReqMsg setOpen()
    {
        // setOpen, open and openServedPrimedReqMsg each add one expected refresh-complete, so
        // needsSolicited stays true until that many arrive.
        _needsSolicitedCount++;
        return super.setOpen();
    }
        
    /** (non-Javadoc)
     * @see com.selnono.rfa.internal.session.RouteableWatchlistEntry#open()
     */
    @Override
    public boolean open()
    {
        _needsSolicitedCount++;
    
        // _isPaused is set after super.open() even when it fails; _sendPause is set only on
        // success.
        boolean success = super.open();
        
        /* if there is an active connection, set pause if requested */
        if(_activeConnection != null && 
           (((OMMSubReqMsg)_requestMsg).getIndicationFlags() & 0x100) != 0)
        {
            _isPaused = true;
        }
        
        if(success && _isPaused)
        	_sendPause = true;
        
        return success;
    }
    
    /**
     * Increases _needsSolicitedCount by 1 and opens the entry
     * without the pause handling of open().
     */
    public void openServedPrimedReqMsg()
    {
        // Unlike open(), the pause bit is not checked and the result of super.open() is ignored.
        _needsSolicitedCount++;
    
        super.open();
    }    
        
    /**
     * Gets the pause and resume support flag.
     * 
     * @return the pause and resume support flag
     */
    protected boolean supportPauseResume()
    {
    	// Throws NullPointerException when _activeConnection is null; the callers in this class
    	// check it first. Only a value of 1 counts as support.
    	return _activeConnection.getSupportPauseResume()==1 ? true : false;
    }

    /**
     * Gets the optimized pause and resume support flag.
     * 
     * @return the optimized pause and resume support flag
     */
    protected boolean supportOptimizedPauseResume()
    {
    	return _activeConnection.getSupportOptimizedPauseResume()==1 ? true : false;
    }
    
    public HandleInt getDiscoveryHandle() {
        return this._discoveredHandle;
    }
    
    /**
     * Gets the service which the discovery should be started for.
     * 
     * @return the discovery service
     */
    public SvcInfoAggregate getDiscoveryService()
    {
    	return this._discoveredService;
    }
    
    
    /**
     * Gets the set of services which we cannot discover on.
     * 
     * @return the Set of non recoverable services
     */
    public Set<SvcInfoAggregate> getNonRecoverableServices()
    {
    	return this._nonRecoverableServices;
    }

    /**
     * Handles aggregate services.
     * 
     * @param discovered the discovered service
     */
    @Override
    public void handleAggregateService(SvcInfoAggregate discovered)
    {
    	// In item state 4, aggregate services are ignored.
    	if(_itemState == 4)
    	{
            return;
    	}
    	else if(_itemState == 2)
    	{
    		// Same service name as the active service: only a pending pause is handled and the
    		// route is kept.
    		if(_activeService.getServiceName().equals(discovered.getServiceName()))
    		{
    			/* if pause is requested and not sent out, send it */
    			if(_isPaused && _sendPause == false)
    			{
    				_sendPause = true;
    				// 256 is 0x100, the bit reissue reads as pause. _sendPause is set before the
    				// call, but reissue sets it again from the connection's pause support.
    				reissue(((OMMSubReqMsg)_requestMsg).createReissueClone(256),true);
    			}
    			
    			return;
    		}
    	    /* Clean up items from _triedServices if they are not in the non recoverable set. */	
    		if(_triedServices.contains(discovered) && !_nonRecoverableServices.contains(discovered))
    		{
    			_triedServices.remove(discovered);
    		}
    		
    		/* make sure the new service is better than the active service */
    		if(!_svcGroup.usingBestRoute(this))
    		{
    		    transitionToDiscovery();
    		}
    	}
    	else if(_itemState == 1)
    	{

    		//if we cant transition then return to the discovery/Settling queue
    		if(_svcGroup.canServiceRequest(this) == false) return;
    		
    		//if something goes wrong and this was not on the recovery queue then leave 
			if(_svcGroup._recoveryList.remove(this) == false) return;
    		
			
    		((OMMSubReqMsg)_requestMsg).setIndicationFlags
    		((((OMMSubReqMsg)_requestMsg).getIndicationFlags() | 0x400));
    		
    		boolean item_transitioned = _svcGroup.makeSubRequest(this);	
    		
    		if(item_transitioned && 
    		   _requestMsg instanceof OMMSubReqMsg &&
    		   (((OMMSubReqMsg)_requestMsg).getIndicationFlags() & 0x100) != 0) {
    		    _isPaused = true;
    		    _sendPause = true;
    		}
    	}
    }
    
}
