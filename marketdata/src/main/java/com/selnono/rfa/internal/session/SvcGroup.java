/*
 * Routes one service group's item subscriptions to a connection and recovers the items that cannot
 * be routed. Open requests come in through the group's pending queue into processRequestMessage,
 * then makeSubRequest, which asks getBestRoute for a connection and then sends a cloned request
 * with sendRequest. When no route is found, the entry goes onto a recovery list, and a repeating
 * timer drains that list through processRecoveryRetryReqMsg, which calls makeSubRequest again. The
 * watchlist, the sorted set of service aggregates and the _errorText field are shared by these
 * paths. getBestRoute writes _errorText and makeSubRequest reads and clears it, so the two must
 * run in that order. Subclasses supply group readiness, status fan-out and the closed or retry
 * notifications.
 */
package com.selnono.rfa.internal.session;

import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;
import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.EventQueueGroup;
import com.selnono.rfa.common.QualityOfService;
import com.selnono.rfa.common.QualityOfServiceRequest;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.common.DList;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestEventQueueImpl;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.RequestQueueClient;
import com.selnono.rfa.internal.common.bean.MBeanLoader;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.session.msg.ItemEventMsg;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;
import com.selnono.rfa.internal.session.msg.ServiceInfoMsg;
import com.selnono.rfa.res.SessionKeys;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public abstract class SvcGroup implements Client, 
										  RequestQueueClient,
										  SvcGroupMBean,
										  TimerClient
{
	/**
	 * Read once from the session configuration in readConfiguration; when true, every routing
	 * decision builds a text trace and logs it under QOS_TRACE.
	 */
	public boolean					_traceQos;
	public String					_groupName;
	public SessionImpl				_sessionImpl;
	public RequestEventQueueImpl	_pendingQueue;
	/**
	 * Single timer shared by all recovering entries; scheduleTimerTask arms it only when idle, and
	 * timerDispatch re-arms it until the recovery list empties.
	 */
	protected TimerCmd				_recoveryTimer;
	/**
	 * Entries waiting for a retry, appended with their recovery time stamp, so the head is always
	 * the oldest; processRecoveryRetryReqMsg depends on that order to stop early.
	 */
	public DList					_recoveryList = new DList();
	/**
	 * Kept sorted by the aggregate's natural order, and that order is the preference order
	 * getBestRoute walks; the concrete-service path only ever uses first().
	 */
	public SortedSet<SvcInfoAggregate> _aggregateSvcSet = new TreeSet<SvcInfoAggregate>();
	public Map<HandleInt, RouteableWatchlistEntry> _watchlist; // _watchlist is thread safe
	/**
	 * Reason text set by getBestRoute when it returns no route, consumed and cleared by
	 * makeSubRequest and setSubRequestforPrime for items in state 1.
	 */
	protected String 				_errorText;
	
	/**
	 * Consulted by canServiceRequest when the session does not treat this group's name as a group.
	 */
	abstract public boolean isGroupReady();
	/**
	 * Gate checked first by makeSubRequest, setSubRequestforPrime and both canService methods;
	 * when false, items are sent to recovery or refused.
	 */
	abstract public boolean isServiceGroupUp();
	abstract public boolean supportsAutoRenameRequest();
	abstract public void sendClosedStatus(RouteableWatchlistEntry wl);
	abstract public void sendRetryInfo(RouteableWatchlistEntry wl, String reason);
	abstract public void sendItemClosedRecoverable(RouteableWatchlistEntry wl);
	abstract public WatchlistEntry createWatchlistEntry(OpenReqMsg reqMsg, EventSourceHandler eventHandler);
	abstract public void fanoutServiceStatusToItems(SvcInfoAggregate svcInfoAggregate);
	abstract public void updateSvcGroupFromAggregate(SvcInfoAggregate svcInfoAggregate);
	abstract public void sendClosedStatusPStoSG(RouteableWatchlistEntry wl);
	abstract public void changeServiceName(String serviceName);
	/**
	 * Used by usingBestRoute so that a stale item may switch to an equal-QoS service or away from
	 * a down active service.
	 */
	abstract public boolean staleDiscovery();
	
	/**
	 * Order matters: the session must already hold its initial watchlist size, event queue group
	 * and main loop. The pending queue is registered at NORMAL priority with this group as its
	 * client. The timer is created with this group as its TimerClient so timerDispatch receives
	 * its callbacks, and configuration is read before the MBean is registered.
	 */
	public SvcGroup(String SvcName, SessionImpl si)
	{
		_groupName = SvcName;
		_sessionImpl = si;
		_watchlist = new ConcurrentHashMap<HandleInt, RouteableWatchlistEntry>(_sessionImpl._initialWatchlistSize);
		_pendingQueue = new RequestEventQueueImpl(_groupName + " pending queue",
							       			      this);
         
                _sessionImpl.getEventQueueGroup().addEventQueue(_pendingQueue, EventQueueGroup.NORMAL);

		_recoveryTimer = _sessionImpl.getMainloop().createTimerCmd(this);
		readConfiguration();
		
		MBeanLoader.getBeanMonitor().registerMBean(this, getMBeanObjectName());
	}

    /**
     * Appends the identity hash so that two groups with the same name get distinct MBean names.
     * Example: component S1, group G, identity 4711 gives subname="G-4711". cleanup recomputes the
     * same string to unregister.
     */
    public String getMBeanObjectName() {
        ComponentName ccname = _sessionImpl.getComponentName();
		int ident = System.identityHashCode( this );
		return "com.selnono.rfa:type=Session,name=\"" + ccname + "\",subtype=SvcGroup,subname=\"" + _groupName + "-" + ident + "\"";
	}

	public int getRecoveryListCount()
	{
		return _recoveryList.size();
	}

	public int getServiceCount()
	{
		return _aggregateSvcSet.size();
	}

	public int getItemCount()
	{
		return _watchlist.size();
	}
	
	/**
	 * Compares group names ignoring case, so groups named "Grp" and "GRP" are equal.
	 */
	public boolean equals(Object object)
	{
		if (this == object)
			return true;
		if (object instanceof SvcGroup)
			return ((SvcGroup) object)._groupName.equalsIgnoreCase(_groupName);
		return false;
	}

	/**
	 * All three open, register and reissue message types take the same routing path; any other
	 * type is only logged and dropped.
	 */
	public void processRequestMessage(RequestMessage requestMsg)
	{
		switch (requestMsg.getMessageType())
		{
		case Message.SUB_OPEN_REQ_MSG:
		case Message.OMM_SUB_REGISTER_REQ_MSG:
		case Message.OMM_SUB_REISSUE_REQ_MSG:
			processSubOpenReqMsg((OpenReqMsg) requestMsg);
			break;
		default:
			Logger.log(_sessionImpl.loggerInstance(),
						SessionKeys.INVALID_REQUEST_MESSAGE_TYPE,
						EnumToString.toString(requestMsg));
			break;
		}	
	}
	
	public String getName()
	{
		return _groupName;
	}
			
	/**
	 * True when any aggregate in the group returns a non-null service name for the given id; false
	 * at once on an empty set.
	 */
	protected boolean containsService(int dictionaryID)
	{
		if (_aggregateSvcSet.isEmpty())
			return false;
		for(SvcInfoAggregate aggregatedService:_aggregateSvcSet)
		{
			if(aggregatedService.getServiceName(dictionaryID)!=null)
				return true;
		}
		return false;
	}
 	
	/**
	 * Returns true only when a request was actually queued on a connection. A false result can
	 * mean the entry was sent to recovery, closed, or left unchanged.
	 */
	public boolean makeSubRequest(RouteableWatchlistEntry wl)
	{
		// get the best way to send the request
		StringBuilder messageTrace = null;
		if(_traceQos)	
		{
			messageTrace = new StringBuilder(1000);
			messageTrace.append("makeSubRequest\n");			
		}
		// The whole group is down, so the entry goes to recovery with a waiting-for-service reason
		// instead of trying for a route.
		if (!isServiceGroupUp())
		{ 
			if(_traceQos)
			{
				if(messageTrace==null)return false;
				messageTrace.append("Recovering");
				if(wl.getRequestedServiceName()!=null)
				{
					String[] logArgs = { wl.getRequestedServiceName(),
								         wl.getRequestedItemName(),
								         messageTrace.toString() };
					Logger.log(_sessionImpl.loggerInstance(),
					   		   SessionKeys.QOS_TRACE,
							   logArgs);					
				}
				else
				{
					// Requests made by service id rather than by name are traced with the id,
					// since the name is null.
					String[] logArgs = { wl.getRequestedServiceID().toString(),
					         wl.getRequestedItemName(),
					         messageTrace.toString() };
					Logger.log(_sessionImpl.loggerInstance(),
				               SessionKeys.QOS_TRACE,
				   		   	   logArgs);
				}
			}	
			recoverWatchlistEntry(wl, SessionKeys.WAITING_FOR_SERVICE_UP.format(wl.getRequestedServiceName()));
			return false;
		}

		OpenReqMsg requestMsg = (OpenReqMsg) wl.getRequestMsg();
		// getBestRoute may change the entry's state, tried sets and active or discovered fields,
		// and it sets _errorText, which the state-1 branch below relies on.
		ConnectionImpl bestRoute = getBestRoute(wl);
		if (bestRoute == null)
		{
			if(_traceQos)
			{
				if(messageTrace==null)return false;	
				messageTrace.append("no connection\n");
			}
			// State 4 can be set inside getBestRoute itself, for example when the only concrete
			// service is non-recoverable, so this check sees the updated state.
			if ( wl._itemState == 4 )
			{
				// Remove entry from watchlist, send CLOSED status
				_watchlist.remove(wl.getHandle());
				wl.removeFromWatchlist();
				sendClosedStatus(wl);
			}
			else if(wl.getHandle().isPrivateStream() && _sessionImpl.isGroup(wl.getRequestedServiceName()))
			{
				// Remove entry from watchlist, send CLOSED_REC status
				_watchlist.remove(wl.getHandle());
				wl.removeFromWatchlist();
				sendClosedStatusPStoSG(wl);
			}
			// so we're here because there's no connection available - why
			// don't we make sure that this is what the item's current
			// state is
			else if (wl._itemState == 1)
			{
				if(_traceQos)
				{
					if(messageTrace==null)return false;
					messageTrace.append("in recovery state");					
						String[] logArgs = { wl.getRequestedServiceName(),
						               wl.getRequestedItemName(),
						               messageTrace.toString() };
						Logger.log(_sessionImpl.loggerInstance(),
						           SessionKeys.QOS_TRACE,
						           logArgs);						
				}
				// Item is in recovery, no changes
				recoverWatchlistEntry(wl, _errorText);
				_errorText = null;
			}
			// An entry in any other state is left as it is, with no recovery and no status sent.
			return false;
		}

		if(_traceQos)
		{
			if(messageTrace==null)return false;		
			messageTrace.append("Sending request to ");
			messageTrace.append(bestRoute.getName() + "/" + wl._activeService._serviceName);
			String[] logArgs = { wl.getRequestedServiceName(),
						         wl.getRequestedItemName(),
						         messageTrace.toString() };
			Logger.log(_sessionImpl.loggerInstance(),
						SessionKeys.QOS_TRACE,
						logArgs);		
		}
		// A private stream requested on a group name is closed even when a route exists, so it is
		// never sent through a group.
		if(wl.getHandle().isPrivateStream() && _sessionImpl.isGroup(wl.getRequestedServiceName()))
		{
			// Remove entry from watchlist, send CLOSED_REC status
			_watchlist.remove(wl.getHandle());
			wl.removeFromWatchlist();
			sendClosedStatusPStoSG(wl);
			return false;
		}
		return sendRequest(wl, requestMsg, bestRoute);
	}
	
	/**
	 * Runs the same routing steps as makeSubRequest but returns the prepared request instead of
	 * sending it. It returns null in every case where makeSubRequest would return false, and it
	 * does no tracing before the service-up check.
	 */
	public OpenReqMsg setSubRequestforPrime(RouteableWatchlistEntry wl)
	{
		//	get the best way to send the request
		OpenReqMsg reqMsg = null;
		StringBuilder messageTrace = null;
 		if(_traceQos)	
		   messageTrace = new StringBuilder();
		if (!isServiceGroupUp())
		{ 
			if(_traceQos)
			{
				messageTrace.append("Recovering");
				String[] logArgs = { wl.getRequestedServiceName(),
							         wl.getRequestedItemName(),
							         messageTrace.toString() };
				Logger.log(_sessionImpl.loggerInstance(),
						   SessionKeys.QOS_TRACE,
						   logArgs);				
			}			
			recoverWatchlistEntry(wl, SessionKeys.WAITING_FOR_SERVICE_UP.format(wl.getRequestedServiceName()));
			return reqMsg;
		}

		OpenReqMsg requestMsg = (OpenReqMsg) wl.getRequestMsg();
		ConnectionImpl bestRoute = getBestRoute(wl);
		if (bestRoute == null)
		{
			if(_traceQos)
			   messageTrace.append("no connection\n");
			if ( wl._itemState == 4 )
			{
				// Remove entry from watchlist, send CLOSED status
				_watchlist.remove(wl.getHandle());
				wl.removeFromWatchlist();
				sendClosedStatus(wl);
			}
			else if(wl.getHandle().isPrivateStream() && _sessionImpl.isGroup(wl.getRequestedServiceName()))
			{
				// Remove entry from watchlist, send CLOSED_REC status
				_watchlist.remove(wl.getHandle());
				wl.removeFromWatchlist();
				sendClosedStatusPStoSG(wl);
			}
			// so we're here because there's no connection available - why
			// don't we make sure that this is what the item's current
			// state is
			else if (wl._itemState == 1)
			{
				if(_traceQos)
				{
					messageTrace.append("in recovery state");					
						String[] logArgs = { wl.getRequestedServiceName(),
						               wl.getRequestedItemName(),
						               messageTrace.toString() };
						Logger.log(_sessionImpl.loggerInstance(),
						           SessionKeys.QOS_TRACE,
						           logArgs);						
				}
				// Item is in recovery, no changes
				recoverWatchlistEntry(wl, _errorText);
				_errorText = null;
			}
			return reqMsg;
		}

		if(wl.getHandle().isPrivateStream() && _sessionImpl.isGroup(wl.getRequestedServiceName()))
		{
			// Remove entry from watchlist, send CLOSED_REC status
			_watchlist.remove(wl.getHandle());
			wl.removeFromWatchlist();
			sendClosedStatusPStoSG(wl);
			return reqMsg;
		}
		return setSendRequest(wl, requestMsg, bestRoute);
	}
	
	
	/**
	 * Works on a clone so that changing the handle and service name leaves the entry's stored
	 * request untouched. Returns null when a non-discovery entry has no active service.
	 */
	public OpenReqMsg setSendRequest(RouteableWatchlistEntry wl, OpenReqMsg reqMsg, ConnectionImpl conn)
	{
		OpenReqMsg msg = (OpenReqMsg) reqMsg.clone();
		
		// In state 3 the request goes to the discovered service under the discovered handle, not
		// the active one.
		if ( wl._itemState == 3 )
		{
			// send request as part of dictionary discovery 
			msg.setHandle(wl._discoveredHandle);
			msg.setServiceName(wl._discoveredService.getServiceName());
		} else {
			// send request to active service
			if (wl._activeService == null)
				return null;
			msg.setHandle(wl._activeHandle);
			msg.setServiceName(wl._activeService.getServiceName());
		}
		// set LastOpenReq  to true
	    if((_aggregateSvcSet.size()==1) || ((wl._nonRecoverableServices.size()+ 1)== _aggregateSvcSet.size()))
    		msg.setLastRequest(true);

		return msg;
	}
		
	/**
	 * Same preparation as setSendRequest, then queues the clone on the connection's request queue
	 * with the session's response queue for that connection. Responses are tied back to this group
	 * and the entry.
	 */
	public boolean sendRequest(RouteableWatchlistEntry wl, OpenReqMsg reqMsg, ConnectionImpl conn)
	{
		OpenReqMsg msg = (OpenReqMsg) reqMsg.clone();
		
		if ( wl._itemState == 3 )
		{
			// send request as part of dictionary discovery 
			msg.setHandle(wl._discoveredHandle);
			msg.setServiceName(wl._discoveredService.getServiceName());
		} else {
			// send request to active service
			if (wl._activeService == null)
				return false;
			msg.setHandle(wl._activeHandle);
			msg.setServiceName(wl._activeService.getServiceName());
		}
		// set LastOpenReq  to true
	    if((_aggregateSvcSet.size()==1) || ((wl._nonRecoverableServices.size()+ 1)== _aggregateSvcSet.size()))
    		msg.setLastRequest(true);

		// send request on the connection's request queue
		if (_sessionImpl.getTraceItemMessages())
		{
			Logger.log(_sessionImpl.loggerInstance(), SessionKeys.SENDING_MESSAGE, msg);
		}
		msg.send(conn.requestQueue(), _sessionImpl.responseQueueForConnection(conn), this, wl);
		return true;
	}

	/**
	 * Either closes the entry or schedules a retry. The retry limit check comes before the
	 * private-stream check, so a private stream that has reached the limit gets the
	 * recoverable-closed status.
	 */
	protected void recoverWatchlistEntry(RouteableWatchlistEntry wl, String reason)
	{
		// An entry that already reports being in a list is not added again, which keeps one
		// recovery slot per entry.
		if (wl.isInList())
			return;
	
		// deliver retry information to client based on retry count
		if (wl._recoveryRetryCount == _sessionImpl.getRecoveryRetryLimit())
		{
			_watchlist.remove(wl.getHandle());
			wl.removeFromWatchlist();
			sendItemClosedRecoverable(wl);
			return;
		}

		// private streams are closed instead of recovered
		if( ((OpenReqMsg)wl._requestMsg).getHandle().isPrivateStream())
		{
			_watchlist.remove(wl.getHandle());
			wl.removeFromWatchlist();
			sendClosedStatus(wl);
			return;
		}
		
		// The retry information is sent before the count is bumped, and the timer is armed before
		// the entry is appended. The time stamp taken here is what processRecoveryRetryReqMsg
		// measures the retry interval against.
		sendRetryInfo(wl, reason);
		scheduleTimerTask();
		wl._recoveryRetryCount++;
		
		/* check for wrap around */
		if (wl._recoveryRetryCount < 0)
			wl._recoveryRetryCount = 0;

		wl._recoveryTimeStamp = System.currentTimeMillis();
		_recoveryList.add(wl);		
	}
	
	/**
	 * Iterating the values while removing keys relies on the ConcurrentHashMap created in the
	 * constructor, whose iterators tolerate concurrent removal.
	 */
	public void closeItemRequest()
	{
		for(RouteableWatchlistEntry wl:_watchlist.values())
		{
				// Remove entry from watchlist, send CLOSED status
				_watchlist.remove(wl.getHandle());
				wl.removeFromWatchlist();
				sendClosedStatus(wl);
		}
	}
	
	protected void readConfiguration()
	{		
		// Looks up traceQos under the session component's sessions path in the configuration
		// database.
		_traceQos = ContextImpl.configDb().variable(
			_sessionImpl.getComponentName(),
			ComponentPath.SESSIONS,
			SessionConfigKeys.traceQos);
	}
	
	/**
	 * A connection that comes up is removed from every entry's tried set so that routing may pick
	 * it again.
	 */
	public void processConnectionUp(ConnectionImpl conn)
	{
		for(RouteableWatchlistEntry wl:_watchlist.values())
				wl.removeTriedConnection(conn);
		// With a null group name, each entry is marked as having tried this connection and its
		// request is cloned and resent on it directly, without getBestRoute.
		if (_groupName == null) 
		{
			for(RouteableWatchlistEntry wl:_watchlist.values())
			{
				wl.addTriedConnection(conn);

				OpenReqMsg requestMsg = (OpenReqMsg) ((OpenReqMsg) wl
							.getRequestMsg()).clone();
				requestMsg.send(conn.requestQueue(), _sessionImpl
						.responseQueueForConnection(conn), this, wl);
		
			}
		}
	}
	
	/**
	 * A no-op while the timer is active, so many recovering entries share one pending firing.
	 */
	protected void scheduleTimerTask()
	{
		/* restart the timer */
		if (_recoveryTimer.isActive())
			return;	
		_recoveryTimer.setOffset(1000);		// milliseconds		
		_recoveryTimer.activate();
	}
	
	/**
	 * Unregisters the MBean, stops the timer and discards the watchlist; after this, methods that
	 * touch _watchlist must not be called.
	 */
	public void cleanup()
	{
	    MBeanLoader.getBeanMonitor().unregisterMBean( getMBeanObjectName() );
		if (_recoveryTimer.isActive())
		{
			_recoveryTimer.cancel();
			_recoveryTimer = null;
		}
		_watchlist.clear();
		_watchlist = null;
	}

	/**
	 * Fires every timer offset while the recovery list has entries. Each pass retries the due
	 * entries and re-activates the timer; an empty list cancels it.
	 */
	public void timerDispatch(TimerCmd timerCmd)	//implement TimerClient
	{
		if (_recoveryList.isEmpty())
		{
			_recoveryTimer.cancel();
			return;
		}
		processRecoveryRetryReqMsg();
		timerCmd.activate();
		
	}

	/**
	 * Drops the entry from both the watchlist and the recovery list, with no status sent to the
	 * user.
	 */
	public void haltSubRequest(RouteableWatchlistEntry wl)
	{
		_watchlist.remove(wl.getHandle());
		_recoveryList.remove(wl);
	}	

	/**
	 * Adds the aggregate only if the sorted set has no entry that compares equal. In either case
	 * it then updates the group and fans the status out to items, so a repeated aggregate still
	 * refreshes them.
	 */
	public void processSvcInfoAggregate(SvcInfoAggregate svcInfoAggregate)
	{
		if (_traceQos)
		{
			String[] logArgs = new String[3];
			
			logArgs[0] = "ServiceGroupName=" +_groupName+" "+ " Concrete ServiceName=" + 
			   svcInfoAggregate.getServiceName();
			logArgs[1] = "";
			logArgs[2] = "processSvcInfoAggregate";
			Logger.log(_sessionImpl.loggerInstance(),
					   SessionKeys.QOS_TRACE, logArgs);
		}
				
			if (!_aggregateSvcSet.contains(svcInfoAggregate)) 
			{
				_aggregateSvcSet.add(svcInfoAggregate);
			}
			updateSvcGroupFromAggregate(svcInfoAggregate);
			fanoutServiceStatusToItems(svcInfoAggregate);
	}
	
	/**
	 * Requests whose handle was already closed, or that are not in this group's watchlist, are
	 * silently dropped.
	 */
	protected void processSubOpenReqMsg(OpenReqMsg openReqMsg)
	{
		// check if sub is active
		if (!openReqMsg.getHandle().isActive())
		{
			return;
		}
		
		RouteableWatchlistEntry wl = _watchlist.get(openReqMsg.getHandle());
		if (wl == null)
		{
			return;
		}
		
		/* generate a new request (MSG_TYPE_REQUEST) to the provider */
		makeSubRequest(wl);
	}

	/**
	 * Returns false when switching services would be better for this entry, and true to keep the
	 * current route. Requires wl._activeService to be non-null, since its QoS is read first.
	 */
	public boolean usingBestRoute(RouteableWatchlistEntry wl)
	{		
 		boolean result = true;
		QualityOfService qos = wl._activeService.getQualityOfService();
		QualityOfServiceRequest requestRange = wl.getRequestedQualityOfService();	
		Iterator<SvcInfoAggregate> aggregateIterator = _aggregateSvcSet.iterator();
		StringBuilder messageTrace = null;
		if(_traceQos)
		{
			messageTrace = new StringBuilder(1000);
			messageTrace.append("usingBestRoute\n");
			messageTrace.append("Current Qos for "+wl._activeService.getServiceName()+"("+qos+"\n");
		}
		while (aggregateIterator.hasNext())
		{
			SvcInfoAggregate svcInfoAggregate = aggregateIterator
					.next();
				// Only services that are up, not the active one, not yet tried and able to handle
				// the requested QoS range are compared. The first one that qualifies under either
				// rule ends the loop.
				if (svcInfoAggregate
							.canHandleRequestRange(requestRange,
												   null))
				{
					if (svcInfoAggregate.isServiceUp()
								&& !wl._activeService.equals(svcInfoAggregate)
								&& !wl._triedServices
											.contains(svcInfoAggregate))
					{
						if (_traceQos)
						{
							messageTrace.append(svcInfoAggregate.getServiceName()
										 + " is up, is not the current service, and has not been tried\n");
						}
						QualityOfService svcInfoQos = svcInfoAggregate.getQualityOfService();						
						// A strictly better QoS on any candidate means a better route exists.
						if (svcInfoQos.greaterThan(qos))
						{
							if (_traceQos)
							{
								messageTrace.append("Qos for "+svcInfoAggregate.getServiceName()+"("+svcInfoQos+") is better than current qos\n");
							}
							result = false;
							break;
						}
						// A stale item may move when stale discovery is enabled and either the
						// active service is down or the candidate's QoS is equal. Example: the
						// item is stale, the active service is up and the candidate's QoS equals
						// the current QoS, so the result is false.
						if ((wl._stale) && staleDiscovery())
						{
							if (!wl._activeService.isServiceUp()){
								if(_traceQos)
									messageTrace.append("Item stale and Qos for "+svcInfoAggregate.getServiceName()+"("+svcInfoQos+") is worse than current qos\n");
								result =false;
								break;
							}else if(svcInfoQos.equals(qos)){
								if(_traceQos)
									messageTrace.append("Item stale and Qos for "+svcInfoAggregate.getServiceName()+"("+svcInfoQos+") equals current qos\n");
								result =false;
								break;
							}
						}
					}
				}
		 }
		if (_traceQos)
		{
			messageTrace.append("returning "+result);
			String[] logArgs = { wl.getRequestedServiceName(),
						         wl.getRequestedItemName(),
						         messageTrace.toString() };
			// Logs through the entry's own group's session logger.
			Logger.log(wl._svcGroup._sessionImpl.loggerInstance(),
					   SessionKeys.QOS_TRACE,
					   logArgs);
		}
		return result;
	}
	
	/**
	 * Retries only the entries whose wait has passed the session retry interval. The size captured
	 * up front bounds the pass, because makeSubRequest can put entries back onto the list's tail.
	 */
	protected void processRecoveryRetryReqMsg()
	{
		long currentTime = System.currentTimeMillis();
		int recoveryListSize = _recoveryList.size();
		RouteableWatchlistEntry wl = null;

		for (int i = 0; i < recoveryListSize; i++)
		{
			// Always reads index 0, because each processed entry is removed before the next
			// iteration.
			wl = (RouteableWatchlistEntry) _recoveryList.get(0);
			// entries are kept in order of their recovery time stamp
			if ((currentTime - wl._recoveryTimeStamp) < _sessionImpl
						.getRecoveryRetryInterval())
				break;
			// The entry leaves the list even if its handle is inactive, and then it is simply not
			// retried.
			_recoveryList.remove(0);
			/* check if sub is active */
			if (wl.getHandle().isActive())
			{
				/*
				 * generate a new request (MSG_TYPE_REQUEST) to the provider
				 */
				makeSubRequest(wl);
			}
		}
	}

	/**
	 * Answers whether the item could be routed now. If the group is down the answer is false. If
	 * the session does not treat this name as a group, isGroupReady decides. Otherwise the answer
	 * is true when any service is up, handles the requested QoS range and is not non-recoverable
	 * for the entry.
	 */
	public boolean canServiceRequest(RouteableWatchlistEntry wl)
	{
		
		
		if(!isServiceGroupUp())
		{
			if(_traceQos)
			{	
			     String[] logArgs = { wl.getRequestedServiceName(),
						              wl.getRequestedItemName(),
						             "cannot service request because group status is down" };
			    Logger.log(_sessionImpl.loggerInstance(),
				           SessionKeys.QOS_TRACE,
				           logArgs);		     			
			}
			return false;
		}
		if(!_sessionImpl.isGroup(_groupName))
		{
			boolean canServiceGroupRequests = isGroupReady();
			if(_traceQos)
			{
				String[] logArgs = { wl.getRequestedServiceName(),
						             wl.getRequestedItemName(),
						             null };
				if(canServiceGroupRequests)
			        logArgs[2]= "can service group request";
				else
				    logArgs[2]= "cannot service group request because dictionary is not available";    	
			    Logger.log(_sessionImpl.loggerInstance(),
				           SessionKeys.QOS_TRACE,
				           logArgs);		
			}
			return canServiceGroupRequests;
		}
		
		QualityOfServiceRequest qosRequest = wl.getRequestedQualityOfService();		
		for(SvcInfoAggregate svcInfoAggregate: _aggregateSvcSet)
		{
			if (svcInfoAggregate.isServiceUp() &&
				svcInfoAggregate.canHandleRequestRange(qosRequest,null) &&
				!wl._nonRecoverableServices.contains(svcInfoAggregate))
			{
  			    if(_traceQos)
 				{	
 				     String[] logArgs = { wl.getRequestedServiceName(),
 							              wl.getRequestedItemName(),
 				                          "can service request using " + svcInfoAggregate.getServiceName() };
 				    Logger.log(_sessionImpl.loggerInstance(),
 					           SessionKeys.QOS_TRACE,
 					           logArgs);		     			
 				}
				return true;
			}
		}
		if(_traceQos)
		{	
		     String[] logArgs = { wl.getRequestedServiceName(),
					              wl.getRequestedItemName(),
		                          "cannot service request"};
		    Logger.log(_sessionImpl.loggerInstance(),
			           SessionKeys.QOS_TRACE,
			           logArgs);		     			
		}
		return false;
	}

	/**
	 * Events for a closed handle are dropped. Otherwise the message is stamped with the user's
	 * handle and dispatched.
	 */
	public void dispatchMsgToUser(RouteableWatchlistEntry wl,
								  ItemEventMsg itemEventMgs)
	{
		if (!wl.getHandle().isActive())
		{
			/* don't dispatch events if user has closed item */
			return;
		}

		if (_sessionImpl.getTraceItemMessages())
		{
			Logger.log(_sessionImpl.loggerInstance(), SessionKeys.FORWARDING_MESSAGE, itemEventMgs);
		}

		itemEventMgs.setHandle(wl.getHandle());
		itemEventMgs.dispatch();
		// A login denial marks the handle inactive, so the check at the top drops every later
		// event for this item.
		if (itemEventMgs.getLoginDenied())
		{
			wl.getHandle().setInactive(true);
		}
	}
	
	/**
	 * Same checks as canServiceRequest, plus the requirement that the service reports the same
	 * capabilities for this entry, so that a fallback does not change the item's capabilities.
	 */
	protected boolean canServiceRequestWithSameCapabilities(RouteableWatchlistEntry wl)
	{
		
		
		if(!isServiceGroupUp())
		{
			if(_traceQos)
			{	
			     String[] logArgs = { wl.getRequestedServiceName(),
						              wl.getRequestedItemName(),
						             "cannot service request because group status is down" };
			    Logger.log(_sessionImpl.loggerInstance(),
				           SessionKeys.QOS_TRACE,
				           logArgs);		     			
			}
			return false;
		}
		if(!_sessionImpl.isGroup(_groupName))
		{
			boolean canServiceGroupRequests = isGroupReady();
			if(_traceQos)
			{
				String[] logArgs = { wl.getRequestedServiceName(),
						             wl.getRequestedItemName(),
						             null };
				if(canServiceGroupRequests)
			        logArgs[2]= "can service group request";
				else
				    logArgs[2]= "cannot service group request because dictionary is not available";    	
			    Logger.log(_sessionImpl.loggerInstance(),
				           SessionKeys.QOS_TRACE,
				           logArgs);		
			}
			return canServiceGroupRequests;
		}
		
		QualityOfServiceRequest qosRequest = wl.getRequestedQualityOfService();		
		for(SvcInfoAggregate svcInfoAggregate: _aggregateSvcSet)
		{
			if (svcInfoAggregate.isServiceUp() &&
				svcInfoAggregate.canHandleRequestRange(qosRequest,null) &&
				!wl._nonRecoverableServices.contains(svcInfoAggregate)&&
				(svcInfoAggregate.hasSameCapabilities(wl)!=null))
			{
  			    if(_traceQos)
 				{	
 				     String[] logArgs = { wl.getRequestedServiceName(),
 							              wl.getRequestedItemName(),
 				                          "can service request using " + svcInfoAggregate.getServiceName() };
 				    Logger.log(_sessionImpl.loggerInstance(),
 					           SessionKeys.QOS_TRACE,
 					           logArgs);		     			
 				}
				return true;
			}
		}
		if(_traceQos)
		{	
		     String[] logArgs = { wl.getRequestedServiceName(),
					              wl.getRequestedItemName(),
		                          "cannot service request"};
		    Logger.log(_sessionImpl.loggerInstance(),
			           SessionKeys.QOS_TRACE,
			           logArgs);		     			
		}
		return false;
	}

	/**
	 * Only a service-down message acts. Active entries in state 1 that no remaining service can
	 * serve with the same capabilities go to recovery at once.
	 */
	public void recoverFromServiceStatusMsg(
											ServiceInfoMsg serviceStatusMsg)
	{
		if (serviceStatusMsg.isServiceUp())
			return;

		// put item in recovery right away
		// that way when connection goes down items wait for service before re-issuing request
		for(RouteableWatchlistEntry wl:_watchlist.values())
			if(wl.getHandle().isActive())
				if(wl._itemState==1)
					if(!canServiceRequestWithSameCapabilities(wl))
						recoverWatchlistEntry(wl,SessionKeys.WAITING_FOR_SERVICE_UP
									 		 .format(wl.getRequestedServiceName()));
	}

	/**
	 * For a group, the stream is kept open and the entry handles the closed status itself. For a
	 * concrete service, the stream is marked closed and the entry is removed from the watchlist.
	 */
	protected void handleClosedItemEventStream(ItemEventMsg itemEventMsg, RouteableWatchlistEntry wl, String reason)
	{
		if (_sessionImpl.isGroup(_groupName))
		{
			itemEventMsg.setEventStreamClosed(false);
			wl.handleClosedStatus(reason, itemEventMsg);
		} else {
			// Item should be closed when the event stream is closed.
			itemEventMsg.setEventStreamClosed(true);
			wl.removeFromWatchlist();
			_watchlist.remove(wl.getHandle());
		}
	}

	/**
	 * Returns a connection or null and updates the entry's routing fields to match. Every null
	 * return other than from state 4 leaves a reason in _errorText, or a null reason in the
	 * state-4 case, for the caller to use.
	 */
	public ConnectionImpl getBestRoute(RouteableWatchlistEntry wl)
	{
		StringBuilder messageTrace = null;
		if(_traceQos)
		{	
			messageTrace = new StringBuilder(1000);
			messageTrace.append("getBestRoute\n");
		}
		if ( wl._itemState == 4 )
		{
			if(_traceQos)
			{
				messageTrace.append("no connection because item is CLOSED");					
					String[] logArgs = { wl.getRequestedServiceName(),
							             wl.getRequestedItemName(),
							             messageTrace.toString() };
					Logger.log(_sessionImpl.loggerInstance(),
							   SessionKeys.QOS_TRACE,
							   logArgs);						
			}
			_errorText = null;
 		    return null;
		}

		ConnectionImpl retConn = null;
		String svcName = wl.getRequestedServiceName();
		// Test is service is a concrete service or a group service
		if (!_sessionImpl.isGroup(svcName))
		{
			/* use the default method to get the next route */
			if(_traceQos)
				messageTrace.append("not a group request\n");
			if (_aggregateSvcSet.isEmpty())
			{
				// Remain in recovery
				if(_traceQos)
				{
					messageTrace.append("no connection because request made to concrete service that is not available");									
						String[] logArgs = { wl.getRequestedServiceName(),
								             wl.getRequestedItemName(),
								             messageTrace.toString() };
						Logger.log(_sessionImpl.loggerInstance(),
								   SessionKeys.QOS_TRACE,
								   logArgs);						
				}
				_errorText = SessionKeys.WAITING_FOR_SERVICE_UP.format(wl.getRequestedServiceName());
				return null;
			}
			SvcInfoAggregate svcInfoAggregate =  _aggregateSvcSet.first();

			// A service that is not ready keeps the item in recovery, with the data dictionary
			// reason.
			if (!svcInfoAggregate.isServiceReady())
			{
				// Remain in recovery
				if(_traceQos)
				{
					messageTrace.append("no connection dictionary is not loaded");					
					String[] logArgs = { wl.getRequestedServiceName(),
							             wl.getRequestedItemName(),
							             messageTrace.toString() };
					Logger.log(_sessionImpl.loggerInstance(),
							   SessionKeys.QOS_TRACE,
							   logArgs);						
				}				
				_errorText = SessionKeys.WAITING_ON_DATADICT.format();
				return null;
				
			}

			// The tried connections are reset when this service has not been tried before, so
			// getNextRoute starts from a clean set.
			if (!wl._triedServices.contains(svcInfoAggregate))
			{
				wl.clearTriedConnections();
			}

			retConn = svcInfoAggregate.getNextRoute(wl);
			if (retConn != null)
			{
				_errorText = null;
				if(!wl._triedServices.contains(svcInfoAggregate))
					wl._triedServices.add(svcInfoAggregate);
				wl.addTriedConnection(retConn);
				// Success makes this aggregate the active service, with the item's own handle as
				// the active handle.
				wl.setActiveConnection(retConn);
				wl._activeService=svcInfoAggregate;
				wl.setActiveHandle(wl.getHandle());
				if(_traceQos)
				{
					messageTrace.append("using connection ");
					messageTrace.append(retConn.getName());	
					messageTrace.append(" that was returned by getNextRoute");
					String[] logArgs = { wl.getRequestedServiceName(),
							             wl.getRequestedItemName(),
							             messageTrace.toString() };
					Logger.log(_sessionImpl.loggerInstance(),
							   SessionKeys.QOS_TRACE,
							   logArgs);					
				}
			}
			else
			{
				// No service is up
				_errorText = SessionKeys.NO_CONNECTION_OR_SERVICE.format();
  			    // When the only service is non-recoverable for this entry, the item moves to state
  			    // 4, which makeSubRequest then closes. Otherwise the item stays as it is and waits
  			    // for recovery.
  			    if(wl._nonRecoverableServices.contains(svcInfoAggregate))
				{
					// Item was closed due to insufficient capabilities
					if(_traceQos)
					{
						messageTrace.append("item closed because best service was non-recoverable");										
							String[] logArgs = { wl.getRequestedServiceName(),
									             wl.getRequestedItemName(),
									             messageTrace.toString() };
							Logger.log(_sessionImpl.loggerInstance(),
									   SessionKeys.QOS_TRACE,
									   logArgs);						
					}					
					wl._itemState = 4;
				}
				else
				{
					if(_traceQos && messageTrace!=null)
					{
						messageTrace.append("item is recoverable, but connection is null");										
							String[] logArgs = { wl.getRequestedServiceName(),
									             wl.getRequestedItemName(),
									             messageTrace.toString() };
							Logger.log(_sessionImpl.loggerInstance(),
									   SessionKeys.QOS_TRACE,
									   logArgs);						
					}					
				}
				// The tried connections are cleared on failure so the next retry can cycle through
				// every connection again.
				wl.clearTriedConnections();
			}
		}
		else	//	svcName is a group, not an individual service
		{
			if(_traceQos && messageTrace!=null)
			{
				messageTrace.append("getBestRoute-group request\n");
			}
			QualityOfServiceRequest qosRequest = wl.getRequestedQualityOfService();
			int privStreamNotHandled = 0;	
			SvcInfoAggregate svcInfoAggregate = null;
			Iterator<SvcInfoAggregate> aggregateIterator = _aggregateSvcSet.iterator();
			
			// Walks the aggregates in sorted order and takes the first that passes every filter
			// and yields a connection.
			while(aggregateIterator.hasNext())
			{
				svcInfoAggregate = aggregateIterator.next();
				if (wl._nonRecoverableServices
							.contains(svcInfoAggregate))
				{
					if(_traceQos && messageTrace!=null)
					{
						messageTrace.append("ignoring nonRecoverableService " + svcInfoAggregate.getServiceName() + "\n");
					}
					continue;
				}
			
				if (!svcInfoAggregate.canHandleRequestRange( qosRequest, wl))
				{
					if(_traceQos && messageTrace!=null)
					{
						messageTrace.append("ignoring "+svcInfoAggregate.getServiceName()+" because it could not service request\n");
					}
					// Services that cannot handle the range are counted only when the entry is not
					// waiting on a dictionary, because that count is used below to decide closing.
					if(!wl.isDictionaryPending())
					{
						privStreamNotHandled++;
						if(_traceQos && messageTrace!=null)
						{
							messageTrace.append("   (it could not handle the request range)\n");
						}					
					}
					continue;
				}
				if (svcInfoAggregate.isServiceDown())
				{
					if(_traceQos && messageTrace!=null)
					{
						messageTrace.append(SessionKeys.IGNORING_SERVICE.format(svcInfoAggregate.getServiceName()));
					}
					continue; //if svcInfoAggregate is down, leave the item states as is.
				}
				// While the active service is up, candidates with lower QoS are skipped so that
				// recovery never downgrades the item.
				if (wl._activeService != null 
							&& (wl._activeService.isServiceUp()))
			    	 
				{
					if ((wl._nonRecoverableServices
								.contains(wl._activeService)))
					{
						// should never be here, if the active service 
						// was marked nonRecoverable, the item should be closed
						
					}
					else
					{
						QualityOfService svcInfoQos = wl._activeService
									.getQualityOfService();
						if(svcInfoAggregate.getQualityOfService().lessThan(svcInfoQos))
						{
							if(_traceQos && messageTrace!=null)
							{
								messageTrace.append("ignoring "+svcInfoAggregate.getServiceName()+" even though it was up because its qos is worse than the current qos\n");
							}
							continue;
						}
					}
				}
			
				if (!wl._triedServices.contains(svcInfoAggregate))
				{
					wl.clearTriedConnections();
				}
				
				retConn = svcInfoAggregate.getNextRoute(wl);

				if (retConn != null)
				{
					// FOUND A CONN
					break;
				}
				// Since retCon is null, get the next svcInfo structure
			} //end of while loop
			if (retConn == null)
			{
				/* Unable to find a connection */
				if(_traceQos && messageTrace!=null)
				{
					messageTrace.append("a connection was not found\n");
				}					
				/* active connection was not reset, we can just use that */
				if (wl._itemState == 3)
				{
					/* reset discovery variables */
					wl._itemState = wl._previousItemState;
					wl._discoveredHandle = null;
					wl._discoveredService = null;
					wl._discoveredConnection = null;
				} else {
					int svcCount = _aggregateSvcSet.size();
					int nonRecoverableCount = wl._nonRecoverableServices.size();
					// The item closes when no service could ever serve it. Example: 3 services, 1
					// non-recoverable and 2 unable to handle the range gives 1+2 == 3, so the
					// state becomes 4.
					if(nonRecoverableCount==svcCount || (privStreamNotHandled+nonRecoverableCount)==svcCount)
					    wl._itemState = 4;
					else if (wl._itemState == 1)
					{
						// allow all services to be tried again
						wl._triedServices.clear();
					}
				}
			}	
			else
			{
				if(_traceQos && messageTrace!=null)	
				{	
					messageTrace.append("using connection "+ retConn.getName()); 
				}
				
				// A service is recorded as tried only the first time it yields a connection.
				if (!wl._triedServices.contains(svcInfoAggregate))
				{
							wl.addTriedConnection(retConn);
							wl._triedServices.add(svcInfoAggregate);
				}
				// State 3 records the found service, connection and a cloned handle as the
				// discovered route, and the active route is left unchanged.
				if (wl._itemState == 3)
				{
					/* add discovered connections */
					wl.addTriedConnection(retConn);
					wl._discoveredService = svcInfoAggregate;
					wl._discoveredConnection = retConn;
					wl._discoveredHandle = (HandleInt) wl.getHandle().clone();
					
				} else if ((wl._itemState == 1)
									&& (wl._activeService != null)
									&& !(wl._activeService.getServiceName()
												.equals(svcInfoAggregate
															.getServiceName())))				
				{
					/*
					 * item was recovered but we are now using a
					 * different svc structure we need to do discovery to
					 * make sure that dicts match
					 */					
					wl.addTriedConnection(retConn);
					// save current item state so that we can recover to
					// it if dicts do not match
					wl._previousItemState = 1;
					wl._itemState = 3;
					wl._discoveredService = svcInfoAggregate;
					wl._discoveredConnection = retConn;
					// set discovered handle
					wl._discoveredHandle = (HandleInt) wl.getHandle().clone();
				} else {
					// Otherwise the found service becomes active, with a cloned handle, so the
					// active handle is a separate object from the item's handle.
					wl._activeService = svcInfoAggregate;
					wl.addTriedConnection(retConn);
					wl.setActiveConnection(retConn);
					wl.setActiveHandle((HandleInt) wl.getHandle().clone());
				}
			}
			if(_traceQos && messageTrace!=null)
			{
				String[] logArgs = { wl.getRequestedServiceName(),
						             wl.getRequestedItemName(),
						             messageTrace.toString() };
				Logger.log(_sessionImpl.loggerInstance(),
						   SessionKeys.QOS_TRACE,
						   logArgs);						
			}
		}																			
		return retConn;
	}
	
	/**
	 * Returns this group's name when any of its aggregates has a service name for the id, and null
	 * otherwise.
	 */
	public String getServiceGroupName( int serviceID )
    {
       if (containsService(serviceID)) //test if this group is using the service being asked for
           return getName();
       return null;  
    }
    
}
