/*
 * Consumer-side service group that merges the service info caches of its aggregated services into
 * one group cache and routes item responses to watchlist entries and on to the user. processEvent
 * sorts events by message type. Generic messages, command errors and acks take short paths.
 * Subscription responses go through internalProcessItemEventMsg, which filters out events not
 * meant for the entry, then through the symbol-list or standard rules for updates, renames,
 * status, snapshots and refreshes, and end in dispatchMsgToUser. The methods share _watchlist and
 * _cache, and also encode the group's state and info into directory filter entries.
 */
package com.selnono.rfa.internal.session.ommc;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.rwf.RwfAttribInfoReadOnly;
import com.selnono.rfa.internal.rwf.RwfMsgParsed;
import com.selnono.rfa.internal.session.EventSourceHandler;
import com.selnono.rfa.internal.session.RouteableWatchlistEntry;
import com.selnono.rfa.internal.session.SessionImpl;
import com.selnono.rfa.internal.session.SvcGroup;
import com.selnono.rfa.internal.session.SvcInfoAggregate;
import com.selnono.rfa.internal.session.WatchlistEntry;
import com.selnono.rfa.internal.session.msg.ItemEventMsg;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;
import com.selnono.rfa.internal.session.omm.OMMBatchSubHandleImpl;
import com.selnono.rfa.internal.session.omm.OMMCmdErrorPubEventMsg;
import com.selnono.rfa.internal.session.omm.OMMItemEventMsg;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
import com.selnono.rfa.internal.session.omm.ServiceInfoCache;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMState;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.rfa.res.SessionKeys;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;

/**
 * Fills in the OMM-specific parts of SvcGroup: item status texts and codes, entry creation,
 * directory encoding and the event rules for private, batch and snapshot streams.
 */
public class OMMSvcGroup extends SvcGroup
{
    /**
     * Merged cache for the whole group, rebuilt by updateCache and replaced by changeServiceName,
     * which first clears the old instance, so a reference from getServiceInfoCache taken earlier
     * then sees an empty cache.
     */
    private ServiceInfoCache  _cache;
    /**
     * Reported through getBatchReqs and getPrimedReqs; both start at zero.
     */
    private int _batchReqs  = 0;
    private int _primedReqs = 0;


    /**
     * Package-private; the group cache is named after the group so it matches the name used in
     * directory responses.
     */
    OMMSvcGroup(String name, SessionImpl sessionImpl)
    {
	    super(name, sessionImpl);
	    _cache = new ServiceInfoCache(name);
    }

    public ServiceInfoCache getServiceInfoCache()
    {
    	return _cache;
    }
    
    /**
     * Returning false makes both rename branches remove the entry rather than reissue it, because
     * the check renameRecall() && supportsAutoRenameRequest() is false whatever the session
     * returns.
     */
    @Override
    public boolean supportsAutoRenameRequest()
    {
        return false;
    }

    /**
     * Membership is kept by the session and looked up under the current group name, so it follows
     * changeServiceName.
     */
    public boolean contains(String service)
    {
        return _sessionImpl.groupContainsService(_groupName, service);
    }

    @Override
    public boolean isGroupReady()
    {
	return true;
    }


    @Override
    public boolean isServiceGroupUp()
    {
        // Depends on updateCache having merged the service caches; before the first merge the
        // answer comes from an empty cache.
        return _cache.isServiceUp();
    }

    @Override
    public WatchlistEntry createWatchlistEntry(OpenReqMsg request, EventSourceHandler eq)
    {
	    // Symbol-list requests get the subclass, which processItemEventMsg later sends to
	    // internalProcessSymListEventMsg after casting the entry to OMMConsSLWatchlistEntry.
	    OMMConsWatchlistEntry e;
	    // message model type 10 is the symbol list model
	    if (((OMMSubReqMsg)request).getMsgModelType() != RDMMsgTypes.SYMBOL_LIST)
    	{
	        e = new OMMConsWatchlistEntry(request, this, (OMMConsumerEventSourceHandler)eq);
    	}
	    else
	    {
	        e = new OMMConsSLWatchlistEntry(request, this, (OMMConsumerEventSourceHandler)eq);
	    }
	    // Keyed by the request handle so processEvent can find the entry again from a response's
	    // handle.
	    _watchlist.put(request.getHandle(), e);
	    return (e);
    }

    /* rebuilds the group cache from the caches of all aggregated services */
    private void updateCache()
    {
        // Clearing first drops the data of services that have left the aggregate set; the
        // remaining caches are then merged one by one through updateFrom, in iteration order.
        _cache.clear();
        for (Iterator it = _aggregateSvcSet.iterator(); it.hasNext(); )
	    {
            // Each aggregate is cast to the OMM type so that its per-service cache map can be read
            // directly.
            OMMSvcInfoAggregate sia = (OMMSvcInfoAggregate)it.next();
            for (Iterator it2 = sia._serviceCaches.values().iterator(); it2.hasNext(); )
            {
                ServiceInfoCache serviceCache = (ServiceInfoCache)it2.next();
                _cache.updateFrom(serviceCache);
            }
        }
    
    }

    @Override
    public void fanoutServiceStatusToItems(SvcInfoAggregate aggregation)
    {
        // While the aggregate is not down, each watchlist entry decides for itself what the
        // changed service means for it.
        if (!aggregation.isServiceDown())
	    {
            /* pass the changed service to every watchlist entry */
            for (RouteableWatchlistEntry item : _watchlist.values())
            {
                item.handleAggregateService(aggregation);
            }
        }
        else  /* If a Service Groups goes down, don't let private stream uplinks dangle */
        {
            // Entries are collected first so that close() and sendCloseMsg run after the loop over
            // _watchlist.values() has ended; the linked set keeps the order in which the entries
            // were found.
            HashSet<RouteableWatchlistEntry> dropList = new LinkedHashSet<RouteableWatchlistEntry>();

            /* Find all open private streams and add them to the drop list */
            for (RouteableWatchlistEntry item : _watchlist.values())
            {
                // Only private streams are dropped here; standard entries get no status in this
                // branch.
                if (item.getHandle().isPrivateStream())
                {
		    /* inform user the private stream is closing, as the service went down */
                    ((OMMConsWatchlistEntry)item).sendItemStatus(item.getRequestedServiceName(), 
                                                                 (byte)4, 
                                                                 (byte)1, 
                                                                 (short)12, 
                                                                 "Service went Down. Private Stream Closing",
                                                                 true);
                    // The entry has already been told about the closing status before it is queued
                    // for closing.
                    dropList.add(item);
                }
            }
            /* close the private streams and send close messages upstream */
    	    for (RouteableWatchlistEntry entry : dropList)
    	    {
                // The stream is closed locally first, then a close message goes out on the active
                // handle and connection, which are read after close().
                entry.close();
                entry.sendCloseMsg(entry.getActiveHandle(), entry.getActiveConnection());
    	    }
            
            // Empties the local set before the method returns.
            dropList.clear();
        }
    }

    /**
     * Closing statuses pass true as the last argument to sendItemStatus, while the retry messages
     * in sendRetryInfo pass false.
     */
    @Override
    public void sendClosedStatus(RouteableWatchlistEntry entry)
    {    
        ((OMMConsWatchlistEntry)entry).sendItemStatus(entry.getRequestedServiceName(), 
                                                      (byte)4, 
                                                      (byte)2, 
                                                      (short)12, 
                                                      SessionKeys.NO_SVC_AVAILABLE.format(),
                                                      true);
    }
    

    /**
     * Same as the override, but the caller chooses the state, data state, code and text; the
     * requested service name is still taken from the entry.
     */
    public void sendClosedStatus(RouteableWatchlistEntry entry, byte item_state_work, byte item_data_state, short item_code,
            String msg)
    {
        ((OMMConsWatchlistEntry)entry).sendItemStatus(entry.getRequestedServiceName(), 
                                                      item_state_work, 
                                                      item_data_state, 
                                                      item_code, 
                                                      msg,
                                                      true);
    }
    
    /* 
     * Sends a closed status when the private stream flags of request and refresh don't match
     */
	public void sendClosedStatusForPrivateStreamFlagMismatch(RouteableWatchlistEntry entry)
	{
		   ((OMMConsWatchlistEntry)entry).sendItemStatus(entry.getRequestedServiceName(), 
                                                         (byte)4, 
                                                         (byte)2, 
                                                         (short)12, 
                                                         SessionKeys.REFRESH_MISMATCHED_PRIVATE_STREAM_FLAGS.format(),
                                                         true);
	}


    /**
     * Three cases: with a requested name, normalMessage is sent; with no name and a non-zero
     * service ID, a waiting message built from that ID is sent; with no name and ID 0 nothing is
     * sent.
     */
    @Override
    public void sendRetryInfo(RouteableWatchlistEntry entry, String normalMessage)
    {
        if (entry.getRequestedServiceName() != null) /* specific service name recovery message */
        {
            ((OMMConsWatchlistEntry)entry).sendItemStatus(entry.getRequestedServiceName(), 
                                                          (byte)1, 
                                                          (byte)2, 
                                                          (short)0, 
                                                          normalMessage,
                                                          false);
        }
        else
        {
            // For example, requested ID 5 gives the waiting message formatted with "5", while ID 0
            // falls through with no status at all.
            if (((OMMConsWatchlistEntry)entry).getRequestedServiceID().intValue() != 0) /* Explicitly specified non-zero  service ID */
            {
                ((OMMConsWatchlistEntry)entry).sendItemStatus(entry.getRequestedServiceName(), 
                                                              (byte)1, 
                                                              (byte)2, 
                                                              (short)0, 
                                                              SessionKeys.WAITING_FOR_SERVICE_UP_ID.format(((OMMConsWatchlistEntry)entry).getRequestedServiceID().toString()),
                                                              false);
            }
        }
    
    }
    

    /**
     * Uses the retry-limit text; the state values differ from those in sendClosedStatus.
     */
    @Override
    public void sendItemClosedRecoverable(RouteableWatchlistEntry entry)
    {
        ((OMMConsWatchlistEntry)entry).sendItemStatus(entry.getRequestedServiceName(), 
                                                      (byte)3, 
                                                      (byte)2, 
                                                      (short)0, 
                                                      SessionKeys.ITEM_RECOVERY_RETRY_LIMIT.format(),
                                                      true);
    }



    @Override
    public void processEvent(Event event)
    {
        // Every event is cast to ResponseMessage, so this handler expects response events only.
        ResponseMessage rm = (ResponseMessage)event;
        switch (rm.getMessageType())
        {
            case Message.OMM_ITEM_GENERIC_SUBMIT_MSG:
                processGenericItemEventMsg((ItemEventMsg)event);
                break;
            // Command-error events are looked up by handle; if the handle is no longer in the
            // watchlist, the event is ignored.
            case 122:
            {
                HandleInt handle = (HandleInt)rm.getHandle();
                OMMConsWatchlistEntry item = (OMMConsWatchlistEntry)_watchlist.get(handle);
                if (item != null)
                    item._esh.handleConnCmdErrorEvent((OMMCmdErrorPubEventMsg)rm);
            }	
            break;
            // Acks go straight to the entry's event source handler, bypassing dispatchMsgToUser
            // and so its active-handle check and trace logging.
            case Message.OMM_ITEM_ACK_MSG:
            {
                HandleInt handle = (HandleInt)rm.getHandle();
                OMMConsWatchlistEntry item = (OMMConsWatchlistEntry)_watchlist.get(handle);
                if (item != null)
                    item._esh.dispatch(rm);
            }
            break;
            // Subscription responses take the full path through processItemEventMsg.
            case Message.OMM_SUB_RESP_MSG:
            	processItemEventMsg((ItemEventMsg)event);
            	break;
            default:
            {	
                // The error text names the event's getType(), not the message type the switch
                // tested.
                String msg = SessionKeys.RECEIVED_UNEXPECTED_EVENT.format(
                                     "OMMSvcGroupHandler.processEvent()",
                                     event.getType());
                throw new RuntimeException(msg);
            }
        }
    

    }
    
    protected void processGenericItemEventMsg(ItemEventMsg event)
    {
        // The closure carries the watchlist entry the response belongs to.
        RouteableWatchlistEntry entry = (RouteableWatchlistEntry)event.getClosure();
        
        // login denied: drop the entry without dispatching
        if (event.getLoginDenied()) 
        {
            // A denied login removes the entry from both the group watchlist and its own
            // bookkeeping, and the event is never dispatched.
            _watchlist.remove(entry.getHandle());
            entry.removeFromWatchlist();
            return;
        }

        // Closed-stream handling runs first, but the event is still checked and dispatched below.
        if (event.isClosed())
        {
            handleClosedItemEventStream(event, entry, event.getReqServiceName());                    
        }
        
		// validate the service in the attribute info of the response
        OMMMsg newMsg = ((OMMItemEventMsg)event).getMsg();

        // The attribute info is rewritten only when the service-name flag is set but no name was
        // decoded: the name is unset, ID 0 is added when the ID is 0, and availability is checked
        // again.
        if (newMsg.has(OMMMsg.HAS_ATTRIB_INFO)) /* only looking for ATTRIB_INFO here. */
        {
	        RwfAttribInfoReadOnly ai = (RwfAttribInfoReadOnly)newMsg.getAttribInfo();

            if (ai.has(OMMAttribInfo.HAS_SERVICE_NAME))
            {
                String serviceName = ai.getServiceName();
                int serviceId = ai.getServiceId();
                if (serviceName == null)
                {
            	 	// unset the service name in the attribute info
                	((RwfMsgParsed)newMsg).unsetServiceName(ai);
                	
                	if (serviceId == 0) // reserved service ID value 0
                	{
                		((RwfMsgParsed)newMsg).addZeroServiceID(ai);
                	}

                	((RwfMsgParsed)newMsg).validateAttribInfoAvailability(ai);
                }
            }
        }

        // Reached for every event that is not a denied login; dispatchMsgToUser may still drop it.
        dispatchMsgToUser(entry, event);
    }    
    
    /* 
     * Handles item events of the service group: login denied and closed-recover
     * cases first, then symbol lists, updates, renames, status, snapshots and refreshes.
     */
    protected void processItemEventMsg(ItemEventMsg event)
    {
        // The requested name is read before internalProcessItemEventMsg overrides the event's
        // service name with the group name.
        RouteableWatchlistEntry entry = (RouteableWatchlistEntry)event.getClosure();
        String serviceName = event.getReqServiceName();
        /* Handle login denied, closed recover etc. */
        if (internalProcessItemEventMsg(event, entry, serviceName)) {
        	/* return if handled. */
        	return;
        }

        // Symbol-list entries are handled wholly by the symbol-list path, which also opens their
        // data streams.
        if (((OMMSubReqMsg)entry.getRequestMsg()).getMsgModelType() == RDMMsgTypes.SYMBOL_LIST)
        {
            internalProcessSymListEventMsg(event, entry, serviceName);
            return;
        }

        // Updates skip all status and refresh rules and are dispatched as they are.
        if (event.isUpdate())
        {
            dispatchMsgToUser(entry, event);
            return;
        }

        /*  Rename messages: reissue or remove from watchlist, then dispatch to client */
        if (event.isRename())
        {
            // Fills in a missing key on status events for entries not yet marked OK before the
            // user sees the event.
            verifyStatusKey(entry, event);
            // reissue the request only if the session supports auto rename
            if (_sessionImpl.renameRecall() && this.supportsAutoRenameRequest())
            {
                entry.handleRename(event);
                // A reissued rename leaves the user's event stream open.
                event.setEventStreamClosed(false);
            }
            else
            {
                // Without a reissue, the entry is removed before dispatch, so this is the last
                // event the user gets for it.
                _watchlist.remove(entry.getHandle());
                entry.removeFromWatchlist();
            }
            dispatchMsgToUser(entry, event);
            return;
        }

        /* Status Messages */	
        if (event.isStatus())
        {
    	    verifyStatusKey(entry, event);
            // Private streams: a stale status that the entry does not accept as suspect and that
            // is not yet closed closes the uplink and is turned into closed-recoverable. Any other
            // status that is not closed-recover goes to the entry and is not dispatched here. A
            // closed-recover status is turned into closed when it is closed, and into
            // closed-recoverable otherwise.
            if (entry.getHandle().isPrivateStream()) //PrivateStream
            {
                if (event.isStale() && ! entry.allowSuspect() && ! event.isClosed())
                {
                    // stale private stream that isn't closed yet: close the uplink
                    entry.sendCloseMsg(entry.getActiveHandle(), entry.getActiveConnection());
                    event.setStreamStateClosedRecov();
                    event.setEventStreamClosed(true);
                
        		}
                else if (! event.isClosedRecover())
                {
                    entry.handleItemStatus(serviceName, event);
    	            return;
                }
                else
                {
                    if (event.isClosed())
                    {
                        // The converted event falls through to the snapshot, refresh and closed
                        // checks and is dispatched at the end.
                        event.setStreamStateClosed();
                        event.setEventStreamClosed(true);
		            }
                    else
                    {
                        event.setStreamStateClosedRecov();
                        event.setEventStreamClosed(true);
                    }
                }
            }
            else
            {
                // Standard streams use the same stale rule, except that single-open entries never
                // close their uplink here.
                if (event.isStale() && !entry.allowSuspect() && !event.isClosed()  && ! entry.singleOpen())
                {
                    entry.sendCloseMsg(entry.getActiveHandle(), entry.getActiveConnection());
                    event.setStreamStateClosedRecov();
                    event.setEventStreamClosed(true);
                }
                else
                {   // Item Status OK.
                    // Marks the item as OK, which also stops verifyStatusKey from rewriting later
                    // status events for this entry.
                    entry._itemState = 2;
                    // batch requests: close once all expected status messages have been received
                    if ((entry.getRequestMsg().getMessageType() == Message.OMM_BATCH_SUB_REGISTER_REQ_MSG) ||
                        (entry.getRequestMsg().getMessageType() == Message.OMM_BATCH_SUB_REISSUE_REQ_MSG)) 
                    
                    {
                        // A batch handle expects a count of status responses; each one lowers it,
                        // and only the one that reaches zero removes the entry. With a count of 3,
                        // the third status closes the stream; none of the three is dispatched or
                        // passed to handleItemStatus.
                        if (((OMMBatchSubHandleImpl) entry.getHandle()).decrExpectedStatusResponseCount() == 0)
                        {
                            event.setEventStreamClosed(true);
                            if (_watchlist != null) 
                                _watchlist.remove(entry.getHandle());
                            _recoveryList.remove(entry.getHandle());
                            entry.removeFromWatchlist();
                            // The event is released here because this path returns without
                            // dispatching it.
                            event.release();
                        }
                    }
                    else
                    {
                        entry.handleItemStatus(serviceName, event);
                    }
                    // The OK status paths end here, so the snapshot and refresh checks below see
                    // only the converted stale or closed status events.
                    return;
                }	
            }
        }  
  
        // A snapshot entry stays in the watchlist until a complete refresh arrives; partial
        // refreshes and other events are dispatched without removing it.
        if (entry.isSnapshotReq())
        {
            if (event.isRefresh() && event.isRefreshComplete())
            {
                _watchlist.remove(entry.getHandle());
                entry.removeFromWatchlist();
            }
            dispatchMsgToUser(entry, event);
            return;
        }
    
        if (event.isRefresh())
        {
            // Static QoS is taken from the refresh before the image is applied.
            entry.setStaticQos(event.getQualityOfService());

            //PRIVATE STREAM
            if (entry.getHandle().isPrivateStream())
            {
                // A closed-recover refresh on a private stream is turned into a closed event and
                // is not applied as an image.
                if (! event.isClosedRecover())
                {
                    entry.handleImage(serviceName, event);
                }
                else
                {   
                    event.setStreamStateClosed();
                    event.setEventStreamClosed(true);
                }
            }
            // STANDARD
            else
            {
                // A refresh flagged as private on a standard stream closes the stream, tells the
                // user with the mismatch status, and closes upstream on the entry's own handle
                // rather than its active handle.
                if (event.isPrivateSream())
                {
                    // refresh flagged as private stream on a standard stream: close it
                    event.setStreamStateClosed();
                    event.setEventStreamClosed(true);
                    handleClosedItemEventStream(event, entry, serviceName);
				
                    sendClosedStatusForPrivateStreamFlagMismatch(entry);
			    	// notify the problem to the application and close
          		    entry.sendCloseMsg(entry.getHandle(), entry.getActiveConnection());

                	return;
                }
                entry.handleImage(serviceName, event);

            }
        }
        
        // Events that reach this point are closed if their stream has ended, and are then
        // dispatched.
        if (event.isClosed())
        {
            handleClosedItemEventStream(event, entry, serviceName);
        }
        dispatchMsgToUser(entry, event);
    }	

    
    /*
     * Returns true = means, processing code should not continue.
     */
    protected boolean internalProcessItemEventMsg(ItemEventMsg event, RouteableWatchlistEntry entry, String serviceName)
    {
	// report the service group name as the service name
	event.overrideServiceName(this._groupName);

    	// The caller read serviceName before the group name overrode the event's service name, so
    	// the checks below compare the requested name and not the group name. Login denied always
    	// removes the entry, but only the active service's event reaches the user, or the event when
    	// no active service is set yet. A set _activeService needs a non-null serviceName.
    	if (event.getLoginDenied()) 
        {
            verifyStatusKey(entry, event);
            _watchlist.remove(entry.getHandle());
            entry.removeFromWatchlist();
            if (entry._activeService == null || serviceName.equals(entry._activeService.getServiceName()))
            {
            	dispatchMsgToUser(entry, event);
            }        	
            return true;
        }

        // This branch and the next differ only in allowSuspect, so together they cover every
        // closed-recover event for a non-private entry that is not single-open. Inside a group,
        // the entry handles the status; otherwise the entry is removed and the event is
        // dispatched.
        if (event.isClosedRecover() && ! entry.singleOpen() && !entry.allowSuspect() && ! entry.getHandle().isPrivateStream())
        {
            verifyStatusKey(entry, event);
            /* don't redirect to another service group if in it */
            if (_sessionImpl.isGroup(_groupName))
            {
                entry.handleItemStatus(serviceName, event);
            }
            else
            {
                _watchlist.remove(entry.getHandle());
                entry.removeFromWatchlist();
                dispatchMsgToUser(entry, event);
            }
            return true;
        }
        
        if (event.isClosedRecover() && ! entry.singleOpen() && entry.allowSuspect() && ! entry.getHandle().isPrivateStream())
        {
            verifyStatusKey(entry, event);
            /* don't redirect to another service group if in it */
            if (_sessionImpl.isGroup(_groupName))
            {
                entry.handleItemStatus(serviceName, event);
            }
            else 
            {
                _watchlist.remove(entry.getHandle());
                entry.removeFromWatchlist();
                dispatchMsgToUser(entry, event);
            }    
            return true;
        }

        // continue processing for active entries that failed or are served by this service,
        // and for batches, whose active service isn't set yet
        if ((entry.getHandle().isActive() &&
             (entry. _itemState == 3 ||
              (entry._activeService != null &&
               serviceName.equals(entry._activeService.getServiceName()))))
            || (entry.getHandle() instanceof OMMBatchSubHandleImpl)) {

            // For example, with active service "A" and an event from "B", an entry whose
            // _itemState is not 3 makes the caller stop; a batch handle goes on whatever its
            // service.
            return false;
        }
        else     
        {
            // Events stopped here are neither dispatched nor released by this method.
            return true;
    	 }

    }
    
    /* This method handles the events of symbol list requests */
    protected void internalProcessSymListEventMsg(ItemEventMsg event, RouteableWatchlistEntry entry, String serviceName)
    {	                                                 
        // Used only to open the data streams that the symbol list's payload names.
        OMMConsumerEventSourceHandler esh = ((OMMConsWatchlistEntry)entry)._esh;
        // Worked out once per event: true only if the entry may open data streams and the message
        // carries data. Each path below opens the streams at most once.
        boolean openedGenerics = false;

        // open the data streams of the symbol list if allowed and the message has data
        if (((OMMConsSLWatchlistEntry)entry).canOpenDataStreams())
        {
            if (((OMMItemEventMsg)event).getMsg().getDataType() != OMMTypes.NO_DATA)
            {
                openedGenerics = true;
            }
        }
        
        // Data streams are opened before the update reaches the user.
        if (event.isUpdate())
        {
            if (openedGenerics)
            {
                esh.openSymListDataStreams(event, entry);
            }
            dispatchMsgToUser(entry, event);
            return;
        }

        if (event.isRename())
        {
            verifyStatusKey(entry, event);
            // reissue the request only if the session supports auto rename
            if (_sessionImpl.renameRecall() && this.supportsAutoRenameRequest())
            {
                entry.handleRename(event);
                event.setEventStreamClosed(false);
            }
            else
            {
                _watchlist.remove(entry.getHandle());
                entry.removeFromWatchlist();
            }
            dispatchMsgToUser(entry, event);
            return;   
        }
        
        // Unlike the standard path, OK status events for standard symbol-list streams go straight
        // to the entry with no batch counting.
        if (event.isStatus())
        {
            verifyStatusKey(entry, event);
            if (entry.getHandle().isPrivateStream())
            {
                if (event.isStale() && ! entry.allowSuspect() && ! event.isClosed())
                {
                    entry.sendCloseMsg(entry.getActiveHandle(), entry.getActiveConnection());
                    event.setStreamStateClosedRecov();
                    event.setEventStreamClosed(true);

		       	}
                else if (! event.isClosedRecover())
                {
                    entry.handleItemStatus(serviceName, event);
		            return;
		        }
                else
                {
		            if (event.isClosed())
                    {
                        event.setStreamStateClosed();
                        event.setEventStreamClosed(true);
                    }
                    else
                    {
                        event.setStreamStateClosedRecov();
                        event.setEventStreamClosed(true);
                    }
                }
            } 	
    	    else if (event.isStale() && !entry.allowSuspect() && !event.isClosed() && !entry.singleOpen()) 
            {
                entry.sendCloseMsg(entry.getActiveHandle(), entry.getActiveConnection());
                event.setStreamStateClosedRecov();
                event.setEventStreamClosed(true);
       	    }
            else
            {
                // Item Status OK.
                entry._itemState = 2;
        		entry.handleItemStatus(serviceName, event);
            	return;
		    }		
        }
        
        // Streams named in a snapshot are opened before the entry is removed on a complete
        // refresh.
        if (entry.isSnapshotReq())
        {
            if (openedGenerics)
            {
                esh.openSymListDataStreams(event, entry);
            }
            
            if (event.isRefresh() && event.isRefreshComplete()) 
            {
                _watchlist.remove(entry.getHandle());
                entry.removeFromWatchlist();
            }
            dispatchMsgToUser(entry, event);
            return;
        }
        
        if (event.isRefresh())
        {
            entry.setStaticQos(event.getQualityOfService());
            //PRIVATE STREAM
            if (entry.getHandle().isPrivateStream())
            {
            	
                if (! event.isClosedRecover())
                {
                	
                    entry.handleImage(serviceName, event);
                	
                }
                else
                {
                    event.setStreamStateClosed();
                    event.setEventStreamClosed(true);
                }
            }
            // STANDARD
            else
            {  
            	if (event.isPrivateSream())
                {
                    // Even on a private-stream flag mismatch, the streams named in the refresh are
                    // opened before the stream is closed.
                    if (openedGenerics)
                    {
                        esh.openSymListDataStreams(event, entry);
                    }
                    
                    // refresh flagged as private stream on a standard stream: close it
                    event.setStreamStateClosed();
                    event.setEventStreamClosed(true);
                    handleClosedItemEventStream(event, entry, serviceName);
    				
                    sendClosedStatusForPrivateStreamFlagMismatch(entry);
    				// notify the problem to the application and close
              		entry.sendCloseMsg(entry.getHandle(), entry.getActiveConnection());
              		
                    return;
                }
                entry.handleImage(serviceName, event); 
            }
        }
        
        if (event.isClosed())
        {
            handleClosedItemEventStream(event, entry, serviceName);
        }

        // Opened after any closed-stream handling and just before dispatch, so the user's event
        // arrives after the streams have been opened.
        if (openedGenerics)
        {
        	esh.openSymListDataStreams(event, entry);
        }
        dispatchMsgToUser(entry, event);

    }	
    
    //   -----------------------------------------   OVERRIDES --------------------------------------
	@Override
	public void updateSvcGroupFromAggregate(SvcInfoAggregate aggregation)
	{
	    // The argument is not used; the whole group cache is rebuilt from every aggregate.
	    updateCache();
	}



    /* dispatches the message to the client if its handle is still active */
    @Override
    public void dispatchMsgToUser(RouteableWatchlistEntry entry, ItemEventMsg msg)
    {
        // Fan-out status messages are dropped when the session does not fan out group status, even
        // for active handles.
        if (!_sessionImpl.fanoutGroupStatus() && ((OMMItemEventMsg) msg).isFanoutStatus())
            return;
        // dispatch to client
        if (entry.getHandle().isActive())
        {

            if (_sessionImpl.getTraceItemMessages())
            {
                Logger.log(_sessionImpl.loggerInstance(), SessionKeys.FORWARDING_MESSAGE, msg);
            }
                
            // The event gets the entry's handle so that the user receives it on the handle they
            // opened.
            msg.setHandle(entry.getHandle());
            msg.dispatch();
            // After a denied login is delivered, the handle is made inactive, so the isActive
            // check above drops any later message for it.
            if (msg.getLoginDenied())
                entry.getHandle().setInactive(true);
                
        }
    }

	/*--------- Directory encoding of the group state and info -----*/


    public void encodeState(OMMEncoder enc, byte filterId, LinkedList<String> filterData)
    {
        // Writes one element per requested name, in list order; names other than the two known
        // ones are skipped, and a repeated name is encoded again.
        enc.encodeFilterEntryInit(0, filterId, 2, 
                                              (short)133, null);
    
        enc.encodeElementListInit(8, (short)0, (short)0);
    
        Iterator i = filterData.iterator();
        while (i.hasNext())
        {
            String element = (String)i.next();
            if (element.equals("ServiceState"))
            {
                enc.encodeElementEntryInit("ServiceState", (short)4);
                enc.encodeUInt(_cache.getServiceState());
            }
            else if (element.equals("AcceptingRequests"))
            {
                enc.encodeElementEntryInit("AcceptingRequests", (short)4);
                // For example, a filter list of "AcceptingRequests" and "Foo" yields one element
                // whose value is 1 if the cache accepts requests and 0 if not.
                enc.encodeUInt(_cache.getAcceptingRequests()?1L:0L);
            }
        }
        
        // Completes the element list opened above; it must follow all element entries.
        enc.encodeAggregateComplete();
    }


    public void encodeInfo(OMMEncoder enc, byte filterId, LinkedList<?> filterData)
    {
        enc.encodeFilterEntryInit(0, filterId, 1, (short)133, null);
    
        enc.encodeElementListInit(8, (short)0, (short)0);
    
        // For filter ID 2 the filter list is ignored and every info element is encoded; for other
        // IDs only the named elements are encoded.
        if (filterId == 2)
        {
            _cache.encodeFilterInfoEntryAllElement(enc);
        }
        else
        {
            _cache.encodeFilterInfoEntryElements(enc, filterData);
        }  
        
        enc.encodeAggregateComplete();
    }
    
    @Override
    public boolean staleDiscovery()
    {
        return false;
    }
    
    /**
     * Delegates to the group cache, so the size resets when the cache is cleared or replaced.
     */
    public int getSize() { return _cache.getSize(); }

    
    /**
     * Closes a private stream that was requested on a service group, using the
     * private-streams-with-groups text.
     */
    @Override
    public void sendClosedStatusPStoSG(RouteableWatchlistEntry entry) 
    {
        ((OMMConsWatchlistEntry)entry).sendItemStatus(entry.getRequestedServiceName(),  
                                                      (byte)4,
                                                      (byte)2,
                                                      (short)12,
                                                      SessionKeys.PRIVATE_STREAMS_WITH_SERVICE_GROUPS.format(),
                                                      true);
    }

    @Override
    public void changeServiceName(String newServiceName)
    {
        // The new cache is empty until the next updateCache call, so isServiceGroupUp and the
        // directory encoders see no service data until then.
        _groupName = newServiceName;
        _cache.clear();
        _cache = new ServiceInfoCache(_groupName);
    }

    @Override
    public int getBatchReqs()
    {
        return _batchReqs;
    }
  
  
    @Override
    public int getPrimedReqs()
    {
        return _primedReqs;
    }
    
    /**
     * Runs only for status events while the entry still needs a key and is not marked OK. If the
     * message lacks attribute info or a name, it is replaced by a pooled status message that
     * copies the model type and state, takes its attribute info from the request, and keeps the
     * private-stream indication.
     */
    private void verifyStatusKey(RouteableWatchlistEntry entry, ItemEventMsg event)
    {
        /* status without key for a not yet opened item: replace the message by one carrying the requested attrib info */
        if (event.isStatus() && ((OMMConsWatchlistEntry)entry).getStatusNeedKey())
        {
            if (!(entry._itemState == 2))
            {
                if ((((OMMItemEventMsg)event).getMsg().getAttribInfo() == null) ||
                    (!((OMMItemEventMsg)event).getMsg().getAttribInfo().has(OMMAttribInfo.HAS_NAME)))
                {
                    OMMMsg orig_msg = ((OMMItemEventMsg)event).getMsg();
                    OMMState orig_state = orig_msg.getState();
                    OMMSubReqMsg reqMsg = (OMMSubReqMsg)entry.getRequestMsg();
    
                    /* create new msg */
                    OMMMsg new_msg = ((OMMMsgInt)orig_msg).getPool().acquireMsg();
                    new_msg.setMsgModelType(orig_msg.getMsgModelType());
                    new_msg.setMsgType(OMMMsg.MsgType.STATUS_RESP);
                    new_msg.setState(orig_state.getStreamState(), orig_state.getDataState(), orig_state.getCode(), orig_state.getText());
    
                    new_msg.setAttribInfo(reqMsg.getAttribInfo());
    
                    // keep the private stream indication
                    if (orig_msg.isSet(OMMMsg.Indication.PRIVATE_STREAM))
                    {
                        new_msg.setIndicationFlags(OMMMsg.Indication.PRIVATE_STREAM);
                    }
                    // The original goes back to the pool only when the event owns a copy; the new
                    // message is then marked as owned, and the entry stops asking for a key so the
                    // rewrite happens once.
                    if (((OMMItemEventMsg)event)._msgIsCopy)
                    {
                        ((OMMMsgInt)orig_msg).getPool().releaseMsg(orig_msg);
                    }
                    ((OMMItemEventMsg)event).setMsg(new_msg);
                    ((OMMItemEventMsg)event)._msgIsCopy = true;
                    ((OMMConsWatchlistEntry)entry).setStatusNeedKey(false);
                    
                }
            }
        }
    }
}
