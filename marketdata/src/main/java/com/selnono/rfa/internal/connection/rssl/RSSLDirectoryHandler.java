/*
 * Keeps this connection's view of the directory domain. It sends the directory request and
 * rewrites each incoming directory map so that numeric service ids become connection-specific
 * service names. It then updates the per-service caches and item groups, and answers application
 * directory requests from that cache. processMsg is the entry point for network messages: it calls
 * remapServiceNamesToSvcIds, then processDiscoveryMsg, and then either sends cached refreshes to
 * deferred requests or fans the message out to them. _serviceIdMap and _serviceNameMap are updated
 * together by addServiceEntry, removeServiceEntry and the clearing methods. Requests held in
 * _handleMap are answered only after _discoveryPendingRefreshComplete turns false, and a timer
 * started by makeDiscoveryReq fails them if the directory stream stays silent.
 */
package com.selnono.rfa.internal.connection.rssl;

import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.rwf.RwfAttribInfoReadOnly;
import com.selnono.rfa.internal.rwf.RwfUtil;
import com.selnono.rfa.internal.session.EventSourceImpl;
import com.selnono.rfa.internal.session.msg.ConnectionStatusOpenReqMsg;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseAllReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseReqMsg;
import com.selnono.rfa.internal.session.omm.OMMItemEventMsg;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
import com.selnono.rfa.internal.session.omm.ServiceInfoCache;
import com.selnono.rfa.internal.session.ommc.OMMServiceStatusMsg;
import com.selnono.rfa.omm.OMMAttribInfo;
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
import com.selnono.rfa.omm.OMMState;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.rfa.res.ConnectionKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Bound to the single RSSLConnection passed at construction; it receives directory stream traffic
 * through processMsg and the response timeout through timerDispatch.
 */
public class RSSLDirectoryHandler implements RSSLOMMMsgClient, TimerClient
{
	// operational members
	RSSLConnection _connection;

	// caches
	RSSLServiceInfo[] _serviceIdMap; // serviceId -> serviceInfo
	/**
	 * Name-keyed companion to _serviceIdMap, which is an array indexed by service id;
	 * addServiceEntry and removeServiceEntry change both, so a service can be found by either key,
	 * and both are handed to _connection._transport after each processed service.
	 */
	private HashMap<String, RSSLServiceInfo> _serviceNameMap; // serviceName -> serviceInfo
	/**
	 * Application directory requests keyed by handle. Entries are added on register and removed on
	 * close, close-all, a final or completing response, timeout, or connection loss.
	 */
	HashMap<HandleInt, RSSLSimpleWLEntry> _handleMap;

	/**
	 * Stream id used for the outgoing directory request and the only non-zero stream that
	 * processMsg accepts; fanoutConnectionDownToServices sets it back to 2.
	 */
	int _discoveryStreamId = 2; 
	/**
	 * True from the sending of a directory request until a refresh with indication 4 set or a
	 * final message arrives; while true, new requests are only stored in _handleMap and answered
	 * later from processMsg.
	 */
	boolean _discoveryPendingRefreshComplete = true;
	/**
	 * Filter mask placed in the attrib info of the request built by makeDiscoveryReq; set to 63 at
	 * construction and not changed by this class.
	 */
	int _filter;
	/**
	 * Created lazily by makeDiscoveryReq, and only when the connection's item request timeout is
	 * not -1, so every timer method checks for null.
	 */
	TimerCmd _timer;

	// ctor
	public
	RSSLDirectoryHandler(RSSLConnection connection)
	{
		this._connection = connection;
		// Starts with 16 slots; addServiceEntry grows the array when a larger id arrives.
		this._serviceIdMap = new RSSLServiceInfo[16];
		this._serviceNameMap = new HashMap<String, RSSLServiceInfo>();
		this._handleMap = new HashMap<HandleInt, RSSLSimpleWLEntry>();
		this._filter = 63;
	} // public RSSLDirectoryHandler(RSSLConnection connection)


	/**
	 * Handles every message from the network directory stream. The original message is used for
	 * the stream id check, while the remapped copy, whose keys are service names, is what gets
	 * processed and fanned out. A message without data is passed on unchanged because there is no
	 * map to rewrite.
	 */
	@Override
	public void 
	processMsg(OMMMsg ommMsg)
	{
		OMMMsg dirMsg;
		if (ommMsg.getDataType() != OMMTypes.NO_DATA)
			dirMsg = remapServiceNamesToSvcIds(ommMsg);
		else
			dirMsg = ommMsg;

		int streamId = ((OMMMsgInt)ommMsg).getStreamId();
		// Only stream 0 or the discovery stream is accepted; any other stream id is logged and
		// dropped, after the remap has already run.
		if ((streamId != _discoveryStreamId) && (streamId != 0))
		{
			Logger.log(_connection.loggerInstance(), ConnectionKeys.RECEIVED_UNEXPECTED_DIR_MSG, Integer.toString(streamId));
			return;
		}

		// Any accepted message shows the directory stream has answered, so the response timer is
		// stopped before processing.
		deactivateResponseWait();

		// Read before processDiscoveryMsg because that call can clear the flag, and comparing
		// before and after tells the first complete refresh apart from later traffic. Example:
		// after connect the flag is true and a complete refresh clears it, so wasPendingRefresh is
		// true and deferred requests get cached refreshes; the next update finds both false and is
		// fanned out.
		boolean wasPendingRefresh = _discoveryPendingRefreshComplete;
		processDiscoveryMsg(dirMsg);

		// no further processing while the directory refresh is still incomplete
		if  (_discoveryPendingRefreshComplete)
			return;

		if (wasPendingRefresh)
		{
			// This is the initial Refresh after a connect and Directory Refresh Complete has been received.
			// Send Refresh to requests that were deferred waiting for Directory to complete.
			for (Iterator<RSSLSimpleWLEntry> iter = _handleMap.values().iterator(); iter.hasNext(); )
			{
				RSSLSimpleWLEntry se  = iter.next();
				// The iterator is passed in so that a request whose refresh is final is removed
				// through iter.remove rather than _handleMap.remove, which keeps this loop's
				// iteration valid.
				createRefreshForRequestFromCache(se._requestMsg, se, iter);
			}
		}
		else // We've already sent Refresh to pending requests.  Fan out to item requests with the received Update (or Refresh).
		{
			fanoutDiscoveryMsgToHandles(dirMsg);	// Fanout directory msg to item requests.
		}
	}

	/**
	 * Applies one remapped directory map to the service caches. A final message clears the pending
	 * flag and disconnects before anything else, and a message with no data is logged and ignored.
	 * Each map key is turned back into a network name to find its RSSLServiceInfo, and unknown
	 * services are skipped. Action 3 drops the service and pushes a closed status; other actions
	 * update the cache, may request dictionaries, and handle the state and group filters.
	 */
	private void
	processDiscoveryMsg(OMMMsg ommMsg)
	{
		int flags;
		byte action;

		if (ommMsg.isFinal())
		{
			_discoveryPendingRefreshComplete = false;
			_connection.disconnect(ConnectionKeys.DIRECTORY_CLOSED.format(ommMsg.getState().getText()));
			return;
		}

		// refresh complete
		if (ommMsg.getMsgType() == OMMMsg.MsgType.REFRESH_RESP && ommMsg.isSet(4))
		{
			// Cleared even when the payload turns out to be empty below, so a complete refresh
			// without data still releases deferred requests in processMsg.
			_discoveryPendingRefreshComplete = false;
		}
		
		if (ommMsg.getDataType() == OMMTypes.NO_DATA)
		{
			Logger.log(_connection.loggerInstance(), ConnectionKeys.INVALID_DIRECTORY_MESSAGE);
			return; 
		}

		for (Iterator<?> iter = ((OMMMap)ommMsg.getPayload()).iterator(); iter.hasNext(); )
		{
			OMMMapEntry e = (OMMMapEntry) iter.next();

			action = e.getAction();
			String serviceAlias = e.getKey().toString();
			// Keys were rewritten into connection service names by remapServiceNamesToSvcIds, so
			// getNetworkServiceName is needed to match the names stored in _serviceNameMap; names
			// not found there are skipped.
			RSSLServiceInfo serviceEntry = getServiceEntryFromAlias(serviceAlias);
			
			if (serviceEntry == null)
				continue;

			String serviceName = serviceEntry.name();

			if (action == 3)
			{
				// service deleted: drop it and fan out its closed status
				removeServiceEntry(serviceEntry.getServiceId());

				RSSLSubHandler subHandler = (RSSLSubHandler) _connection._subHandler;
				
				String reason = ConnectionKeys.SERVICE_DELETED.format(serviceAlias);
				// Connection-level listeners get a null filter list with service-up false. The
				// state built below (stream state 3, data state 2, code 12, with the reason text)
				// then goes to the sub handler twice: once for pending and waiting routes and once
				// through fanoutServiceStatus.
				_connection.fanoutServiceStatus(serviceAlias, serviceEntry.getServiceId(), (OMMFilterList) null, false);
				
				OMMState tmpState = _connection.getPool().acquireState();
				tmpState.setStreamState((byte) 3);
				tmpState.setDataState((byte) 2);
				tmpState.setCode((short) 12);
				tmpState.setText(reason);

				// notify routes still waiting on service that it is down
				subHandler.fanoutServiceStatusToPendingAndWaiting(serviceEntry, tmpState, false);
				subHandler.fanoutServiceStatus(serviceEntry, tmpState );
				continue;
			}
			OMMFilterList fl = (OMMFilterList) e.getData();

			// When the message has indication 8 set, the cache is wiped before the filter list is
			// applied, and the service id is saved and written back around clear() so the cache
			// keeps its id.
			if (ommMsg.isSet(8))
			{
				int servId = serviceEntry.cache().getServiceId();
				serviceEntry.cache().clear();
				serviceEntry.cache().setServiceID(servId);
			}

			// The cache is updated before the filter entries are walked, so the state and group
			// handlers and the later fanouts see the new values.
			serviceEntry.cache().updateCache(fl);
			
			String[] dictionaries = serviceEntry.cache().getDictionariesUsed();
			// If request has been received from Standby, should request dictionaries.
			if (dictionaries != null && _connection._transport.forStandby()) 
				dictionaryVersionUpdate(dictionaries, serviceName, serviceEntry);

			for (Iterator<?> filterIter = fl.iterator(); filterIter.hasNext(); )
			{
				OMMFilterEntry filterEntry = (OMMFilterEntry) filterIter.next();
				// Only filter ids 2 and 3 get extra handling here. Both must carry data type 133,
				// or a RuntimeException aborts the whole message and leaves later map entries
				// unprocessed.
				switch (filterEntry.getFilterId())
				{
					case 2:
						flags = filterEntry.getDataType();
						if (flags != 133)
							throw new RuntimeException(ConnectionKeys.RECEIVED_IMPROPERLY_ENCODED_DIR.format());
						OMMElementList el = (OMMElementList) filterEntry.getData();
						processDiscoveryState(serviceEntry, el);
						continue;

					case 3:
						flags = filterEntry.getDataType();
						if (flags != 133)
							throw new RuntimeException(ConnectionKeys.RECEIVED_IMPROPERLY_ENCODED_DIR.format());
						el = (OMMElementList) filterEntry.getData();
						processDiscoveryGroup(serviceEntry, el);
						continue;
				}
			}

			// After all filters, the connection fans out the service status with the current up
			// flag and the transport gets both service maps again; this runs once for each service
			// that was updated.
			_connection.fanoutServiceStatus(serviceAlias, serviceEntry.getServiceId(), fl, serviceEntry.isServiceUp());
			
			_connection._transport.setDirectoryData(_serviceIdMap, _serviceNameMap);
		}
	} // private void processDiscoveryMsg(OMMMsg ommMsg)

	/**
	 * Reads the state filter of one service. When ServiceState and AcceptingRequests are both
	 * present as valid unsigned ints and either is not 1, a status (stream state 3, data state 2,
	 * code 12) is sent to routes pending or waiting on the service; if either element is missing,
	 * nothing is sent. A Status element of type STATE is passed on unchanged.
	 */
	private void 
	processDiscoveryState(RSSLServiceInfo serviceEntry, OMMElementList el)
	{
		RSSLSubHandler subHandler = (RSSLSubHandler) _connection._subHandler;

		// Service Up/Down notification
		OMMElementEntry ee = el.find("ServiceState");
		if (ee != null && RwfUtil.isExtendedUIntValid(ee.getDataType()))
		{
			int serviceState = (int) ((OMMNumeric) ee.getData()).toLong();
			ee = el.find("AcceptingRequests");
			if (ee != null && RwfUtil.isExtendedUIntValid(ee.getDataType()))
			{
				int acceptingRequests = (int) ((OMMNumeric) ee.getData()).toLong();
				if (serviceState != 1 || acceptingRequests != 1)
				{
					OMMState tmpState = _connection.getPool().acquireState();
					tmpState.setStreamState((byte) 3);
					tmpState.setDataState((byte) 2);
					tmpState.setCode((short) 12);
					tmpState.setText(ConnectionKeys.SERVICE_ROUTE_NO_LONGER_AVAILABLE.format(serviceEntry.name()));

					subHandler.fanoutServiceStatusToPendingAndWaiting(serviceEntry, tmpState, true);
				}
			} 
			
		}

		// Status element
		ee = el.find("Status");
		if (ee != null)
		{
			if (ee.getDataType() == OMMTypes.STATE)
				subHandler.fanoutServiceStatus(serviceEntry, (OMMState)ee.getData());
		}
	} // private void processDiscoveryState(RSSLServiceInfo serviceEntry, OMMElementList el)

	/**
	 * Handles the group filter of one service. The element list is scanned once, keeping the last
	 * Group, MergedToGroup and Status seen, and each group buffer is resolved to the service's
	 * shared OMMItemGroup.
	 */
	private void 
	processDiscoveryGroup(RSSLServiceInfo serviceEntry, OMMElementList el)
	{
		RSSLSubHandler subHandler = (RSSLSubHandler) _connection._subHandler;

		OMMItemGroup itemGroup = null;
		OMMItemGroup mergedGroup = null;
		OMMState state = null;
		
		for (Iterator<?> iter = el.iterator(); iter.hasNext(); )
		{
			OMMElementEntry ee = (OMMElementEntry) iter.next();
			String name = ee.getName();
			if (name.equals("Group"))
			{
				byte[] bytes = ((OMMDataBuffer)ee.getData()).getBytes();
				// Remapping put the shared group's bytes into the message, and originalGroupBytes
				// cuts the trailing 4 to 8 bytes before the group is looked up again.
				bytes = originalGroupBytes(bytes, serviceEntry.getServiceId(), _connection.getConnectionId());
				itemGroup = serviceEntry.getSharedItemGroup(_connection, bytes);
			}
			else if (name.equals("MergedToGroup"))
			{
				byte[] bytes = ((OMMDataBuffer)ee.getData()).getBytes();
				bytes = originalGroupBytes(bytes, serviceEntry.getServiceId(), _connection.getConnectionId());
				mergedGroup = serviceEntry.getSharedItemGroup(_connection, bytes);
			}
			else if (name.equals("Status"))
			{
				state = (OMMState) ee.getData();
			}
		}
		
		if (mergedGroup != null) // we had a merged group -- notify everyone waiting on the first group that it is now merged
		{
			_connection.fanoutItemGroupDiscovery(serviceEntry.name(), itemGroup, mergedGroup);
			// Order matters here: listeners hear about the merge first, the sub handler merges
			// itemGroup into mergedGroup, any status then goes to the merged group, and only after
			// that is the old group dropped from the service's shared groups.
			subHandler.mergeGroups(serviceEntry, itemGroup, mergedGroup);
			if (state != null)
				subHandler.fanoutGroupStatus(serviceEntry, mergedGroup, state);
			serviceEntry.removeFromSharedItemGroups(itemGroup);
		}
		else if (state != null) // send group state changes to waiting item requests
		{
			subHandler.fanoutGroupStatus(serviceEntry, itemGroup, state);
		}
	} // private void processDiscoveryGroup(RSSLServiceInfo serviceEntry, OMMElementList el)
		
	/**
	 * Estimates the encoder buffer needed for the remapped copy. It adds 1000 bytes of slack, the
	 * original message length, the connection service name length of each entry whose name is
	 * known, and 9 bytes per Group or MergedToGroup element in a group filter whose action is not
	 * 3. Example: a 500-byte message with names of 10 and 12 characters and one Group element
	 * gives 1000 + 500 + 22 + 9 = 1531.
	 */
	private int
	calDirMsgSize(OMMMsg mapMsg)
	{
		int size = mapMsg.getBytes().length;
		int calcMsgSize = 1000;

		OMMElementEntry ee;
		OMMFilterEntry filterEntry;
		OMMMapEntry mapEntry;

		for (Iterator<?> iter = ((OMMMap)mapMsg.getPayload()).iterator(); iter.hasNext(); )
		{
			mapEntry = (OMMMapEntry) iter.next();

			int mapKey = (int)((OMMNumeric)mapEntry.getKey()).toLong();
			String routeName = null;
			
			// The name comes from the entry's own filter list first and falls back to the stored
			// name. Entries with action 3 try only the stored name, and entries with no name at
			// all add nothing.
			if (mapEntry.getAction() != 3)
				routeName = decodeServiceInfoName((OMMFilterList)mapEntry.getData());
			if (routeName == null)
				routeName = getServiceName(mapKey);
			if (routeName == null)
				continue;
			size += _connection.getConnectionServiceName(routeName).length();
			
			if (mapEntry.getAction() == 3) 
				continue;
			
			for (Iterator<?> filterIter = ((OMMFilterList)mapEntry.getData()).iterator(); filterIter.hasNext(); )
			{
				filterEntry = (OMMFilterEntry) filterIter.next();
				int id = filterEntry.getFilterId();

				if ((id == 3) && (filterEntry.getAction() != 3))
				{
					// reserve extra space for each remapped group id
					for (Iterator<?> elIt = ((OMMElementList)filterEntry.getData()).iterator(); elIt.hasNext(); /**/)
					{
						ee = (OMMElementEntry) elIt.next();
						if (ee.getName().equals("Group") || ee.getName().equals("MergedToGroup"))
						{
							calcMsgSize += 9;
						}
					}
				}
			}
		}

		calcMsgSize += size;
		return calcMsgSize;
	} // private int calDirMsgSize(OMMMsg mapMsg)
		

	/**
	 * Builds a copy of a directory map message in which each numeric service key becomes the
	 * connection service name, the Name element carries that name, and Group or MergedToGroup
	 * buffers become the bytes of the service's shared item group. Header fields are copied only
	 * when the source has them. Ids seen for the first time are registered with addServiceEntry,
	 * so this method also fills the service maps. Non-map messages are returned unchanged.
	 */
	OMMMsg
	remapServiceNamesToSvcIds(OMMMsg mapMsg)
	{
		OMMMsg map  = null;
		OMMEncoder encoder = null;

		if ( mapMsg.getDataType() != OMMTypes.MAP )
		{
			return mapMsg;
		}

		OMMPool pool = _connection.getPool();
		map = pool.acquireMsg();

		encoder = pool.acquireEncoder();

		int size = calDirMsgSize(mapMsg);

		encoder.initialize((short) 270, size);

		map.setMsgType(mapMsg.getMsgType());
		map.setMsgModelType(mapMsg.getMsgModelType());
		map.setIndicationFlags(((OMMMsgInt)mapMsg).indicationFlags());
		if (mapMsg.has(1024))
			map.setRespTypeNum(mapMsg.getRespTypeNum());
		if (mapMsg.has(64))
			map.setState(mapMsg.getState());
		if (mapMsg.has(256))
			map.setSeqNum(mapMsg.getSeqNum());
		if (mapMsg.has(2048))
			map.setSecondarySeqNum(mapMsg.getSecondarySeqNum());
		if (mapMsg.has(512))
			map.setConflationInfo(mapMsg.getConflationCount(), mapMsg.getConflationTime());

		if (mapMsg.has(4))
		{
			RwfAttribInfoReadOnly mapAttribInfo = (RwfAttribInfoReadOnly) mapMsg.getAttribInfo();
			if ( mapAttribInfo.has(64) || mapAttribInfo.has(1) )
			{
				mapAttribInfo.unsetServiceName();
			}

			map.setAttribInfo(mapAttribInfo);
			encoder.encodeMsgInit(map, mapMsg.getAttribInfo().getAttribType(), mapMsg.getDataType());
		}
		else 
			encoder.encodeMsgInit(map, (short) 128, mapMsg.getDataType());

		OMMMap mimpl;
		OMMMapEntry ee;
		OMMFilterEntry filterEntry;
		OMMFilterList fl;
		OMMElementEntry e;
		OMMElementList el;

		mimpl = (OMMMap)mapMsg.getPayload();
		// The key type is 17, the same type passed to encodeString below, so keys are written as
		// names rather than the original numeric ids.
		encoder.encodeMapInit((mimpl.has(8) ? 8 : 0),
				(short) 17, mimpl.getDataType(), mimpl.getTotalCountHint(), (short) 0);
		
		for (Iterator<?> iter = mimpl.iterator(); iter.hasNext(); )
		{
			ee = (OMMMapEntry) iter.next();
			long svcKey = ((OMMNumeric)ee.getKey()).toLong();
			// service ids are unsigned 16-bit values on the wire
			if (svcKey < 0 || svcKey > 0xFFFF)
				continue;
			int svcId = (int) svcKey;

			String svcName = null;
			// For action 2, an unknown id is registered from its Name element. For a known id, the
			// incoming name is compared with the network form of the stored name, and a mismatch
			// logs and skips the entry, so a known id is not renamed here.
			if (ee.getAction() == 2)
			{
				if (!serviceIdMapcontainsKey(svcId))
				{
					svcName = decodeServiceInfoName((OMMFilterList)ee.getData());
					addServiceEntry(svcId, svcName);
				}
				else
				{
					svcName = getServiceName(svcId);
					String compSvcName = _connection.getNetworkServiceName(svcName);
					svcName = decodeServiceInfoName((OMMFilterList)ee.getData());
					if ((svcName != null) && (!compSvcName.equals(svcName)))
					{
						String[] strings = new String[2];
						strings[0] = svcName;
						strings[1] = Integer.toString(svcId);
						Logger.log(_connection.loggerInstance(), ConnectionKeys.SOURCE_MAP_ENTRY_SKIPPED_CHANGE, strings);
						continue;
					}
				}
			} // if (ee.getAction() == 2)
			else if (ee.getAction() == 1)
			{
				// For action 1, the service is registered first if its id is unknown, and then the
				// same name comparison applies; after a fresh registration the comparison is made
				// against the name just decoded.
				svcName = getServiceName(svcId);
				if (svcName == null)
				{
					svcName = decodeServiceInfoName((OMMFilterList)ee.getData());
					addServiceEntry(svcId, svcName);
					svcName = getServiceName(svcId);
				}

				String compSvcName = _connection.getNetworkServiceName(svcName);
				svcName = decodeServiceInfoName((OMMFilterList)ee.getData());
				if ((svcName != null) && (!compSvcName.equals(svcName)))
				{
					String[] strings = new String[2];
					strings[0] = svcName;
					strings[1] = Integer.toString(svcId);
					Logger.log(_connection.loggerInstance(), ConnectionKeys.SOURCE_MAP_ENTRY_SKIPPED_CHANGE, strings);
					continue;
				}
			}

			// For other actions, or when the entry carries no Name element, the stored name is
			// used; an id without a stored name is left out of the copy.
			if (svcName == null) 
			{
				svcName = getServiceName(svcId);
			}
			
			if (svcName == null) 
				continue;
			
			// The outgoing key is the connection-specific form of the name, which
			// processDiscoveryMsg turns back with getNetworkServiceName.
			svcName = _connection.getConnectionServiceName(svcName);
			encoder.encodeMapEntryInit(RwfUtil.getFlags(ee), ee.getAction(), ee.getPermissionData() );
			encoder.encodeString(svcName, (short) 17);
			
			// Entries with action 3 are written with their key only; no filter list follows them.
			if (ee.getAction() == 3) 
				continue;

			fl = (OMMFilterList) ee.getData();
			encoder.encodeFilterListInit((fl.has(2) ? 2 : 0), fl.getDataType(), 
							fl.getTotalCountHint());

			for ( Iterator<?> iter2 = fl.iterator(); iter2.hasNext(); )
			{
				filterEntry = (OMMFilterEntry) iter2.next();

				int filter = filterEntry.getFilterId();

				int flags2 = 0;
				if (filterEntry.has(2))
					flags2 = 2;

				switch (filter)
				{
					// Filter 1 is re-encoded element by element so that its Name element carries
					// the remapped service name.
					case 1:
						encoder.encodeFilterEntryInit(flags2, filterEntry.getAction(), filterEntry.getFilterId(), filterEntry.getDataType(), null);
						if (filterEntry.getAction() != 3)
						{
							el = (OMMElementList) filterEntry.getData();
							encoder.encodeElementListInit(8, (short) 0, (short) 0);

							for (Iterator<?> iter3 = el.iterator(); iter3.hasNext(); )
							{
								e = (OMMElementEntry)  iter3.next();
								encoder.encodeElementEntryInit(e.getName(), e.getDataType());
								if ( e.getName().equals("Name") )
								{
									encoder.encodeString(svcName, e.getDataType());
								}
								else
								{
									encoder.encodeData(e.getData());
								}
							}
							encoder.encodeAggregateComplete();
						} // if (filterEntry.getAction() != 3)
						break;

					// Filter 3 is re-encoded so that group buffers can be swapped for shared group
					// bytes. The lookup goes through getServiceInfo(svcId), which relies on the id
					// having been registered earlier in this loop or in an earlier message.
					case 3:
						encoder.encodeFilterEntryInit(flags2, filterEntry.getAction(), filterEntry.getFilterId(), filterEntry.getDataType(), null);

						if (filterEntry.getAction() != 3)
						{
							el = (OMMElementList) filterEntry.getData();
							encoder.encodeElementListInit(8, (short) 0, (short) 0);

							for (Iterator<?> iter3 = el.iterator(); iter3.hasNext(); )
							{
								e = (OMMElementEntry)  iter3.next();
								encoder.encodeElementEntryInit(e.getName(), e.getDataType());
								if (e.getName().equals("Group") || e.getName().equals("MergedToGroup") )
								{
									byte[] bytes = ((OMMDataBuffer)e.getData()).getBytes();
									bytes = getServiceInfo(svcId).getSharedItemGroup(_connection, bytes).getBytes();
									encoder.encodeBytes(bytes);
								}
								else
								{
									encoder.encodeData(e.getData());
								}
							}
							encoder.encodeAggregateComplete();
						}
						break;

					// All other filters are copied as they are, and entries with action 3 get no
					// data.
					default:
						encoder.encodeFilterEntryInit(flags2, filterEntry.getAction(), filterEntry.getFilterId(), filterEntry.getDataType(), null);
						if (filterEntry.getAction() != 3)
						{
							encoder.encodeData(filterEntry.getData());
						}
						break;
				} // switch..
			} // for ( ; iter2.hasNext(); ) (filters)
			encoder.encodeAggregateComplete();

		} // for ( ; iter.hasNext(); ) (map) 

		encoder.encodeAggregateComplete();
		pool.releaseMsg(map);
		OMMMsg tmp = (OMMMsg) encoder.acquireEncodedObject();
		pool.releaseEncoder(encoder);

		return tmp;
	} // remapServiceNamesToSvcIds()
	
	
	/**
	 * Returns 0 when the name is not in _serviceNameMap.
	 */
	public int
	getServiceId(String name)
	{
		RSSLServiceInfo info = _serviceNameMap.get(name);
		if (info == null) return 0;

		return info.getServiceId();
	}

	public String
	getServiceName(int id)
	{
		RSSLServiceInfo info = this.getServiceInfo(id);
		if (info == null) return null;

		return info.name();
	} // public String getServiceName(int id)
		
	/**
	 * Ids outside the array are ignored, and the name entry is removed only if the slot was
	 * occupied.
	 */
	private void
	removeServiceEntry(int id)
	{
		if (id < 0 || id >= this._serviceIdMap.length)
			return;

		RSSLServiceInfo info = this._serviceIdMap[id];
		this._serviceIdMap[id] = null;

		if (info == null) return;

		_serviceNameMap.remove(info.name());
	}
	
	/**
	 * Overwrites any entry already stored for the same id or name. When the id is beyond the
	 * array, the array grows to id * 2 slots and old entries keep their positions; for example, id
	 * 20 with 16 slots gives 40.
	 */
	private void
	addServiceEntry(int id, String name)
	{
		RSSLServiceInfo info = new RSSLServiceInfo(name, id);

		if (id >= _serviceIdMap.length)
		{
			RSSLServiceInfo[] newInfo = new RSSLServiceInfo[id * 2];
			for (int i = 0; i < _serviceIdMap.length; i++)
				newInfo[i] = _serviceIdMap[i];
			_serviceIdMap = newInfo;
		}
		_serviceIdMap[id] = info;

		_serviceNameMap.put(name, info);
	}
	
	/**
	 * Returns the text of the first element named Name inside a filter with id 1, or null when no
	 * such filter or element exists; callers use null to fall back to the stored name.
	 */
	String 
	decodeServiceInfoName(OMMFilterList fl)
	{
		OMMFilterEntry fe;
		OMMElementEntry el;

		for (Iterator<?> iter = fl.iterator(); iter.hasNext(); )
		{
			fe = (OMMFilterEntry)  iter.next(); 
			if (fe.getFilterId() == 1)
			{
				// search for element Name
				OMMElementList eList = (OMMElementList) fe.getData();
				for (Iterator<?> it = eList.iterator(); it.hasNext(); )
				{
					el = (OMMElementEntry) it.next();
					if (el.getName().equals("Name"))
						return el.getData().toString();
				}
			}
		}
		return null;
	} // String decodeServiceInfoName(OMMFilterList fl)
	
	/**
	 * Stops the timer and empties the request map and both service maps without sending any
	 * status; fanoutConnectionDownToServices is the variant that notifies first.
	 */
	void 
	cleanup()
	{
		if ((_timer != null) && (_timer.isActive()))
		{
			_timer.cancel();			
		}
		_timer = null;
		
		_handleMap.clear();
		
		for (int i = 0; i < _serviceIdMap.length; i++)
			_serviceIdMap[i] = null;
		_serviceNameMap.clear();
	}

	public void
	dumpCache()
	{
		for (int i = 0; i < _serviceIdMap.length; i++)
			if (_serviceIdMap[i] != null)
				_serviceIdMap[i].cache().dumpServiceEntry();
	}

	public String
	serviceName(OMMSubReqMsg subReq)
	{
		return null;
	}

	/**
	 * Sends the directory request on _discoveryStreamId. The timer is created once and re-armed on
	 * each call. All request fields are written into the connection's shared RSSLMsgInfo before
	 * sendOpenMsg(null), and the attrib info goes back to the single-thread pool only after the
	 * send. The pending flag is set at the end, so later requests wait for the new refresh.
	 */
	public void
	makeDiscoveryReq()
	{
		if ( _timer == null && _connection.getItemRequestTimeout() != -1 )
		{
			_timer = _connection.mainLoop().createTimerCmd(this);
			_timer.setOffset(_connection.getItemRequestTimeout());
		}
		
		activateResponseWait();

		OMMAttribInfo attribInfo = _connection.getSingleThreadPool().acquireAttribInfo(); 
		attribInfo.setFilter(_filter);

		RSSLMsgInfo msgInfo = _connection.getMsgInfo();

		msgInfo.setStreamId(_discoveryStreamId);
		msgInfo.setMsgType(4);
		msgInfo.setMsgModelType(4);
		msgInfo.setServiceName(null);

		msgInfo.setIndicationFlags(1024);
		msgInfo.setAttribInfo(attribInfo);
		msgInfo.setPriority(null);
		msgInfo.setPayloadDataType(0);
		msgInfo.setPayloadData(null);

		_connection.sendOpenMsg(null);

		_connection.getSingleThreadPool().releaseAttribInfo(attribInfo);
	
		_discoveryPendingRefreshComplete = true;
	}

	/**
	 * Converts the alias to its network name before the lookup, because names are stored in that
	 * form.
	 */
	public RSSLServiceInfo 
	getServiceEntryFromAlias(String serviceAlias)
	{
		String myServiceName = _connection.getNetworkServiceName(serviceAlias);
		return getServiceEntry(myServiceName);
	}
	
	public RSSLServiceInfo 
	getServiceEntry(String serviceName)
	{
		return _serviceNameMap.get(serviceName);
	}
	
	public RSSLServiceInfo
	getServiceEntry(int serviceId)
	{
		return getServiceInfo(serviceId);
	}
	
	/**
	 * serviceID must be registered; otherwise getServiceEntry returns null and the call fails.
	 */
	public OMMItemGroup
	getSharedItemGroup(int serviceID, byte[] groupBytes)
	{
		return getServiceEntry(serviceID).getSharedItemGroup(_connection, groupBytes);
	}
	
	/**
	 * Returns the live map rather than a copy, so callers see and can change the handler's own
	 * state.
	 */
	public HashMap<String, RSSLServiceInfo> 
	getServiceNameMap()
	{
		return _serviceNameMap;
	}
	
	public RSSLServiceInfo[] 
	getServiceIdMap()
	{
		return _serviceIdMap;
	}
	
	/**
	 * Reports connection loss in three steps and then resets. Each connection-status requester in
	 * streamInfos gets one OMMServiceStatusMsg per known service. Directory requesters get one
	 * built update in which every service has ServiceState 0, AcceptingRequests 0 and a status
	 * carrying the reason. Every entry in the sub handler's watchlist then gets a status message.
	 * Finally the maps are emptied, the stream id and pending flag are reset, and the timer is
	 * stopped.
	 */
	public void 
	fanoutConnectionDownToServices(Map<?, ?> streamInfos, String reason)
	{
		// send down status notification to all connection status item requesters first
		RSSLServiceInfo tmp;
		ConnectionStatusOpenReqMsg openMsg;
		OMMServiceStatusMsg statusMsg;
		for (Iterator<RSSLServiceInfo> iter2 = _serviceNameMap.values().iterator(); iter2.hasNext(); )
		{
			tmp = iter2.next();
			for (Iterator<?> iter = streamInfos.values().iterator(); iter.hasNext(); )
			{
				openMsg = (ConnectionStatusOpenReqMsg) iter.next();
				statusMsg = new OMMServiceStatusMsg(openMsg, _connection, tmp.name(), tmp.getServiceId(), reason, false, false);
				_connection.dispatch(statusMsg);
			}
		}
		
		// fanout down status for item requests
		if (_handleMap.size() > 0)
		{
			OMMEncoder encoder = _connection.getPool().acquireEncoder();
			// The filter list is encoded once and reused for every service entry. Its buffer is
			// reason.length() + 200 bytes, and the map buffer multiplies that by the number of
			// services; for example, a 40-character reason and 3 services give 240 and 720 bytes.
			encoder.initialize((short) 135, reason.length() + 200);
	        encoder.encodeFilterListInit(0, (short) 133, 0);

	        // serviceState
	        encoder.encodeFilterEntryInit(0, (byte) 2, 2, (short) 133, null);
	        encoder.encodeElementListInit(8, (short)0, (short)0);
	        encoder.encodeElementEntryInit("ServiceState", (short) 4);
	        encoder.encodeUInt(0L);
	        encoder.encodeElementEntryInit("AcceptingRequests", (short) 4);
	        encoder.encodeUInt(0L);
	        encoder.encodeElementEntryInit("Status", (short) 13);
	        encoder.encodeState((byte) 3, (byte) 2, (short) 12, reason);
	        encoder.encodeAggregateComplete();
	        encoder.encodeAggregateComplete();

	        OMMFilterList fl = (OMMFilterList) encoder.getEncodedObject();

	        OMMMsg mapMsg = _connection.getPool().acquireMsg();
	        mapMsg.setMsgType((byte) 8);
	        mapMsg.setMsgModelType((short) 4);

	        OMMEncoder mapEncoder = _connection.getPool().acquireEncoder();
	        mapEncoder.initialize((short) 270, (reason.length() + 200)*_serviceNameMap.size());
	        mapEncoder.encodeMsgInit(mapMsg, (short) 128, (short) 137);
	        mapEncoder.encodeMapInit(0, (short) 17, (short) 135, 0, (short) 0);

	        // Keys are the stored network names turned into connection service names, the same
	        // form that the remapped directory uses.
	        for (Iterator<String> svcConnIter = _serviceNameMap.keySet().iterator(); svcConnIter.hasNext(); )
	        {
	    		mapEncoder.encodeMapEntryInit(0, (byte) 1, null);
	    		String str = svcConnIter.next();
	    		str = _connection.getConnectionServiceName(str);
	    		mapEncoder.encodeString(str, (short) 17); 
	    		mapEncoder.encodeData(fl);
	        }

	        mapEncoder.encodeAggregateComplete();               
	        OMMMsg msg = (OMMMsg) mapEncoder.getEncodedObject();
	        
	        RSSLSimpleWLEntry se;
	        OMMSubReqMsg req;
	        for (Iterator<?> iter = this._handleMap.values().iterator(); iter.hasNext(); )
	        {
	            se = (RSSLSimpleWLEntry) iter.next();

	            req = se._requestMsg;
	            // The same encoded message is dispatched to every directory requester. Entries are
	            // not removed here but all at once by the _handleMap.clear() below.
	            OMMItemEventMsg oiem = _connection.acquireOMMItemEventMsgForRwfMsgImpl(req, false, msg);
	            _connection.dispatch(oiem);        
	        }
	        
	        _connection.getPool().releaseMsg(mapMsg);
	        _connection.getPool().releaseEncoder(mapEncoder);
			_connection.getPool().releaseEncoder(encoder);
		}
		
		Iterator<?> iter = _connection._subHandler.watchlist().iterator();
		while (iter.hasNext()) 
		{
			RSSLWLEntry entry = (RSSLWLEntry) iter.next();
			
			// Each watchlist entry gets its own pool message with stream state 3, data state 2,
			// code 12 and the reason, released right after dispatch.
			OMMMsg msg = _connection.getPool().acquireMsg();
			msg.setMsgType((byte) 7);
			msg.setMsgModelType(entry.getMMT());
			
			msg.setState((byte) 3, (byte) 2, (short) 12, reason);
			msg.setAttribInfo(entry.getAttribInfo());
			OpenReqMsg reqMsg = entry.requestMsg();
			OMMItemEventMsg eventMsg = _connection.acquireOMMItemEventMsgForRwfMsgImpl(reqMsg, msg.isFinal(), msg);

			// marks the status as generated locally rather than forwarded from the network
			eventMsg.setIsFanoutStatus(true);
			
			_connection.dispatch(eventMsg);
			_connection.getPool().releaseMsg(msg);			
		}
				
		// Clearing waits until both fanouts have finished, because they iterate _handleMap and
		// _serviceNameMap.
		_handleMap.clear();
		
		for (int i = 0; i < _serviceIdMap.length; i++)
			_serviceIdMap[i] = null;
		_serviceNameMap.clear();

		this._discoveryStreamId = 2;
		this._discoveryPendingRefreshComplete = true;
		
		deactivateResponseWait();
	} // public void fanoutConnectionDownToServices(Map<?, ?> streamInfos, String reason)

	/**
	 * Sends the current status of each known service to a single connection-status requester, with
	 * one OMMServiceStatusMsg per service.
	 */
	public void
	fanoutServiceStatus(ConnectionStatusOpenReqMsg connStatusReq)
	{
		for (Iterator<RSSLServiceInfo> iter2 = _serviceNameMap.values().iterator(); iter2.hasNext(); )
		{
			RSSLServiceInfo tmp = iter2.next();
			OMMServiceStatusMsg statusMsg = new OMMServiceStatusMsg(connStatusReq, _connection, tmp);
			_connection.dispatch(statusMsg);	
		}
	}
	
	/**
	 * Returns a copy of groupBytes without its last uintSize bytes. uintSize is 4, plus 2 when
	 * serviceId is outside the short range and 2 more when connId is. Example: 12 bytes with
	 * serviceId 100 and connId 5 keep 8 bytes, while serviceId 40000 raises uintSize to 6 and
	 * keeps 6. The input must be at least uintSize bytes long.
	 */
	private byte[]
	originalGroupBytes(byte[] groupBytes, int serviceId, int connId)
	{
		int uintSize = 4;
		if ((serviceId > Short.MAX_VALUE) || (serviceId < Short.MIN_VALUE))
			uintSize += 2;
		if ((connId > Short.MAX_VALUE) || (connId < Short.MIN_VALUE))
			uintSize += 2;

		byte[] tmpBytes = new byte[groupBytes.length - uintSize];
		System.arraycopy(groupBytes, 0, tmpBytes, 0, tmpBytes.length);	
		return tmpBytes;
	}
	
	/**
	 * Lists registered services in id order as the name followed by "-[id]" and a newline; for
	 * example, a service A at id 5 yields "A-[5]\n".
	 */
	public String[]
	getServiceNameIDMap()
	{
		ArrayList<String> mapElements = new ArrayList<String>();
		String tmp = null;
		StringBuilder tmpsb = new StringBuilder(30);
		RSSLServiceInfo ser;
		
		for (int i = 0; i < _serviceIdMap.length; i++)
		{
			ser = _serviceIdMap[i];
			if (ser != null) {
				tmpsb.append(ser.name());
				tmpsb.append("-[");
				tmpsb.append(i);
				tmpsb.append("]\n");
				tmp = tmpsb.toString();
				mapElements.add(tmp);
				tmpsb.setLength(0);
			}
		}
		
		String[] svcNamesIDs = new String[0];
		return mapElements.toArray(svcNamesIDs);
	}
	
	public int
	getItemOpenCount()
	{
		// Counts the handles plus one while the connection is up, so a connected handler with no
		// requests reports 1.
		return (this._connection.isConnected() ? (this._handleMap.size() + 1) : this._handleMap.size() );
	}
	
	public int
	getItemHandleCount()
	{
		return (this._connection.isConnected() ? (this._handleMap.size() + 1) : this._handleMap.size() );
	}
	
	/**
	 * Removes the handle's entry and closes it; unknown handles are ignored.
	 */
	public void
	processSubCloseReqMsg(SubCloseReqMsg m)
	{
		Handle h = m.getHandle();
		RSSLSimpleWLEntry e = _handleMap.remove(h);
		if (e != null)
			e.close();
	}
	
	/**
	 * Closes every request opened through the same event source, compared by identity. The keys
	 * are copied into a new list first so that _handleMap.remove inside the loop cannot break the
	 * iteration, and the map itself serves as the lock.
	 */
	public void
	processSubCloseAllReqMsg(SubCloseAllReqMsg m)
	{
		EventSourceImpl eventSrc = (EventSourceImpl) m.getEventSource();
		if (eventSrc == null)
			return;

		synchronized (this._handleMap)
		{
			RSSLSimpleWLEntry entry = null;
			HandleInt hint = null;
			for ( Iterator<?> iter = (new ArrayList<HandleInt>(this._handleMap.keySet())).iterator(); iter.hasNext(); )
			{
				hint = (HandleInt) iter.next();
				if (hint.getEventSource() == eventSrc)
				{
					if ((entry  =_handleMap.remove(hint)) == null)
						continue;
					
					if (this._connection.getTraceItemMessages())
						Logger.log(_connection.loggerInstance(), ConnectionKeys.SUBCLOSEALL_CLOSING_ITEM, 
								(RDMMsgTypes.toString(entry._mmt) + "- streamId "
										+ entry._streamId));
					
					entry.close();
				}
			}
		} // synchronized (this._handleMap)
	} // public void processSubCloseAllReqMsg(SubCloseAllReqMsg m)
	
	void
	sendClose(RSSLSimpleWLEntry e)
	{
		// Closes the request's stream on the connection, using the request's model type.
		_connection.sendCloseReqMsg(e._streamId, e._mmt);
	} 
	
	/**
	 * Registers a new directory request or applies a reissue to an existing one. A reissue without
	 * the 0x400 indication flag is ignored, and one for an unknown handle is logged. New entries
	 * record _discoveryStreamId. If the directory is already complete, the request is answered at
	 * once from the cache; otherwise processMsg answers it when the refresh completes.
	 */
	public void 
	processOpenReqMsg(RequestMessage ommReq)
	{
		RSSLSimpleWLEntry e;
		OMMSubReqMsg ommSubReq = (OMMSubReqMsg)ommReq;

		if (ommSubReq.getMessageType() == Message.OMM_SUB_REGISTER_REQ_MSG)
		{
			e = new RSSLSimpleWLEntry(ommSubReq, _discoveryStreamId);
			_handleMap.put(ommSubReq.getHandle(), e);
		}
		else 
		{
			if ((ommSubReq.getIndicationFlags() & 0x400) == 0)
			{
				return;
			}
			
			e = _handleMap.get(ommSubReq.getHandle());
			if (e == null)
			{
				Logger.log(_connection.loggerInstance(), ConnectionKeys.SUBSCRIPTION_REISSUE_FAILURE);
				return;
			}
			e.applyReissueMsg(ommSubReq);
		}
		
		if (!_discoveryPendingRefreshComplete)
		{
			// This is a new request or a re-issue for which we have the directory cached locally.  Create refresh.
			createRefreshForRequestFromCache(ommReq, e, null);
		}
	} // public void processOpenReqMsg(RequestMessage ommReq)

	/**
	 * Encodes a full directory refresh for one request from the service caches, limited to the
	 * filter mask in the request's attrib info. The buffer is 3000 bytes per service plus 3000;
	 * for example, 4 services give 15000. Requests with indication 0x200 get flags 516 and stream
	 * state 2, while others get flags 4 and stream state 1. A final result removes the entry
	 * before dispatch, through iter when one is given. Returns whether the entry was removed.
	 */
	private boolean 
	createRefreshForRequestFromCache(RequestMessage ommReq, RSSLSimpleWLEntry e, Iterator<RSSLSimpleWLEntry> iter)
	{
		boolean removedEntry = false;

		boolean isNonStreamingReq = (e._requestMsg.getIndicationFlags() & 0x200) != 0;

		OMMPool pool = _connection.getPool();
		OMMEncoder encoder = pool.acquireEncoder();
		int size = 3000 * (_serviceNameMap.size() + 1);
		encoder.initialize((short) 270, size);

		OMMMsg respMsg = pool.acquireMsg();
		respMsg.setMsgType((byte) 6);
		respMsg.setMsgModelType((short) 4);
		respMsg.setRespTypeNum((short) 0);
		respMsg.setAttribInfo(e._requestMsg.getAttribInfo());
		if (isNonStreamingReq)
		{
			respMsg.setIndicationFlags(516);
			respMsg.setState((byte) 2, (byte) 1, (short) 0, "");
		}
		else
		{
			respMsg.setIndicationFlags(4);
			respMsg.setState((byte) 1, (byte) 1, (short) 0, "");
		}
		respMsg.setAssociatedMetaInfo(_connection.getRwfMajorVersion(), _connection.getRwfMinorVersion());
		encoder.encodeMsgInit(respMsg, (short) 128, (short) 137);
		pool.releaseMsg(respMsg);
		
		int filterFlags = e._requestMsg.getAttribInfo().getFilter();

		encoder.encodeMapInit(8, (short) 17, (short) 135, _serviceNameMap.size(), (short) 0);
		for (Iterator<RSSLServiceInfo> iter2 = _serviceNameMap.values().iterator(); iter2.hasNext(); )
		{
			encoder.encodeMapEntryInit(0, (byte) 2, null);
			ServiceInfoCache svcCache = iter2.next().cache();
			// Keys come from each cache's own name, and its filter list is written by
			// encodeFilterListInMsg with the request's filterFlags.
			encoder.encodeString(svcCache.name(), (short) 17); 
			svcCache.encodeFilterListInMsg(encoder, filterFlags);
		}
		encoder.encodeAggregateComplete();

		OMMMsg encodedMsg = (OMMMsg) encoder.acquireEncodedObject();

		boolean done = encodedMsg.isFinal();
		OMMSubReqMsg req = e._requestMsg; 
		OMMItemEventMsg itemEvent = OMMItemEventMsg.createOMMItemEventMsg(null, req, done, encodedMsg, true);

		if (done) 
		{
			if (iter == null)
				_handleMap.remove(req.getHandle());
			else 
				iter.remove();
			removedEntry = true;
		}
		_connection.dispatch(itemEvent);
		pool.releaseEncoder(encoder);

		return (removedEntry);
	} // private boolean createRefreshForRequestFromCache(RequestMessage ommReq , RSSLSimpleWLEntry e, Iterator<RSSLSimpleWLEntry> iter)
	
	
	/**
	 * Forwards a directory message to each stored request, re-encoded with that request's attrib
	 * info. For map payloads the map is rebuilt entry by entry, and each filter list is trimmed to
	 * the request's filter mask by encodeFilteredFilterList; other payloads keep only the header.
	 * One encoder is shared and reinitialized for each request with the message size plus 100
	 * bytes.
	 */
	private void 
	fanoutDiscoveryMsgToHandles(OMMMsg mapMsg)
	{
		RSSLSimpleWLEntry wle;
		OMMMap mimpl;
		OMMFilterList fl;

		OMMEncoder encoder;
		OMMAttribInfo attribInfo;
		OMMPool pool = _connection.getPool();
		encoder = pool.acquireEncoder();


		for (Iterator<RSSLSimpleWLEntry> iter = _handleMap.values().iterator(); iter.hasNext(); )
		{
			wle = iter.next();

			attribInfo = wle._requestMsg.getAttribInfo();

			encoder.initialize((short) 270, mapMsg.getBytes().length + 100);

			OMMMsg rsp = pool.acquireMsg();
			rsp.initFrom(mapMsg);
			rsp.setAttribInfo(attribInfo);
			
			if (mapMsg.getDataType() == OMMTypes.MAP)
			{
				encoder.encodeMsgInit(rsp, (short) 128, (short) 137);
				pool.releaseMsg(rsp);

				int filter = attribInfo.getFilter();

				encoder.encodeMapInit(8, (short) 17, (short) 135, _serviceNameMap.size(), (short) 0);

				mimpl = (OMMMap)mapMsg.getPayload();
				for (Iterator<?> iter2 = mimpl.iterator(); iter2.hasNext(); )
				{
					OMMMapEntry me = (OMMMapEntry) iter2.next();
					encoder.encodeMapEntryInit(0, me.getAction(), null);

					// Keys are already the connection service names written by
					// remapServiceNamesToSvcIds, so they are copied as strings.
					String serviceName = me.getKey().toString();
					encoder.encodeString(serviceName, (short) 17); 
					if ((me.getDataType() != OMMTypes.NO_DATA) && (me.getAction() != 3))
					{
						fl = (OMMFilterList) me.getData();
						encodeFilteredFilterList(encoder, filter, serviceName, me, fl);
					}
				}

				// State 262, the state in which encodeFilteredFilterList starts a map entry, is
				// closed here with encodeAggregateComplete; state 135 sends nothing to this
				// request and moves to the next one.
				if (encoder.getEncoderState() == 262)
				{
					encoder.encodeAggregateComplete();           
				}
				else if (encoder.getEncoderState() == 135)
				{
					continue;
				}
			}
			else
			{
				encoder.encodeMsgInit(rsp, (short) 128, (short) 128);
				pool.releaseMsg(rsp);
			}
				
			// Nothing is sent while the encoder is still in state 137, the state in which
			// encodeFilteredFilterList would open a map.
			if (encoder.getEncoderState() != 137)
			{
				OMMMsg encodedMsg = (OMMMsg) encoder.acquireEncodedObject();
				boolean done = encodedMsg.isFinal();
				OMMSubReqMsg req = wle._requestMsg;
				OMMItemEventMsg itemEvent = OMMItemEventMsg.createOMMItemEventMsg(null, req, done, encodedMsg, true);
				
				// The request leaves _handleMap when the message is final, or when the request has
				// indication 0x200 and the message has indication 4 set; removal goes through iter
				// so the loop stays valid.
				if ( (done) || ((req.getIndicationFlags() & 0x200) != 0  && encodedMsg.isSet(4)) ) 
				{
					iter.remove();
				}
				_connection.dispatch(itemEvent);
			}

		} // for (Iterator<RSSLSimpleWLEntry> iter = _handleMap.values().iterator(); iter.hasNext(); )
		pool.releaseEncoder(encoder);
	} // private void fanoutDiscoveryMsgToHandles(OMMMsg mapMsg)
	
	/**
	 * Writes only the filter entries whose id maps to a flag set in filterFlags. It opens the map,
	 * map entry and filter list lazily according to the encoder state, so nothing is opened when
	 * no filter matches. A filter list left open is closed at the end when the state is 259.
	 * Returns the number of filter entries written.
	 */
	private int
	encodeFilteredFilterList(OMMEncoder encoder, int filterFlags, String serviceName, OMMMapEntry mapEntry, OMMFilterList fl)
	{
		int counter = 0;

		for (Iterator<?> fiter = fl.iterator(); fiter.hasNext(); )
		{
			OMMFilterEntry fe = (OMMFilterEntry) fiter.next();
			int filterId = fe.getFilterId();
			if (RwfUtil.isFlagSet(filterFlags, RwfUtil.filterIdToFlag(filterId)))
			{
				if (encoder.getEncoderState() == 137)
					encoder.encodeMapInit(0, (short) 17, (short) 135, 0, (short) 0);
				
				
				if (encoder.getEncoderState() == 262)
				{
					encoder.encodeMapEntryInit(0, mapEntry.getAction(), null);
					encoder.encodeString(serviceName, (short) 17); 
					// A map entry without data gets only its key, and the loop moves to the next
					// filter entry.
					if (mapEntry.getDataType() == OMMTypes.NO_DATA)
					{
						continue;
					}
				}
				
				if (encoder.getEncoderState() == 135)
					encoder.encodeFilterListInit(0, fl.getDataType(), 0);

				// entries that are not element lists carry their own flag
				int flags2 = 0;
				if (fe.getDataType() != OMMTypes.ELEMENT_LIST)
					flags2 = 2;

				encoder.encodeFilterEntryInit(flags2, fe.getAction(), fe.getFilterId(), fe.getDataType(), null);
				encoder.encodeData(fe.getData());

				counter++;
			}
		}

		if (encoder.getEncoderState() == 259)
			encoder.encodeAggregateComplete(); // encode filter list
		return counter;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Service Id -> Name Map functions
	//////////////////////////////////////////////////////////////////////////////////////////////////////	
	public boolean
	serviceIdMapcontainsKey(int id)
	{
		// Ids outside the array, including negative ones, count as absent.
		if (id < 0 || id >= this._serviceIdMap.length)
			return false;

		if (this._serviceIdMap[id] == null)
			return false;

		return true;
	}

	public RSSLServiceInfo
	getServiceInfo(int id)
	{
		// Bounds-checked array lookup that returns null for ids outside the array and for empty
		// slots.
		if (id < 0 || id >= this._serviceIdMap.length)
			return null;

		return this._serviceIdMap[id];
	}
	
	/**
	 * Sends a dictionary request only for entries equal to RWFFld and stores the returned stream
	 * id on the service; a duplicate entry sends a second request and keeps the last stream id.
	 */
	void
	dictionaryVersionUpdate(String[] dictionaries, String serviceName, RSSLServiceInfo serviceInfo)
	{
		int i = 0;
		while (i < dictionaries.length)
		{
			if ( dictionaries[i].equals("RWFFld") )
			{
				int streamId = _connection.sendDictInfoReqAndGetStream("RWFFld", serviceName, serviceInfo.getServiceId()); 
				serviceInfo.setDictInfoStreamId(streamId);
			}
			i++;
		}      
	}
		
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Timer to close outstanding requests when directory stream doesn't respond
	//////////////////////////////////////////////////////////////////////////////////////////////////////	
	
	public void activateResponseWait()
	{
		// Does nothing when there is no timer or it is already running, so repeated directory
		// requests do not restart the countdown.
		if (_timer == null || _timer.isActive())
			return;
		_timer.activate();
	}

	public void deactivateResponseWait()
	{
		if (_timer == null  || !_timer.isActive())
			return;
		_timer.cancel();
	}

	/**
	 * Runs when no directory message arrived before the timeout. Each stored request gets a final
	 * status (stream state 1, data state 2, code 2, fixed text) built from the fast data pool, and
	 * is then removed through the iterator and closed. The shared state is released after the
	 * loop, and the directory stream is closed on the network. With no stored requests the method
	 * returns at once and leaves the stream open.
	 */
	@Override
	public void timerDispatch(TimerCmd t)
	{
		if (_handleMap.size() == 0)
			return;
		
		OMMState state = _connection.getFastDataPool().acquireState();
		state.setStreamState((byte) 1);
		state.setDataState((byte) 2);
		state.setCode((short) 2);
		state.setText("Internal Directory Request Timeout");
		
		Iterator<RSSLSimpleWLEntry> iter = _handleMap.values().iterator();
		while (iter.hasNext()) 
		{
			RSSLSimpleWLEntry entry = iter.next();
			
			OMMSubReqMsg requestMsg = entry.getOMMReqMsg();
			
			OMMMsg msg = _connection.getFastDataPool().acquireMsg();
			msg.setMsgType((byte) 7);
			msg.setMsgModelType((short) 4);

			msg.setState(state);
			msg.setAttribInfo(requestMsg.getAttribInfo());
			
			OMMItemEventMsg itemEvent = _connection.acquireOMMItemEventMsg(requestMsg, true, msg);
			_connection.dispatch(itemEvent);		
			
			_connection.getFastDataPool().releaseMsg(msg);			
			iter.remove();
			entry.close();
		}
		_connection.getFastDataPool().releaseState(state);
		
		//Close directory watchlist stream
		_connection.sendCloseReqMsg( _discoveryStreamId, (short) 4 );
		
		// The timer is cancelled here if it is still active, so it is not left running after the
		// timeout has been handled.
		if ( _timer.isActive() )
			_timer.cancel();
	} // public void timerDispatch(TimerCmd t)
	
} // public class RSSLDirectoryHandler implements RSSLOMMMsgClient, TimerClient
