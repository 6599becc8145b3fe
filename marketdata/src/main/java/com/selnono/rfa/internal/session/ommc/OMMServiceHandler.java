/*
 * Tracks client interest in the service directory and reshapes incoming directory messages for
 * those clients. Client watchlist entries sit in two maps, one for requests that name a service
 * and one for those that don't, and each request goes out to every ready connection with OMM
 * consumer capability. Connection up and down events keep _readyConnections current and pass the
 * change on to every entry and to every service aggregate. For a status message with a map
 * payload, processServiceStatusMsg sizes a buffer with calcLength, then
 * addServiceGroupsToGeneratedDir encodes the services first and the service groups second. The
 * second pass depends on serviceNamesFound, which the first pass fills.
 */
package com.selnono.rfa.internal.session.ommc;

import com.selnono.rfa.common.Handle;
import com.selnono.rfa.internal.common.HandleImpl;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.rwf.OMMKeys;
import com.selnono.rfa.internal.session.EventSourceImpl;
import com.selnono.rfa.internal.session.ServiceHandler;
import com.selnono.rfa.internal.session.SessionImpl;
import com.selnono.rfa.internal.session.SvcGroup;
import com.selnono.rfa.internal.session.SvcInfoAggregate;
import com.selnono.rfa.internal.session.msg.ServiceInfoMsg;
import com.selnono.rfa.internal.session.omm.OMMItemEventMsg;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
import com.selnono.rfa.internal.session.omm.ServiceInfoCache;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMElementEntry;
import com.selnono.rfa.omm.OMMElementList;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMFilterEntry;
import com.selnono.rfa.omm.OMMFilterList;
import com.selnono.rfa.omm.OMMItemGroup;
import com.selnono.rfa.omm.OMMMap;
import com.selnono.rfa.omm.OMMMapEntry;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMState;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.res.SessionKeys;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * Inherits _svcInterestClients, _namedSvcInterestClients, _svcInfoAggregateMap and
 * _serviceGroupMap from ServiceHandler. Every method here reads or changes them, so they are the
 * state this class shares with its base.
 */
public class OMMServiceHandler extends ServiceHandler
{
    /**
     * Holds only connections that came up with OMM consumer capability. processConnectionUp fills
     * it, processConnectionDown empties it, and every new request or reissue reads it. Being a
     * HashSet, a connection reported up twice is kept once.
     */
    Set<ConnectionImpl> _readyConnections;
    OMMUserSvcConnectionHandler _connectionHandler;

    public OMMServiceHandler(OMMUserSvcConnectionHandler connectionHandler, SessionImpl sessionImpl)
    {
        super(sessionImpl);
        _connectionHandler = connectionHandler;
        _readyConnections = new HashSet<ConnectionImpl>();
    }

    /**
     * Groups in _serviceGroupMap are cast to OMMSvcGroup later in this class, so groups made here
     * must be of that type.
     */
    public SvcGroup createSvcGroup(String name)
    {
        return new OMMSvcGroup(name , _sessionImpl);
    }

    /**
     * Aggregates in _svcInfoAggregateMap are cast to OMMSvcInfoAggregate throughout this class,
     * which this factory makes possible.
     */
    public SvcInfoAggregate createSvcInfoAggregate(String name)
    {
        return new OMMSvcInfoAggregate(name , _sessionImpl);
    }

    /**
     * Hands the aggregate to every valid group that contains the named concrete service, and
     * creates a group first if it is missing. A null list from the session means the service is in
     * no group, so nothing is sent.
     */
    public void sendToDirClients(String serviceName, SvcInfoAggregate svcInfoAgg)
    {
        String[] groupNames = _sessionImpl.getGroupsForConcreteService(serviceName);
        if (groupNames == null)
            return;

        for (int i = 0; i < groupNames.length; i++)
        {
            String name = groupNames[i];
            if(!isValidGroup(name))
                continue;
            SvcGroup svcGroup = _serviceGroupMap.get(name);
            if (svcGroup == null)
                svcGroup = addNewSvcGroup(name);
            svcGroup.processSvcInfoAggregate(svcInfoAgg);
        }
        
    }
    
    /**
     * At registration a handle goes into exactly one of the two maps, chosen by whether its
     * request carried a service name, so both maps are checked.
     */
    public boolean hasSvcInterestClient(Handle clientHandle)
    {
        return _svcInterestClients.containsKey(clientHandle) || _namedSvcInterestClients.containsKey(clientHandle);
    }
    
    /**
     * Creates an entry on a register message and treats any other message type as a reissue of an
     * existing entry. Either way, the request then goes to each consumer-capable ready connection.
     * Named and unnamed requests follow the same steps but use different maps.
     */
    public void addSvcInterestClient(Handle clientHandle, RequestMessage msg)
    {
        // Callers must pass an OMMSubReqMsg. Any other RequestMessage fails on this cast.
        final OMMSubReqMsg subReqMsg = (OMMSubReqMsg)msg;
        if (subReqMsg.getServiceName() != null)
        {   // Interest in a named directory service
            if (msg.getMessageType() == Message.OMM_SUB_REGISTER_REQ_MSG)
            {   // First request: create a new entry for this client
                // Reaches the consumer's handler through the handle's event source. The handle
                // must be a HandleImpl whose event source is an EventSourceImpl.
                final OMMConsumerEventSourceHandler handler = (OMMConsumerEventSourceHandler) 
                    ((EventSourceImpl)((HandleImpl)clientHandle).getEventSource()).getEventSourceHandler();
                final OMMDirWatchlistEntry newEntry = new OMMDirWatchlistEntry(this, subReqMsg, handler);
                // Only this named map is read by getWatchlistEntry.
                _namedSvcInterestClients.put(clientHandle, newEntry);
 
                // The capability check repeats the filter that processConnectionUp applies before
                // adding a connection, so no connection here is expected to be skipped.
                Iterator it = _readyConnections.iterator();
                while (it.hasNext())
                {
                    ConnectionImpl connection= (ConnectionImpl)it.next();
                
                    if (!connection.connectionCapabilities().hasOMMConsConnCapability()) 
                        continue;

                    newEntry.requestToConnection(_sessionImpl, connection);
                }
            }
            else
            {   // Reissue of an existing named request
                // As on the unnamed path, a named reissue applies the message to the entry and
                // may raise _needsSolicitedCount.
                final OMMDirWatchlistEntry clientEntry = (OMMDirWatchlistEntry)_namedSvcInterestClients.get(clientHandle);
                clientEntry.applyReissueMsg(subReqMsg);
                if ((subReqMsg.getIndicationFlags() & 0x400) != 0)
                    clientEntry._needsSolicitedCount++;

                Iterator it = _readyConnections.iterator();
                while (it.hasNext())
                {
                    ConnectionImpl connection= (ConnectionImpl)it.next();
                
                    if (!connection.connectionCapabilities().hasOMMConsConnCapability()) 
                        continue;

                    // A reissue goes out through sendRequestToConnection with true, while a first
                    // request uses requestToConnection.
                    clientEntry.sendRequestToConnection(_sessionImpl, connection, true);
                }
            }
        }
        else
        {
        	if (msg.getMessageType() == Message.OMM_SUB_REGISTER_REQ_MSG)
        	{	// First Interestclient Request
        		// Create a new entry for this client..
                final OMMConsumerEventSourceHandler handler = (OMMConsumerEventSourceHandler) 
                    ((EventSourceImpl)((HandleImpl)clientHandle).getEventSource()).getEventSourceHandler();
        		final OMMDirWatchlistEntry newEntry = new OMMDirWatchlistEntry(this, subReqMsg, handler);
                // Unnamed entries are stored here, where getWatchlistEntry does not look.
                _svcInterestClients.put(clientHandle, newEntry);
            
                Iterator it = _readyConnections.iterator();
                while (it.hasNext())
                {
                    ConnectionImpl connection= (ConnectionImpl)it.next();
                
                    if (!connection.connectionCapabilities().hasOMMConsConnCapability()) 
                        continue;

                    newEntry.requestToConnection(_sessionImpl, connection);
                }            	
        	}
        	else
        	{	// N'th-2: second, etc Request..
        		final OMMDirWatchlistEntry clientEntry = (OMMDirWatchlistEntry)_svcInterestClients.get(clientHandle);
        		clientEntry.applyReissueMsg(subReqMsg);
        		// Each reissue with bit 0x400 set raises _needsSolicitedCount by one.
        		// processServiceStatusMsg later reads this through needsSolicited() and
        		// receivedSolicited().
        		if ((subReqMsg.getIndicationFlags() & 0x400) != 0)
        			clientEntry._needsSolicitedCount++;
            
                Iterator it = _readyConnections.iterator();
                while (it.hasNext())
                {
                    ConnectionImpl connection= (ConnectionImpl)it.next();
                
                    if (!connection.connectionCapabilities().hasOMMConsConnCapability()) 
                        continue;

                    clientEntry.sendRequestToConnection(_sessionImpl, connection, true);
                }            		
        	}
        }
        if(subReqMsg.getAttribInfo() != null && subReqMsg.getAttribInfo().has(OMMAttribInfo.HAS_SERVICE_ID)) {
        }
    }

    /**
     * Returns null for a handle whose request named no service, because only the named map is
     * searched.
     */
    public OMMDirWatchlistEntry getWatchlistEntry(Handle clientHandle) {
        return (OMMDirWatchlistEntry)_namedSvcInterestClients.get(clientHandle);
    }
    
    /**
     * Marks refreshes that no request is waiting for as unsolicited, re-encodes map payloads with
     * service group entries, and drops the connection on a final message. It then dispatches the
     * message, except for a map update that produced no entries.
     */
    public void processServiceStatusMsg(Handle handle,
            OMMItemEventMsg msg, OMMDirWatchlistEntry entry, ConnectionImpl connectionImpl)
    {
        OMMMsg ommMsg = msg.getMsg();

        // Response type number 0 picks out the refreshes that need this check. If the entry
        // expects no solicited refresh, the message is marked unsolicited and read again so later
        // checks see the changed message. Otherwise the entry records it as solicited.
        if (ommMsg.getMsgType() == OMMMsg.MsgType.REFRESH_RESP 
                && ommMsg.getRespTypeNum() == 0)
        {
            if (entry.needsSolicited() == false)
            {
                msg.setUnsolicited();
                ommMsg = msg.getMsg();
            }
            else
                entry.receivedSolicited(msg);
        }
        // Stays 0 when the payload is not a map, so the suppression check further down only ever
        // applies to map updates.
        int genericStateCount = 0;
        
        // Map payloads are re-encoded with the service groups added
        if ( ommMsg.getDataType() == OMMTypes.MAP )
        {
            // The encoder is taken from the consumer handler's pool and is given back on both the
            // success and the failure path below.
            OMMConsumerEventSourceHandler handler = (OMMConsumerEventSourceHandler)
                ((OMMConsumerImpl)((HandleInt)handle).getEventSource()).getEventSourceHandler();
            OMMPool pool = handler._pool;
            OMMEncoder encoder = pool.acquireEncoder();            
          
            // The size is estimated before encoding starts. See calcLength for how it is built up.
            int length = calcLength(ommMsg);
            try
            {
                encoder.initialize((short) 270, length); 
                genericStateCount = addServiceGroupsToGeneratedDir(encoder, ommMsg, entry, connectionImpl);
                // The re-encoded message replaces the one inside msg, so dispatch sends the
                // version that includes the group entries.
                OMMMsg clippedMsg = (OMMMsg)encoder.acquireEncodedObject();
                msg.setMsg(clippedMsg);
                pool.releaseEncoder(encoder);
            }
            catch(Exception e)
            {
                // The encoder is still released and the message is cleared before the OMMException
                // is thrown, so a half-built encoding is never dispatched.
                pool.releaseEncoder(encoder);
                msg.setMsg(null);
                throw new OMMException(OMMKeys.ENCODER_EXCEPTION.format());
            }
        }

        // The final check uses the original ommMsg, not the re-encoded one. A final message
        // detaches this connection from the entry.
        if (ommMsg.isFinal())
        {   // Service is finalized for this clientHandle.  Remove entry.
            entry.removeConnection(connectionImpl);
        }
        
        // Map updates that produced no entries are not dispatched
        if (ommMsg.getMsgType() == OMMMsg.MsgType.UPDATE_RESP
            && ommMsg.getDataType() == OMMTypes.MAP
            && genericStateCount == 0) 
        {
            return;
        }

        // Everything else, including non-map payloads and refreshes, is dispatched.
        msg.dispatch();
    }

    /**
     * Estimates the encoder buffer size for the re-encoded directory. Example: encodedMsgLength
     * 500, encodedMapLength 400 and 4 entries give svcSize 100, overhead 100, and 100 + 50 + 4 * 120 = 630 bytes, before
     * item group, group name and service group sizes are added.
     */
    private int calcLength(OMMMsg ommMsg)
    {
        // Each item group of each known aggregate may receive a Status element, so room for one
        // per group is reserved.
        Iterator itAgg = _svcInfoAggregateMap.values().iterator();
        
        int statusCodeLength = 0;
        int stringLengths = 0;
        int messageLength = 0;
        
        while (itAgg.hasNext())
        {
            OMMSvcInfoAggregate agg = (OMMSvcInfoAggregate)itAgg.next();
            Iterator itGrp = agg._itemGroups.iterator();
            while (itGrp.hasNext())
            {
                OMMItemGroup grp = (OMMItemGroup)itGrp.next();
                // Adds the group's byte length, 4 more bytes and the 6 characters of "Status". A
                // 10-byte group therefore adds 20.
                statusCodeLength += grp.getBytes().length + 4 + "Status".length();
            }
        }
        
        // Reserves the character count of every group name in the session, since group names
        // become map keys.
        Set interestedGroups = _sessionImpl.getAllGroups();
        if(interestedGroups != null)
        {                    
            for(Iterator it = interestedGroups.iterator();it.hasNext();)
            {
                String grpToFind = (String)it.next();
                stringLengths += grpToFind.length();
            }
        }

        int serviceGroupLengths = 0;
        Iterator i = _serviceGroupMap.values().iterator();
        while (i.hasNext())
        {
            OMMSvcGroup svcGrp = (OMMSvcGroup)i.next();
            serviceGroupLengths+=svcGrp.getSize();
        }
        
        int encodedMsgLength = ommMsg.getEncodedLength();
        OMMMap inMap = ((OMMMap)ommMsg.getPayload());
        int encodedMapLength = inMap.getEncodedLength();
        // The bytes of the incoming message that lie outside its map payload.
        int msgOverhead = encodedMsgLength-encodedMapLength;
        int newRecs = inMap.getCount();
        int svcSize = 0;
        if (newRecs == 0) // avoid dividing by zero
            newRecs = 1;
        // Average size of one incoming service entry, used to size each output entry with 20 bytes
        // of slack.
        svcSize = encodedMapLength/newRecs;
        messageLength += msgOverhead; // get high overhead
        messageLength += 50; // get more overhead
        messageLength += newRecs * (svcSize+20); // the length of new services
        messageLength += statusCodeLength;  // add Status code lengths
        messageLength += stringLengths;     // add group String lengths to length calculation
        messageLength += serviceGroupLengths; //add service group lengths to length calculation
        // Keeps the estimate above the incoming size. An estimate of 480 against an
        // encodedMsgLength of 500 becomes 580.
        if (messageLength <= encodedMsgLength)
            messageLength += 100;                   // oops, some more overhead
        return messageLength;
    }
    
    /**
     * Builds the output map in two passes: first the incoming service entries, then one entry per
     * affected service group. The returned count adds one for each incoming entry, whether or not
     * it was encoded for this client, and one for each group. One deleted service, one updated
     * service and one group give 3.
     */
    public int addServiceGroupsToGeneratedDir(
            com.selnono.rfa.omm.OMMEncoder encoder,
            com.selnono.rfa.omm.OMMMsg ommMsg,
            OMMDirWatchlistEntry entry, ConnectionImpl connectionImpl)
    {
        logGeneratingServiceGroupForExternalRequest();
        int genericStateCount = 0;
        OMMMap inMap = ((OMMMap)ommMsg.getPayload()); // payload is a Map Container
        HashSet<String> serviceNamesFound = new HashSet<String>();
        // The calls must come in this order: message init, map init, all entries from both passes,
        // then the one encodeAggregateComplete that closes the map.
        encoder.encodeMsgInit( ommMsg, (short) 128, (short) 137);
        encoder.encodeMapInit(0, inMap.getKeyDataType(), inMap.getDataType(), 0, (short)0);
        
        // Fills serviceNamesFound with every updated service and with each deleted service this
        // client matches.
        genericStateCount = processAndEncodeNewServices(encoder, ommMsg, entry,
    			connectionImpl, genericStateCount, inMap,serviceNamesFound);
        // Must run after the service pass, because it finds groups from serviceNamesFound.
        genericStateCount = processAndEncodeSGs(encoder, entry, genericStateCount, inMap, serviceNamesFound);
        encoder.encodeAggregateComplete();
        return genericStateCount;
    }

    /**
     * Takes groups both from the services seen in this message and from the group the client
     * requested by name. A HashSet keeps a group reached both ways from being encoded twice.
     */
    private int processAndEncodeSGs(OMMEncoder encoder, 
                                             OMMDirWatchlistEntry entry,
                                             int genericStateCount, 
                                             OMMMap inMap, 
                                             HashSet<String> serviceNamesFound)
    {
    	HashSet<SvcGroup> interestedGroupsSet = new HashSet<SvcGroup>();
    	findServiceGroups(serviceNamesFound, interestedGroupsSet);
    	
    	addNewServiceGroups(entry, interestedGroupsSet);
        genericStateCount = encodeMatchingServiceGroups(encoder, entry,
    			genericStateCount, inMap, interestedGroupsSet);
        
		return genericStateCount;
    }
    
    /**
     * For each group, gathers the info element names and state element names that changed, drops
     * deleted services that no connection still carries, and then writes one map entry. That entry
     * holds the group's info, its state, per-item-group Status values and copied filter 3 entries.
     */
    private int encodeMatchingServiceGroups(OMMEncoder encoder,
                                             OMMDirWatchlistEntry entry,
                                             int genericStateCount, 
                                             OMMMap inMap, 
                                             HashSet<SvcGroup> interestedGroupsSet)
    {
        for (Iterator <SvcGroup>groupIt=interestedGroupsSet.iterator();groupIt.hasNext();) 
        {  
        	OMMSvcGroup svcGrp = (OMMSvcGroup)groupIt.next();
        	if (_traceSG)
        		Logger.log(_sessionImpl.loggerInstance(), SessionKeys.SG_TRACE, SessionKeys.ADDING_GROUP.format(svcGrp._groupName));
            // Counted for each group, so a group is encoded and counted even when no member
            // service changed.
            genericStateCount++; // a new service is being defined..aka "adding group"
            // process Infos and States
            LinkedList<String> addedInfos = new LinkedList<String>();
            // Starts at 1 and findAndChangeInfoFilterELements sets it to 2 when any member's
            // filter 1 entry has action SET. The final value is passed to encodeInfo.
            byte addedIn = 1;
            for (Iterator infoIt = inMap.iterator(); infoIt.hasNext();)
            {
                OMMMapEntry me = (OMMMapEntry)infoIt.next();
                String msgServiceName = me.getKey().toString();
                SvcInfoAggregate svcInfoAgg = _svcInfoAggregateMap.get(msgServiceName);
                // A deleted service with no aggregate was never known, so it adds no info names.
                if (svcInfoAgg == null && me.getAction() == OMMMapEntry.Action.DELETE)
                    continue;
                addedIn = findAndChangeInfoFilterELements(svcGrp, addedInfos, addedIn,
    					me, msgServiceName, svcInfoAgg);
            }
            
            LinkedList<String> addedStates = new LinkedList<String>();
            // Starts at 1 and becomes 2 when a filter 2 entry with action SET adds a new state
            // name. Like addedIn, it is passed on when the state is encoded.
            int addedSt = 1;
            for (Iterator i = inMap.iterator(); i.hasNext();)
            {
                OMMMapEntry me = (OMMMapEntry)i.next();
                String msgServiceName = me.getKey().toString();
                SvcInfoAggregate svcInfoAgg = _svcInfoAggregateMap.get(msgServiceName);
                if (svcInfoAgg == null) 
                {
                    Logger.log(_sessionImpl.loggerInstance(), SessionKeys.SERVICE_NOT_FOUND_FOR_GROUP, msgServiceName);
                    continue;
                }
                // Only services already in the group's aggregate set contribute state names.
                if(svcGrp._aggregateSvcSet.contains(svcInfoAgg))
                {
                    if (me.getAction() == OMMMapEntry.Action.DELETE)
                    {
                        if(svcGrp._aggregateSvcSet.contains(svcInfoAgg))
                        {
                            // A deleted member service makes both of these state elements part of
                            // the group's re-encoded state.
                            addedStates.add("ServiceState");
                            addedStates.add("AcceptingRequests");	
                        }
                        continue;
                    }
                    for (Iterator it = ((OMMFilterList)me.getData()).iterator() ; it.hasNext() ; ) 
                    {
                        OMMFilterEntry fe = (OMMFilterEntry)it.next();
                        if(fe.getFilterId() == 2)
                        {
                            for (Iterator it2 = ((OMMElementList)fe.getData()).iterator() ; it2.hasNext() ; ) 
                            {
                                OMMElementEntry ee = (OMMElementEntry)it2.next();
                                // Status is left out because member Status values are encoded to
                                // item groups in the data pass further down. Names are added once
                                // each.
                                if (!ee.getName().equals("Status") && !addedStates.contains(ee.getName()))
                                {
                                    if(fe.getAction() == OMMFilterEntry.Action.SET)
                                    {
                                        addedSt = 2;
                                    }
                                    addedStates.add(ee.getName());
                                }
                            }
                        }
                    }
                }
            }            

            // This loop only logs; it changes no state. By now the info pass has created
            // aggregates for every non-deleted service, so only deleted services that were never
            // known can still be missing.
            Iterator iter = inMap.iterator();
            while(iter.hasNext())
            {
                OMMMapEntry mapEntry = (OMMMapEntry)iter.next();
                String theServiceName = mapEntry.getKey().toString();
                SvcInfoAggregate info = _svcInfoAggregateMap.get(theServiceName);
                if (info == null )
                {
                    Logger.log(_sessionImpl.loggerInstance(),
                        SessionKeys.SERVICE_NOT_FOUND_FOR_GROUP, theServiceName);
                }
            }
			// Runs after the names are gathered, so a removed service has already added its info
			// and state names for this group.
			removeSvcInfoAggsFromSGs(inMap, svcGrp);
            
			// The conditional removal above may have removed all services, so...
            encoder.encodeMapEntryInit(0, entry.serviceAction(svcGrp.getName()), null); 
            encoder.encodeString(svcGrp.getName(), (short) 17);
            encoder.encodeFilterListInit(0, 
                                (short) 133, 
                                0);
            // If the group has no services left after removal, the info is encoded with action
            // value 2 whatever the members reported.
            if(!addedInfos.isEmpty())
            {
                if(svcGrp._aggregateSvcSet.isEmpty())
                {
                    addedIn = 2;
                }
                svcGrp.encodeInfo(encoder,addedIn,addedInfos);
            }
            if(!addedStates.isEmpty())
            {
                svcGrp.encodeState(encoder, (byte)addedSt, addedStates);
            }
            
            // Copies data only for services the group contains and skips deleted ones. A filter 2
            // Status goes to the aggregate's item groups, and a filter 3 entry is copied as it is.
            for (Iterator i = inMap.iterator(); i.hasNext();)
            {// process data
                OMMMapEntry me = (OMMMapEntry)i.next();
                String msgServiceName = me.getKey().toString();
                if(svcGrp.contains(msgServiceName))
                {
                    if (me.getAction() == OMMMapEntry.Action.DELETE)
                        continue;
                    for (Iterator it = ((OMMFilterList)me.getData()).iterator(); it.hasNext();)
                    {
                        OMMFilterEntry fe = (OMMFilterEntry)it.next();
                        if(fe.getFilterId() == 2)
                        {

                            OMMElementEntry ee = ((OMMElementList)fe.getData()).find("Status");
                            if (ee != null)
                            {
                                OMMState statObj = (OMMState) ee.getData();
                                ((OMMSvcInfoAggregate)_svcInfoAggregateMap.get(msgServiceName)).encodeStateToItemGroups(encoder, statObj);
                            }
                        }
                        else if (fe.getFilterId() == 3)
                        {
                        	encoder.encodeFilterEntryInit(
                                0, 
                                fe.getAction(), 
                                fe.getFilterId(), 
                                fe.getDataType(), 
                                null);
                        	encoder.encodeData(fe.getData());
                        }
                    }
                }
            }
            // Runs once per group, after that group's filter entries. The map itself is closed
            // once, in addServiceGroupsToGeneratedDir.
            encoder.encodeAggregateComplete(); // end Map
        }
		return genericStateCount;
	}

    /**
     * Removes a deleted service from the group only when its aggregate has no connections left, so
     * a service still carried by another connection stays in the group.
     */
    private void removeSvcInfoAggsFromSGs(OMMMap inMap, OMMSvcGroup svcGrp)
	{
		for (Iterator i = inMap.iterator(); i.hasNext();)
        {
            OMMMapEntry me = (OMMMapEntry)i.next();
            if(me.getAction() == OMMMapEntry.Action.DELETE)
            {
            	String msgServiceName = me.getKey().toString();
            	SvcInfoAggregate svcInfoAgg = _svcInfoAggregateMap.get(msgServiceName);
            	
            	if(svcInfoAgg != null)
            	{
            		if (svcInfoAgg.connectionCount() == 0)
            		{
    					svcGrp._aggregateSvcSet.remove(svcInfoAgg);
					}
            	}
            }
        }
	}
    
	/**
	 * Collects the info element names a map entry adds to the group and
	 * returns the filter entry action to encode them with.
	 */
	private byte findAndChangeInfoFilterELements(OMMSvcGroup svcGrp,
			LinkedList<String> addedInfos, byte addedIn, OMMMapEntry me,
			String msgServiceName, SvcInfoAggregate svcInfoAgg)
	{
		if(me.getAction() == OMMMapEntry.Action.DELETE)
		{
			// A deleted member service adds the full fixed set of info element names, so
			// encodeInfo writes all of them for the group.
			if(svcGrp._aggregateSvcSet.contains(svcInfoAgg))
			{
				addedInfos.add("Vendor");
				addedInfos.add("Capabilities");
				addedInfos.add("DictionariesProvided");
				addedInfos.add("DictionariesUsed");
				addedInfos.add("IsSource");
				addedInfos.add("ItemList");
				addedInfos.add("QoS");
				addedInfos.add("SupportsOutOfBandSnapshots");
				addedInfos.add("SupportsQoSRange");
				addedInfos.add("AcceptingConsumerStatus");
			}
		}
		else
		{
		    // Creates an aggregate for an unknown non-deleted service, which is why later passes
		    // can assume one exists.
		    if (svcInfoAgg == null)
		        svcInfoAgg = addNewSvcInfoAggregate(msgServiceName);

			// Whether a service belongs is decided by the group's contains(). The check also stops
			// a second add of the same aggregate.
			if(!svcGrp._aggregateSvcSet.contains(svcInfoAgg) && svcGrp.contains(msgServiceName))
			{
				svcGrp._aggregateSvcSet.add(svcInfoAgg);
			}

			// Called for every non-deleted service, whether or not the group contains it.
			svcGrp.updateSvcGroupFromAggregate(svcInfoAgg);

			if (svcGrp.contains(msgServiceName))
			{
				for (Iterator it = ((OMMFilterList)me.getData()).iterator(); it.hasNext();)
				{
					OMMFilterEntry fe = (OMMFilterEntry)it.next();
					// Only filter 1 supplies info names. Each name is added once, in the order it
					// is first seen.
					if(fe.getFilterId() == 1)
					{
						if(fe.getAction() == OMMFilterEntry.Action.SET)
						{
							addedIn = 2;
						}
						for (Iterator it2 = ((OMMElementList)fe.getData()).iterator(); it2.hasNext();) 
						{
							OMMElementEntry ee = (OMMElementEntry)it2.next();
							if (!addedInfos.contains(ee.getName()))
							{
								addedInfos.add(ee.getName());
							}
						}
					}
				}
			}
		}
		return addedIn;
	}

	/**
	 * Adds the group the client requested by name, creating it if needed, even when no service in
	 * this message belongs to it. A name that the session does not report as a group is ignored.
	 */
	private void addNewServiceGroups(OMMDirWatchlistEntry entry, HashSet<SvcGroup> interestedGroupsSet )
	{
        String clientGroupName = entry.getServiceName();
        if (clientGroupName != null)
        {   // Group client request...
            // Connect the request to a group of server services
            if (_sessionImpl.isGroup(clientGroupName))
            {
                SvcGroup svcGrp = _serviceGroupMap.get(clientGroupName);
                if (svcGrp == null)
                    svcGrp = addNewSvcGroup(clientGroupName);
                interestedGroupsSet.add(svcGrp);
            }
        }
	}
	
    /**
     * Collects every group that includes any service found in this message, creating missing
     * groups, and logs each match when SG tracing is on.
     */
    private void findServiceGroups(HashSet<String> serviceNamesFound,
			HashSet<SvcGroup> interestedGroupsSet) {
		Iterator iterator = serviceNamesFound.iterator();						
		while (iterator.hasNext())
		{
		    String temp =  (String)iterator.next();
		    // .. traverse Groups, create if required
		    String [] groupNames = _sessionImpl.getGroupsForConcreteService(temp);
		    if (groupNames != null)
		    { 
		        for (int j = 0; j < groupNames.length; j++)
		        { // Traverse through group names
		    	    if (_traceSG)
		    		    Logger.log(_sessionImpl.loggerInstance(), SessionKeys.SG_TRACE, 
		    				SessionKeys.GROUP_MATCHED_SERVICE.format(groupNames[j], temp));
		            SvcGroup svcGrp = _serviceGroupMap.get(groupNames[j]);
		            if (svcGrp == null)
		                svcGrp = addNewSvcGroup(groupNames[j]); 
		            interestedGroupsSet.add(svcGrp);
		         }  
		    }
		}
	}

	/**
	 * Handles each incoming map entry. A delete detaches the connection and may be encoded; any
	 * other entry updates this connection's cache in the aggregate, creating the aggregate if
	 * needed. Only entries this client matches are written out, and every entry is counted.
	 */
	private int processAndEncodeNewServices(OMMEncoder encoder, OMMMsg ommMsg,
			OMMDirWatchlistEntry entry, ConnectionImpl connectionImpl,
			int genericStateCount, OMMMap inMap,
			HashSet<String> serviceNamesFound) {
		for (Iterator i = inMap.iterator(); i.hasNext();)
		{
		    OMMMapEntry me = (OMMMapEntry)i.next();
			String msgServiceName = me.getKey().toString();

		    if(me.getAction() == OMMMapEntry.Action.DELETE)
		    {
		    	deleteServiceAndEncode(encoder, entry, connectionImpl, serviceNamesFound,
						me);
		    	genericStateCount++;
		    	continue;
		    }
		    OMMSvcInfoAggregate addedToSvcInfoAggMap = null;
		    OMMSvcInfoAggregate previouslyExists = (OMMSvcInfoAggregate)_svcInfoAggregateMap.get(msgServiceName);
		    if (previouslyExists != null)
		    {
		        addedToSvcInfoAggMap = previouslyExists; 
	            // CLEAR_CACHE clears only this connection's cache and only in an aggregate that
	            // already existed; a new aggregate has nothing to clear.
	            if (ommMsg.isSet(OMMMsg.Indication.CLEAR_CACHE))
		        {
	                previouslyExists.clearCacheForConnection(connectionImpl);
		        }
		    }
		    else 
		    {   // wasn't in the Map yet...
		        addedToSvcInfoAggMap = (OMMSvcInfoAggregate) addNewSvcInfoAggregate(msgServiceName);
		    }
		    
            // A new service is cached under the unknown service id -51275
            ServiceInfoCache updateResult = null;
            if (previouslyExists == null)
            {
                updateResult = addedToSvcInfoAggMap.updateCache(connectionImpl, msgServiceName,
				-51275,
				(OMMFilterList) me.getData());
			}
			else
				updateResult = addedToSvcInfoAggMap.updateCache(connectionImpl,
						msgServiceName, addedToSvcInfoAggMap.get_ServiceId(),
						(OMMFilterList) me.getData());
			// Counted for every non-deleted service, including ones not written out for this
			// client.
			genericStateCount++;
			serviceNamesFound.add(msgServiceName);

		    // Services the client is not interested in stay in the caches and in
		    // serviceNamesFound, but get no map entry of their own.
		    if (entry.matches(msgServiceName))
		    {
		        if (me.getDataType() != OMMTypes.FILTER_LIST)
		        {
		            String[] msgParams = { msgServiceName, OMMTypes.toString(me.getDataType())};
		            Logger.log(_sessionImpl.loggerInstance(), SessionKeys.INVALID_DIRECTORY_DATA , msgParams);
		            continue;
		        }
		        encoder.encodeMapEntryInit(0, entry.serviceAction(msgServiceName), null); 
		        // update service map and check all connections for service status		
                boolean isServiceUp = addedToSvcInfoAggMap.getIsServiceUp() | (updateResult.getServiceState() == 1);
                encoder.encodeData(me.getKey()); // service name
                encodeServiceFilterList(encoder, (OMMFilterList) me.getData(), entry.getSingleOpen(), isServiceUp);
		    }
		}
		return genericStateCount;
	}

	/**
	 * The connection is detached from the service's aggregate whether or not this client will see
	 * the delete.
	 */
	private void deleteServiceAndEncode(OMMEncoder encoder,
			OMMDirWatchlistEntry entry, ConnectionImpl connectionImpl,
			HashSet<String> servicesFound, OMMMapEntry me) {
		// --------- Process the request for a DELETE ----------
		String serviceName = me.getKey().toString();
		OMMSvcInfoAggregate info = (OMMSvcInfoAggregate)_svcInfoAggregateMap.get(serviceName);
		if (info != null)
		{
			// The true here differs from the false that processConnectionDown passes for the same
			// call.
			info.removeConnection(connectionImpl, true);
		}
		encodeDeletedServiceMapEntry(encoder, entry, servicesFound, me,
				serviceName);
	}

	private void encodeDeletedServiceMapEntry(OMMEncoder encoder,
			OMMDirWatchlistEntry entry, HashSet<String> servicesFound,
			OMMMapEntry me, String serviceName) {
		// A matching client gets a delete entry keyed by the service name. The name also joins
		// servicesFound so its groups are re-encoded, and it is removed from the entry's
		// discovered names.
		if (entry.matches(serviceName))
        {   // short circuit for client interested in deleted service
		
            servicesFound.add(serviceName);
            encoder.encodeMapEntryInit(0, me.getAction(), null);
		    encoder.encodeData(me.getKey());
		    entry._discoveredServicesNames.remove(serviceName);
        }
	}

	private void logGeneratingServiceGroupForExternalRequest() {
        if(_traceSG)
        	Logger.log(_sessionImpl.loggerInstance(),
        			SessionKeys.SG_TRACE,
        			SessionKeys.ADDING_GROUPS_TO_REQ.format());
	}

    /**
     * Copies a service filter list entry by entry. Only for clients with singleOpen 1, the element
     * lists of filters 2 and 3 are rebuilt: a Status whose stream state is 3 is re-encoded with
     * fixed stream and data values but the same code and text, and ServiceState in filter 2
     * becomes the serviceUp flag.
     */
    private void encodeServiceFilterList(
            OMMEncoder encoder, 
            OMMFilterList fl,
            int singleOpen,            
            boolean serviceUp)
    {
        // Keeps only the two list flags tested here, with the list's own data type and count hint.
        encoder.encodeFilterListInit((fl.has(1) ? 1 : 0) | 
                   (fl.has(2) ? 2 : 0), 
                   fl.getDataType(), 
                   fl.getTotalCountHint());
        for (Iterator it = fl.iterator(); it.hasNext();) 
        {
            OMMFilterEntry fe = (OMMFilterEntry)it.next();
            encoder.encodeFilterEntryInit(
                    (fe.has(2) ? 2 : 0) | 
                    (fe.has(1) ? 1 : 0), 
                    fe.getAction(), 
                    fe.getFilterId(),
                    fe.getDataType(), 
                    fe.getPermissionData());
            // A CLEAR entry gets its header but no data.
            if (fe.getAction() == OMMFilterEntry.Action.CLEAR)
                continue;
            if (singleOpen == 1 && (fe.getFilterId() == 3 || fe.getFilterId() == 2))
            {
                // A filter 2 or 3 payload that is not an element list is copied unchanged.
                if (fe.getDataType() != OMMTypes.ELEMENT_LIST)
                    encoder.encodeData(fe.getData());
                else {
                    encoder.encodeElementListInit(8, (short) 0, (short) 0);
                    for (Iterator eit = ((OMMElementList) fe.getData()).iterator(); eit.hasNext();) {
                        OMMElementEntry ee = (OMMElementEntry) eit.next();
                        encoder.encodeElementEntryInit(ee.getName(), ee.getDataType());
                        if (ee.getName().equals("Status") && ee.getDataType() == OMMTypes.STATE) {
                            OMMState s = (OMMState) ee.getData();
                            if (s.getStreamState() == 3)
                                encoder.encodeState((byte) 1, (byte) 2, s.getCode(), s.getText());
                            else
                                encoder.encodeData(s);
                        } else if (fe.getFilterId() == 2 && ee.getName().equals("ServiceState")) {
                            // Written as 1 or 0 from serviceUp, which combines the aggregate's
                            // state with this connection's cache.
                            encoder.encodeUInt(serviceUp ? 1L : 0L);
                        } else
                            encoder.encodeData(ee.getData());
                    }
                    // Closes the element list opened for this filter entry.
                    encoder.encodeAggregateComplete();
                }
            }
            else
                encoder.encodeData(fe.getData());
        }
        // Closes the filter list opened at the start of this method.
        encoder.encodeAggregateComplete();
    }
    
    /**
     * Removes every entry in either map whose handle has this consumer as its event source, by
     * calling remove on the values() iterator, which removes the mapping from the map. Unlike
     * dropSvcInterestClient, it does not close the entries.
     */
    public void dropSvcInterestClients(OMMConsumerImpl consumer)
    {
        for (Iterator it = _svcInterestClients.values().iterator(); it.hasNext();)
        {
            OMMDirWatchlistEntry dwe = 
                (OMMDirWatchlistEntry)it.next();
            Handle h = dwe.getHandle();
            if ( h.getEventSource() == consumer)
                it.remove();
        }
        for (Iterator it = _namedSvcInterestClients.values().iterator(); it.hasNext();)
        {
            OMMDirWatchlistEntry dwe = 
                (OMMDirWatchlistEntry)it.next();
            Handle h = dwe.getHandle();
            if ( h.getEventSource() == consumer)
                it.remove();
        }
    }
    
    /**
     * Looks in the unnamed map first and then the named one, then closes the removed entry with
     * the client's close message.
     */
    public void dropSvcInterestClient(Handle clientHandle, RequestMessage closeMsg)
    {
        OMMDirWatchlistEntry wlEntry = (OMMDirWatchlistEntry)
                        _svcInterestClients.remove(clientHandle);
        if (wlEntry == null)
            wlEntry = (OMMDirWatchlistEntry)
                           _namedSvcInterestClients.remove(clientHandle);
        wlEntry.close(closeMsg);
    }

    /**
     * The base class sees every connection. Only consumer-capable ones become ready and receive
     * the request of every existing entry, unnamed entries first and then named ones.
     */
    public void processConnectionUp(ConnectionImpl connectionImpl) {
        super.processConnectionUp(connectionImpl);
        if (!connectionImpl.connectionCapabilities().hasOMMConsConnCapability()) 
            return;
        _readyConnections.add(connectionImpl);

        // put interest in all unnamed services out to connection
        Collection ei = _svcInterestClients.values();
        Iterator it = ei.iterator();
        while (it.hasNext())
        {
            OMMDirWatchlistEntry dwl = (OMMDirWatchlistEntry)it.next();
            dwl.requestToConnection(_sessionImpl, connectionImpl);
        }
        
        // put interest in all named services out to connection
        ei = _namedSvcInterestClients.values();
        it = ei.iterator();
        while (it.hasNext())
        {
            OMMDirWatchlistEntry dwl = (OMMDirWatchlistEntry)it.next();
            dwl.requestToConnection(_sessionImpl, connectionImpl);
        }
    }

    public void processConnectionDown(ConnectionImpl connectionImpl) {
        // A connection with null capabilities does not return here and is handled as a consumer
        // connection.
        if (connectionImpl.connectionCapabilities() != null && !connectionImpl.connectionCapabilities().hasOMMConsConnCapability()) 
            return;
        // Removing the connection here keeps later requests from being sent to it.
        _readyConnections.remove(connectionImpl);
        
        Collection ei = _svcInterestClients.values();
        Iterator it = ei.iterator();
        while (it.hasNext())
        {
            OMMDirWatchlistEntry dwl = (OMMDirWatchlistEntry)it.next();
            dwl.removeConnection(connectionImpl);
        }
        
        ei = _namedSvcInterestClients.values();
        it = ei.iterator();
        while (it.hasNext())
        {
            OMMDirWatchlistEntry dwl = (OMMDirWatchlistEntry)it.next();
            dwl.removeConnection(connectionImpl);
        }

        // Every aggregate drops the connection with false, unlike the true used when a service is
        // deleted.
        it = _svcInfoAggregateMap.values().iterator();
        while (it.hasNext())
        {
            OMMSvcInfoAggregate info = (OMMSvcInfoAggregate)it.next();
            info.removeConnection(connectionImpl, false);
        }
    }

    /**
     * Passes item group discovery on to the named service's aggregate, creating the aggregate if
     * the service is not yet known.
     */
    public void processItemGroupDiscoveryMsg(ResponseMessage respMsg)
    {
        OMMItemGroupDiscoveryMsg groupsMsg = (OMMItemGroupDiscoveryMsg)respMsg;
        OMMSvcInfoAggregate aggregate = (OMMSvcInfoAggregate) 
			_svcInfoAggregateMap.get(groupsMsg._serviceName);
		if (aggregate == null)
		    aggregate = (OMMSvcInfoAggregate) addNewSvcInfoAggregate(groupsMsg._serviceName);
        aggregate.processItemGroupDiscoveryMsg(groupsMsg);
    }

    /**
     * Acts only when the status reports the service down. Each valid group that already exists for
     * the service is told, and missing groups are not created, unlike in sendToDirClients.
     */
    public void recoverFromServiceStatusMsg(String name, ServiceInfoMsg status)
    {
        if (status.isServiceUp())
            return;
            
        String [] groupNames = _sessionImpl.getGroupsForConcreteService(name);
        if (groupNames == null)
            return;
        for (int j = 0; j < groupNames.length; j++)
        { // Traverse through group names
            String name2 = groupNames[j];
            if(!isValidGroup(name2))
                continue;
            SvcGroup svcGrp = _serviceGroupMap.get(name2);
            if (svcGrp == null)
                continue;
            svcGrp.recoverFromServiceStatusMsg(status);
        }
    }

}
