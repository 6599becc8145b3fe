/*
 * Routes item subscription traffic for one RSSL connection. Inbound messages are matched to
 * subscriptions by stream id in an RSSLWList watchlist. User open, reissue, close and generic
 * submit requests become watchlist entries and subscription calls. Batch opens, reissues and
 * closes are split into groups of at most _batchCount when the connection supports them, and items
 * that cannot join a group are sent on their own. Directory service and group state is fanned out
 * to the subscriptions of a service. Bulk operations disable the throttle queue and re-enable it
 * in a finally block.
 */
package com.selnono.rfa.internal.connection.rssl;

import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.internal.common.CallStack;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.connection.ServiceInfo;
import com.selnono.rfa.internal.connection.SubHandler;
import com.selnono.rfa.internal.connection.WatchlistEntry;
import com.selnono.rfa.internal.connection.rssl.batch.RSSLBatchReqSubWLE;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.rssl.RsslClientConnectionManager;
import com.selnono.rfa.internal.rwf.OMMAttribInfoInt;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.rwf.RwfAttribInfoReadOnly;
import com.selnono.rfa.internal.rwf.RwfMsgParsed;
import com.selnono.rfa.internal.rwf.RwfUtil;
import com.selnono.rfa.internal.session.EventSourceImpl;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseAllReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseReqMsg;
import com.selnono.rfa.internal.session.omm.OMMBatchSubCloseAllReqMsg;
import com.selnono.rfa.internal.session.omm.OMMBatchSubCloseReqMsg;
import com.selnono.rfa.internal.session.omm.OMMBatchSubHandleImpl;
import com.selnono.rfa.internal.session.omm.OMMBatchSubReqMsg;
import com.selnono.rfa.internal.session.omm.OMMItemGenericSubmitMsg;
import com.selnono.rfa.internal.session.omm.OMMSubHandleImpl;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
import com.selnono.rfa.internal.session.omm.PrimeItemCache;
import com.selnono.rfa.internal.session.omm.ServiceInfoCache;
import com.selnono.rfa.internal.session.ommc.OMMConsumerEventSourceHandler;
import com.selnono.rfa.internal.session.ommc.OMMDirWatchlistEntry;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMElementEntry;
import com.selnono.rfa.omm.OMMElementList;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMItemGroup;
import com.selnono.rfa.omm.OMMMap;
import com.selnono.rfa.omm.OMMMapEntry;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMNumeric;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMPriority;
import com.selnono.rfa.omm.OMMState;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.rfa.res.ConnectionKeys;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Extends SubHandler for user requests and implements RSSLOMMMsgClient, so processMsg is the
 * inbound side and the process*ReqMsg methods are the outbound side, both working on the same
 * watchlist.
 */
public class RSSLSubHandler extends SubHandler implements RSSLOMMMsgClient
{
	private int _primedRequestCount;

	public RSSLSubHandler(ComponentName parent, ConnectionImpl connection)
	{
        super(parent, connection);
		// Configures the throttle queue from the RSSL connection config keys; the bulk methods
		// below disable this queue while they work and re-enable it afterwards.
		initThrottleQueue( RSSLConnectionConfigKeys.throttleType
					     , RSSLConnectionConfigKeys.throttleTimerInterval
						 , RSSLConnectionConfigKeys.throttleRequestsPerInterval
						 , RSSLConnectionConfigKeys.throttleMaxCount
						 , RSSLConnectionConfigKeys.throttleBatchCount );
    }
    
    /**
     * Casts to RSSLWList, so it relies on initWatchlist having created the watchlist and on
     * cleanup not having cleared it yet.
     */
    public boolean hasStreamId( int streamId)
    {
    	RSSLWList wl = (RSSLWList)_watchlist;
    	return wl.containsKey( streamId);
    }
    
    public void cleanup()
    {
    	// Waiting throttled actions are cancelled first so nothing queued runs against the
    	// watchlist, which is dropped at the end of this method.
    	if ( _throttleQueue != null)
    	{
    		_throttleQueue.cancelAllWaitingActions();
    	}
    	// When throttling is enabled the throttle queue is also treated as an EventQueue in the
    	// connection's queue group, so it is removed from the group before being deactivated and
    	// destroyed.
    	if ( _throttleEnabled )
    	{
    		EventQueue throttleEventQueue = (EventQueue) _throttleQueue;
            _connection.getEventQueueGroup().removeEventQueue( throttleEventQueue );
            throttleEventQueue.deactivate();
            throttleEventQueue.destroy();
    	}
     	// After this point every method that casts or iterates _watchlist has no watchlist to work
     	// on, so cleanup is the last call on this handler.
     	_watchlist = null;
    }

    public void remove( RSSLSubscription s)
    {
    	// Removal is delegated to RSSLWList, which keeps the subscription's lookup structures;
    	// removeStreamId below is the narrower form that takes the stream id route only.
    	RSSLWList wl = (RSSLWList)_watchlist;
    	wl.remove( s);
    }

    public void removeStreamId( RSSLSubscription s)
    {
    	RSSLWList wl = (RSSLWList)_watchlist;
    	wl.removeStreamId( s);
    }   
    
    /**
     * 
     * @param name - the service name to retrieve service ID for
     * @return - the service ID retrieved from the RSSLDirectoryHandler
     */
    public int getServiceId(String name)
    {
    	// Service name to id resolution belongs to the connection's directory handler, so this
    	// handler works only with an RSSLConnection.
    	RSSLDirectoryHandler _directoryHandler = ((RSSLConnection)_connection)._directoryHandler;
    	return _directoryHandler.getServiceId(name);
    }
    
    /**
     * Reverse of getServiceId, through the same directory handler.
     */
    String getServiceName( int serviceId )
    {
    	RSSLDirectoryHandler _directoryHandler = ((RSSLConnection)_connection)._directoryHandler;
    	return _directoryHandler.getServiceName( serviceId);
    }
    
    protected void initWatchlist()
    {
        // The starting capacity comes from the connection's configured initial watchlist size.
        _watchlist = new RSSLWList( _connection.getInitialWatchlistSize());
    }

    public void processMsg( OMMMsg msg)
    {
        // The stream id from the RWF message is the only key used to find the subscription.
        int streamId = ((OMMMsgInt)msg).getStreamId();

        RSSLWList wl = (RSSLWList)_watchlist;
        RSSLSubscription subscription = wl.get( streamId);
        // No subscription on this stream id means the stream is no longer in the watchlist. The
        // message is logged as INVALID_MESSAGE and dropped, with item name and state added when
        // the message carries them.
        if(subscription == null)
        {
            String mtstr = OMMMsg.MsgType.toString(msg.getMsgType());
            String mmtstr = RDMMsgTypes.toString(msg.getMsgModelType());
            String itemName = "Not Available";
            // message carries attrib info
            if(msg.has(OMMMsg.HAS_ATTRIB_INFO))
                itemName = msg.getAttribInfo().getName();
            String errorMsgTxt = null;
            
            // message carries a state
            if( msg.has(OMMMsg.HAS_STATE))
        	{
        		errorMsgTxt = String.format("Received %s, %s for item %s on a closed stream with state %s.\nThe item may have been closed OR the Provider may have rejected the Batch Request",
        				mmtstr, mtstr, itemName, msg.getState().toString());
        	}
        	else 
        	{	 
        		errorMsgTxt = String.format("Received %s, %s for item %s on a closed stream.\nThe item may have been closed OR the Provider may have rejected the Batch Request", 
        				mmtstr, mtstr, itemName);
        	}
        	
            Logger.log(_connection.loggerInstance(),
                       ConnectionKeys.INVALID_MESSAGE,
                       errorMsgTxt);
            return;
        }

        // Known streams hand the whole message to their subscription, which does all further
        // processing.
        subscription.processMsg( msg);
    }
    
	public ResponseMessage createFailureMessage(String text, OpenReqMsg msg) 
	{
		return null;
	}
	
	public ResponseMessage createPermFailureMessage(String text, OpenReqMsg msg, boolean closeWL) 
	{
		return null;
	}
	
	public ResponseMessage createPermFailureOpenMessage(String text, OpenReqMsg msg, boolean closeWL) 
	{
		return null;
	}	
	
	protected WatchlistEntry createWatchlistEntryImpl( OpenReqMsg msg, int streamId)
	{
		// This overload takes an explicit stream id; processSubBatchReq uses it to give batch
		// items consecutive ids after the batch stream.
		return new RSSLWLEntry( this, (OMMSubReqMsg)msg, streamId);
	}
	
	protected WatchlistEntry createWatchlistEntryImpl( OpenReqMsg msg)
	{
		// The subscription gets its stream id without an explicit value here; single registrations
		// use this form.
		return new RSSLWLEntry( this, ((OMMSubReqMsg)msg));
	}
	
	public RSSLWLEntry createWatchlistEntryForAdmin(	OpenReqMsg msg)
	{
		// Built without a handler reference, unlike the two overloads above.
		return new RSSLWLEntry( (OMMSubReqMsg)msg);
	}

	public void fanoutItemClosedRecover( String debugString)
	{
		// Clears every entry and then cancels waiting throttled actions, so nothing queued tries
		// to act on an entry that was just dropped.
		_watchlist.clearWatchlist();
		_throttleQueue.cancelAllWaitingActions();
	}
	
	public boolean makeRequest(WatchlistEntry wle) 
	{
		return false;
	}
	
	/*
	 *************************************** Users API methods **************************************
	 */
	public String getItemName(OMMSubHandleImpl handle)
	{
		// Looks the entry up by user handle; an unknown handle yields the placeholder string
		// instead of null.
		WatchlistEntry w = _watchlist.get(handle);
		if( w == null) return "ItemNameNotAvailable";
		return w.getItemName();
	}
	
	
	public void processSubCloseReqMsg(	SubCloseReqMsg msg)
	{
		Handle handle = msg.getHandle();
		if( handle == null) return;
		
		// The entry is removed before it is closed, so a second close for the same handle finds
		// nothing and returns early.
		WatchlistEntry w = _watchlist.remove(handle);
		if( w == null) return;
    	
		w.close();
	}

	/**
	 * Closes all outstanding request for an eventSource.
	 */
	public void processSubCloseAllReqMsg(SubCloseAllReqMsg msg)
	{
		EventSourceImpl eventSrc = (EventSourceImpl)msg.getEventSource();
		if (eventSrc == null) return;
		
		// Throttled actions still waiting for this event source are cancelled before the watchlist
		// walk, so none of them run for entries that are about to close.
		_throttleQueue.cancelWaitingActions(msg.getEventSource());
		
		try	{
			_throttleQueue.disable();
			// The walk holds the watchlist lock and only touches handles whose event source is the
			// one being closed; handles of other event sources are skipped.
			synchronized(_watchlist)
			{
				Iterator itr = _watchlist.keyIterator();
				HandleInt h = null;
				WatchlistEntry w = null;
				while(itr.hasNext())
				{
					h = (HandleInt)itr.next();
					if (h.getEventSource() != eventSrc) continue;
					w = _watchlist.remove(h);
					if (w == null) continue;
					w.close();
				}
			}
		} finally {
			_throttleQueue.enable();
		}
	}
	
    public void processBatchSubCloseReqMsg(		OMMBatchSubCloseReqMsg msg)
    {
    	// A batch close is used only when the connection supports it and more than one handle is
    	// given; a single handle always goes through the entry's own close.
    	boolean isBatchRequestValid = ( _connection.isBatchCloseSupported() && (msg.getHandleList().size() > 1));

    	try 
    	{
    		_throttleQueue.disable();
    		// stream ids of the entries closed as part of a batch close
    		List<Integer> responseVector = new ArrayList<Integer>();
    		
    		for( Handle h: msg.getHandleList())
    		{
    			if( h == null) continue;
    			WatchlistEntry w = _watchlist.remove(h);
    			if( w == null) continue;
    			// Entries that are themselves batch entries, or any entry when batch close is not
    			// valid, are closed individually. Others contribute their stream id only if
    			// closeForBatch succeeds.
    			if(	(((RSSLWLEntry)w).isBatch() == 0) && isBatchRequestValid)
    			{
    				// returns true if successful
    				if( ((RSSLWLEntry)w).closeForBatch())
    					responseVector.add(new Integer(((RSSLWLEntry)w).getSubscription()._streamId));
    				else 
    					continue;
    				// send item group to connection
    				if( responseVector.size() == _batchCount)
    				{
    					((RSSLConnection)_connection).sendBatchCloseReqMsg( responseVector);
    					// Full groups are flushed as they fill. For example, with _batchCount 100
    					// and 250 eligible entries, two requests of 100 go out here and the last
    					// 50 go out after the loop.
    					responseVector.clear();
    				}
    			}
    			else 
    			{
    				w.close();
    			}
    		}

    		if ( responseVector.size() > 0 )
    		{
    			((RSSLConnection)_connection).sendBatchCloseReqMsg( responseVector);
    		}
    	}
    	finally
    	{
    		_throttleQueue.enable();
    	}
    }
    
    public void processBatchSubCloseAllReqMsg( OMMBatchSubCloseAllReqMsg msg)
    {
		// Same grouping as processBatchSubCloseReqMsg, but selects entries by event source and
		// does not require more than one handle.
		EventSourceImpl eventSrc = (EventSourceImpl)msg.getEventSource();
		if (eventSrc == null) return;

		boolean isBatchRequestValid = _connection.isBatchCloseSupported();

		// As in processSubCloseAllReqMsg, waiting throttled actions for the event source are
		// cancelled before any entry is removed.
		_throttleQueue.cancelWaitingActions(msg.getEventSource());
		try 
		{
			_throttleQueue.disable();
			List<Integer> responseVector = new ArrayList<Integer>();
			Iterator itr = _watchlist.keyIterator();
			HandleInt h = null;
			WatchlistEntry w = null;
			while(itr.hasNext())
			{
				h = (HandleInt)itr.next();
				if (h.getEventSource() != eventSrc) continue;
				w = _watchlist.remove(h);
				if (w == null) continue;
				// The same rule as in processBatchSubCloseReqMsg decides whether an entry is
				// batched or closed on its own.
				if(	(((RSSLWLEntry)w).isBatch() == 0) && isBatchRequestValid)
				{
					// returns true if successful
					if( ((RSSLWLEntry)w).closeForBatch())
						responseVector.add( new Integer(((RSSLWLEntry)w).getSubscription()._streamId));
					else 
						continue;
					// send item group to connection
					if( responseVector.size() == _batchCount)
					{
						((RSSLConnection)_connection).sendBatchCloseReqMsg( responseVector);
						// Clearing after each send lets the same list collect the next group of
						// stream ids.
						responseVector.clear();
					}
				}
				else
				{
					w.close();
				}
			}
			if ( responseVector.size() > 0)
			{
				((RSSLConnection)_connection).sendBatchCloseReqMsg( responseVector);
			}
		}
		finally
		{
			_throttleQueue.enable();
		}
    }
   
	public void entitleRequest(WatchlistEntry w) 
	{
		// Not supported
	}	

	public void fanoutGroupStatus(RSSLServiceInfo serviceInfo, OMMItemGroup g, OMMState debugState)
	{
		// Nothing happens unless the watchlist indexes at least one subscription for this service
		// id.
		if( ((RSSLWList)_watchlist).hasService( serviceInfo.getServiceId()) == false) return;
		
		try {
			_throttleQueue.disable();
			
			Iterator itr = ((RSSLWList)_watchlist).groupIterator( serviceInfo.getServiceId(), g);
			
			while( itr.hasNext())
			{
				((RSSLSubscription)itr.next()).processDirectoryState( debugState, null, serviceInfo.getServiceState());
			}				
			
			// A final state also drops the group from the watchlist's service index, since no
			// subscription stays in it.
			if( debugState.isFinal())
				((RSSLWList)_watchlist).remove( serviceInfo.getServiceId(), g);
		}
		finally
		{	
			_throttleQueue.enable();
		}		
	}

    public void fanoutServiceStatus(RSSLServiceInfo serviceInfo, OMMState debugState)
	{
		if( ((RSSLWList)_watchlist).hasService( serviceInfo.getServiceId()) == false) return;
        
        try	{
            _throttleQueue.disable();

            // All subscriptions of the service are visited, and the iterator is passed so each
            // subscription can act on the walk itself.
            Iterator itr = ((RSSLWList)_watchlist).serviceIterator( serviceInfo.getServiceId());
            while (itr.hasNext())	{
                ((RSSLSubscription)itr.next()).processDirectoryState(debugState, itr, serviceInfo.getServiceState());
            }
            // On a final state the service index is removed only if no subscriptions remain under
            // it.
            if (debugState.isFinal())
                ((RSSLWList)_watchlist).removeIfEmpty(serviceInfo.getServiceId());
		}
        finally	{	
            _throttleQueue.enable();
        }
    }
    
    /**
     * Same walk as fanoutServiceStatus, but it calls the pending-and-waiting variant, passes
     * noRefresh through, and does not prune the service on a final state.
     */
    public void fanoutServiceStatusToPendingAndWaiting( RSSLServiceInfo serviceInfo, OMMState debugState, boolean noRefresh)
    {
        if( ((RSSLWList)_watchlist).hasService( serviceInfo.getServiceId()) == false) return;
		
		try {
			_throttleQueue.disable();
			
			Iterator itr = ((RSSLWList)_watchlist).serviceIterator( serviceInfo.getServiceId());
			
			while( itr.hasNext())
			{				
				((RSSLSubscription)itr.next()).processDirectoryStateToPendingAndWaiting( debugState, itr, noRefresh);
			}				
		}
		finally
        {	
			_throttleQueue.enable();
		}	
    }  
    
	public void mergeGroups( RSSLServiceInfo serviceInfo, OMMItemGroup oldGroup, OMMItemGroup newGroup)
	{
		// Only the _itemGroup field of each subscription in the old group is reassigned; the
		// throttle queue is not disabled here.
		if( ((RSSLWList)_watchlist).hasService( serviceInfo.getServiceId()) == false) return;
		
		Iterator itr = ((RSSLWList)_watchlist).groupIterator( serviceInfo.getServiceId(), oldGroup);
		while( itr.hasNext()	)
		{
			((RSSLSubscription)itr.next())._itemGroup = newGroup;
		}				
	}
	
	private void processOMMSubRegReqMsg( OpenReqMsg msg)
	{
		OMMSubReqMsg omsg = (OMMSubReqMsg)msg;
		// The entry gets its stream id from the handler. The request goes through the
		// subscription's pre-throttle path with false as the third argument, while requests on an
		// existing entry pass true.
		RSSLWLEntry w = (RSSLWLEntry)createWatchlistEntryImpl( msg);  

		w.getSubscription().processRequestPreThrottle( this, w, false, omsg.getMsgType(), omsg.getIndicationFlags(),
				                                       omsg.getPriority(), omsg.getData(),  omsg.getDataType());
	}	
	
	public void processOpenReqMsg( OpenReqMsg msg)
	{
		OMMSubReqMsg omsg = (OMMSubReqMsg)msg;

		// Dispatch on message type: single registration, batch registration, batch reissue, and
		// otherwise a request on an existing entry found by handle.
		if (msg.getMessageType() == Message.OMM_SUB_REGISTER_REQ_MSG)
		{
			processOMMSubRegReqMsg( msg);
		}
		else if( msg.getMessageType() == Message.OMM_BATCH_SUB_REGISTER_REQ_MSG)
		{
			OMMBatchSubReqMsg bMsg = (OMMBatchSubReqMsg)msg;
			if (bMsg.getAttribInfo().getNameType() != 1) bMsg.setAttribInfo((short)1);			
			
			// Only the last list in splitList is filled at any time; a fresh empty list is
			// appended each time a sub-batch is sent.
			LinkedList<PrimeItemCache> fullList = bMsg.getTotalPrimedItem();
			List<LinkedList<PrimeItemCache>> splitList = new ArrayList<LinkedList<PrimeItemCache>>();
			splitList.add(new LinkedList<PrimeItemCache>());
			
			int maxBatchSize = _batchCount;
			int totalItems = fullList.size();
			int pendingItems = totalItems;
			if( fullList != null && pendingItems != 0)
			{
	        	boolean allStandAlone = true;
	        	String svcName = ServiceInfo.getFeedNameForService( bMsg.getServiceName()); 
	        	if (svcName == null)
	        		svcName = bMsg.getServiceName();

	        	// Bit 0x80 of the indication flags is read as privateStream; it decides whether
	        	// items already open may be pulled out of the batch.
	        	boolean privateStream = (omsg.getIndicationFlags() & 0x80) != 0;
	        	
	        	CallStack callStack = null;
				CallStack.StackFrame stack = null;
	        	while( !fullList.isEmpty())
	        	{
	        		PrimeItemCache pIC = fullList.removeFirst();
	        		// building batch request,
	        		// check that there are no other requests with the same info <ServiceName,ItemName,MsgModelType>
	        		// if so, build separate request
	        		if( maxBatchSize >= 2 && _connection.isBatchRequestSupported() && (totalItems != 1))
	        		{
	        			// An item already in the watchlist with the same service name (feed name
	        			// when one is mapped), item name and model type is sent as its own request
	        			// instead of joining the batch, unless the batch is for private streams.
	        			if( ((RSSLWList)_watchlist).hasItem( svcName, pIC.getItemName(), this, bMsg.getMsgModelType())
	        					&& !privateStream)
	        			{
	        				// since hasItem returns true build a single item request
	        				OMMSubReqMsg subMsg = pIC.getPrimeReqMsg();
	        				
	        				// The top frame of the batch's call stack (response queue and client)
	        				// is pushed onto the item's own request so its responses reach the
	        				// same client as the batch.
	        				callStack = bMsg.getCallStack();
	        				stack = callStack.getStackFrame(callStack.count()-1);	
	        				subMsg.pushCallStack( stack.getResponseQueue(), stack.getClient(), subMsg.getSessionWLEntry());
	        				
	        				processOMMSubRegReqMsg( pIC.getPrimeReqMsg());
	        			}
	        			else
	        				splitList.get( splitList.size()-1).add( pIC);
	        		}
	        		else
	        		{
	        			OMMSubReqMsg subMsg = pIC.getPrimeReqMsg();
	        			
	        			callStack = bMsg.getCallStack();
        				stack = callStack.getStackFrame(callStack.count()-1);	
        				subMsg.pushCallStack( stack.getResponseQueue(), stack.getClient(), subMsg.getSessionWLEntry());
	        			
	        			processOMMSubRegReqMsg( pIC.getPrimeReqMsg());
	        		}

	        		// The current chunk is sent when it reaches maxBatchSize or the source list is
	        		// empty, and only if it holds items. For example, 5 new items with _batchCount
	        		// 2 give chunks of 2, 2 and 1.
	        		if( (splitList.get( splitList.size()-1).size() == maxBatchSize || fullList.size() == 0) && splitList.get( splitList.size()-1).size() > 0)
	        		{
	        			((OMMBatchSubHandleImpl)omsg.getHandle()).incrExpectedStatusResponseCount();
        				// The first chunk sent reuses the original batch message (allStandAlone is
        				// still true), and later chunks get a clone. Each sent chunk raises the
        				// batch handle's expected status response count by one.
        				processSubBatchReq( bMsg, splitList.get( splitList.size()-1), allStandAlone);
        				allStandAlone = false;
        				splitList.add( new LinkedList<PrimeItemCache>());
	        		}
	        	}
	        	
	        	// allStandAlone still true means no sub-batch was sent and every item went out
	        	// individually, so one status response is sent on the batch handle to answer it,
	        	// and it is counted as expected.
	        	if (allStandAlone) 
	        	{
					((OMMBatchSubHandleImpl)omsg.getHandle()).incrExpectedStatusResponseCount();					
	    			((RSSLConnection)_connection).sendStatusRespMsg(	omsg, omsg.getAttribInfo(), omsg.getMsgModelType(), (byte) 4,
	    					(byte) 1, (short) 0, "Processed items from Batch Request and sent individually.");
	    		}			
			}
		}
		else if( msg.getMessageType() == Message.OMM_BATCH_SUB_REISSUE_REQ_MSG)
		{
			processBatchReissue( (OMMBatchSubReqMsg)omsg);
		}
		else
		{
			// A request for a handle with no watchlist entry is ignored.
			RSSLWLEntry w = (RSSLWLEntry)_watchlist.get(msg.getHandle());
			if( w != null)
			{
				w.getSubscription().processRequestPreThrottle( this, w, true, omsg.getMsgType(), omsg.getIndicationFlags(),
                        omsg.getPriority(), omsg.getData(), omsg.getDataType());
			}
		}
	}
	
	void processSubBatchReq( OMMBatchSubReqMsg bMsg, LinkedList<PrimeItemCache> list, boolean reuseMsg)
	{
		// A copy is consumed so the caller's chunk list is left intact while items are removed
		// here.
		LinkedList<PrimeItemCache> designatedList = new LinkedList<PrimeItemCache>(list);
		OMMBatchSubReqMsg reqMsg;
        if ( !reuseMsg )
            reqMsg = bMsg.cloneForSubBatchRequest(_throttleEnabled);
        else
            reqMsg = bMsg;
		
		// the item list may differ from the original one, so update the payload
		reqMsg.modifyMsgPayload(designatedList);

		// The batch entry is sized to the number of items it will carry.
		RSSLBatchReqSubWLE batch = new RSSLBatchReqSubWLE(this, reqMsg, designatedList.size());
		
		boolean pStream = (reqMsg.getIndicationFlags() & 0x80) != 0;
		CallStack callStack = null;
		CallStack.StackFrame stack = null;
		PrimeItemCache pIC = null;
		// Item stream ids follow the batch's own stream id. For example, a batch on stream 10 with
		// three items puts them on 11, 12 and 13.
		int initialStreamId = batch.getSubscription()._streamId + 1;
		int i = 0;
		while (!designatedList.isEmpty())
		{
			callStack = bMsg.getCallStack();
	    	stack = callStack.getStackFrame(callStack.count()-1);
			
	    	pIC = designatedList.removeFirst();
	   		OMMSubReqMsg subMsg = pIC.getPrimeReqMsg();
			// Each item inherits the batch caller's top call-stack frame so its responses go to
			// the same queue and client.
			subMsg.pushCallStack(stack.getResponseQueue(), stack.getClient(), subMsg.getSessionWLEntry());
			
			RSSLWLEntry w = (RSSLWLEntry)createWatchlistEntryImpl( subMsg, (initialStreamId + i));
			
			if ( pStream )
			{
				w.getSubscription()._isPrivateStream = true;
			}

			batch.addSubscription( w.getSubscription());
			i++;
		}
		
		RSSLSubscription subscription = batch.getSubscription();

		subscription.processRequestPreThrottle( this, batch, false, reqMsg.getMsgType(), reqMsg.getIndicationFlags(),
												reqMsg.getPriority(), reqMsg.getData(), reqMsg.getDataType());		
		// When the batch request itself was throttled, every non-null item subscription is marked
		// throttled as well, so they stay in step with the batch.
		if( subscription._throttled )
		{
			for( RSSLSubscription s: batch._subList )
			{
				if( s != null )
					s._throttled = true;
			}
		}	
	}
	
	void processBatchReissue( OMMBatchSubReqMsg bMsg)
	{
		List handleList = bMsg.getHandleList();
		if( handleList == null) return; 
		boolean isBatchReissueSupported = _connection.isBatchReissueSupported();
		boolean isPausingRequired = _connection.isViewSupported();
		// Bit 2048 of the indication flags is read as a pause request; view support on the
		// connection is what permits pausing inside a batch.
		boolean isPauseRequested = RwfUtil.isFlagSet(bMsg.getIndicationFlags(), 2048);
		boolean hasDynamicViewData = DynamicViewHandler.hasValidViewData( bMsg);
		OMMPriority netPriority = null;
		boolean hasPriorityPayload = bMsg.getPriority() != null;
		if (hasPriorityPayload)
			netPriority = bMsg.getPriority();
		
		boolean pStream = (bMsg.getIndicationFlags() & 0x100) != 0;
		
		boolean allStandAlone = true;
		RSSLSubscription sub;
		RSSLWLEntry w;
		
		// if the number of items in the batch is only one, then don't batch the reissue
		if( handleList.size() == 1 || _batchCount == 1) isBatchReissueSupported = false;
		
		// loopCtr counts down per handle, skipped ones included, so it reaches 0 exactly on the
		// last handle of the list.
		int loopCtr = handleList.size();
		List<RSSLSubscription> responseVector = new ArrayList<RSSLSubscription>();
		for( Handle h: (List<Handle>)handleList)
		{
			--loopCtr;
			w = (RSSLWLEntry)_watchlist.get(h);
			if( w == null) 
			{
				continue;
			}
			sub = w.getSubscription();
			// Unbatchable or throttled subscriptions are reissued directly with bit 0x2000 of the
			// indication flags toggled, unlike the non-batched fallback further down, which passes
			// the flags unchanged.
			if( isBatchReissueSupported == false || sub.isThrottled())
			{
				// batch reissue is not possible, so process each reissue normally
				sub.processRequestPreThrottle( this, w, true, bMsg.getMsgType(), 
					bMsg.getIndicationFlags() ^ 0x2000, bMsg.getPriority(), bMsg.getData(), bMsg.getDataType());
			}
			else
			{
				// verify that all the specified changes can be batched
				
				// if there is more than one entry, the change is passed through
				// processRequest for throttling and adjusting the net state
				boolean willBatch = true, noPauseChange;
				// The number of watchlist entries on the subscription decides whether a priority
				// change can be judged from the subscription alone (one entry) or needs the net
				// priority recalculated (several entries).
				int numNotPending = sub._watchlistEntries.size();
				if( numNotPending > 1)
				{
					noPauseChange = false;
				}
				else
				{
					noPauseChange = true;
				}

				if( isPauseRequested)
				{
					// check to see if pausing requested is supported
					if( isPausingRequired)
					{
						// with more than one entry, dynamic view data prevents batching
						if( hasDynamicViewData && numNotPending > 1)
						{
							willBatch = false;
						}
					}
					else
					{
						// pausing is not supported
						willBatch = false;					
					}
				}
				
				// check for priority change if priority was specified
				if( hasPriorityPayload)
				{
					byte priorityClass = netPriority.getPriorityClass();
					int count = netPriority.getCount();
	
					// With one entry, batching needs the requested priority to differ from the
					// current net. For example, net class 1 count 1 and a request for class 1
					// count 1 give willBatch false.
					if( noPauseChange)
					{
						// with a single entry, batch only when the net priority changes
						willBatch = willBatch && !(	sub._netPriority.getPriorityClass() == priorityClass 
								&& sub._netPriority.getCount() == count);
					}
					else
					{
						// with more than one entry, set the priority for the entry and
						// batch only if the net changes to the requested priority
						OMMPriority oldPriority = w._priority; 
						// The requested priority is placed on the entry only to compute the new
						// net, and is restored right after. Batching needs the net both to change
						// and to equal the requested priority.
						w._priority = netPriority;
						OMMPriority newNet = sub.calculatePriority();
						if( (newNet.equals(sub._netPriority)) || (newNet.equals(netPriority) == false))
						{
							willBatch = false;
						}
						// restore entries priority
						w._priority = oldPriority;
					}
				}
				
				// another entry that is neither paused nor about to pause prevents batching
				if( pStream && numNotPending > 1) {
					// Only for private streams with several entries, any other entry that is
					// neither paused nor about to pause prevents batching.
					for (Object o : sub._watchlistEntries) {
						RSSLWLEntry e = (RSSLWLEntry) o;
						if (w == e) continue;
						if (!e._paused && !e._needsToPause) {
							willBatch = false;
							break;
						}
					}
				}

				if( willBatch)
				{
					// process this reissue then add to the batch
					if( sub.processReissuePreThrottleForBatch( this, w, bMsg.getMsgType(), bMsg.getIndicationFlags(), 
							netPriority, bMsg.getData(), bMsg.getDataType()) == false)
					{
						// reissue was not applied, leave it out of the batch
						continue;
					}
					// item was successful so add to the list
					if (responseVector.contains(sub) == false)
						responseVector.add(sub);

					// send batch reissue request
					if( responseVector.size() == _batchCount || loopCtr == 0)
					{
						((OMMBatchSubHandleImpl)bMsg.getHandle()).incrExpectedStatusResponseCount();
						subBatchReissue( bMsg, responseVector, allStandAlone);
						allStandAlone = false;
						responseVector.clear();				
					}
				}
				else
				{
					// process each reissue normally
					sub.processRequestPreThrottle( this, w, true, bMsg.getMsgType(), bMsg.getIndicationFlags(), bMsg.getPriority(), bMsg.getData(), bMsg.getDataType());
				}
			}
		}
		// if there are any left in the vector send like a batch
		if( responseVector.size() > 0)
		{
			((OMMBatchSubHandleImpl)bMsg.getHandle()).incrExpectedStatusResponseCount();
			subBatchReissue( bMsg, responseVector, allStandAlone);
			allStandAlone = false;
			responseVector.clear();			
		}
		
		if( allStandAlone)
		{
			// no batch reissue was sent, so answer the batch with a status message
			((OMMBatchSubHandleImpl)bMsg.getHandle()).incrExpectedStatusResponseCount();
	        // The flag is added to the batch's attrib info before it is used in the status
	        // response for a batch whose handles were all reissued individually.
	        OMMAttribInfo ai = bMsg.getAttribInfo();
	        ((OMMAttribInfoInt)ai).addFlag(1);
			((RSSLConnection)_connection).sendStatusRespMsg(bMsg, ai, bMsg.getMsgModelType(),(byte)4,
					(byte)1, (short)0, "Processed items from Batch Reissue and sent individually.");
		}
	}

	void subBatchReissue( OMMBatchSubReqMsg bMsg, List<RSSLSubscription> list, boolean reuseMsg)
	{
		OMMBatchSubReqMsg reqMsg;
        // As in processSubBatchReq, the original message is reused for the first group and cloned
        // for later ones.
        if ( !reuseMsg )
            reqMsg = bMsg.cloneForSubBatchRequest(_throttleEnabled);
        else
            reqMsg = bMsg;
		
        int size = list.size();
        // The payload is rewritten with the member stream ids only when the group has more than
        // one subscription; a single-member group keeps the payload as it came.
        if( size > 1) { 
        	int[] args = new int[size];
        	for (int i = 0; i < size; i++) {
        		args[i] = list.get(i)._streamId;
        	}
        	reqMsg.modifyMsgPayload(args);
        }

		RSSLBatchReqSubWLE batch = new RSSLBatchReqSubWLE( this, reqMsg, list);
		
		// apply subscription
		batch.getSubscription().processRequestPreThrottle(	this, batch, true, reqMsg.getMsgType(), reqMsg.getIndicationFlags(),
																				reqMsg.getPriority(), reqMsg.getData(), reqMsg.getDataType());
	}

	public void processGenericSubmitMsg(OMMItemGenericSubmitMsg itemSubmitMsg) 
	{
		Handle streamHandle = itemSubmitMsg.getStreamHandle();
		// An inactive stream handle or a handle with no watchlist entry is answered through the
		// login handler with STREAM_ALREADY_CLOSED, and nothing is written.
		if( !streamHandle.isActive()) 
		{
			((RSSLConnection)_connection)._loginHandler.fanoutCmdErrorForGenericMsg( itemSubmitMsg, ConnectionKeys.STREAM_ALREADY_CLOSED.format());
			return;
		}

		RSSLWList wList = (RSSLWList)_watchlist;

		
		RSSLWLEntry loginEntry = (RSSLWLEntry) wList._handleWatchlist.get( streamHandle);

		if( loginEntry == null )
		{
			((RSSLConnection)_connection)._loginHandler.fanoutCmdErrorForGenericMsg( itemSubmitMsg, ConnectionKeys.STREAM_ALREADY_CLOSED.format());
			return;
		}
	
		// Writes go to the active server on the stream id of the entry's subscription; a failed
		// write is reported with the same STREAM_ALREADY_CLOSED error.
		RsslClientConnectionManager transport = ((RSSLClientConnection)_connection)._transport;
	
		OMMMsg msg =  itemSubmitMsg.getMsg();
		RwfMsgParsed pMsg = (RwfMsgParsed) msg;
	
		// Three cases: without attrib info flag bit 1 the message is written unchanged; with a
		// service name the name is removed from the attrib info before writing; otherwise the
		// service id is written back into the attrib info.
		if(!RwfUtil.isFlagSet(pMsg.getAttribInfoFlags(), 1)) {
			if(!transport.writeGM2Active( loginEntry.getSubscription()._streamId, msg)) 
			{
				((RSSLConnection)_connection)._loginHandler.fanoutCmdErrorForGenericMsg( itemSubmitMsg, ConnectionKeys.STREAM_ALREADY_CLOSED.format());
			}
			return;
		}
	
		RwfAttribInfoReadOnly attribInfo = (RwfAttribInfoReadOnly) pMsg.getAttribInfo();
		String serviceName = attribInfo.getServiceName();
		int serviceId = attribInfo.getServiceId();

		if(serviceName != null)	{
			pMsg.unsetServiceName(attribInfo);
			pMsg.validateAttribInfoAvailability(attribInfo);
	
			if(!transport.writeGM2Active( loginEntry.getSubscription()._streamId, msg)) 
			{
				((RSSLConnection)_connection)._loginHandler.fanoutCmdErrorForGenericMsg( itemSubmitMsg, ConnectionKeys.STREAM_ALREADY_CLOSED.format());
			}
			return;
		}
	
		// A zero service id is written explicitly and then permitted, so the message goes out with
		// service id 0 instead of failing validation.
		if (serviceId == 0) {
			pMsg.overwriteServiceId(attribInfo, 0);
			pMsg.allowServiceIDZero(attribInfo);
		} 
		else 
		{
			pMsg.overwriteServiceId(attribInfo, serviceId);
		}
	
		if(!transport.writeGM2Active( loginEntry.getSubscription()._streamId, msg)) 
		{
			((RSSLConnection)_connection)._loginHandler.fanoutCmdErrorForGenericMsg( itemSubmitMsg, ConnectionKeys.STREAM_ALREADY_CLOSED.format());
		}
	}	
	
	public void processSourceMirroringMsg(OMMItemGenericSubmitMsg itemSubmitMsg) 
	{
		Handle streamHandle = itemSubmitMsg.getStreamHandle();
		// Unlike generic submits, an inactive handle or a handle with no directory entry returns
		// silently, without an error event.
		if( !streamHandle.isActive()) return;
	
		 
		OMMDirWatchlistEntry entry = ((OMMConsumerEventSourceHandler)itemSubmitMsg.client()).serviceHandler().getWatchlistEntry(streamHandle);
		if( entry == null)  return;

		// A null result means the payload was not a usable ConsumerStatus message, so nothing is
		// sent.
		OMMMsg msg = reencodeSourceMirroringMsg(itemSubmitMsg, entry);
		if(msg != null) 
		{		
			int serviceId = ((RSSLConnection)_connection).determineServiceId(msg);
			RsslClientConnectionManager transport = ((RSSLClientConnection)_connection)._transport;
			// The re-encoded message goes on the directory handler's discovery stream, first to
			// the active server and then to the standbys, with the service id taken from the
			// message.
			transport.writeMsgToActive(((RSSLConnection)_connection)._directoryHandler._discoveryStreamId,
			msg, msg.getEncodedLength(), serviceId);
			transport.writeSrcMirMsgToStandbys(((RSSLConnection)_connection)._directoryHandler._discoveryStreamId,
			msg, msg.getEncodedLength(), serviceId);
		}
	}	
	
	OMMMsg reencodeSourceMirroringMsg(OMMItemGenericSubmitMsg itemSubmitMsg, OMMDirWatchlistEntry entry) 
	{
		OMMMsg submitPayload = itemSubmitMsg.getMsg();
		// The sentinels -1 and 0 mark "not found"; both must be replaced by a map entry or the
		// method returns null at the check after the loop.
		int smPreference = -1;
		int smServiceId = 0;

		// message carries attrib info
		if (submitPayload.has(OMMMsg.HAS_ATTRIB_INFO))
		{
			// Only a ConsumerStatus item carrying a map of element lists is accepted; any other
			// shape makes the method return null.
			if (submitPayload.getAttribInfo().getName().compareTo("ConsumerStatus") != 0) return null;
			
			// payload must be a map
			if (submitPayload.getDataType() != OMMTypes.MAP) return null;

			OMMMap map = (OMMMap)submitPayload.getPayload();
			for (Iterator iter = map.iterator(); iter.hasNext();) 
			{
				OMMMapEntry mapEntry = (OMMMapEntry)iter.next();
				// map entries must hold element lists
				if (mapEntry.getDataType() != OMMTypes.ELEMENT_LIST) return null;
				
				ServiceInfoCache sic = null;

				String serviceName = mapEntry.getKey().toString();
				// The map key is treated as a service alias. A service that is unknown, or whose
				// cache does not report accepting consumer status as 1, triggers an error event to
				// the session and returns null.
				RSSLServiceInfo serviceEntry = ((RSSLConnection)_connection)._directoryHandler.getServiceEntryFromAlias(serviceName);
				if (serviceEntry != null)
					sic = serviceEntry.cache();
			
				if ((sic != null) && (sic.getAcceptingConsumerStatus() == 1))
				{
					smServiceId = getServiceId(serviceName);
				}
				else
				{
					OMMConsumerEventSourceHandler ec = (OMMConsumerEventSourceHandler) itemSubmitMsg.client();
					
					((RSSLConnection)_connection)._loginHandler.sendConsCmdErrEvent2Session(itemSubmitMsg,
							ConnectionKeys.SERVICE_NOT_ACCEPTING_CONSUMER_STATUS.format(),entry.getReqestMessage());
					return null;
				}
				
				OMMElementList elementList = (OMMElementList) mapEntry.getData();
				if(elementList == null) return null;
				
				OMMElementEntry smElement = elementList.find("SourceMirroringMode");
				if(smElement == null)return null;
				
				if( !RwfUtil.isExtendedUIntValid(smElement.getDataType()) )		   
				return null;

				// Each map entry overwrites both values, so with several entries the service id
				// and preference of the last entry are the ones encoded.
				smPreference = (int) ((OMMNumeric)smElement.getData()).toLong();
			}

		}

		if (smServiceId == 0 || smPreference == -1)
			return null;

		
		OMMPool pool = ((RSSLConnection)_connection).getPool();
		// The pooled message only carries the header fields for encodeMsgInit and is released
		// after encoding. The returned message is the encoder's encoded object, and the encoder
		// goes back to the pool.
		OMMMsg msg = pool.acquireMsg();
		OMMEncoder encoder = pool.acquireEncoder();
		encoder.initialize((short)270, 6000);

		msg.setMsgModelType((short)4);
		msg.setMsgType((byte)10);
		msg.setIndicationFlags(4);
		msg.setAttribInfo( submitPayload.getAttribInfo());
		// Build Message Body

		encoder.encodeMsgInit(msg, (short)128, (short)137);

		encoder.encodeMapInit(0, (short)4, (short)133, 0, (short)0);

			// The new body holds a single map entry keyed by the resolved service id, with one
			// SourceMirroringMode element holding the preference.
			encoder.encodeMapEntryInit(8, (byte)2, null);

				encoder.encodeUInt((short)smServiceId);

				encoder.encodeElementListInit(8, (short)0, (short)0);
	
					encoder.encodeElementEntryInit("SourceMirroringMode", (short)4);
					encoder.encodeUInt(smPreference);
			
				encoder.encodeAggregateComplete();
			encoder.encodeAggregateComplete();

		pool.releaseMsg(msg);
		msg = (OMMMsg) encoder.acquireEncodedObject();
		pool.releaseEncoder(encoder);
		return msg;
	}	

	public boolean getIndicationFlags() {
		return false;
	}
	
	public void processOptimizedPauseAllReqMsg(OMMSubReqMsg msg) {
		RSSLWLEntry w = null;
		
		// Every entry's subscription is told to pause for that entry and is then flagged as
		// paused.
		for( Iterator itr = _watchlist.iterator(); itr.hasNext();)
		{
			w = (RSSLWLEntry)itr.next();
			
			w._subscription.processPauseAll( w);
			w._subscription._paused = true;
		}
	}

	public void processOptimizedResumeAllReqMsg(OMMSubReqMsg msg) {
		RSSLWLEntry w = null;
		
		// Every entry's subscription resumes for that entry.
		for( Iterator itr = _watchlist.iterator(); itr.hasNext();)
		{
			w = (RSSLWLEntry)itr.next();
			
			w._subscription.processResumeAll( w);
		}
	}	
	
	public String getFeedNameForService(String serviceName) 
	{
		// Delegates to the static ServiceInfo lookup, the same one processOpenReqMsg uses for
		// batch service names.
		return ServiceInfo.getFeedNameForService(serviceName);
	}
    
    /**
	 * @return the item name of the stream, or "ItemNameNotAvailable" if the stream is unknown
	 */
	public String getItemName(int streamId)
	{
		// Reads the name from the subscription's key by stream id, unlike the handle overload,
		// which asks the watchlist entry.
		String retVal = "ItemNameNotAvailable";
		RSSLWList wl = (RSSLWList)_watchlist;
		RSSLSubscription sub = wl.get( streamId);
		if( sub != null)
			retVal = sub._key._name;
		return retVal;
	}
}
