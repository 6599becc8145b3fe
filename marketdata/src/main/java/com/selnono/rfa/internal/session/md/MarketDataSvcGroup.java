package com.selnono.rfa.internal.session.md;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.QualityOfService;
import com.selnono.rfa.common.Status;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.session.EventSourceHandler;
import com.selnono.rfa.internal.session.RouteableWatchlistEntry;
import com.selnono.rfa.internal.session.SessionImpl;
import com.selnono.rfa.internal.session.SvcGroup;
import com.selnono.rfa.internal.session.SvcInfoAggregate;
import com.selnono.rfa.internal.session.WatchlistEntry;
import com.selnono.rfa.internal.session.msg.EntitlementCheckMsg;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;
import com.selnono.rfa.res.SessionKeys;
import com.selnono.rfa.session.DataDictInfo;
import com.selnono.rfa.session.MarketDataDictSub;
import com.selnono.rfa.session.QualityOfServiceInfo;
import com.selnono.rfa.session.event.MarketDataItemStatus;
import com.selnono.rfa.session.event.MarketDataSvcStatus;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Market data service group. It merges the dictionaries, QoS and up/down state of its member
 * service aggregates and routes item events to watchlist entries.
 */
class MarketDataSvcGroup extends SvcGroup {
	// data dictionaries announced by the services of this group
    protected Set<DataDictInfo>		    		_dictInfoSet = new HashSet<DataDictInfo>();
	// current status of this service group
	protected MarketDataSvcStatus			    _groupStatus;
	// sorted list of QoS capabilities
	private SortedSet<QualityOfServiceInfo> 	_qosInfoSet = new TreeSet<QualityOfServiceInfo>();
	
    /**
     * Constructor.
     * 
     * @param groupName the service/group name.
     * @param session the Session owning the service/group.
     */
	MarketDataSvcGroup(String groupName, SessionImpl session) {
		super(groupName,session);
		// This one status object is later changed in place by updateGroupStatus. A reference taken
		// from getStatus therefore sees later changes.
		_groupStatus = new MarketDataSvcStatus(MarketDataSvcStatus.UNKNOWN,
											   MarketDataSvcStatus.NONE,
											   "");
        
	}

	public WatchlistEntry createWatchlistEntry(OpenReqMsg requestMsg, EventSourceHandler ds) {
		// The handler must be a MarketDataSubscriberEventSourceHandler, or the cast throws. The
		// entry is stored under the request handle.
		MarketDataWatchlistEntry we = new MarketDataWatchlistEntry(requestMsg,this,(MarketDataSubscriberEventSourceHandler)ds);
		_watchlist.put(requestMsg.getHandle(), we);
		return we;
	}
	
	public QualityOfServiceInfo[] getQualityOfServiceInfo() {
		// Returns null rather than an empty array. After updateQosInfo has run, the set always
		// holds at least one entry.
		if (_qosInfoSet.isEmpty())
			return null;

		// The array follows the sorted order of the QoS set.
		QualityOfServiceInfo[] qosInfo = new QualityOfServiceInfo[_qosInfoSet.size()];
		int i = 0;
		Iterator<QualityOfServiceInfo> iter = _qosInfoSet.iterator();
		while (iter.hasNext()) {
			qosInfo[i++] = iter.next();
		}
		return qosInfo;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(256);
		sb.append("Name = ");
		sb.append(_groupName);
		sb.append(", DataDictInfo[] = { ");

		if (_dictInfoSet != null)
			sb.append(_dictInfoSet);
		sb.append(" }");

		sb.append(", QualityOfServiceInfo[] = { ");
		if (_qosInfoSet != null)
			sb.append(_qosInfoSet);
		sb.append(" }");

		sb.append(", Status = ");
		sb.append(_groupStatus);
		return sb.toString();
	}

    public MarketDataSvcStatus getStatus() {
        return _groupStatus;
    }

    public DataDictInfo[] getDataDictInfo() {
        // Returns null rather than an empty array. The element order is HashSet order and is not
        // stable.
        if (_dictInfoSet.isEmpty())
            return null;

        DataDictInfo[] dictInfo = new DataDictInfo[_dictInfoSet.size()];
        int i=0;
        Iterator<DataDictInfo> iter = _dictInfoSet.iterator();
        while (iter.hasNext())
        	dictInfo[i++] = iter.next();
        return dictInfo;
    }

    public void updateDictInfo(SvcInfoAggregate serviceInfoAggregate) {
    	MarketDataSvcInfoAggregate svcInfoAggr = (MarketDataSvcInfoAggregate)serviceInfoAggregate;
        // The aggregate must supply a non-null dictionary array here.
        DataDictInfo[] dictInfo = svcInfoAggr.getDataDictInfo();
        // The loader sends its requests through the session's dictionary handler.
        _sessionImpl.dictHandler();

        for (int i = 0; i < dictInfo.length; ++i) {
            // Only dictionaries new to the group are requested, so repeated announcements register
            // no second loader client. They are recorded even when the loader is disabled.
            if (!_dictInfoSet.contains(dictInfo[i])) {

            	if (DictLoader.isEnabled() && !DictLoader.isDictLoaded(dictInfo[i])) {
            		//request dictionaries if the DL component is enabled. 

            		MarketDataDictSub dictSub = new MarketDataDictSub();
                    dictSub.setDataDictInfo(dictInfo[i]);

                    // This group is the loader client. The reply comes back as a dictionary event,
                    // and processMarketDataDictEventMsg unregisters it.
                    DictLoader.registerClient(_sessionImpl.responseQueue(), 
                    						  dictSub, 
                    						  this, null);
            	}

                _dictInfoSet.add(dictInfo[i]);
            }
        }
    }
    
    /**
     * Update the group status by going through the SvcInfoAggregate set and isolate and
     * agregate the states of all the SvcInfoAggregate instances.
     * The group is up if one of the SvcInfoAggregate is in an UP State.
     */
	public void updateGroupStatus() {
		StringBuilder statusText = new StringBuilder();
		statusText.append("{ ");
		// An empty aggregate set leaves the group DOWN with text "{ }".
		Status.State state = MarketDataSvcStatus.DOWN; //defaulted to down state;
		SvcInfoAggregate svcInfoAggregate = null;
		Iterator<SvcInfoAggregate> iter = _aggregateSvcSet.iterator();
        while (iter.hasNext()) {
            svcInfoAggregate = iter.next();
            statusText.append(svcInfoAggregate.toString()).append(" ");
            // Once UP is found, the remaining aggregates are still visited so that all of them
            // appear in the status text.
            if (state != MarketDataSvcStatus.UP) {
                if (svcInfoAggregate.isServiceUp())
                    state = MarketDataSvcStatus.UP;
            } 
        }
        statusText.append("}");
        
        _groupStatus.setStatusText(statusText.toString());
        _groupStatus.setState(state);
	}
	
	public boolean supportsAutoRenameRequest() {
		return true;
	}

	/**
	 * If the DictLoader component is disabled, the dictionaries are not
	 * requested and not available. The test passes because the dictionary
	 * check is skipped.
	 * Initially dictInfoSet is empty so this test will fail. 
	 *
	 */
	public boolean isGroupReady() {
		//wait until dictionaries have been loaded
		if (DictLoader.isEnabled()) {
			// With the loader enabled, nothing announced yet means not ready.
			if(_dictInfoSet.isEmpty()) return false;
			Iterator<DataDictInfo> iter = _dictInfoSet.iterator();
			while (iter.hasNext()) {
				if (!DictLoader.isDictLoaded(iter.next()))
					return false;
			}
		}
		return true;
	}
	
	public boolean isServiceGroupUp() {
		// The error text is set on every call, whatever the result.
		_errorText = SessionKeys.NO_SVC_AVAILABLE.format();
		return _groupStatus.getState() == MarketDataSvcStatus.UP;
	}
	public void fanoutServiceStatusToItems(SvcInfoAggregate aggregate) {
		// Down aggregates are not fanned out. Every watchlist entry receives the aggregate,
		// whichever service it currently uses.
		if (aggregate.isServiceDown()) return;
		RouteableWatchlistEntry item = null;
		Iterator<RouteableWatchlistEntry> iter = _watchlist.values().iterator();
		while (iter.hasNext()) {
			item = iter.next();
			item.handleAggregateService(aggregate);
		}
	}

	public void processEvent(Event event) {
		ResponseMessage eventMsg = (ResponseMessage)event;
		switch (eventMsg.getMessageType()) {
			case Message.MARKET_DATA_DICT_EVENT_MSG: // market data dictionary event
				processMarketDataDictEventMsg((MarketDataDictEventMsg)eventMsg);
				break;
			case Message.MARKET_DATA_ITEM_EVENT_MSG: // market data item event
				processItemEventMsg((MarketDataItemEventMsg)eventMsg);
				break;
			case Message.ENTITLEMENT_CHECK_MSG: // entitlement check
				processEntitlementCheckMsg((EntitlementCheckMsg)eventMsg);
				break;
			default:
				// Any other message type is a hard failure.
				String text = SessionKeys.RECEIVED_UNEXPECTED_EVENT.format("MarketDataSvcGroupHandler.processEvent()",event.getType());
				throw new RuntimeException(text);
		}
	}
	
	/**
	 * Handle the EntitlementCheckMsg coming back from the async thread pool.
	 * 
	 * Closure holds the reference to the RouteableWatchlistEntry instance.
	 * 
	 * @param msg
	 */
	private void processEntitlementCheckMsg(EntitlementCheckMsg msg) {
		// The closure must be the entry that started the entitlement check.
		RouteableWatchlistEntry item = (RouteableWatchlistEntry)msg.getClosure();
		item.handleRepermission();
	}
	
	/**
	 * Handle a dictionary response: unregister the dictionary client,
	 * re-issue the requests of the entries waiting for recovery and send
	 * new requests that are not on the best route back to discovery.
	 * 
	 * @param dictEventMsg
	 */
	private void processMarketDataDictEventMsg(MarketDataDictEventMsg dictEventMsg) { 
		// Each dictionary response ends that loader registration.
		DictLoader.unregisterClient(dictEventMsg.getHandle());

		Iterator iterator = _recoveryList.iterator();
		RouteableWatchlistEntry item = null;

		while (iterator.hasNext()) {
			item = (RouteableWatchlistEntry)iterator.next();
			// 4: closed item state
			if (item._itemState != 4 
					&& item.getHandle() != null && item.getHandle().isActive()) {
				//request if request can be serviced and handle has not been revoked.
				if (!canServiceRequest(item)) continue;
				makeSubRequest(item);
			}
			// This is reached for closed entries, revoked handles and re-requested entries.
			// Entries refused by canServiceRequest skip it through continue and wait for the next
			// dictionary event.
			iterator.remove();
		}
		
		//entries in the new request state that are not on the best route go back to discovery
		Iterator<RouteableWatchlistEntry> iter = _watchlist.values().iterator();
        while (iter.hasNext()) {
			item = iter.next();
			// 2: new request item state
			if (item._itemState == 2) {
				// A newly loaded dictionary may make a better service ready, so new requests that
				// are off the best route are rediscovered.
				if (!usingBestRoute(item))
					item.transitionToDiscovery();
			}
        }
	}	
    /**
     * Generate a stream close Status message and send it to the client. 
     * @param item
     */
	public void sendClosedStatus(RouteableWatchlistEntry item) {
		// Final CLOSED status with NO_RESOURCES, sent when no service can take the item.
		MarketDataItemEventMsg msg = new MarketDataItemEventMsg(
			(SubOpenReqMsg)item.getRequestMsg(),
		  	null,
		    new QualityOfService(),
		    0,
			MarketDataItemEventMsg.STATUS,
		    MarketDataItemStatus.CLOSED, 
			MarketDataItemStatus.NO_RESOURCES, 
			SessionKeys.NO_SVC_AVAILABLE.format(),
			null,
			true);

		if (_sessionImpl.getTraceItemMessages()) 
			Logger.log(_sessionImpl.loggerInstance(),SessionKeys.SENDING_MESSAGE,msg.toString());

		msg.dispatch();
	}
	/**
	 * Send a status message telling the client why the recovery of the item
	 * is still pending. Before the first retry the item is marked stale.
	 */
	public void sendRetryInfo(RouteableWatchlistEntry item, String reason) {
		String statusText = null;

        // Down is checked before dictionary readiness, so a down group always reports waiting for
        // service up.
        if (!isServiceGroupUp()) {
        	statusText = SessionKeys.WAITING_FOR_SERVICE_UP.format(_groupName);
        } else if (isGroupReady()) {
			statusText = SessionKeys.ITEM_RECOVERY_INPROGRESS.format();
		} else {
			statusText = SessionKeys.WAITING_ON_DATADICT.format();
		}  
        	
    	MarketDataItemEventMsg msg = new MarketDataItemEventMsg(
        			(SubOpenReqMsg)item.getRequestMsg(),
        			null,
        			new QualityOfService(),
        			0,
        			MarketDataItemEventMsg.STATUS,
        			(0 == item._recoveryRetryCount) ?  MarketDataItemStatus.STALE : MarketDataItemStatus.NO_CHANGE,
					MarketDataItemStatus.NONE,											
					statusText, 
					null,
					false);

        if (_sessionImpl.getTraceItemMessages()) 
			Logger.log(_sessionImpl.loggerInstance(),SessionKeys.SENDING_MESSAGE,msg.toString());

		msg.dispatch();

	}
	/**
	 * The recovery logic failed, the recovery retries are exhausted.
	 * Final msg sent to client, the stream is closed, the client should
	 * go through recovery themselves.
	 */
	public void sendItemClosedRecoverable(RouteableWatchlistEntry item){ 
		//send a closed-recover status up to user
        MarketDataItemEventMsg msg = new MarketDataItemEventMsg(
        		(SubOpenReqMsg)item.getRequestMsg(),
        		null,
        		new QualityOfService(),
        		0,
        		MarketDataItemEventMsg.STATUS,
        		MarketDataItemStatus.CLOSED_RECOVER, 
        		MarketDataItemStatus.NONE,
        		SessionKeys.ITEM_RECOVERY_RETRY_LIMIT.format(),
        		null,
        		true);

        if (_sessionImpl.getTraceItemMessages()) 
			Logger.log(_sessionImpl.loggerInstance(),SessionKeys.SENDING_MESSAGE,msg.toString());

        msg.dispatch();
	}

	public void updateSvcGroupFromAggregate(SvcInfoAggregate aggregate) {
		// Dictionaries are merged from the given aggregate only. QoS and status are rebuilt from
		// all aggregates.
		updateDictInfo(aggregate);
		updateQosInfo();
		updateGroupStatus();
	}

	/**
	 * Rebuild the QoS set from the aggregates; aggregates offering the same
	 * QoS add up their instance counts. An empty group gets the default QoS.
	 */
	protected void updateQosInfo() {
		// The set is rebuilt from scratch on each call. Example: two aggregates with QoS A at
		// count 1 and one with QoS B at count 1 give the entries A=2 and B=1.
		_qosInfoSet.clear();
		if (_aggregateSvcSet.isEmpty()) {
			_qosInfoSet.add(new QualityOfServiceInfo());
			return;
		}
		Iterator<SvcInfoAggregate> iter = _aggregateSvcSet.iterator();
		while (iter.hasNext()) {
			QualityOfServiceInfo svcQosInfo = ((MarketDataSvcInfoAggregate)iter.next()).getQualityOfServiceInfo();
			boolean found = false;
			Iterator<QualityOfServiceInfo> qosIter = _qosInfoSet.iterator();
			while (qosIter.hasNext()) {
				QualityOfServiceInfo qosInfo = qosIter.next();
				if (qosInfo.getQualityOfService().equals(svcQosInfo.getQualityOfService())) {
					qosInfo.setQualityOfServiceInstCount(qosInfo.getQualityOfServiceInstCount()
							+ svcQosInfo.getQualityOfServiceInstCount());
					found = true;
					break;
				}
			}
			if (!found)
				_qosInfoSet.add(svcQosInfo.clone());
		}
	}

	protected void processItemEventMsg(MarketDataItemEventMsg theMsg) {
		RouteableWatchlistEntry item = (RouteableWatchlistEntry)theMsg.getClosure();
		String svcName = theMsg.getReqServiceName();	

		//the user sees the group name, not the individual service name
		theMsg.overrideServiceName(_groupName);

		// A login denial removes the entry whatever service sent it. Only the active service's
		// message reaches the user.
		if (theMsg.getLoginDenied()) //any service within this group error out remove this single item.
		{
			_watchlist.remove(item.getHandle());
			item.removeFromWatchlist();

			//deliver if for the active service, ignore otherwise.
			if (item._activeService != null && svcName.equals(item._activeService.getServiceName())) {
				dispatchMsgToUser(item, theMsg);
			}
		}
		else if(item.getHandle().isActive() 
				//if item is in discovery (state 3), let whatever is set active fall through
				&& (item._itemState == 3 
				|| (item._activeService != null && svcName.equals(item._activeService.getServiceName())))) {
			if(theMsg.isUpdate()) {
				if (theMsg.isOk()) {
					if (item._stale) {
						if (theMsg._updatesChangeStaleState) {
							//true to non stale transition
							((MarketDataWatchlistEntry)item).dispatchOkStatusMsgToUser(SessionKeys.ITEM_NON_STALE_STATUS.format());
						}
					}
					// Any OK update clears stale. The non-stale status is sent only when the
					// update is marked as changing stale state.
					item._stale = false;
				}
				dispatchMsgToUser(item, theMsg);
			}
			else if (theMsg.isRename()) {
				// The entry and stream survive a rename only when rename recall is on in the
				// session. This group always reports rename support.
				if (_sessionImpl.renameRecall() && this.supportsAutoRenameRequest()) { 
					item.handleRename(theMsg);
					//keep the stream open for the renamed item
					theMsg.setEventStreamClosed(false);
				}
				else {
					//delete off watchlist
					_watchlist.remove(item.getHandle());
					item.removeFromWatchlist();
				}
				dispatchMsgToUser(item, theMsg);
			}		
			else if(theMsg.isStatus()) {
				// Status messages are handed to the entry and not dispatched here.
				item.handleItemStatus(svcName,theMsg);
			}
			else {  
				if (item.isSnapshotReq()) { 
					if (theMsg.isRefresh() && theMsg.isRefreshComplete()) { 
						// A snapshot ends with its complete refresh. The entry is removed, yet the
						// refresh is still delivered.
						_watchlist.remove(item.getHandle());
						item.removeFromWatchlist();
					}
					dispatchMsgToUser(item, theMsg); //fall through and deliver
				}
				else { 
					if (theMsg.isRefresh()) { 
						//update the static qos in the entry from the refresh
						item.setStaticQos(theMsg.getQualityOfService());
						//process image before dispatching
						item.handleImage(svcName,theMsg);
					}
					if (theMsg.isClosed()) { 
						handleClosedItemEventStream(theMsg, item, svcName);
					}
					dispatchMsgToUser(item, theMsg);	
				}
			}
		}
    }
	
	public boolean staleDiscovery(){ 
		return _sessionImpl.staleDiscovery();
	}

	public int getBatchReqs() {
		return 0;
	}

	public int getPrimedReqs() {
		return 0;
	}
	
	public void sendClosedStatusPStoSG(RouteableWatchlistEntry item){}
	public void changeServiceName(String newName) {}
}
