package com.selnono.rfa.internal.session;

import com.selnono.rfa.common.QualityOfService;
import com.selnono.rfa.common.QualityOfServiceRequest;
import com.selnono.rfa.internal.common.DList;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.SubHandleImpl;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.session.msg.ItemEventMsg;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseReqMsg;
import com.selnono.rfa.res.SessionKeys;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A watchlist entry that can be routed to any service of its service group. It moves between
 * RECOVERY, DISCOVERY, WATCHED and CLOSED. It keeps the active route (service, connection, handle)
 * apart from a discovered route that is still being tried. The _next and _previous links let it
 * sit in a DList.
 */
public abstract class RouteableWatchlistEntry extends WatchlistEntry implements DList.Link
{
	/** Indicates that the item stream is in Recovery State. */
	static public final short RECOVERY  = 1;
	
	/** Indicates that the item stream is in Watched State.*/
	static public final short WATCHED   = 2;
	
	/** Indicates that the item stream is in Discovery State. */
	static public final short DISCOVERY = 3;
	
	/** Indicates that the item stream is in Closed State. */
	static public final short CLOSED    = 4;
	
	/** <p>State of the item stream.
	  * <br>RECOVERY - meaning there is no clue as to what source can provide the stream.</p>
	  * <br>DISCOVERY - meaning another source is being tried to see if the stream is available. */
	public short _itemState;

	/** Holds the last state. */
	protected short _previousItemState;

	/** List of services tried so far in an attempt to get the item stream up. */
	protected Set<SvcInfoAggregate> _triedServices = new HashSet<SvcInfoAggregate>(4);
	
	/** List of services that have responded with non-recoverable failures ever since the stream came up as suspect. */
	public Set<SvcInfoAggregate> _nonRecoverableServices = new HashSet<SvcInfoAggregate>(4);

	/** Time stamp taken when the entry was created. */
	protected long _recoveryTimeStamp;
	
	/** Keeps track of how many times a recovery was attempted for a stream. */
	public int _recoveryRetryCount = 0;
	
	/**
	 * Starts true and is set back to true by every transition to recovery. Only a successful
	 * discovery or an image from the active service changes it.
	 */
	public boolean _stale = true;
	
	/** The quality of service (QoS) the item stream is running at. */
	protected QualityOfService _usingQoS;
	
	/** Connection that the item stream is running through in its DISCOVERY or RECOVERY STATE. */
	protected ConnectionImpl _discoveredConnection = null;
	
	/** Handle of the item stream in its DISCOVERY or RECOVERY state. */
	public HandleInt _discoveredHandle = null;
	
	/** The service used by the item stream in its WATCHED state. */
	public SvcInfoAggregate _activeService = null;
	
	/** The service being tried in an attempt to get the item stream up. */
	public SvcInfoAggregate _discoveredService = null;

	/** Service group of the the watchlist entry. */
	protected SvcGroup _svcGroup;
	
	/**
	 * This class only sets this flag, through setPaused.
	 */
	protected boolean _isPaused = false;
	
	/**
	 * While set, images from the active service are marked solicited, and a refresh-complete image
	 * clears it. Any transition to discovery or recovery clears it.
	 */
	protected boolean _needRefresh = false;
	
	protected boolean _sendPause = false;
	
	// Link fields.
	DList.Link _next, _previous;
	
	protected abstract String getRequestedItemName();
	
	public abstract Integer getRequestedServiceID();

	public abstract QualityOfServiceRequest getRequestedQualityOfService();
	
	public abstract void removeFromWatchlist();
	
	public abstract boolean isSnapshotReq();
	
	protected abstract boolean needsSolicited();

	protected abstract void receivedSolicited(ItemEventMsg msg);

	public abstract OpenReqMsg reissue(OpenReqMsg msg, boolean isPause);

	public abstract boolean reissueOptimizedPAR(OpenReqMsg msg);
	
	public abstract boolean singleOpen();
	
	public abstract String getRequestedServiceName();
	
	public abstract boolean allowSuspect();

	public RouteableWatchlistEntry(OpenReqMsg reqMsg, SvcGroup svcGroup)
	{
		super(reqMsg);
		_svcGroup = svcGroup;
		_recoveryTimeStamp = System.currentTimeMillis();
		_next = null;
		_previous = null;
	}
	
	//
	// State transition related methods.
	//
	public boolean isPaused(){
		return _isPaused;
	}
	
	public void setPaused(){
		_isPaused = true;
	}

	public boolean open()
	{
		return transitionToRecovery();
	}
	
	public OpenReqMsg setOpen()
	{
		return transitionToRecovery(false);
	}
	
	public OpenReqMsg setUnsolicitedOpen()
	{
		return transitionToRecovery(false);
	}
	
	public HandleInt getHandle()
	{
		return ((OpenReqMsg)getRequestMsg()).getHandle();
	}

	/**
	 * _activeService is null after a closed-recover from it during discovery. The status came either
	 * from the active service or from the service being tried in discovery.
	 */
	protected void handleClosedStatus(String serviceName, ItemEventMsg event)
	{
		if (_activeService != null && serviceName.equals(_activeService.getServiceName()))
		{
			handledClosedStatusWhileWatchedOrInRecovery();
		}
		else
		{
			handleClosedStatusWhileInDiscovery(event);
		}
	}

	private void handledClosedStatusWhileWatchedOrInRecovery() {
		_nonRecoverableServices.add(_activeService);
		updateItemStateBasedOnClosedOrClosedRecov();
	}

	/**
	 * If a watched stream was waiting behind a discovery, its service is now gone. Marking the
	 * previous state as RECOVERY makes a failed discovery fall back to recovery instead of to that
	 * dead stream.
	 */
	private void updateItemStateBasedOnClosedOrClosedRecov() {

		_activeService = null;

		if (_itemState != DISCOVERY)	
		{	
			transitionToRecovery();
		}
		else if(_previousItemState == WATCHED)
		{
			_previousItemState = RECOVERY;
		}
	}
	
	/**
	 * The service being tried is marked non-recoverable. The entry then returns to whatever it had
	 * before the discovery started.
	 */
	private void handleClosedStatusWhileInDiscovery(ItemEventMsg event) {

		// Identical discovery service returned close.
		_nonRecoverableServices.add(_discoveredService);

		if (_previousItemState == WATCHED)
		{
			transitionToWatched(event);
		} 
		else  // previous state is RECOVERY
		{
			transitionToRecovery();
		}
	}
	
	protected void handleClosedRecover(String serviceName, ItemEventMsg event)
	{
		if (_activeService != null && serviceName.equals(_activeService.getServiceName()))
		{
			handleClosedRecovWhileWatchedOrInRecovery();
		} 
		else
		{
			handleClosedRecovWhileInDiscovery(event);
		}
	}

	private void handleClosedRecovWhileWatchedOrInRecovery() {
		updateItemStateBasedOnClosedOrClosedRecov();
	}

	private void handleClosedRecovWhileInDiscovery(ItemEventMsg event) {

		if (_previousItemState == WATCHED)
		{
			transitionToWatched(event);
		} 		
		else  // previous state is RECOVERY
		{
			transitionToRecovery();
		}
	}

	/**
	 * The status first adjusts the event's flags, then goes to the user, then drives the state
	 * change. The event is released at the end only if canRelease allows it once the not-released
	 * flag is set again.
	 */
	public void handleItemStatus(String serviceName, ItemEventMsg event)
	{
		boolean closed          = event.isClosed();
		boolean closedRecover   = event.isClosedRecover();
		boolean stale           = event.isStale();

		// Since && binds tighter than ||, this reads as "closed inside an item group, or
		// closed-recover".
		if (closed && _svcGroup._sessionImpl.isGroup(_svcGroup._groupName) || closedRecover)
		{
			handleItemStatusClosedRecovOrClosedInSvcGroup(event);
		}
		else
		{
			handleItemStatusNotInServiceGroup(event, closed);
		}

		event.setNotReleased(false);

		// Status reaches the user only from the active service, and never when the request message
		// type is 2202.
		if (getRequestMsg().getMessageType() != Message.OMM_BATCH_SUB_REGISTER_REQ_MSG)
		{
			dispatchStatusMsgToUser(serviceName, event);
		}

		handleItemStatusRecovery(serviceName, event, closed, closedRecover, stale);

		event.setNotReleased(true);

		if (event.canRelease()) {
			event.release();
		}
	}

	/**
	 * A closed status in a group is handled as a close, not as a removal. A closed-recover status,
	 * or a stale status in a group, is handled as recovery. A stale group stream first has its
	 * active stream closed. A plain stale status only updates the stale state.
	 */
	private void handleItemStatusRecovery(String serviceName,
			ItemEventMsg event, boolean closed, boolean closedRecover,
			boolean stale) {
		if (closed && _svcGroup._sessionImpl.isGroup(_svcGroup._groupName))
		{
			// Item status messages need to be passed out to an Item Group client,
			// which is included above.  Group clients need to maintain the _watchlist;
			// a premature removal from the _watchlist leads to an invalid handle exception.
			handleClosedStatus(serviceName, event);
		} 

		else if (closedRecover || (stale && _svcGroup._sessionImpl.isGroup(_svcGroup._groupName)))
		{
			// Closed Recover status in a group must be treated as a recovery,
			// by changing to recovery and waiting for a qualifying service status.
			// For a discovery stream also must be handled as a recovery.
			// For a non-Closed Recover status, stale status must be handled as recovery.
			if (!closedRecover)  // stale status for group client
			{
				// close active stream
				sendCloseMsg(getActiveHandle(), getActiveConnection());
			}
			handleClosedRecover(serviceName, event);
		}
		else if (stale)
		{
			handleItemStale(serviceName, event);
		}
	}

	private void dispatchStatusMsgToUser(String serviceName, ItemEventMsg event)
	{
		if (_activeService != null && serviceName.equals(_activeService.getServiceName()))
		{
			_svcGroup.dispatchMsgToUser(this, event);
		}
	}

	/**
	 * A plain close outside a group removes the entry from both watchlists. The entry makes no
	 * state transition.
	 */
	private void handleItemStatusNotInServiceGroup(ItemEventMsg event,
			boolean closed) {
		// Item status messages can be passed to the user except for service group clients.
		if (event.isClosedAndNoPermission())
		{
			event.setEventStreamClosed(true);	 
		}
		
		if (closed)
			// Always remove from _watchlist because state is either idle or closed.
		{
			removeFromWatchlist();
			_svcGroup._watchlist.remove(getHandle());
		}
	}

	/**
	 * The user keeps the stale state it last saw, and the stream is not reported closed.
	 */
	private void handleItemStatusClosedRecovOrClosedInSvcGroup(ItemEventMsg event) {
		// Closed recover status and closed status in a service group are not
		// delivered to the user as closing the stream.
		event.setStaleNoChange(_stale);
		event.setEventStreamClosed(false);
	}

	/**
	 * The old active stream must be closed before its handle and connection are overwritten by the
	 * discovered route. After that point nothing refers to them.
	 */
	protected void handleDiscoveryOK(ItemEventMsg event)
	{
		if (_previousItemState == WATCHED) {
			sendCloseMsg(getActiveHandle(), getActiveConnection());
		}

		setConnectionServiceAndHandleToDiscoveryRoute();	
		_stale = false;
		transitionToWatched(event);
	}

	/**
	 * Coming from RECOVERY, a stale discovered stream is still better than nothing, so it is
	 * adopted. Coming from WATCHED, the existing stream is kept and the discovered one is closed.
	 */
	protected void handleDiscoveryStale(ItemEventMsg event)
	{
		if (_previousItemState == RECOVERY)
			setConnectionServiceAndHandleToDiscoveryRoute();
		else
			sendCloseMsg(_discoveredHandle, _discoveredConnection);
		transitionToWatched(event);
	}

	/**
	 * connection must be non-null.
	 */
	public void sendCloseMsg(HandleInt handle, ConnectionImpl connection) {
		SubCloseReqMsg closeReqMsg = new SubCloseReqMsg(handle);
		closeReqMsg.send(connection.requestQueue(), null, null, null);
	}

	private void setConnectionServiceAndHandleToDiscoveryRoute()
	{
		setActiveConnection(_discoveredConnection);
		_activeService = _discoveredService;
		setActiveHandle(_discoveredHandle);
	}

	/**
	 * A stale status from the active service marks the entry stale but leaves a running discovery
	 * alone. A stale status from any other service ends the discovery.
	 */
	protected void handleItemStale(String serviceName, ItemEventMsg event)
	{
		if (serviceName.equals(_activeService.getServiceName()))
		{
			_stale = true;
			if (_itemState != DISCOVERY)
				transitionToWatched(event);
		} 
		else
		{
			handleDiscoveryStale(event);
		}
	}

	/**
	 * Clearing both sets makes every service a candidate again after permissions change.
	 */
	public void handleRepermission()
	{
		// No point in re-sending this to the network.
		if (_itemState == CLOSED)
			return;

		_triedServices.clear();
		_nonRecoverableServices.clear();

		// If permission is restored for the current service, this is an
		// opportunity to recover on the service affected.
		// In doing so, the item goes to discovery to make sure the best routable service is being used.
		// This handles route switching with respect to permission losses.
		if (_itemState == WATCHED && ! _svcGroup.usingBestRoute(this))
			transitionToDiscovery();
	}

	/*
	 * Handles an image for a watchlist stream in the watch state and recovery
	 * state.
	 */
	public void handleImage(String serviceName, ItemEventMsg event)
	{
		if (serviceName.equals(_activeService.getServiceName()))
		{
			handleImageWhileNotInDiscovery(event);
		} 		
		else
		{
			handleImageWhileInDiscovery(event);
		}
	}

	/**
	 * The first image records the QoS in use. Later images compare it with the service QoS and
	 * flag a change. During discovery, an image from the old active stream only updates the stale
	 * state.
	 */
	private void handleImageWhileNotInDiscovery(ItemEventMsg event) {

		_stale = event.isStale();
		if(_itemState==DISCOVERY)
			return;
		
			if (_usingQoS == null)
			{
				if (!needsSolicited())
					event.setUnsolicited();
					
				_usingQoS = _activeService.getQualityOfService();
			} 
			else
			{
				QualityOfService svcQoS = _activeService.getQualityOfService();
				if (!svcQoS.equals(_usingQoS))
				{
					_usingQoS = svcQoS;
					event.setQosChange();
				}

				if (!needsSolicited())
				{
					if (!_needRefresh)
						event.setUnsolicited();
					else
					{
						event.setSolicited();
						if (event.isRefreshComplete())
							_needRefresh = false;
					}
				}
			}

			transitionToWatched(event);
	}

	/**
	 * qosChange has to be computed before handleDiscoveryOK, because that call replaces
	 * _activeService with _discoveredService, and the comparison would then always match.
	 */
	private void handleImageWhileInDiscovery(ItemEventMsg event) {

		if (event.isOk())
		{
			boolean qosChange = ! _activeService.getQualityOfService().equals(_discoveredService.getQualityOfService());
			
			handleDiscoveryOK(event);
			// This is the only place that points to image where a service change
			// has completely recovered establishing a new connection, associated
			// service and corresponding watchlist entry handle.
			event.setUnsolicited();
			
			if ((getRequestedQualityOfService().getStreamProperty() == QualityOfServiceRequest.DYNAMIC_STREAM) 
				&& qosChange) {
				// A dynamic stream that switched to a service with a different qos
				// reports the qos change to the user.
				event.setQosChange();
			}
		} 
		else
		{
			handleDiscoveryStale(event);
		}
	}
 
	/**
	 * The send call forces this rename to be sent on the specific connection, as opposed
	 * to the set call which sends the updated message using routing rules.  This ensures
	 * the rename is sent out on the appropriate connection.
	 */
	public void handleRename(ItemEventMsg event)
	{
		// Set name change in request message for recovery.
		((OpenReqMsg)getRequestMsg()).setNewRequestParams(event);
		
		OpenReqMsg reqMsg = (OpenReqMsg) getRequestMsg().clone();
		reqMsg.setHandle(getActiveHandle());
		// Use the new service mapped to this handle to obtain the connection and _responseQ
		// to send to.
		reqMsg.send(getActiveConnection().requestQueue(),
			_svcGroup._sessionImpl.responseQueueForConnection(getActiveConnection()),
				_svcGroup, this);
	}

	/**
	 * When a different service comes up while watched, its tried mark is dropped unless it failed
	 * non-recoverably, so discovery may pick it. In recovery, a request is made only if the entry
	 * was actually taken off the recovery list, which keeps a second request from being sent.
	 */
	public void handleAggregateService(SvcInfoAggregate svcInfoAgg)
	{
		if (_itemState == CLOSED)
		{
			return;
		}
		else if (_itemState == WATCHED)
		{
			if (_activeService.getServiceName().equals(svcInfoAgg.getServiceName()))
			{
				return;
			}
			else
			{
				if(_triedServices.contains(svcInfoAgg) &&
						!_nonRecoverableServices.contains(svcInfoAgg))
				{
					_triedServices.remove(svcInfoAgg);
				}

				if (! _svcGroup.usingBestRoute(this))
				{
					transitionToDiscovery();
				}
			}
		}
		else if (_itemState == RECOVERY)
		{
			// It is possible a usable route may have come up.
			// Then this might be an opportunity to recover.
			if ( (_svcGroup.canServiceRequest(this)) &&
				_svcGroup._recoveryList.remove(this))
				_svcGroup.makeSubRequest(this);
		}
	}

	// QoAS specific discovery strategy for re-establishing a stream.
	boolean triedAllServicesInGroup()
	{
		// For example, with three services where two have been tried and the third is down, this
		// returns true. It returns false only while some untried service is up.
		if (_triedServices.size() == _svcGroup._aggregateSvcSet.size())
		{
			// All routes been tried since there is nowhere to go.
			return true;
		}
		else {
			// Look for a service that is up and has not been tried yet.
			Iterator<?> svcItemListIt = null;
			SvcInfoAggregate currItem = null;

			for (svcItemListIt = _svcGroup._aggregateSvcSet.iterator(); svcItemListIt.hasNext();)
			{
				currItem = (SvcInfoAggregate)svcItemListIt.next();

				if (currItem.isServiceUp() && !_triedServices.contains(currItem))
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * _previousItemState is left as it is, so a failed discovery can fall back to WATCHED or
	 * RECOVERY.
	 */
	public void transitionToDiscovery()
	{
		if (_svcGroup._traceQos)
		{
			String[] params= {getRequestedServiceName(), getRequestedItemName(), "transitionToDiscovery"};
			Logger.log(_svcGroup._sessionImpl.loggerInstance(), SessionKeys.QOS_TRACE, params);
		}
		_needRefresh = false;
		_itemState = DISCOVERY;
		
		 ((OpenReqMsg)getRequestMsg()).forwardMessage(_svcGroup._pendingQueue);
	}

	/**
	 * This may start discovery again straight away if the new route is not the best one.
	 */
	protected void transitionToWatched(ItemEventMsg event)
	{
		if (_svcGroup._traceQos)
		{
			String[] params=  {getRequestedServiceName(), getRequestedItemName(), "Transition to Watched"};
			Logger.log(_svcGroup._sessionImpl.loggerInstance(), SessionKeys.QOS_TRACE, params);
		}
		
		receivedSolicited(event);

		_recoveryRetryCount=0;
		_itemState = WATCHED;
		_previousItemState = WATCHED;
		_discoveredService = null;
		_discoveredHandle = null;
		_discoveredConnection = null;
		
		if (! _svcGroup.usingBestRoute(this))
			transitionToDiscovery();
	}

	/**
	 * With pause set, the state is reset but no request is built, and null is returned.
	 */
	protected OpenReqMsg transitionToRecovery(boolean pause)
	{
		if (_svcGroup._traceQos)
		{
			String[] params= {getRequestedServiceName(), getRequestedItemName(), "Transition to Recovery"};
			Logger.log(_svcGroup._sessionImpl.loggerInstance(), SessionKeys.QOS_TRACE, params);
		}
		
		this._needRefresh = false;
		_stale = true;
		_itemState = RECOVERY;
		_previousItemState = RECOVERY;
		_discoveredService = null;
		_discoveredHandle = null;
		_discoveredConnection = null;
		
		if (!pause)
			return _svcGroup.setSubRequestforPrime(this);
		else
			return null;
	}	
	
	/**
	 * When QoS tracing is on, getRequestedServiceID must be non-null.
	 */
	protected boolean transitionToRecovery()
	{
		if (_svcGroup._traceQos)
		{
			String requestedServiceName= getRequestedServiceName();
			if(requestedServiceName==null)
				requestedServiceName=_svcGroup.getName();
			
			String[] params= { "ServiceName="+requestedServiceName," ServiceID="+getRequestedServiceID().toString()+" ItemName="+getRequestedItemName(), "Transition to Recovery"};
			Logger.log(_svcGroup._sessionImpl.loggerInstance(), SessionKeys.QOS_TRACE, params);
		}
		_needRefresh = false;
		_stale = true;
		_itemState = RECOVERY;
		_previousItemState = RECOVERY;
		_discoveredService = null;
		_discoveredHandle = null;
		_discoveredConnection = null;
		
		return _svcGroup.makeSubRequest(this);
	}
	
	/*
	 *  Its difficult to determine if self should be removed from the appropriate
	 *  recovery list.  We may already be waiting for recovery or just about to
	 *  be transitioned to watched through discovery.
	 */
	public void close()
	{
		HandleInt handle;
		handle = getHandle(); // This handle needs to be inactive for the user.
		
	    if (((SubHandleImpl)getHandle()).active())
	    	handle.setInactive(true);
		
		if (getActiveHandle() != null)
			getActiveHandle().setInactive(false);
		
		if (_discoveredHandle != null)
		{
			// Cleanup the discovered item stream handle if there is any.  The discovered item stream may be in
			// process of recovery.
			_discoveredHandle.setInactive(false);
			if (_discoveredConnection != null)
			{
				// Close without notification has to be used here since the user is closing the
				// original stream handle which has been passed into the session layer for discovery.
				SubCloseReqMsg closeReq = new SubCloseReqMsg(_discoveredHandle);
				closeReq.send(_discoveredConnection.requestQueue(), null, null, null);
			}
		}
		// This takes care of the _recoveryList etc.
    	_svcGroup.haltSubRequest(this);
	}
	
	// For a static stream request, pins the requested best and worst rate and
	// timeliness to the rate and timeliness of the given qos.
	public void setStaticQos(QualityOfService qos)
	{
		if (qos == null)
			return;

		QualityOfServiceRequest requestQos = this.getRequestedQualityOfService();
		if (requestQos != null && requestQos.getStreamProperty() == QualityOfServiceRequest.STATIC_STREAM)
		{
			long dataRate = qos.getRate();
			long timeliness = qos.getTimeliness();
			
			requestQos.setBestRate(dataRate);
			requestQos.setWorstRate(dataRate);
			requestQos.setBestTimeliness(timeliness);
			requestQos.setWorstTimeliness(timeliness);
		}
		return;
	}
	
	public boolean isDictionaryPending()
	{
		return false;
	}
		
	/*
	 * Link Interface methods
	 */
	public DList.Link previous() {
		return _previous;
	}
	
	public DList.Link next() {

		return _next;
	}

	public void setNext(DList.Link n) {
		_next = n;
	}

	public void setPrevious(DList.Link p) {

		_previous = p;
	}

	public Object object() {

		return this;
	}
	
	/**
	 * Both links are null after construction, so a new entry reports false.
	 */
	public boolean isInList()
	{
		return _next != null || _previous != null;
	}

    public SvcGroup getSvcGroup()
	{
		return _svcGroup;
	}
    
}
