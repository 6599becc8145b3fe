/*
 * Mirrors traffic from a primary connection onto a warm standby connection. For each service it
 * records which watched items the standby has open and in what state, so a failover can reconcile
 * the watchlist. Standby data enters through processTransportData, which dispatches login,
 * directory, dictionary and item responses. An accepted login sends a directory request; the
 * directory response fills the id and name maps, opens a generic stream and, through
 * openItemsOnServiceDiscovery, reopens streaming items of services both sides carry. Outgoing
 * primary requests pass through mirrorMsg2Standby, the inner StandbyService and StandbyGroup keep
 * the per-item record, and failover turns that record into watchlist updates, reopen requests and
 * service deletions.
 */
package com.selnono.rfa.internal.rssl;

import com.selnono.io.DataReader;
import com.selnono.ipc.TransportData;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.connection.StandbyLists;
import com.selnono.rfa.internal.connection.SubHandler;
import com.selnono.rfa.internal.connection.rssl.RSSLClientConnection;
import com.selnono.rfa.internal.connection.rssl.RSSLConnection;
import com.selnono.rfa.internal.connection.rssl.RSSLServiceInfo;
import com.selnono.rfa.internal.connection.rssl.RSSLSubscription;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.rwf.OMMAttribInfoInt;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.rwf.OMMPoolInt;
import com.selnono.rfa.internal.rwf.RwfUtil;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
import com.selnono.rfa.internal.session.omm.ServiceInfoCache;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMDataBuffer;
import com.selnono.rfa.omm.OMMElementEntry;
import com.selnono.rfa.omm.OMMElementList;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMFilterEntry;
import com.selnono.rfa.omm.OMMFilterList;
import com.selnono.rfa.omm.OMMItemGroup;
import com.selnono.rfa.omm.OMMMap;
import com.selnono.rfa.omm.OMMMapEntry;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMNumeric;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMPriority;
import com.selnono.rfa.omm.OMMQosReq;
import com.selnono.rfa.omm.OMMSeries;
import com.selnono.rfa.omm.OMMState;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.rfa.rdm.RDMService;
import com.selnono.rfa.res.ConnectionKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All state lives in the two service maps and _matchingServices, and these must stay consistent.
 * removeServiceEntry clears all three together, and addServiceEntry writes both maps only for ids
 * the primary also serves. Only openItemsOnServiceDiscovery, removeFromMatchingServices, failover
 * and synchMatchingServicesOnFailover are synchronized on this object.
 */
public class StandbyCache {
	
	/**
	 * Starts the id map at 16 slots; addServiceEntry grows it on demand. When the connection
	 * manager does not already create incoming bundle messages, the shared incoming pool is
	 * switched to do so. processTransportData reads standby data through acquireReadOnlyMsgBundle
	 * on that same pool.
	 */
	public StandbyCache(RsslClientConnection standby)
	{
		_standby = standby;
		_serviceIdMap = new RSSLServiceInfo[16];
		_serviceNameMap = new HashMap<String, RSSLServiceInfo>();
		
		if(!_standby._connectionManager._createIncommingBundleMessage)
			((OMMPoolInt)_standby._connectionManager._incomingOMMMessagePool).createBundledMessages(true);
	}
	
	/**
	 * Clears each cached service info and empties its slot. Every matching service then drops its
	 * groups and item lists before the list itself is emptied. The id array keeps its size, so
	 * later addServiceEntry calls reuse it without growing.
	 */
	protected void cleanup()
	{
		if(_serviceIdMap != null)
		{
			for(int i = 0; i < _serviceIdMap.length; i++)
				if(_serviceIdMap[i] != null)
				{
					_serviceIdMap[i].clear();
					_serviceIdMap[i] = null;
				}
		}
		
		for(int i = 0; i < _matchingServices.size(); i++)
		{
			_matchingServices.get(i).cleanup();
		}
		
		_matchingServices.clear();
	}
	
	/**
	 * Forwards one message the primary is sending, choosing by case. Closes go out only when some
	 * matching service was tracking the stream, and login messages always go out. Requests for a
	 * known service go out after waiting-list bookkeeping. Other messages tied to a service name
	 * or to a watched stream's service id go out unless flag 1024 is set on a non-generic message.
	 * Each mirrored message is a pool copy written with the caller's size and released at once, so
	 * the caller keeps msg. Nothing is sent while the standby is disconnected, and optPauseResume
	 * is not read.
	 */
	void mirrorMsg2Standby(int handle, OMMMsg msg, int msgSize, int optPauseResume)
	{
		if(!_standby.isConnected())
			return;
		
		boolean isSource = false;
		//item close: mirror only if a matching service carries the item
		if(msg.getMsgType() == OMMMsg.MsgType.CLOSE_REQ && msg.getMsgModelType() > 5)
		{
			// The loop stops at the first service whose removeItem reports the stream, and later
			// services are not touched. A stream held only in a close-recover list counts as not
			// found, because removeItem returns false for that case.
			for(StandbyService service: _matchingServices)
			{
				if(service.removeItem(handle))
				{
					isSource = true;
					break;
				}
			}
			
			//if found a source, mirror on standby as is
			if(isSource)
			{
				OMMMsg mirMsg = _standby._connectionManager._singleThreadPool.acquireCopy(msg, false);
				_standby.writeMsg(handle, mirMsg, msgSize, 0);
				_standby._connectionManager._singleThreadPool.releaseMsg(mirMsg);
			}
			return;
		}
		
		//login message, mirror as is
		if(msg.getMsgModelType() == RDMMsgTypes.LOGIN)
		{
			OMMMsg mirMsg = _standby._connectionManager._singleThreadPool.acquireCopy(msg, false);
			_standby.writeMsg(handle, mirMsg, msgSize, 0);
			_standby._connectionManager._singleThreadPool.releaseMsg(mirMsg);
			return;
		}
		
		// srvId stays 0 unless the watchlist lookup below finds a subscription. The streaming
		// branch treats 0 as no service, so the message is then not mirrored.
		String srvName = null;
		int srvId = 0;
		
		if(msg.getAttribInfo() != null)
		   srvName = msg.getAttribInfo().getServiceName();
		
		// A name the standby does not know skips this block but still reaches the streaming branch
		// below, because srvName is non-null. A known name whose id has no matching service ends
		// the call without mirroring.
		if(srvName != null && _serviceNameMap.containsKey(srvName))
		{
			StandbyService service = getFromMatchingServices(_serviceNameMap.get(srvName).getServiceId());
			if(service == null)
				return;
			
			//request: track waiting items, skip repeated requests that are neither solicited nor a priority change
			if(msg.getMsgType() == OMMMsg.MsgType.REQUEST)
			{
				// Indication flags are edited on this copy, not on msg, so the caller's message is
				// left unchanged.
				OMMMsg copy = _standby._connectionManager._singleThreadPool.acquireCopy(msg, false);
				OMMPriority priority = copy.getPriority();
	
				// A stream not yet waiting is put on the waiting list only if it is also absent
				// from every group of the service, which getGroup reports as -1. An item that is
				// already grouped is just forwarded.
				if(!isWaitingForRefresh(handle, getServiceEntry(copy.getAttribInfo().getServiceName()).getServiceId()))
				{
					if(service.getGroup(handle) == -1)
						addItemToWaitingList(handle, getServiceEntry(copy.getAttribInfo().getServiceName()).getServiceId(), priority); 
					
				}else
				{
					// For a stream that is already waiting: a request carrying a priority
					// different from the stored one has flag 1024 cleared on the copy and is sent.
					// With an equal or absent priority, the request is sent only when flag 256 is
					// set on msg. Otherwise the copy is released and nothing goes out.
					if(copy.has(OMMMsg.HAS_PRIORITY) && !isEqualWaitingPriority(handle, getServiceEntry(copy.getAttribInfo().getServiceName()).getServiceId(), priority))
					{
						if(RwfUtil.isFlagSet(((OMMMsgInt)copy).indicationFlags(), 1024))
							((OMMMsgInt)copy).setIndicationFlags(((OMMMsgInt)copy).indicationFlags() & ~1024);
					}else if(!RwfUtil.isFlagSet(256, ((OMMMsgInt)msg).indicationFlags()))
					{
						_standby._connectionManager._singleThreadPool.releaseMsg(copy);
						return;
					}
				}
				_standby.writeMsg(handle, copy, msgSize, 0);
				_standby._connectionManager._singleThreadPool.releaseMsg(copy);
				return;
			}
		}else if(srvName == null && _standby._connectionManager._wlist != null && _standby._connectionManager._wlist._streamIdWatchlist != null)
		{
			RSSLSubscription subscription = (RSSLSubscription)_standby._connectionManager._wlist._streamIdWatchlist.get(handle);
			if(subscription != null)
				srvId = subscription.getServiceId();
		}
		//streaming	
		if(srvName != null || srvId > 0)
		{
			// Non-request messages for a known service, and every message resolved by id, arrive
			// here. Those with flag 1024 set are dropped unless they are generic messages.
			if(RwfUtil.isFlagSet(((OMMMsgInt)msg).indicationFlags(), 1024) && msg.getMsgType() != OMMMsg.MsgType.GENERIC)
				return;
			
			OMMMsg copy = _standby._connectionManager._singleThreadPool.acquireCopy(msg, false);
			_standby.writeMsg(handle, copy, msgSize, 0);  
			_standby._connectionManager._singleThreadPool.releaseMsg(copy);
		}    
	}	
	
	/**
	 * Records a stream as waiting for its first standby response. It keeps a copy of the priority,
	 * or the OMMPriority.DEFAULT instance when none is given. The service id must belong to a
	 * matching service: getFromMatchingServices otherwise returns null and the put throws a
	 * NullPointerException.
	 */
	public void addItemToWaitingList(int streamId, int sId, OMMPriority priority)
	{
		StandbyService service = getFromMatchingServices(sId);
		
		OMMPriority cpy = OMMPriority.DEFAULT;
		if(priority != null)
			cpy= OMMPriority.create(priority.getPriorityClass(), priority.getCount());
		
		service._waitingItems.put(streamId, cpy); 
	}
	
	/**
	 * A null priority matches when nothing is stored or when the stored value is the DEFAULT
	 * instance itself. DEFAULT is compared by reference, which holds for entries that
	 * addItemToWaitingList stored without a priority. The same service-id precondition as
	 * addItemToWaitingList applies.
	 */
	public boolean isEqualWaitingPriority(int streamId, int sId, OMMPriority msgPriority)
	{
		StandbyService service = getFromMatchingServices(sId);
		
		if(msgPriority == null)
		    return (service._waitingItems.get(streamId) == null || service._waitingItems.get(streamId) == OMMPriority.DEFAULT); 
		else
		    return msgPriority.equals(service._waitingItems.get(streamId)); 
	}
	
	/**
	 * Returns false both when the stream is not waiting and when the id has no matching service,
	 * so callers cannot tell the two cases apart.
	 */
	public boolean isWaitingForRefresh(int streamId, int sId)
	{
		StandbyService service = getFromMatchingServices(sId);
		if(service == null)
			return false;
		return service._waitingItems.containsKey(streamId);
	}
	
	/**
	 * Entry point for data read from the standby connection; an empty reader is ignored. The
	 * message gets an initial reference count, which is decremented after handling or, if
	 * something throws, in the catch block. Any exception is logged with its text and up to four
	 * top stack frames and is not rethrown. That includes the RuntimeException thrown for badly
	 * encoded directory filters.
	 */
	public void processTransportData(TransportData transportData)
	{
		DataReader reader = transportData.getReader();
		if (reader.available() == 0)
			return;
		OMMMsgInt incomingOMMMsg = null;
				
		 try {
				
			 incomingOMMMsg = (OMMMsgInt)((OMMPoolInt)_standby._connectionManager._incomingOMMMessagePool).acquireReadOnlyMsgBundle(reader, (ConnectionImpl)_standby._connectionManager._tclient);
			
			incomingOMMMsg.initializeReferenceCount();
			 
			// Model types above 5 take the item path. Among the lower ones only login, directory
			// and dictionary are handled, and any other value is ignored.
			short msgModelType = incomingOMMMsg.getMsgModelType();
	
			//if we receive a data msg - check its validity and store for fail over
			if(msgModelType > 5)
			{
				processItemStandbyUpdate(incomingOMMMsg); 
			}else switch(msgModelType)
			{
				//login
				case RDMMsgTypes.LOGIN:
					processLoginRespUpd(incomingOMMMsg);
					break;
					
				//directory
				case RDMMsgTypes.DIRECTORY:
					processDirectoryRespUpd(incomingOMMMsg);
					break;
					
				//dictionary
				case RDMMsgTypes.DICTIONARY:
					processDictionaryRespUpd(incomingOMMMsg); 
					break;	
			}
			
			incomingOMMMsg.decrementReferenceCount();
		} 
		catch (Exception exc) 
		 {
			StackTraceElement[] st = exc.getStackTrace();
			String str0 =  st != null && st.length > 0 ? st[0].toString() : "";
			String str1 =  st != null && st.length > 1 ? st[1].toString() : "";
			String str2 =  st != null && st.length > 2 ? st[2].toString() : "";
			String str3 =  st != null && st.length > 3 ? st[3].toString() : "";
			
			Object[] args = { exc.toString(), str0, str1, str2,	str3 };
			Logger.log(_standby._connectionManager._connLogger, ConnectionKeys.CAUGHT_EXCEPTION, args);
			if(incomingOMMMsg != null)
				incomingOMMMsg.decrementReferenceCount();
		 }	
	}
	
	/**
	 * A response without attribute info is ignored. A response with no attribute payload, or one
	 * the primary's login info does not match, or a primary login that does not support standby,
	 * removes this standby from StandbyLists and from the connection manager's list. Otherwise
	 * only the first response, while the state is below LOGGED_IN, advances the state and sends a
	 * copy of the primary's directory request on stream 2. Later login refreshes change nothing.
	 */
	void processLoginRespUpd(OMMMsg msg)
	{ 
		if (msg.getAttribInfo() == null)
			return;
		
		//reject the standby if login info does not match or standby is not supported
		if(msg.getAttribInfo().getAttrib() == null || !_standby._connectionManager._loginInfo.loginInfoMatch(msg.getAttribInfo()) || !_standby._connectionManager._loginInfo.supportsStandby())
        {   
        	StandbyLists.removeStandby(_standby._host);
			_standby._connectionManager.removeFromStandbyList(_standby);
			return;
       	}
		
		//accept only the first login response
		if (_standby._state < RsslClientConnection.LOGGED_IN)
		{
			_standby._state = RsslClientConnection.LOGGED_IN;
		
			// Pause-resume support is read before the directory request goes out. sendOpenReqMsg,
			// reached later through openItemsOnServiceDiscovery, therefore sees the final flags.
			setPauseResume(msg.getAttribInfo());
			
			 // Single-open mode comes from the primary's login info, not from this response. It
			 // decides whether CLOSED_RECOVER item and group states are kept in close-recover
			 // lists or treated as closed.
			 _singleOpen = _standby._connectionManager._loginInfo._singleOpen == 1;
			
			//open directory request
			 OMMMsg dirReq = _standby._connectionManager._singleThreadPool.acquireCopy(_standby._connectionManager._directoryInfo._dirReq, true);
			 _standby.writeMsg(2, dirReq, 500, 0);
			 
			 _standby._connectionManager._singleThreadPool.releaseMsg(dirReq);
		}
	}
	
	/**
	 * Scans the login attribute element list for the two capability elements. A flag becomes true
	 * only when its element's numeric value is exactly 1, and this class never sets it back to
	 * false. The attribute is cast to OMMElementList and each value to OMMNumeric, so other
	 * encodings throw a ClassCastException that processTransportData logs.
	 */
	void setPauseResume(OMMAttribInfo attribs)
	{
		//Received login response.  Checking for pause-resume capability.
		for (Iterator<?> iter = ((OMMElementList) attribs.getAttrib()).iterator(); iter.hasNext();)
		{
			OMMElementEntry element = (OMMElementEntry) iter.next();
			OMMData data = element.getData();
			if (element.getName().equals("SupportPauseResume"))
			{
				long val = ((OMMNumeric) data).toLong();
				if(val==1)
					_supportPauseResume = true;
			}else if(element.getName().equals("SupportOptimizedPauseResume"))
		    {                      
		    	long val = ((OMMNumeric) data).toLong();      
		    	if(val==1)
		    		_supportOptPauseResume = true;
		    }     
		}
	}
	
	/**
	 * Directory handling keyed by numeric service id. A non-map payload is ignored. Each map entry
	 * goes through addServicesInfo, which clears the cache first when msg.isSet(8) reports true.
	 * The first directory opens the generic stream on stream 1 and sets DIRECTORY_RECEIVED, and
	 * items are then opened on newly matched services.
	 */
	void processDirectoryRespUpd1(OMMMsg msg)
	{
		if(msg.getDataType() != OMMTypes.MAP)
			return;
		
		//process services info
		for(Iterator<?> it = ((OMMMap)msg.getPayload()).iterator(); it.hasNext();)
		{
			OMMMapEntry entry = (OMMMapEntry)it.next();
			
			addServicesInfo(entry, msg.isSet(8));
		}
		
		if(_standby._state < RsslClientConnection.DIRECTORY_RECEIVED)
		{
			//open generic stream
			 OMMMsg generic = _standby._connectionManager.getStandbyGenericMsg(1);
		     _standby.writeMsg(1, generic, 500, 0);
		     
		     _standby._state = RsslClientConnection.DIRECTORY_RECEIVED;
		}
		
		//open items on recovered service
		openItemsOnServiceDiscovery();
	}
	
	/**
	 * DELETE removes the service. An id not yet known needs an INFO filter whose name the
	 * primary's directory accepts; on a mismatch the whole standby is dropped. For a known id, an
	 * INFO filter must repeat the cached name, or the entry is logged as skipped. The service
	 * cache is then updated (cleared first when clearCache is set) and checked again against the
	 * primary, and its dictionary and GROUP filter are processed.
	 */
	void addServicesInfo(OMMMapEntry entry, boolean clearCache)
	{
		int serviceId = (int)((OMMNumeric)entry.getKey()).toLong();
		if(entry.getAction() == OMMMapEntry.Action.DELETE)
		{
			removeServiceEntry(serviceId);
			return;
		}
		
		String serviceName = null;
		
		OMMFilterList filterList = (OMMFilterList)entry.getData();
		OMMFilterEntry info = null;
		OMMFilterEntry update = null;
		
		for(Iterator<?> i = filterList.iterator(); i.hasNext();)
		{
			OMMFilterEntry filterEntry = (OMMFilterEntry)i.next();
		        
			if(filterEntry.getFilterId() == RDMService.FilterId.INFO)
			    info = filterEntry;
			else if(filterEntry.getFilterId()== RDMService.FilterId.GROUP)
			    update = filterEntry;	
		}

		if(!serviceIdMapcontainsKey(serviceId))
		{
		   	//ignore update if info is absent
			if(info == null)
				return;
			
		    // addServiceEntry does not store the service when the primary's id map lacks this id.
		    // getServiceInfo below then returns null and the entry ends without error.
		    serviceName = decodeServiceInfoName(info);
		    if(!_standby._connectionManager._directoryInfo.serviceMatch(serviceId, serviceName, _standby.getHost()))
			{
				  _standby._connectionManager.removeFromStandbyList(_standby);
				  StandbyLists.removeStandby(_standby._host);  
			      return; 	  
			}	
			
		    addServiceEntry(serviceId, serviceName);   
		}else if(info != null) 
		{
			//validate update
			serviceName = decodeServiceInfoName(info);
			// Example: cached name "A" and INFO name "B" for the same id logs
			// SOURCE_MAP_ENTRY_SKIPPED_CHANGE and leaves the cache untouched. A null INFO name is
			// skipped in the same way.
			String srvcName = getServiceName(serviceId);
	        if(serviceName == null || srvcName == null || !srvcName.equals(serviceName))
	        {
			    Object args[] = new Object[2];
			    args[0] = serviceName;
			    args[1] = Integer.toString(serviceId);
			    Logger.log(((RSSLClientConnection)_standby._connectionManager._tclient).loggerInstance(), ConnectionKeys.SOURCE_MAP_ENTRY_SKIPPED_CHANGE, args);
		    
			    return;
		    }
		}	
		
		RSSLServiceInfo serviceInfo = getServiceInfo(serviceId);
		
		if(serviceInfo == null)
			return;
		
		// serviceName is null here only for a known id whose entry has no INFO filter, because an
		// unknown id without INFO already returned. The second serviceMatch is then called with a
		// null name.
		OMMFilterList updateFilterList = (OMMFilterList)entry.getData();
		if(clearCache)
			serviceInfo.cache().clear();
			
		serviceInfo.cache().updateCache(updateFilterList);
		
		//remove service and break
		if(!_standby._connectionManager._directoryInfo.serviceMatch(serviceId, serviceName, _standby.getHost()))
		{											
			removeServiceEntry(serviceId); 
			_standby._connectionManager.removeFromStandbyList(_standby);
			StandbyLists.removeStandby(_standby._host);	
			return;	
		}	
		
		//check dictionary versions
		String dictNames[] = serviceInfo.cache().getDictionariesUsed();
		if(dictNames != null)
			dictionaryVersionUpdate(dictNames, serviceName, serviceInfo);
		
		//groups
		if(update != null)
		{
			// GROUP data must be an element list; anything else throws, and processTransportData
			// logs it. This runs after the cache update, so the cache keeps the entry's filters
			// even when the group is rejected.
			if(update.getDataType() != OMMTypes.ELEMENT_LIST)
				throw new RuntimeException( ConnectionKeys.RECEIVED_IMPROPERLY_ENCODED_DIR.format());
			
			processDiscoveryGroup(serviceInfo, (OMMElementList)update.getData());
		}
	}
	
	/**
	 * The response is first re-encoded with alias keys; a null result means
	 * remapServiceNamesToSvcIds has already dropped the standby. After the cached services are
	 * updated, any remapped copy is released, and the whole directory is compared with the
	 * primary's. A mismatch drops the standby before any stream is opened. The generic stream
	 * opens only on the first directory. The manager's _srcMirMsg, when set, is copied to stream 2
	 * on every directory message, then items are opened.
	 */
	void processDirectoryRespUpd(OMMMsg msg)
	{
		OMMMsg directoryMsg = msg;
		// A NO_DATA message skips remapping and is passed on as received.
		if(msg.getDataType() != OMMTypes.NO_DATA)
			directoryMsg = remapServiceNamesToSvcIds(msg);
		
		if(directoryMsg == null)
			return;
			
		processDiscoveryMsg(directoryMsg);
		if(directoryMsg != msg)
			((RSSLClientConnection)_standby._connectionManager._tclient).getPool().releaseMsg(directoryMsg);
		
		//drop the standby if its directory does not match the primary
		if(!_standby._connectionManager._directoryInfo.directoryInfoMatch(_serviceIdMap, _serviceNameMap, _standby.getHost()))
		{
			_standby._connectionManager.removeFromStandbyList(_standby);
			StandbyLists.removeStandby(_standby._host);	
			return;
		}
		
		if(_standby._state < RsslClientConnection.DIRECTORY_RECEIVED)
		{
			//open generic stream
			 OMMMsg generic = _standby._connectionManager.getStandbyGenericMsg(1);
		     _standby.writeMsg(1, generic, 500, 0);
		     
		     _standby._state = RsslClientConnection.DIRECTORY_RECEIVED;
		}
		
		if(_standby._connectionManager._srcMirMsg != null)	
		{
			OMMPool pool = ((RSSLClientConnection)_standby._connectionManager._tclient).getPool();
			
			OMMMsg copy = pool.acquireCopy(_standby._connectionManager._srcMirMsg, false);
	    	
	        _standby.writeMsg(2, copy, 500, 0);
	        pool.releaseMsg(copy);
		}
		   
		//open items on listed/recovered service
		openItemsOnServiceDiscovery();
	}

	/**
	 * Rebuilds a map directory so that each entry is keyed by the connection's alias for the
	 * service, an ASCII string, instead of the numeric id, and registers new services along the
	 * way. INFO filters get their Name replaced by the alias, and GROUP filters get Group and
	 * MergedToGroup bytes replaced by the shared item group's bytes. Other filters pass through.
	 * Returns the source for non-map payloads, null when a new service fails the primary's check,
	 * and otherwise a pooled message the caller must release.
	 */
	OMMMsg remapServiceNamesToSvcIds(OMMMsg source)
	{
		if(source.getDataType() != OMMTypes.MAP)
			return source;
		
		//make full copy
		OMMPool pool = ((RSSLClientConnection)_standby._connectionManager._tclient).getPool();
		OMMMsg target = pool.acquireMsg();
		OMMEncoder encoder= pool.acquireEncoder();
		encoder.initialize(OMMTypes.MSG, calDirMsgSize(source));
		
		/* Start the message */
		target.setMsgType(source.getMsgType());
		target.setMsgModelType(source.getMsgModelType());
		target.setIndicationFlags(((OMMMsgInt)source).indicationFlags());
		
		if (source.has(OMMMsg.HAS_RESP_TYPE_NUM))
			target.setRespTypeNum(source.getRespTypeNum());
		if (source.has(OMMMsg.HAS_STATE))
			target.setState(source.getState());	
		if (source.has(OMMMsg.HAS_SEQ_NUM))
			target.setSeqNum(source.getSeqNum()); 
		if (source.has(OMMMsg.HAS_SECONDARY_SEQ_NUM))
			target.setSecondarySeqNum(source.getSecondarySeqNum());
		if (source.has(OMMMsg.HAS_CONFLATION_INFO))
			target.setConflationInfo(source.getConflationCount(), source.getConflationTime());
			
		if (source.has(OMMMsg.HAS_ATTRIB_INFO))
		{
			// Attribute info is copied as is. The payload type is taken from the source, so the
			// encoder expects a map.
			target.setAttribInfo(source.getAttribInfo());
			encoder.encodeMsgInit(target, source.getAttribInfo().getAttribType(), source.getDataType());	
		}else
			encoder.encodeMsgInit(target, OMMTypes.NO_DATA, source.getDataType());
		
		if (source.has(OMMMsg.HAS_HEADER))
		{	
			//not needed
		}
		
		// The copy's key type is ASCII_STRING whatever the source's key type. processDiscoveryMsg
		// relies on this when it reads keys with toString.
		OMMMap sourceMap = (OMMMap)source.getPayload();
		encoder.encodeMapInit(sourceMap.has(OMMMap.HAS_TOTAL_COUNT_HINT) ? OMMMap.HAS_TOTAL_COUNT_HINT : 0, OMMTypes.ASCII_STRING, sourceMap.getDataType(), sourceMap.getTotalCountHint(), (short)0);
	
		for(Iterator<?> it2 = sourceMap.iterator(); it2.hasNext();)
		{
			OMMMapEntry sourceEntry = (OMMMapEntry)it2.next();
			int serviceId = (int)((OMMNumeric)sourceEntry.getKey()).toLong();
	
			String serviceName = null;
			// An add (2) for an unknown id is handled as a new service. An update (1) for a known
			// id is skipped, so it is not re-encoded.
			byte action =  sourceEntry.getAction();
			if(action == OMMMapEntry.Action.ADD)
			{
				if(serviceIdMapcontainsKey(serviceId)) 
				{
					// For a repeated ADD, the entry's name is compared with the network name that
					// the cached name maps to. If the cached name maps to "SRC" and the entry says
					// "SRC2", the entry is logged and skipped. An entry without a name keeps
					// serviceName null and uses the cached name below.
					String currentServiceName = getServiceName(serviceId);
					String originalServiceName = ((RSSLClientConnection)_standby._connectionManager._tclient).getNetworkServiceName(currentServiceName);
			    
					serviceName = decodeServiceInfoName((OMMFilterList)sourceEntry.getData());
			        if(serviceName != null && !originalServiceName.equals(serviceName))
			        {
					    Object args[] = new Object[2];
					    args[0] = serviceName;
					    args[1] = Integer.toString(serviceId);
					    Logger.log(((RSSLClientConnection)_standby._connectionManager._tclient).loggerInstance(), ConnectionKeys.SOURCE_MAP_ENTRY_SKIPPED_CHANGE, args);
						    
					    continue;
			        }
				}else //new service
				{
					serviceName = decodeServiceInfoName((OMMFilterList)sourceEntry.getData());
					
					if(!_standby._connectionManager._directoryInfo.serviceMatch(serviceId, serviceName, _standby.getHost()))
					{
						 // On a failed match both pooled objects are released before null is
						 // returned, and the standby is removed from both lists.
						 pool.releaseMsg(target);
						 pool.releaseEncoder(encoder);
						 
						 _standby._connectionManager.removeFromStandbyList(_standby);
						 StandbyLists.removeStandby(_standby._host);  
					     return null;    	  
					}	
					
					addServiceEntry(serviceId, serviceName);   
				}	
			}else if(action == OMMMapEntry.Action.UPDATE)
			{
				if(serviceIdMapcontainsKey(serviceId))
					continue;
				
				// An UPDATE for an unknown id is registered like a new ADD, with the same
				// rejection path.
				serviceName = decodeServiceInfoName((OMMFilterList)sourceEntry.getData());
				
				if(!_standby._connectionManager._directoryInfo.serviceMatch(serviceId, serviceName, _standby.getHost()))
				{
					 pool.releaseMsg(target);
					 pool.releaseEncoder(encoder);
					 
					 _standby._connectionManager.removeFromStandbyList(_standby);
					 StandbyLists.removeStandby(_standby._host);  
				     return null;    	  
				}	
				
				addServiceEntry(serviceId, serviceName);   
			}
			
			// DELETE entries arrive with serviceName null and take the name from the cache. When
			// neither the entry nor the cache supplies a name, a non-DELETE entry is logged as
			// SKIPPED_DNE, and either kind is left out of the copy.
			if(serviceName == null)
			    serviceName = getServiceName(serviceId);
			    
			if(serviceName == null)
			{
				if(action != OMMMapEntry.Action.DELETE) //not exist - invalid map entry update
				{
					Object args[] = new Object[2];
					args[0] = serviceName;
					args[1] = Integer.toString(serviceId);
					Logger.log(((RSSLClientConnection)_standby._connectionManager._tclient).loggerInstance(), ConnectionKeys.SOURCE_MAP_ENTRY_SKIPPED_DNE, args);
				} //else delete non existing, ignore
						
				continue;
			}
			
			// The alias is what both the map key and the INFO Name carry; calDirMsgSize counted
			// its length for each entry.
			String connectionServiceName = ((RSSLClientConnection)_standby._connectionManager._tclient).getConnectionServiceName(serviceName);
			
			//encode map entry
			encoder.encodeMapEntryInit(RwfUtil.getFlags(sourceEntry), sourceEntry.getAction(), sourceEntry.getPermissionData());
				
			encoder.encodeString(connectionServiceName, OMMTypes.ASCII_STRING);
			
			if(sourceEntry.getAction() != OMMMapEntry.Action.DELETE)
			{
				OMMFilterList filterList = (OMMFilterList)sourceEntry.getData();
				encoder.encodeFilterListInit(filterList.has(OMMFilterList.HAS_TOTAL_COUNT_HINT) ? OMMFilterList.HAS_TOTAL_COUNT_HINT : 0, filterList.getDataType(), filterList.getTotalCountHint());
				
				for(Iterator<?> it = filterList.iterator(); it.hasNext();)
				{
					OMMFilterEntry filterEntry = (OMMFilterEntry)it.next();
				    int filterId = filterEntry.getFilterId();
				    
				    // The default case is listed first, but Java still selects the INFO and GROUP
				    // cases by value. In every case a CLEAR filter entry gets only its header and
				    // no data.
				    switch(filterId)
				    {
				    	default: //pass thru
				           encoder.encodeFilterEntryInit(filterEntry.has(OMMFilterEntry.HAS_DATA_FORMAT) ? OMMFilterEntry.HAS_DATA_FORMAT : 0, filterEntry.getAction(), filterId, filterEntry.getDataType(), null);
				           if(filterEntry.getAction() != OMMFilterEntry.Action.CLEAR)
					       {
					           encoder.encodeData(filterEntry.getData());
					       }
				        
				           break;
				           
				    	//info: replace the service name with the connection alias
						case RDMService.FilterId.INFO:
					        encoder.encodeFilterEntryInit(filterEntry.has(OMMFilterEntry.HAS_DATA_FORMAT) ? OMMFilterEntry.HAS_DATA_FORMAT : 0, filterEntry.getAction(), filterId, filterEntry.getDataType(), null);
					        if(filterEntry.getAction() != OMMFilterEntry.Action.CLEAR)
					        {
					    		OMMElementList elementList = (OMMElementList)filterEntry.getData();
					    		encoder.encodeElementListInit(OMMElementList.HAS_STANDARD_DATA, (short)0, (short)0);
					    		for(Iterator<?> it4 = elementList.iterator(); it4.hasNext();)
						    	{
						    		OMMElementEntry element = (OMMElementEntry)it4.next();
						    		encoder.encodeElementEntryInit(element.getName(), element.getDataType());
						    		// Only the element named Name is rewritten, keeping the source
						    		// element's data type.
						    		if(element.getName().equals("Name"))
						    		{
						    			encoder.encodeString(connectionServiceName, element.getDataType());
						    			continue;
						    		}
				
									encoder.encodeData(element.getData());
						    	}
						    	encoder.encodeAggregateComplete();
					        }
					        break; 
					            
					    //groups: replace group ids with the shared item group ids
					    case RDMService.FilterId.GROUP:
					        encoder.encodeFilterEntryInit(filterEntry.has(OMMFilterEntry.HAS_DATA_FORMAT) ? OMMFilterEntry.HAS_DATA_FORMAT : 0, filterEntry.getAction(), filterId, filterEntry.getDataType(), null);
					        if(filterEntry.getAction() != OMMFilterEntry.Action.CLEAR)
					        {
					        	OMMElementList elementList = (OMMElementList)filterEntry.getData();
					    		encoder.encodeElementListInit(OMMElementList.HAS_STANDARD_DATA, (short)0, (short)0);
					    		for(Iterator<?> it4 = elementList.iterator(); it4.hasNext();)
						    	{
						    		OMMElementEntry element = (OMMElementEntry)it4.next();
						    		encoder.encodeElementEntryInit(element.getName(), element.getDataType());
						    		
						    		if(element.getName().equals("Group") || element.getName().equals("MergedToGroup"))
						    		{	
						    			// The shared item group is fetched from the service info
						    			// stored for this id, and its bytes replace the original.
						    			// calDirMsgSize adds 9 bytes for each such element.
						    			byte[] original = ((OMMDataBuffer)element.getData()).getBytes();
						    			RSSLServiceInfo svcInfo = getServiceInfo(serviceId);
						    			OMMItemGroup group = svcInfo.getSharedItemGroup(((RSSLConnection)_standby._connectionManager._tclient), original);
						    			
						    			encoder.encodeBytes(group.getBytes()); 	
						    			continue;
						    		}
						    		encoder.encodeData(element.getData());
						    	}
						    	encoder.encodeAggregateComplete();
					        }
					        break;
				    }
				}
				encoder.encodeAggregateComplete();//filter list entry		
			}//action != delete			
		}//map entries
		
		encoder.encodeAggregateComplete();//map complete
		
   	 // target only supplied the header to encodeMsgInit. It returns to the pool, and the encoder's
   	 // finished message is returned in its place after the encoder is released.
   	 pool.releaseMsg(target);
	     target = (OMMMsg)encoder.acquireEncodedObject();
	     pool.releaseEncoder(encoder);
	     return target;
	}

	
	//here need to process the whole set
    private int calDirMsgSize(OMMMsg msg) 
    {
    	// Sizes the encoder for remapServiceNamesToSvcIds: the source's encoded length, plus
    	// M_DATA_HEADROOM, plus each entry's alias length, plus 9 bytes for each Group or
    	// MergedToGroup element in a non-CLEAR GROUP filter. Example: a 300-byte directory with
    	// one entry, a 5-character alias, and a GROUP filter holding both elements gives 300 +
    	// 1000 + 5 + 18 = 1323. Entries without a resolvable name add nothing, matching their
    	// omission from the copy.
    	int size = msg.getBytes().length; 
    	OMMMap payload = (OMMMap)msg.getPayload();
    	
    	//headroom
    	size += M_DATA_HEADROOM;
    	
    	for(Iterator<?> mapIt = payload.iterator(); mapIt.hasNext();)
    	{
				OMMMapEntry entry = (OMMMapEntry)mapIt.next();
				
				int serviceId = (int)((OMMNumeric)entry.getKey()).toLong();
				String serviceName = null;
				byte action =  entry.getAction();
				if(action != OMMMapEntry.Action.DELETE)
					serviceName = decodeServiceInfoName((OMMFilterList)entry.getData());
				
				if(serviceName == null)
					serviceName = getServiceName(serviceId);
				
				if(serviceName == null)
				    continue;
					
				//calculate service name change
				String connectionServiceName = ((RSSLClientConnection)_standby._connectionManager._tclient).getConnectionServiceName(serviceName);
				size += connectionServiceName.length();
				
				if(entry.getAction() != OMMMapEntry.Action.DELETE)
				{
					OMMFilterList filterList = (OMMFilterList)entry.getData();
					
					for(Iterator<?> filterIt = filterList.iterator(); filterIt.hasNext();)
					{
						OMMFilterEntry filterEntry = (OMMFilterEntry)filterIt.next();
						if(filterEntry.getFilterId() == RDMService.FilterId.GROUP && filterEntry.getAction() != OMMFilterEntry.Action.CLEAR)
						{
							OMMElementList elementList = (OMMElementList)filterEntry.getData();
				    		for(Iterator<?> elIt = elementList.iterator(); elIt.hasNext();)
					    	{
					    		OMMElementEntry update = (OMMElementEntry)elIt.next();
					    		//room for the extended group id
					    		if(update.getName().equals("Group") || update.getName().equals("MergedToGroup"))
					    			size += 9;
					    	}
						}
					}//filtes list 
				}
    	  
    	}//directory
    	
    	return size;
	}
    
    public RSSLServiceInfo getServiceEntry(int serviceId)
    {
    	return getServiceInfo(serviceId);
    }
    
    /**
     * Ids outside the current array, including negatives, are reported as absent rather than
     * throwing.
     */
    public boolean serviceIdMapcontainsKey(int serviceId)
    {
    	if(serviceId < 0 || serviceId >= _serviceIdMap.length)
    		return false;
    	
    	return _serviceIdMap[serviceId] != null;
    }
    
    /**
     * Empties the slot first. If a service was there, it then removes the name mapping and the
     * matching service, so the three structures stay in step. Out-of-range ids and empty slots do
     * nothing.
     */
    private void removeServiceEntry(int serviceId)
    {
    	if(serviceId < 0 || serviceId >= _serviceIdMap.length)
    		return;
    	
    	RSSLServiceInfo serviceInfo = _serviceIdMap[serviceId];
    	_serviceIdMap[serviceId] = null;
    	if(serviceInfo == null)
    		return;
    	
    	_serviceNameMap.remove(serviceInfo.name());
    	removeFromMatchingServices(serviceId);
    }
    
    /**
     * Ids outside 0..MAX_SERVICE_ID and ids already present are ignored, so this method never
     * replaces the first name stored for an id. The array grows to twice the id, capped at
     * MAX_SERVICE_ID + 1: with 16 slots, id 20 gives 40 slots and id 40000 gives 65536. It can
     * grow even when the service is then not stored, because the primary's id map has no service
     * with that id.
     */
    private void addServiceEntry(int serviceId, String serviceName)
    {
    	if(serviceId < 0 || serviceId > MAX_SERVICE_ID)
    		return;
    	
    	if(_serviceIdMap.length > serviceId && _serviceIdMap[serviceId] != null)
    		return;
    	
    	RSSLServiceInfo serviceInfo = new RSSLServiceInfo(serviceName, serviceId);
    	if(serviceId >= _serviceIdMap.length)
    	{
    		RSSLServiceInfo[] grown = new RSSLServiceInfo[Math.min(serviceId * 2, MAX_SERVICE_ID + 1)];
    		for(int i = 0; i < _serviceIdMap.length; i++)
    			grown[i] = _serviceIdMap[i];
    		
    		_serviceIdMap = grown;
    	}
    	
    	//keep only services that the primary serves
    	if(isServing(serviceId, _standby._connectionManager._directoryInfo._serviceIdMap))
    	{
    		_serviceIdMap[serviceId] = serviceInfo;
    		_serviceNameMap.put(serviceName, serviceInfo);
    	}
    }
    
    /**
     * For each standby service name the primary also has, creates a matching service unless one
     * already exists for that id. Existing services keep their state. A new service is STATE_OK or
     * STATE_CLOSE_RECOVER depending on the primary cache's isServiceUp. Only new STATE_OK
     * services, and only when the watchlist is non-empty, get their streaming subscriptions with
     * the same service id put on the waiting list and reopened.
     */
    synchronized void openItemsOnServiceDiscovery()
    {
    	for(String serviceName : _serviceNameMap.keySet())
    	{
    		RSSLServiceInfo primaryInfo = _standby._connectionManager._directoryInfo._serviceNameMap.get(serviceName);
    		if(primaryInfo == null)
    			continue;
    		
    		int serviceId = _serviceNameMap.get(serviceName).getServiceId();
    		StandbyService service = new StandbyService(serviceId);
    		if(primaryInfo.cache().isServiceUp())
    			service._state = StandbyService.STATE_OK;
    		else
    			service._state = StandbyService.STATE_CLOSE_RECOVER;
    		
    		if(getFromMatchingServices(serviceId) != null)
    			continue;
    		
    		_matchingServices.add(service);
    		
    		//open the watched streaming items of the service on the standby
    		if(service._state == StandbyService.STATE_OK && _standby._connectionManager._wlist != null
    				&& _standby._connectionManager._wlist._streamIdWatchlist != null
    				&& _standby._connectionManager._wlist.getCount() != 0)
    		{
    			// Stream id keys are read once, and a key with no subscription is skipped.
    			int[] streamIds = _standby._connectionManager._wlist._streamIdWatchlist.keys();
    			for(int i = 0; i < streamIds.length; i++)
    			{
    				RSSLSubscription subscription = (RSSLSubscription)_standby._connectionManager._wlist._streamIdWatchlist.get(streamIds[i]);
    				if(subscription != null && subscription.getServiceId() == serviceId && subscription.anyStreaming())
    				{
    					OMMPriority priority = subscription.getPriority();
    					addItemToWaitingList(streamIds[i], serviceId, priority);
    					sendOpenReqMsg(streamIds[i]);
    				}
    			}
    		}
    	}
    }
    
    /**
     * Linear search returning the first service with this id, or null. Unlike
     * removeFromMatchingServices, it is not synchronized.
     */
    StandbyService getFromMatchingServices(int serviceId)
    {
    	StandbyService service = null;
    	for(int i = 0; i < _matchingServices.size(); i++)
    	{
    		if(_matchingServices.get(i)._serviceId == serviceId)
    		{
    			service = _matchingServices.get(i);
    			break;
    		}
    	}
    	return service;
    }
    
    /**
     * Cleans up and removes only the first service with this id.
     */
    synchronized void removeFromMatchingServices(int serviceId)
    {
    	for(int i = 0; i < _matchingServices.size(); i++)
    	{
    		if(_matchingServices.get(i)._serviceId == serviceId)
    		{
    			_matchingServices.get(i).cleanup();
    			_matchingServices.remove(i);
    			break;
    		}
    	}
    }
    
    /**
     * Null for out-of-range or empty ids.
     */
    public String getServiceName(int serviceId)
    {
    	RSSLServiceInfo serviceInfo = getServiceInfo(serviceId);
    	if(serviceInfo == null)
    		return null;
    	
    	return serviceInfo.name();
    }
    
    public RSSLServiceInfo getServiceInfo(int serviceId)
    {
    	if(serviceId < 0 || serviceId >= _serviceIdMap.length)
    		return null;
    	
    	return _serviceIdMap[serviceId];
    }
    
    /**
     * Returns the Name element of the first INFO filter that has one, as a string, or null. INFO
     * data is cast to OMMElementList.
     */
    String decodeServiceInfoName(OMMFilterList filterList)
    {
    	for(Iterator<?> it = filterList.iterator(); it.hasNext();)
    	{
    		OMMFilterEntry filterEntry = (OMMFilterEntry)it.next();
    		if(filterEntry.getFilterId() == RDMService.FilterId.INFO)
    		{
    			for(Iterator<?> elIt = ((OMMElementList)filterEntry.getData()).iterator(); elIt.hasNext();)
    			{
    				OMMElementEntry element = (OMMElementEntry)elIt.next();
    				if(element.getName().equals("Name"))
    					return element.getData().toString();
    			}
    		}
    	}
    	return null;
    }
    
    /**
     * Same search within a single INFO filter entry.
     */
    String decodeServiceInfoName(OMMFilterEntry filterEntry)
    {
    	for(Iterator<?> elIt = ((OMMElementList)filterEntry.getData()).iterator(); elIt.hasNext();)
    	{
    		OMMElementEntry element = (OMMElementEntry)elIt.next();
    		if(element.getName().equals("Name"))
    			return element.getData().toString();
    	}
    	return null;
    }
    
    /**
     * Applies a remapped directory whose keys are aliases. Each key is mapped back to the network
     * service name and then to the cached service, and unknown aliases are skipped. DELETE removes
     * the service. Other entries refresh its cache (cleared first when msg.isSet(8)) and check
     * dictionary versions. STATE and GROUP filters are then processed in the order they appear,
     * and either one throws if it is not an element list.
     */
    private void processDiscoveryMsg(OMMMsg msg)
    {
    	for(Iterator<?> it = ((OMMMap)msg.getPayload()).iterator(); it.hasNext();)
    	{
    		OMMMapEntry entry = (OMMMapEntry)it.next();
    		byte action = entry.getAction();
    		String alias = entry.getKey().toString();
    		RSSLServiceInfo serviceInfo = getServiceEntryFromAlias(alias);
    		if(serviceInfo == null)
    			continue;
    		
    		String serviceName = serviceInfo.name();
    		if(action == OMMMapEntry.Action.DELETE)
    		{
    			removeServiceEntry(serviceInfo.getServiceId());
    			continue;
    		}
    		
    		OMMFilterList filterList = (OMMFilterList)entry.getData();
    		if(msg.isSet(8))
    			serviceInfo.cache().clear();
    		
    		serviceInfo.cache().updateCache(filterList);
    		
    		String dictNames[] = serviceInfo.cache().getDictionariesUsed();
    		if(dictNames != null)
    			dictionaryVersionUpdate(dictNames, serviceName, serviceInfo);
    		
    		for(Iterator<?> filterIt = filterList.iterator(); filterIt.hasNext();)
    		{
    			OMMFilterEntry filterEntry = (OMMFilterEntry)filterIt.next();
    			switch(filterEntry.getFilterId())
    			{
    				case RDMService.FilterId.STATE:
    					if(filterEntry.getDataType() != OMMTypes.ELEMENT_LIST)
    						throw new RuntimeException(ConnectionKeys.RECEIVED_IMPROPERLY_ENCODED_DIR.format());
    					
    					processDiscoveryState(serviceInfo, (OMMElementList)filterEntry.getData());
    					break;
    				case RDMService.FilterId.GROUP:
    					if(filterEntry.getDataType() != OMMTypes.ELEMENT_LIST)
    						throw new RuntimeException(ConnectionKeys.RECEIVED_IMPROPERLY_ENCODED_DIR.format());
    					
    					processDiscoveryGroup(serviceInfo, (OMMElementList)filterEntry.getData());
    					break;
    				default:
    					break;
    			}
    		}
    	}
    }
    
    /**
     * Maps an alias, as written into keys by remapServiceNamesToSvcIds via
     * getConnectionServiceName, to the network name before the name-map lookup.
     */
    public RSSLServiceInfo getServiceEntryFromAlias(String alias)
    {
    	return getServiceEntry(((RSSLClientConnection)_standby._connectionManager._tclient).getNetworkServiceName(alias));
    }
    
    public RSSLServiceInfo getServiceEntry(String serviceName)
    {
    	return _serviceNameMap.get(serviceName);
    }
    
    /**
     * Returns 0 for an unknown name. processItemStandbyUpdate then looks for matching service 0,
     * which exists only if id 0 was registered.
     */
    int getServiceId(String serviceName)
    {
    	RSSLServiceInfo serviceInfo = _serviceNameMap.get(serviceName);
    	if(serviceInfo == null)
    		return 0;
    	
    	return serviceInfo.getServiceId();
    }
    
    /**
     * When ServiceState and AcceptingRequests are both valid unsigned integers and either differs
     * from 1, the service becomes STATE_CLOSE_RECOVER; this test never sets STATE_OK. A Status
     * element of type STATE then sets STATE_OK for data state OK and STATE_CLOSE_RECOVER
     * otherwise, overriding the first test. Example: ServiceState 1, AcceptingRequests 0 and
     * Status OK leave the service STATE_OK.
     */
    private void processDiscoveryState(RSSLServiceInfo serviceInfo, OMMElementList elementList)
    {
    	OMMElementEntry serviceState = elementList.find("ServiceState");
    	if(serviceState != null && RwfUtil.isExtendedUIntValid(serviceState.getDataType()))
    	{
    		int state = (int)((OMMNumeric)serviceState.getData()).toLong();
    		OMMElementEntry acceptingRequests = elementList.find("AcceptingRequests");
    		if(acceptingRequests != null && RwfUtil.isExtendedUIntValid(acceptingRequests.getDataType()))
    		{
    			int accepting = (int)((OMMNumeric)acceptingRequests.getData()).toLong();
    			if(state != 1 || accepting != 1)
    			{
    				StandbyService service = getFromMatchingServices(serviceInfo.getServiceId());
    				if(service != null)
    					service._state = StandbyService.STATE_CLOSE_RECOVER;
    			}
    		}
    	}
    	
    	OMMElementEntry status = elementList.find("Status");
    	if(status != null)
    	{
    		// A Status of another type ends processing, and the first test's result stands.
    		if(status.getDataType() != OMMTypes.STATE)
    			return;
    		
    		if(((OMMState)status.getData()).getDataState() == OMMState.Data.OK)
    		{
    			StandbyService service = getFromMatchingServices(serviceInfo.getServiceId());
    			if(service != null)
    				service._state = StandbyService.STATE_OK;
    		}else
    		{
    			StandbyService service = getFromMatchingServices(serviceInfo.getServiceId());
    			if(service != null)
    				service._state = StandbyService.STATE_CLOSE_RECOVER;
    		}
    	}
    }
    
    /**
     * Services with no matching entry are ignored. Group ids are the first two bytes of the Group
     * and MergedToGroup buffers, read by bytesToInt. A Group element makes sure a StandbyGroup
     * exists for its id. A non-zero MergedToGroup moves the group's items into the merged group
     * and drops the old shared item group. A Status element, if present, then sets the state of
     * the resulting group.
     */
    private void processDiscoveryGroup(RSSLServiceInfo serviceInfo, OMMElementList elementList)
    {
    	StandbyService service = getFromMatchingServices(serviceInfo.getServiceId());
    	if(service == null)
    		return;
    	
    	OMMItemGroup itemGroup = null;
    	int groupId = 0;
    	int mergedGroupId = 0;
    	OMMState status = null;
    	for(Iterator<?> it = elementList.iterator(); it.hasNext();)
    	{
    		OMMElementEntry element = (OMMElementEntry)it.next();
    		if(element.getName().equals("Group"))
    		{
    			OMMDataBuffer data = (OMMDataBuffer)element.getData();
    			groupId = bytesToInt(data.getBytes());
    			// The buffer is shortened by originalGroupBytes before the shared item group is
    			// fetched for it.
    			byte[] original = originalGroupBytes(data.getBytes(), serviceInfo.getServiceId(), ((RSSLConnection)_standby._connectionManager._tclient).getConnectionId());
    			itemGroup = serviceInfo.getSharedItemGroup((RSSLConnection)_standby._connectionManager._tclient, original);
    			if(!service._groups.containsKey(groupId))
    				service._groups.put(groupId, new StandbyGroup());
    		}else if(element.getName().equals("MergedToGroup"))
    		{
    			OMMDataBuffer data = (OMMDataBuffer)element.getData();
    			mergedGroupId = bytesToInt(data.getBytes());
    			originalGroupBytes(data.getBytes(), serviceInfo.getServiceId(), ((RSSLConnection)_standby._connectionManager._tclient).getConnectionId());
    		}else if(element.getName().equals("Status"))
    		{
    			status = (OMMState)element.getData();
    		}
    	}
    	
    	// Without a Group element, groupId stays 0, so a MergedToGroup alone merges group 0 into
    	// the target.
    	int targetGroup = groupId;
    	if(mergedGroupId != 0)
    	{
    		service.mergeGroups(groupId, mergedGroupId);
    		targetGroup = mergedGroupId;
    		serviceInfo.removeFromSharedItemGroups(itemGroup);
    	}
    	
    	if(status != null)
    		service.updateGroupState(targetGroup, status, service);
    }
    
    /**
     * Scans every slot, not only the one at serviceId, and returns true if any slot has that id.
     * The array must not be null.
     */
    boolean isServing(int serviceId, RSSLServiceInfo[] serviceInfos)
    {
    	boolean serving = false;
    	for(int i = 0; i < serviceInfos.length; i++)
    	{
    		if(serviceInfos[i] != null && serviceInfos[i].getServiceId() == serviceId)
    			serving = true;
    	}
    	return serving;
    }
    
    //strip the suffix appended to the group for service and connection ids
    private byte[] originalGroupBytes(byte[] bytes, int serviceId, int connectionId)
    {
    	// The suffix is 4 bytes, plus 2 for each of the service id and connection id that falls
    	// outside the signed 16-bit range. Example: a 10-byte buffer with service id 100 and
    	// connection id 5 keeps its first 6 bytes; with service id 40000 it keeps 4. A buffer
    	// shorter than the suffix gives a negative length and a NegativeArraySizeException.
    	int extra = 4;
    	if(serviceId > 32767 || serviceId < -32768)
    		extra += 2;
    	if(connectionId > 32767 || connectionId < -32768)
    		extra += 2;
    	
    	int length = bytes.length - extra;
    	byte[] original = new byte[length];
    	System.arraycopy(bytes, 0, original, 0, length);
    	return original;
    }
    
    /**
     * Only the RWFFld dictionary is checked. When the primary has a dictionary info stream for
     * this service name, a request from getDictInfoReqMsg is written on that same stream id, with
     * the standby's service id as writeMsg's last argument. processDictionaryRespUpd handles the
     * reply. A stream id of 0 returns at once and skips any names after it.
     */
    void dictionaryVersionUpdate(String[] dictNames, String serviceName, RSSLServiceInfo serviceInfo)
    {
    	for(int i = 0; i < dictNames.length; i++)
    	{
    		if(dictNames[i].equals("RWFFld"))
    		{
    			RSSLServiceInfo primaryInfo = _standby._connectionManager._directoryInfo._serviceNameMap.get(serviceName);
    			int streamId = 0;
    			if(primaryInfo != null)
    				streamId = primaryInfo.getDictInfoStreamId();
    			
    			if(streamId == 0)
    				return;
    			
    			//request dictionary info to compare versions
    			OMMMsg dictInfoReq = _standby._connectionManager.getDictInfoReqMsg("RWFFld", serviceName);
    			if(primaryInfo != null)
    				_standby.writeMsg(streamId, dictInfoReq, 500, serviceInfo.getServiceId());
    			
    			_standby._connectionManager._singleThreadPool.releaseMsg(dictInfoReq);
    		}
    	}
    }
    
    /**
     * Only non-status messages with attribute info and a series payload whose summary is an
     * element list are examined. The last parseable Version element wins. Its text before the
     * first dot is parsed with Integer.decode and narrowed to a byte, and unparsable text keeps
     * the previous value. Examples: "12.3" gives 12, "0x10.1" gives 16, and "300.1" gives 44 after
     * narrowing. The standby is dropped only when the primary's recorded major version for this
     * stream is non-zero and differs.
     */
    void processDictionaryRespUpd(OMMMsg msg)
    {
    	if(msg.getMsgType() != OMMMsg.MsgType.STATUS_RESP && msg.getAttribInfo() != null && msg.getDataType() == OMMTypes.SERIES)
    	{
    		OMMSeries series = (OMMSeries)msg.getPayload();
    		if(series.has(OMMSeries.HAS_SUMMARY_DATA) && series.getSummaryData().getType() == OMMTypes.ELEMENT_LIST)
    		{
    			OMMElementList summary = (OMMElementList)series.getSummaryData();
    			byte majorVersion = 0;
    			for(Iterator<?> it = summary.iterator(); it.hasNext();)
    			{
    				OMMElementEntry element = (OMMElementEntry)it.next();
    				if(element.getName().equals("Version"))
    				{
    					String[] parts = element.getData().toString().split("\\.");
    					if(parts.length > 0)
    					{
    						try
    						{
    							majorVersion = Integer.decode(parts[0]).byteValue();
    						}catch(NumberFormatException e)
    						{
    							//unparsable version, keep 0
    						}
    					}
    				}
    			}
    			
    			byte dictUsedMajorVersion = ((RSSLConnection)_standby._connectionManager._tclient).getServiceInfoWithInitialInfoMsg(((OMMMsgInt)msg).getStreamId()).getDictUsedMajorVersion();
    			//drop the standby on a dictionary major version mismatch
    			if(dictUsedMajorVersion != 0 && majorVersion != dictUsedMajorVersion)
    				_standby._connectionManager.removeFromStandbyList(_standby);
    		}
    	}
    }
    
    /**
     * Messages without a state and ACK responses are ignored. The service comes from the attribute
     * service name when present. Otherwise updates go to the first matching service holding the
     * stream in a group. The item group id is the first two bytes of the message's item group, or
     * -1 when there is none.
     */
    void processItemStandbyUpdate(OMMMsg msg)
    {
    	if(!msg.has(OMMMsg.HAS_STATE))
    		return;
    	
    	if(msg.getMsgType() == OMMMsg.MsgType.ACK_RESP)
    		return;
    	
    	StandbyService service = null;
    	if(msg.getAttribInfo() != null && msg.getAttribInfo().getServiceName() != null)
    		service = getFromMatchingServices(getServiceId(msg.getAttribInfo().getServiceName()));
    	
    	int streamId = ((OMMMsgInt)msg).getStreamId();
    	OMMState state = ((OMMMsgInt)msg).getState();
    	int group = -1;
    	if(((OMMMsgInt)msg).getItemGroup() != null)
    		group = bytesToInt(((OMMMsgInt)msg).getItemGroup().getBytes());
    	
    	// A final message, or a non-streaming one where isSet(4) is true, ends the stream. In
    	// single-open mode a CLOSED_RECOVER state keeps the item instead: with a group id it moves
    	// to close-recover, and without one nothing changes, since the group-less updateItem only
    	// handles OK and OPEN. Other endings remove the item and add it to _closedItems of its
    	// service, or of the first service whose removeItem finds it. If none finds it, the
    	// message falls through to the update path.
    	if(msg.isFinal() || (state.getStreamState() == OMMState.Stream.NONSTREAMING && msg.isSet(4)))
    	{
    		if(state.getStreamState() == OMMState.Stream.CLOSED_RECOVER && _singleOpen)
    		{
    			if(service == null)
    			{
    				for(StandbyService candidate : _matchingServices)
    				{
    					if(candidate.getGroup(streamId) >= 0)
    					{
    						if(group == -1)
    							candidate.updateItem(streamId, state);
    						else
    							candidate.updateItem(streamId, group, state);
    						break;
    					}
    				}
    			}else if(group == -1)
    				service.updateItem(streamId, state);
    			else
    				service.updateItem(streamId, group, state);
    			return;
    		}else
    		{
    			//item closed: remove it from its service and remember it as closed
    			if(service != null)
    			{
    				service.removeItem(streamId);
    				service._closedItems.add(Integer.valueOf(streamId));
    				return;
    			}
    			
    			for(StandbyService candidate : _matchingServices)
    			{
    				if(candidate.removeItem(streamId))
    				{
    					candidate._closedItems.add(Integer.valueOf(streamId));
    					return;
    				}
    			}
    		}
    	}
    	
    	// When the message names no known service, streams not held in any group of any matching
    	// service are ignored.
    	if(service == null)
    	{
    		for(StandbyService candidate : _matchingServices)
    		{
    			if(candidate.getGroup(streamId) >= 0)
    			{
    				if(group == -1)
    					candidate.updateItem(streamId, state);
    				else
    					candidate.updateItem(streamId, group, state);
    				return;
    			}
    		}
    		return;
    	}
    	
    	// With a group, the stream leaves the waiting list and any old group for the new one.
    	// Without a group, only its OK or suspect position inside its current group changes.
    	if(group == -1)
    		service.updateItem(streamId, state);
    	else
    		service.updateItem(streamId, group, state);
    }
    
    /**
     * Sends a bare close, taking the model type from the stream's watchlist entry, so the stream
     * must be in the watchlist. Tracking in the matching services is left unchanged.
     */
    protected void sendCloseReqMsg(int streamId)
    {
    	OMMMsg msg = _standby._connectionManager._singleThreadPool.acquireMsg();
    	msg.setMsgType(OMMMsg.MsgType.CLOSE_REQ);
    	msg.setMsgModelType((short)_standby._connectionManager._wlist.get(streamId).getMmt());
    	msg.setAssociatedMetaInfo(_standby.getRwfMajorVersion(), _standby.getRwfMinorVersion());
    	_standby.writeMsg(streamId, msg, 100, 0);
    	_standby._connectionManager._singleThreadPool.releaseMsg(msg);
    }
    
    /**
     * Closes a stream only if the matching service was tracking it as waiting or grouped. By the
     * time the close is sent, removeItem has already dropped that tracking.
     */
    protected void sendCloseReqMsg(int streamId, int msgModelType, int serviceId)
    {
    	StandbyService service = getFromMatchingServices(serviceId);
    	if(service != null && service.removeItem(streamId))
    	{
    		OMMMsg msg = _standby._connectionManager._singleThreadPool.acquireMsg();
    		msg.setMsgType(OMMMsg.MsgType.CLOSE_REQ);
    		msg.setMsgModelType((short)msgModelType);
    		msg.setAssociatedMetaInfo(_standby.getRwfMajorVersion(), _standby.getRwfMinorVersion());
    		_standby.writeMsg(streamId, msg, 100, 0);
    		_standby._connectionManager._singleThreadPool.releaseMsg(msg);
    	}
    }
    
    /**
     * Rebuilds a watched item's request for the standby, and sends nothing without a stored
     * request message. The service name comes from the request, or else from the attribute service
     * id when that id has a matching service. The request carries the watchlist priority unless it
     * is DEFAULT, the request flags plus 0x400, the standby's RWF version and service id, the
     * cache's first QoS, and any stored payload with 0x800 added. It is sent only when the name
     * resolves; the built message is always released.
     */
    protected void sendOpenReqMsg(int streamId)
    {
    	OMMSubReqMsg itemReqMsg = _standby._connectionManager._wlist.get(streamId).getItemReqMsg();
    	if(itemReqMsg == null)
    		return;
    	
    	OMMAttribInfo attribInfo = itemReqMsg.getAttribInfo();
    	String serviceName = itemReqMsg.getServiceName();
    	if(serviceName == null && attribInfo != null)
    	{
    		int serviceId = ((OMMAttribInfoInt)attribInfo).getServiceId();
    		if(getFromMatchingServices(serviceId) == null)
    			return;
    		
    		serviceName = getServiceName(serviceId);
    	}
    	
    	OMMMsg msg = _standby._connectionManager._singleThreadPool.acquireMsg();
    	msg.setMsgType(itemReqMsg.getMsgType());
    	msg.setMsgModelType(itemReqMsg.getMsgModelType());
    	OMMPriority priority = _standby._connectionManager._wlist.get(streamId).getPriority();
    	if(priority != null && !priority.equals(OMMPriority.DEFAULT))
    		msg.setPriority(priority.getPriorityClass(), priority.getCount());
    	
    	msg.setAttribInfo(attribInfo);
    	int flags = itemReqMsg.getIndicationFlags() | 0x400;
    	boolean sendPause = false;
    	//paused item: use optimized pause if supported, otherwise open streaming and pause afterwards
    	if(_standby._connectionManager._wlist.get(streamId) != null && _standby._connectionManager._wlist.get(streamId).isPaused())
    	{
    		if(_supportOptPauseResume)
    			((OMMMsgInt)msg).setOptimizedPAR();
    		else
    		{
    			flags &= ~0x100;
    			sendPause = true;
    			((OMMMsgInt)msg).clearOptimizedPAR();
    		}
    	}
    	msg.setIndicationFlags(flags);
    	msg.setAssociatedMetaInfo(_standby.getRwfMajorVersion(), _standby.getRwfMinorVersion());
    	
    	if(serviceName != null)
    	{
    		// The name is treated as an alias. A name that does not resolve reaches the trace
    		// branch, which logs only when tracing is on.
    		RSSLServiceInfo serviceInfo = getServiceEntryFromAlias(serviceName);
    		if(serviceInfo != null)
    		{
    			((OMMMsgInt)msg).setServiceId(serviceInfo.getServiceId());
    			ServiceInfoCache cache = serviceInfo.cache();
    			// Only the cache's first QoS is requested, and when the cache has none the QoS
    			// request is explicitly cleared.
    			if(cache.getQos() != null && cache.getQos()[0] != null)
    				msg.setQosReq(false, cache.getQos()[0], null);
    			else
    				msg.setQosReq((OMMQosReq)null);
    			
    			if(_standby._connectionManager._wlist.get(streamId).getPayload() != null)
    			{
    				((OMMMsgInt)msg).setPayLoad(_standby._connectionManager._wlist.get(streamId).getDataType(), itemReqMsg.getData());
    				msg.setIndicationFlags(flags | 0x800);
    			}
    			
    			_standby.writeMsg(streamId, msg, 1000, 0);
    			// The pause copy is taken from msg after the service id, QoS and payload were set.
    			// It repeats the full request with only 0x100 set and the optimized PAR marker
    			// changed, and follows it on the same stream.
    			if(sendPause)
    			{
    				OMMMsg pauseMsg = _standby._connectionManager._singleThreadPool.acquireCopy(msg, false);
    				pauseMsg.setIndicationFlags(flags | 0x100);
    				((OMMMsgInt)pauseMsg).setOptimizedPAR();
    				_standby.writeMsg(streamId, pauseMsg, 1000, 0);
    				_standby._connectionManager._singleThreadPool.releaseMsg(pauseMsg);
    			}
    			_standby._connectionManager._singleThreadPool.releaseMsg(msg);
    			return;
    		}
    		
    		if(_standby._connectionManager._shoulTraceIn)
    		{
    			String text = ConnectionKeys.SVC_NOT_EXIST.format(serviceName);
    			Logger.log(_standby._connectionManager._connLogger, ConnectionKeys.INVALID_REQUEST_MESSAGE, text);
    		}
    	}
    	_standby._connectionManager._singleThreadPool.releaseMsg(msg);
    }
    
    /**
     * Matching services are synchronized with the id map, and those not in STATE_OK are dropped
     * with their tracking. The rest's waiting, closed, close-recover and grouped items collapse
     * into one state per stream, and each watched subscription is then reopened, closed and
     * reopened, or updated in place. Primary services without a matching standby service are
     * deleted with a CLOSED_RECOVER/SUSPECT status fanned out. Finally a generic message built
     * with argument 0 goes on stream 1, and the standby connection fails over.
     */
    public synchronized void failover()
    {
    	if(_standby._connectionManager._shoulTraceIn)
    	{
    		String host = _standby.getHost().getHostname() + ":" + _standby.getHost().getPort();
    		Logger.log(_standby._connectionManager._connLogger, ConnectionKeys.FAILOVER_TO_WARM_STANDBY, host);
    	}
    	
    	SubHandler subHandler = ((ConnectionImpl)_standby._connectionManager._tclient)._subHandler;
    	// The connection manager synchronizes against this cache's id map before the state filter
    	// below runs.
    	_standby._connectionManager.synchMatchingServicesOnFailover(_serviceIdMap);
    	
    	//drop services that are not up
    	for(int i = _matchingServices.size() - 1; i >= 0; i--)
    	{
    		if(_matchingServices.get(i)._state != StandbyService.STATE_OK)
    		{
    			_matchingServices.get(i).cleanup();
    			_matchingServices.remove(i);
    		}
    	}
    	
    	//collect the standby state of every item
    	HashMap<Integer, ItemData> items = new HashMap<Integer, ItemData>();
    	for(int i = 0; i < _matchingServices.size(); i++)
    	{
    		StandbyService service = _matchingServices.get(i);
    		for(Integer streamId : service._waitingItems.keySet())
    			items.put(streamId, new ItemData(-1, ItemData.STATE_SUSP_OPEN, service._serviceId));
    		service._waitingItems.clear();
    		
    		for(Integer streamId : service._closedItems)
    			items.put(streamId, new ItemData(-1, ItemData.STATE_CLOSE, service._serviceId));
    		service._closedItems.clear();
    		
    		for(Integer streamId : service._closeRecoverItems)
    			items.put(streamId, new ItemData(-1, ItemData.STATE_SUSP_RECOVER, service._serviceId));
    		service._closeRecoverItems.clear();
    		
    		// Group members record their group id, while waiting, closed and close-recover entries
    		// record -1.
    		for(Integer groupId : service._groups.keySet())
    		{
    			StandbyGroup group = service._groups.get(groupId);
    			if(group == null)
    				continue;
    			
    			if(group._dataOK != null)
    			{
    				while(!group._dataOK.isEmpty())
    				{
    					int streamId = group._dataOK.remove(0).intValue();
    					items.remove(Integer.valueOf(streamId));
    					items.put(streamId, new ItemData(groupId, ItemData.STATE_OK, service._serviceId));
    				}
    			}
    			
    			if(group._suspectOpen != null)
    			{
    				while(!group._suspectOpen.isEmpty())
    				{
    					int streamId = group._suspectOpen.remove(0).intValue();
    					items.remove(Integer.valueOf(streamId));
    					items.put(streamId, new ItemData(groupId, ItemData.STATE_SUSP_OPEN, service._serviceId));
    				}
    			}
    		}
    		service._groups.clear();
    	}
    	
    	//reconcile the watchlist with the standby state
    	if(_standby._connectionManager._wlist != null && _standby._connectionManager._wlist._streamIdWatchlist != null
    			&& _standby._connectionManager._wlist.getCount() != 0)
    	{
    		int[] streamIds = _standby._connectionManager._wlist._streamIdWatchlist.keys();
    		for(int i = 0; i < streamIds.length; i++)
    		{
    			RSSLSubscription subscription = (RSSLSubscription)_standby._connectionManager._wlist._streamIdWatchlist.get(streamIds[i]);
    			if(subscription == null)
    				continue;
    			
    			// Each watched stream consumes its entry, so anything left in items afterwards
    			// belongs to streams that are not watched, and it is discarded.
    			ItemData data = items.remove(Integer.valueOf(streamIds[i]));
    			// By case: with no standby record, the stream is reopened if the subscription
    			// still needs an initial refresh, and otherwise updateStateOnFailover(0, 2, true)
    			// is called. CLOSE gives (0, 3, true) and SUSP_RECOVER gives (0, 2, true). A
    			// subscription without a group is closed and reopened unless the standby state is
    			// SUSP_OPEN. A standby record without a group gives (0, 1, true). Otherwise the
    			// group ids are compared.
    			if(data == null)
    			{
    				if(subscription.anyNeedsIntialRefresh())
    					sendOpenReqMsg(streamIds[i]);
    				else
    					subscription.updateStateOnFailover(0, 2, true);
    			}else if(data._state == ItemData.STATE_CLOSE)
    				subscription.updateStateOnFailover(0, 3, true);
    			else if(data._state == ItemData.STATE_SUSP_RECOVER)
    				subscription.updateStateOnFailover(0, 2, true);
    			else if(subscription.getGroup() == null)
    			{
    				if(data._state != ItemData.STATE_SUSP_OPEN)
    				{
    					sendCloseReqMsg(streamIds[i]);
    					sendOpenReqMsg(streamIds[i]);
    				}
    			}else if(data._group < 0)
    				subscription.updateStateOnFailover(0, 1, true);
    			else
    			{
    				// Example: standby group 258 matches subscription group bytes {1, 2}. On a
    				// different group, the stream is reopened first when the standby has it OK and
    				// the subscription's state differs, and then it is moved. On the same group,
    				// only a state change is applied, followed by a reopen when the new state is
    				// OK.
    				boolean sameGroup = data._group == bytesToInt(subscription.getGroup().getBytes());
    				if(!sameGroup)
    				{
    					if(data._state != subscription.getState() && data._state == ItemData.STATE_OK)
    						sendOpenReqMsg(streamIds[i]);
    					
    					subscription.updateStateOnFailover(data._group, data._state, sameGroup);
    				}else if(data._state != subscription.getState())
    				{
    					subscription.updateStateOnFailover(data._group, data._state, sameGroup);
    					if(data._state == ItemData.STATE_OK)
    						sendOpenReqMsg(streamIds[i]);
    				}
    			}
    		}
    	}
    	
    	if(!items.isEmpty())
    		items.clear();
    	
    	//delete primary services that are not available on the standby
    	RSSLServiceInfo[] serviceInfos = _standby._connectionManager._directoryInfo._serviceIdMap;
    	if(serviceInfos != null)
    	{
    		for(int i = 0; i < serviceInfos.length; i++)
    		{
    			RSSLServiceInfo serviceInfo = serviceInfos[i];
    			if(serviceInfo != null && getFromMatchingServices(i) == null)
    			{
    				serviceInfos[i] = null;
    				_standby._connectionManager._directoryInfo._serviceNameMap.remove(serviceInfo.name());
    				String text = ConnectionKeys.SERVICE_DELETED.format(serviceInfo.name());
    				((RSSLConnection)_standby._connectionManager._tclient).fanoutServiceStatus(serviceInfo.name(), serviceInfo.getServiceId(), null, false);
    				
    				OMMState state = _standby._connectionManager._singleThreadPool.acquireState();
    				state.setStreamState(OMMState.Stream.CLOSED_RECOVER);
    				state.setDataState(OMMState.Data.SUSPECT);
    				state.setCode(OMMState.Code.NO_RESOURCES);
    				state.setText(text);
    				subHandler.fanoutServiceStatusToPendingAndWaiting(serviceInfo, state, false);
    				subHandler.fanoutServiceStatus(serviceInfo, state);
    				_standby._connectionManager._singleThreadPool.releaseState(state);
    			}
    		}
    	}
    	
    	// The order is fixed: the generic message from getStandbyGenericMsg(0) on stream 1 first,
    	// then the standby connection's own failover.
    	_standby.writeMsg(1, _standby._connectionManager.getStandbyGenericMsg(0), 500, 0);
    	_standby.failover();
    }
    
    /**
     * Removes matching services whose id is absent from serviceInfos. Each is cleaned up, and i
     * steps back so the shifted element is still checked. A new StandbyService is added for each
     * id that is missing. A null array empties the list. New services start with _state 0, which
     * equals STATE_OK, so failover keeps them.
     */
    public synchronized void synchMatchingServicesOnFailover(RSSLServiceInfo[] serviceInfos)
    {
    	//drop matching services unknown to the given services
    	for(int i = 0; i < _matchingServices.size(); i++)
    	{
    		int serviceId = _matchingServices.get(i)._serviceId;
    		boolean found = false;
    		if(serviceInfos != null)
    		{
    			for(int j = 0; j < serviceInfos.length; j++)
    			{
    				if(serviceInfos[j] != null && serviceInfos[j].getServiceId() == serviceId)
    				{
    					found = true;
    					break;
    				}
    			}
    		}
    		
    		if(!found)
    		{
    			_matchingServices.remove(i).cleanup();
    			i--;
    		}
    	}
    	
    	//add the missing ones
    	if(serviceInfos != null)
    	{
    		for(int i = 0; i < serviceInfos.length; i++)
    		{
    			if(serviceInfos[i] != null)
    			{
    				int serviceId = serviceInfos[i].getServiceId();
    				if(getFromMatchingServices(serviceId) == null)
    					_matchingServices.add(new StandbyService(serviceId));
    			}
    		}
    	}
    }
    
    //group id from the first two bytes
    int bytesToInt(byte[] bytes)
    {
    	// Unsigned big-endian value of at most two bytes. Example: {0x01, 0x02, 0x03} gives 258,
    	// {0xFF} gives 255, and an empty array gives 0.
    	int value = 0;
    	int length = bytes.length;
    	if(length > 2)
    		length = 2;
    	
    	for(int i = 0; i < length; i++)
    		value = (value << 8) + (bytes[i] & 0xFF);
    	
    	return value;
    }
    
	/**
	 * Standby record for one service id. It holds streams waiting for a first response with their
	 * requested priority, and streams grouped by item group id, each group with OK and
	 * suspect-open lists. It also holds closed streams and streams kept for close-recover.
	 * updateItem and removeItem move streams between these collections.
	 */
	class StandbyService
	{		
		static final int STATE_OK = 0;
		static final int STATE_CLOSE_RECOVER = 1;
		
		/**
		 * Either STATE_OK or STATE_CLOSE_RECOVER. openItemsOnServiceDiscovery and
		 * processDiscoveryState set it, and failover drops services that are not STATE_OK.
		 */
		int _state;
		/**
		 * Maps stream id to requested priority. An entry leaves when updateItem places the stream
		 * in a group or removeItem drops it, and failover reads the remaining entries as
		 * suspect-open.
		 */
		HashMap<Integer, OMMPriority>  _waitingItems = new HashMap<Integer, OMMPriority>(); //need priority
		/**
		 * Filled from single-open CLOSED_RECOVER updates; _closedItems is filled by
		 * processItemStandbyUpdate and drained only by failover and cleanup.
		 */
		ArrayList<Integer> _closeRecoverItems = new  ArrayList<Integer>();
		ArrayList<Integer> _closedItems = new  ArrayList<Integer>();
		
		/**
		 * Keys are group ids produced by bytesToInt.
		 */
		ConcurrentHashMap<Integer, StandbyGroup> _groups = new ConcurrentHashMap<Integer, StandbyGroup>();
		int _serviceId;
		
		StandbyService(int serviceId)
		{
			_serviceId = serviceId;
		}
		
		void cleanup()
		{
			for(Iterator<StandbyGroup> it =  _groups.values().iterator(); it.hasNext();)
				it.next().cleanup();
			
			_groups.clear();
			_waitingItems.clear();
			_closeRecoverItems.clear();
			_closedItems.clear();
		}
		
		// group id if serving or -1
		int getGroup(int streamId)
		{
			// Returns the first group id whose lists contain the stream, or -1.
			Integer key = -1;
			for(Iterator<Integer> it = _groups.keySet().iterator(); it.hasNext();)
			{
				key = it.next();
				if(_groups.get(key).hasItem(streamId))
					return key;
			}
			
			return -1;
		}
		
		//update group 
		void updateItem(int streamId, int group, OMMState status)
		{
			// Negative groups and null states are ignored. The stream leaves the waiting list and
			// its current group, and that group is removed once empty. CLOSED_RECOVER puts the
			// stream in _closeRecoverItems; any other state creates the target group if needed and
			// adds the stream there. StandbyGroup.addItem accepts only OK or OPEN states, so other
			// states leave the stream out of every list and can leave an empty group.
			if(group < 0 || status == null)
				return;
			
			//remove from all groups if exists
			_waitingItems.remove(streamId);
			
			int currentGroup = getGroup(streamId); 
			if(currentGroup >= 0)
			{
				StandbyGroup sGroup = _groups.get(currentGroup);
				sGroup.removeItem(streamId);
				if(sGroup.isEmpty())
					_groups.remove(currentGroup);
			}
			
			//closed recover items go to close recovery, others to the new group
			if(status.getStreamState() == OMMState.Stream.CLOSED_RECOVER)
				_closeRecoverItems.add(streamId);
			else 
			{
				//add to a new one
			    if(_groups.get(group) == null)
			        _groups.put(group, new StandbyGroup());
			 
			    _groups.get(group).addItem(streamId, status);
			}
		}
		
		//update status to /from open/suspect
		void updateItem(int streamId, OMMState status)
		{
			// Moves a stream between the OK and suspect lists of its current group. A stream
			// outside every group, even a waiting one, is not touched.
			if(status == null)
				return;
			
			int currentGroup = getGroup(streamId); 
			if(currentGroup >= 0)
				_groups.get(currentGroup).updateItem(streamId, status);
		}
		
		//item closed
		boolean removeItem(int streamId)
		{
			// Returns true when the stream was waiting or in some group; removal from
			// _closeRecoverItems alone leaves the result false. Groups that become empty are
			// removed through the iterator.
			boolean result = false;
			if(_closeRecoverItems.remove((Integer)streamId))
				result = false;
			
			if(_waitingItems.remove(streamId) != null)
				result = true;
				
			for(Iterator<StandbyGroup> it = _groups.values().iterator(); it.hasNext();)
			{
				StandbyGroup group = it.next();
				if(group.removeItem(streamId))
				{	
					//delete group if empty
					if(group.isEmpty())
						it.remove();
					
					result = true;
				}
			}
			
			return result;
		}
		
		/**
		 * Appends copies of the current group's OK and suspect lists to the merged group, creating
		 * the group and its lists as needed. The current group is then cleared and removed, and
		 * the merged group's existing items keep their place.
		 */
		void mergeGroups(int current, int merged)
		{
			if(!_groups.containsKey(merged))
	        	_groups.put(merged, new StandbyGroup());
			
			if(_groups.containsKey(current))
		    {
				if(_groups.get(current)._dataOK != null)
				{
					if(_groups.get(merged)._dataOK == null)
						_groups.get(merged)._dataOK = new ArrayList<Integer> (_groups.get(current)._dataOK);
					else
						_groups.get(merged)._dataOK.addAll(new ArrayList<Integer> (_groups.get(current)._dataOK));
				}
				
				if(_groups.get(current)._suspectOpen != null)
				{
					if(_groups.get(merged)._suspectOpen == null)
						_groups.get(merged)._suspectOpen = new ArrayList<Integer> (_groups.get(current)._suspectOpen);
					else
						_groups.get(merged)._suspectOpen.addAll(new ArrayList<Integer> (_groups.get(current)._suspectOpen));
				}   
				
				_groups.get(current).cleanup();
				_groups.remove(current);
		    }
		}
		
		/**
		 * Data OK moves every member to OK, and an OPEN stream state moves every member to
		 * suspect. CLOSED_RECOVER in single-open mode moves the members to standby's close-recover
		 * list and removes the group, and any other state removes the group with its items. The
		 * group is looked up in this service but removed from standby's map, and the shown caller
		 * passes the same service for both.
		 */
		void updateGroupState(int group, OMMState state, StandbyService standby)
		{
			StandbyGroup sGroup = _groups.get(group);
			if(sGroup==null)
				return;
			
			if(state.getDataState() == OMMState.Data.OK)
				sGroup.setToOK();
			else if(state.getStreamState() == OMMState.Stream.OPEN)
				sGroup.setToSuspectOpen();
			else if(state.getStreamState() == OMMState.Stream.CLOSED_RECOVER && _singleOpen)
			{
				sGroup.setToSuspectRecover(standby);
				standby._groups.remove(group);
			}else //close
			{
				standby._groups.remove(group);
			}
		}
	}
	
	//in state of recovery
	class StandbyGroup
	{
		/**
		 * Each list is created on first use and set back to null when removeItem empties it, so
		 * isEmpty tests for null rather than size. setToOK and setToSuspectOpen can leave an empty
		 * non-null list, which isEmpty reports as not empty.
		 */
		ArrayList<Integer> _dataOK;//data Ok
		ArrayList<Integer> _suspectOpen;// recover
		
		void cleanup()
		{
			if(_dataOK != null)
				_dataOK.clear();
			if(_suspectOpen != null)
				_suspectOpen.clear();
		}
		
		/**
		 * Returns STATE_OK for the OK list, the service's STATE_CLOSE_RECOVER constant for the
		 * suspect list, and -1 otherwise.
		 */
		int getState(int streamId)
		{
			if(_dataOK != null && _dataOK.contains(streamId))
				return StandbyService.STATE_OK;
			
			if(_suspectOpen != null && _suspectOpen.contains(streamId))
		        return StandbyService.STATE_CLOSE_RECOVER;
		    
			return -1;
		}
		
		/**
		 * Checks the OK list first and removes the stream from one list only.
		 */
		boolean removeItem(int streamId)
		{
			if(_dataOK != null && _dataOK.contains(streamId))
			{	
				_dataOK.remove((Integer)streamId);
				if(_dataOK.isEmpty())
					_dataOK = null;
				return true;
			}else if(_suspectOpen != null && _suspectOpen.contains(streamId))
			{
				_suspectOpen.remove((Integer)streamId);
				if(_suspectOpen.isEmpty())
					_suspectOpen = null; 
				return true;
			}
			return false;
		}
		
		/**
		 * OK data state takes precedence over stream state. A suspect item is added only while its
		 * stream is OPEN, and any other state adds nothing.
		 */
		void addItem(int streamId, OMMState state)
		{
			if(state.getDataState() == OMMState.Data.OK)
			{
				if(_dataOK == null)
					_dataOK = new ArrayList<Integer> ();
				_dataOK.add(streamId);
			}else if(state.getStreamState() == OMMState.Stream.OPEN) 
			{
				if(_suspectOpen == null)
					_suspectOpen = new ArrayList<Integer> ();
				
				_suspectOpen.add(streamId);
			}
		}
		
		/**
		 * Moves a stream only when it is found in the opposite list: an OK state moves it from
		 * suspect to OK, and an OPEN non-OK state moves it from OK to suspect. Absent streams stay
		 * absent, and other states change nothing.
		 */
		void updateItem(int streamId, OMMState state)
		{
			if(state.getDataState() == OMMState.Data.OK)
			{
				if(_suspectOpen != null && _suspectOpen.remove((Integer)streamId))
				{
					if(_dataOK == null)
						_dataOK = new ArrayList<Integer> ();
					_dataOK.add(streamId);
				}
			}else if(state.getStreamState() == OMMState.Stream.OPEN)
			{	
				if(_dataOK != null && _dataOK.remove((Integer)streamId))
				{
					if(_suspectOpen == null)
						_suspectOpen = new ArrayList<Integer> ();
					_suspectOpen.add(streamId);
				}
			}
		}
		
		boolean hasItem(int streamId)
		{
			return ((_dataOK != null && _dataOK.contains(streamId)) || (_suspectOpen != null && _suspectOpen.contains(streamId)));
		}
		
		/**
		 * Moves all suspect members to the OK list and discards the suspect list.
		 */
		void setToOK()
		{
			if(_dataOK == null)
				_dataOK = new ArrayList<Integer> ();

			if(_suspectOpen != null)
			{
				_dataOK.addAll(new ArrayList<Integer> (_suspectOpen));
				_suspectOpen.clear();
				_suspectOpen = null;
			}
		}
		
		/**
		 * Moves all OK members to the suspect list and discards the OK list.
		 */
		void setToSuspectOpen()
		{
			if(_suspectOpen == null)
				_suspectOpen = new ArrayList<Integer> ();
			
			if(_dataOK != null)
			{
				_suspectOpen.addAll(new ArrayList<Integer> (_dataOK));
				_dataOK.clear();
				_dataOK = null;
			}
		}
		
		/**
		 * Hands every member to the service's _closeRecoverItems and leaves both lists null, so
		 * the group is empty afterwards.
		 */
		void setToSuspectRecover(StandbyService standby)
		{
			if(_dataOK != null)
			{
				standby._closeRecoverItems.addAll(new ArrayList<Integer> (_dataOK));
				_dataOK.clear();
				_dataOK = null;
			}
			
			if(_suspectOpen != null)
			{	
				standby._closeRecoverItems.addAll(new ArrayList<Integer> (_suspectOpen));
				_suspectOpen.clear();
				_suspectOpen = null;
			}
		}
		
		boolean isEmpty()
		{
			return (_dataOK == null && _suspectOpen == null);
		}
	}
	
	/**
	 * The connection this cache mirrors to. Its _connectionManager supplies the primary's login,
	 * directory, watchlist, pools and loggers.
	 */
	RsslClientConnection _standby;
	/**
	 * Indexed by service id. Its slots hold the same RSSLServiceInfo objects as _serviceNameMap;
	 * addServiceEntry writes both and removeServiceEntry clears both.
	 */
	RSSLServiceInfo[] _serviceIdMap;
	HashMap<String, RSSLServiceInfo> _serviceNameMap;

	//services matching between the primary and the standby
	ArrayList<StandbyService> _matchingServices = new ArrayList<StandbyService>();
	
	/**
	 * Set at the first login from the primary's login info. When true, CLOSED_RECOVER item and
	 * group states are kept as close-recover rather than closed.
	 */
	boolean _singleOpen;
	
	//pause-resume support reported at login
	boolean _supportPauseResume = false, _supportOptPauseResume = false;
	
	/**
	 * Fixed bytes that calDirMsgSize adds on top of the source message length.
	 */
	private static final int M_DATA_HEADROOM = 1000;
	
	//service ids are unsigned 16-bit values
	private static final int MAX_SERVICE_ID = 65535;
	
	/**
	 * One stream's standby state during failover: its group id or -1, one of the STATE_ constants
	 * below, and the owning service id.
	 */
	class ItemData
	{
		ItemData(int group, int state, int service)
		{
			_group = group; 
			_state = state;
			_serviceId = service;
		}
		
		int _group;
		int _state;
		int _serviceId;
		
		static final int STATE_OK = 0;
		static final int STATE_SUSP_OPEN = 1;
		static final int STATE_SUSP_RECOVER = 2;
		static final int STATE_CLOSE = 3;
	}
}
