package com.selnono.rfa.internal.session;

import com.selnono.rfa.common.Handle;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;
import com.selnono.rfa.internal.session.msg.ServiceInfoMsg;
import com.selnono.rfa.internal.session.ommc.OMMDirWatchlistEntry;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the session's service maps: name to aggregate, ID to name, and name to service group.
 * Subclasses supply the concrete groups and aggregates.
 */
public abstract class ServiceHandler
{
    // Key is the service name string with service info aggregate value.
    protected Map<String,SvcInfoAggregate> _svcInfoAggregateMap = new LinkedHashMap<String,SvcInfoAggregate>();
    
    // Key is the service ID with the service name string value.    
    protected Map<Integer, String> _svcIDToNameMap = new HashMap<Integer, String>();
    
    // Key is the service name string with service group value.
	protected Map<String,SvcGroup> _serviceGroupMap = new HashMap<String,SvcGroup>();
	
    // Service interest clients, keyed by handle.
	protected Map _svcInterestClients    = new LinkedHashMap();
    
	protected Map _namedSvcInterestClients     = new LinkedHashMap();
	
	protected SessionImpl _sessionImpl;
	
	public boolean _traceSG;
	
	protected static final String defaultServiceName = "DEFAULT";                        
	
	// Service Handler Generator
	public abstract SvcGroup createSvcGroup(String serviceName);
	public abstract SvcInfoAggregate createSvcInfoAggregate(String serviceName);
	
	public ServiceHandler(SessionImpl sessionImpl)
	{
		_sessionImpl = sessionImpl;
        _traceSG = ContextImpl.configDb().variable(_sessionImpl.getComponentName(), ComponentPath.SESSIONS, SessionConfigKeys.traceSG);
	}
	
    // Returns null when there are no service infos or a null entry is found.
    public String[] getServiceInfos()
    {
    	if (_svcInfoAggregateMap.size() == 0) return null;
    	String[] svcInfoNames = new String[_svcInfoAggregateMap.size()];
    	synchronized (_svcInfoAggregateMap)
    	{
    		int i = 0;
    		for (SvcInfoAggregate svcInfo : _svcInfoAggregateMap.values())
    		{
        	    if (svcInfo == null)
        	    {
        	        return null;
        	    }
                svcInfoNames[i++] = svcInfo.getMBeanObjectName();
    		}
    		return svcInfoNames;
    	}
    }
    
    /**
     * Unlike getServiceInfos, this returns an empty array when there are no groups.
     */
    public String[] getServices()
    {
    	String serviceNames[] = new String[_serviceGroupMap.size()];
    	synchronized (_serviceGroupMap)
    	{
    		Iterator svcGrpIter = _serviceGroupMap.values().iterator();
    		int i = 0;
    		while (svcGrpIter.hasNext())
    		{
    			SvcGroup svcGrp = (SvcGroup)svcGrpIter.next();
    			serviceNames[i++] = svcGrp.getMBeanObjectName();
    		}
    	}
        return serviceNames;
    }
    
	/**
	 * Both maps are updated under the handler's monitor, and the aggregate map also under its own
	 * lock, the one that getServiceInfos and the one-argument overload take.
	 */
	public SvcInfoAggregate addNewSvcInfoAggregate(String serviceName, int serviceID)
	{
		SvcInfoAggregate svcInfoAggregate = createSvcInfoAggregate(serviceName);
		
		synchronized (this)
		{
			synchronized (_svcInfoAggregateMap)
			{
				_svcInfoAggregateMap.put(serviceName, svcInfoAggregate);
			}
			_svcIDToNameMap.put(serviceID, serviceName);
		}
		return svcInfoAggregate;
	}

	public SvcInfoAggregate addNewSvcInfoAggregate(String serviceName) 
	{
		SvcInfoAggregate svcInfoAggregate = createSvcInfoAggregate(serviceName);
		
		synchronized (_svcInfoAggregateMap)
		{
			_svcInfoAggregateMap.put(serviceName, svcInfoAggregate);
		}
		return svcInfoAggregate;
	}

	public void dropSvcInterestClient(Handle svcInterestHandle, RequestMessage closeRequest) 
	{
		_svcInterestClients.remove(svcInterestHandle);
	}

	/**
	 * Each group and aggregate is cleaned up before the maps that hold them are cleared.
	 */
	public void cleanup()
	{
		Collection<?> values = _serviceGroupMap.values();
		for (Iterator<?> iter = values.iterator(); iter.hasNext();)
		{
			((SvcGroup) iter.next()).cleanup();
		}
		synchronized(_serviceGroupMap)
		{
			_serviceGroupMap.clear();
		}
		values = _svcInfoAggregateMap.values();
		
		for (Iterator<?> iterator = values.iterator(); iterator.hasNext();)
		{
			((SvcInfoAggregate)iterator.next()).cleanup();
		}
		synchronized (this)
		{
			_svcInfoAggregateMap.clear();
			_svcIDToNameMap.clear();
		}
	}
	
	public boolean isValidGroup(String groupName)
	{
		return _sessionImpl.isGroup(groupName);
	}
	
	/**
	 * Returns null when no aggregate exists for sName.
	 */
	public ConnectionImpl getRouteForConcreteService(String sName, long sTimeStamp)
	{
		ConnectionImpl result = null;
  		SvcInfoAggregate svcInfo;
 		svcInfo = _svcInfoAggregateMap.get(sName);
 		if(svcInfo != null) 
			result = svcInfo.getNextRoute(sTimeStamp);
    	return result;
	}

    public SvcInfoAggregate getServiceInfoAggregate(String sName)
    {
        return _svcInfoAggregateMap.get(sName);
    }
	
	/*
	 *  Process connection up event to any service group associated with the connection.
	 */
	public void processConnectionUp(ConnectionImpl conn)
	{
		Iterator<?> it = _serviceGroupMap.values().iterator();
		while (it.hasNext())
		{
			SvcGroup svcGroup = (SvcGroup) it.next();
			svcGroup.processConnectionUp(conn);
		}
	}
	
	/*
	 * Create an item watchlist entry for this service handler and place it on the proper service
	 * group for management thereof.
	 */
	public WatchlistEntry createWatchlistEntry(OpenReqMsg requestMsg,EventSourceHandler eventSrcHandler)
	{
		// The msg has not had the serviceID replaced with the name. So, we do that here for lookups.

		SvcGroup svcGroup;
		
		String serviceName = requestMsg.getServiceName();
		int serviceID = requestMsg.getServiceID();
		
		// Allow service name to be null if the service ID is set,
		// only checking the service ID map.
		if (serviceName == null && serviceID > 0)
		{
			// If the service ID exists in the map, this returns the matching service name,
			// otherwise it returns null.
			serviceName = _svcIDToNameMap.get(serviceID);
			
			// A null serviceName at this point indicates that service discovery
			// has yet to take place for this service ID.
			if (requestMsg.getMessageType() != 10 &&
			        serviceName != null &&
			    	!_svcIDToNameMap.containsKey(serviceID)) 
			{
				// This call is necessary because here is where the decision is made
				// whether the service name appears in a message - during multiplexing.
				requestMsg.setServiceID(0);
			}
		}
		
		if (serviceName == null)
		{
			serviceName = defaultServiceName + Integer.toString(serviceID);
		}
		
		// Groups are created on the first request for a name. If the service is already known, the
		// new group is given its state at once.
		svcGroup = _serviceGroupMap.get(serviceName);
		if (svcGroup == null)
		{
			// Create and add to the list of groups only one now.
			svcGroup = addNewSvcGroup(serviceName);
			
			SvcInfoAggregate svcInfoAgg = _svcInfoAggregateMap.get(serviceName);
			if (svcInfoAgg != null)
			{
				// If service state is available at this point, can set up everything now.
				svcGroup.processSvcInfoAggregate(svcInfoAgg);
			}
		}
		return svcGroup.createWatchlistEntry(requestMsg, eventSrcHandler);
	}

	public OMMDirWatchlistEntry getWatchlistEntry(Handle handle)
	{
		// The concrete implementation overrides this method.
		return null;
	}

	public SvcGroup addNewSvcGroup(String svcGrpName)
	{
		SvcGroup svcGroup = createSvcGroup(svcGrpName);
		synchronized (this)
		{
			_serviceGroupMap.put(svcGrpName, svcGroup);
		}
		return svcGroup;
	}
		
	/**
	 * Clients are updated when the aggregate is new, when it is first discovered, or when its up
	 * state flips. A status that reports the service down always triggers recovery, whatever
	 * happened to the clients.
	 */
	public void processServiceStatusMsg(ServiceInfoMsg serviceStatus)
    {
		String serviceName = serviceStatus.getName();
		int serviceID = serviceStatus.getServiceID();

		SvcInfoAggregate svcInfoAgg = _svcInfoAggregateMap.get(serviceName);
		boolean needUpdateClients = false;
		
		if ( svcInfoAgg == null)	
		{
			svcInfoAgg = addNewSvcInfoAggregate(serviceName, serviceID);
			needUpdateClients = true;
			svcInfoAgg._discovered = true;
			
			// construct the groupName of a ~session group using serviceID, it is possible that the initial service name used was "DEFAULT"
			String sessionGrpName = defaultServiceName + Integer.toString(serviceID);
			// The "DEFAULT" plus ID group is moved under the discovered name, so requests made by
			// ID join the real service's group.
			SvcGroup svcGroup = _serviceGroupMap.remove(sessionGrpName);
			if (svcGroup != null)
			{
				// In this case, it is a (~)Session Group associated with a discovered service.
				svcGroup.changeServiceName(serviceName);
				_serviceGroupMap.put(serviceName, svcGroup);
			}
		} else {
		        if (!svcInfoAgg._discovered) {
		            svcInfoAgg._discovered = true;
		            needUpdateClients = true;
		        }
		}

		// The up state is captured before the status is applied, so that a flip can be detected.
		boolean oldState = svcInfoAgg.isServiceUp();
		svcInfoAgg.processConnectionServiceStatus(serviceStatus);
		
		if (oldState != svcInfoAgg.isServiceUp()) 
			needUpdateClients = true;

		if (needUpdateClients)
		{
            SvcGroup svcGroup = _serviceGroupMap.get(serviceName);	
            if (svcGroup != null)
            {
                svcGroup.processSvcInfoAggregate(svcInfoAgg);
            }
			//  Send service info aggregate to interest clients
            sendToDirClients(serviceName, svcInfoAgg);
		}

		//  Going to recovery mode when the service is not up.
		if (!serviceStatus.isServiceUp()) recoverFromServiceStatusMsg(serviceName, serviceStatus);
    }

	abstract public void sendToDirClients(String serviceName,SvcInfoAggregate svcInfoAgg);

	abstract public void addSvcInterestClient(Handle svcInterestHandle, RequestMessage serviceInterestRequest);

	abstract public void processConnectionDown(ConnectionImpl connection);

	abstract public void processItemGroupDiscoveryMsg(ResponseMessage itemGroupDiscovery);
	
	abstract public void recoverFromServiceStatusMsg(String aggSvcName, ServiceInfoMsg serviceStatus);
	
	public String getServiceNameFromIDMap(int serviceID)
	{
	    return _svcIDToNameMap.get(serviceID);
	}
	
	/**
	 * Names derived from service groups take precedence over names from aggregates. Returns null
	 * when neither knows the ID.
	 */
	public String getServiceName(int serviceID)
	{	    
	    String serviceName = null;
	    Iterator<SvcGroup> it = _serviceGroupMap.values().iterator();
	    
	    // Returns the service group name that was created by a service ID based request.
	    while (it.hasNext())
	    {
			SvcGroup wlService = it.next();
			
			if (wlService != null)
			{
			    if ((serviceName = wlService.getServiceGroupName(serviceID)) != null)
			    {
			        return serviceName;
			    }
			}
	    }
	    
	    // Otherwise look the service name up in the service info aggregates.
	    Iterator<SvcInfoAggregate> it2 = _svcInfoAggregateMap.values().iterator();
	    
	    while (it2.hasNext())
	    {
	        SvcInfoAggregate svcAgg = it2.next();
	        
	        if (svcAgg != null)
	        {
	            if ((serviceName = svcAgg.getServiceName(serviceID)) != null)
	            {
	                return serviceName;
	            }
	        }
	    }
		return null;
	}

    public Map<String, SvcGroup> get_serviceGroupMap()
    {
        return _serviceGroupMap;
    }
}
