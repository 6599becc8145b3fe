package com.selnono.rfa.internal.connection.rssl;

import com.selnono.rfa.internal.connection.ServiceInfo;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.session.omm.ServiceInfoCache;
import com.selnono.rfa.omm.OMMItemGroup;
import com.selnono.util.ByteArrayHashMap;

/**
 * Service description information for an RSSL Connection. Maintains
 * current state and available of each service on the connection, and
 * provides the instance of item groups to be used for each service.
 */
public class RSSLServiceInfo extends ServiceInfo {
	/**
	 * The service id is kept here as well as in the cache. getServiceId reads this field, while
	 * name() reads from the cache.
	 */
	private int _id;
	ServiceInfoCache _cache;  // non state carrying service info cache
    ByteArrayHashMap _sharedItemGroups;    
    protected Logger.LoggerInstance _loggerInstance;    
	    
    /**
     * RSSLServiceInfo constructor.
     * @param name service name
     * @param id service Id
     */
    public RSSLServiceInfo(String name, int id) {
    	_id            = id;
    	_cache = new ServiceInfoCache(name, id);		
        _sharedItemGroups = new ByteArrayHashMap();
    }
    
    /**
     * Returns state carrying service info of this service pushed down from 
     * the Transport.
     * @return state carrying service info of this service pushed down from
     * Transport.
     */
    public ServiceInfoCache cache() { return _cache; }
    
    /**
     * Clears out all cached information associated with this service.
     */
    public void clear(){
    	// Dropping the groups means the next getSharedItemGroup call for a groupId creates a new
    	// group and fans out discovery again.
    	_cache.clear();
    	_sharedItemGroups.clear();
    }

    /**
     * Removes a shared item group associated with this service.
     * @param groupId item group to be removed.
     */
    public void removeFromSharedItemGroups(OMMItemGroup groupId){
        // The key is groupId.getBytes(), so it must hold the same bytes that were passed to
        // getSharedItemGroup.
        _sharedItemGroups.remove(groupId.getBytes());
    }

    /**
     * Returns name of this service.
     * @return name of this service.
     */
    public String name() { return _cache.name(); }
    
    /**
     * Returns service Id of this service.
     * @return service Id of this service.
     */
    public int getServiceId() { return _id; }

    /**
     * Returns whether this service was last cached as up.
     * @return whether this service was last cached as up.
     */
    public boolean isServiceUp() { return _cache.isServiceUp(); }

    /**
     * Returns service state last cached for this service.
     * @return service state last cached for this service.
     */
    public int getServiceState() { return _cache.getServiceState(); }
 
    /**
     * Returns ability to accept requests.
     * @return ability to accept requests.
     */
    public boolean getAcceptingRequests() { return _cache.getAcceptingRequests(); }
    
    /**
     * Retrieves the item group associated with this service. If does not exist creates and
     * fans out the item group discovery information to the connection.
     * @param connection associated with this service.
     * @param groupId item group to be retrieved or created.
     * @return an item group configured with this service and Connection specific characteristics.
     */
    public OMMItemGroup getSharedItemGroup(RSSLConnection connection, byte[] groupId)
	{
		// Groups are cached by group id alone. A later call for the same id returns the stored
		// group, which carries the connection id of the call that created it.
		int connectionId = connection.getConnectionId();
		
		// get shared item group for connection
		OMMItemGroup ig = (OMMItemGroup)_sharedItemGroups.get(groupId);

		//
		// If an item group with that id does not exist,
		// setup the group here and fan out the item group discovery
		// to the connection.
		//
		if (ig == null) 
		{
			// clone for service id
			ig = OMMItemGroup.create(OMMItemGroup.create(groupId), _id);

			// clone for connectionId
			ig = OMMItemGroup.create(ig, connectionId);
			
			_sharedItemGroups.put(groupId, ig);
			connection.fanoutItemGroupDiscovery(name(), ig, null);
		}
			
		return ig;
	}
    
    /**
     * Compares state information to determine if it is changed.
     * @param info ServiceInfo to check match to.
     * @return false if the values do not match
     */
    public boolean infoMatch(RSSLServiceInfo info) { 
    	// Returns false when either side has no cache, even if both lack one.
    	if (_cache != null && info._cache != null)
    		return _cache.infoMatch(info._cache);
    	return false;
    }
    
    /**
     * {@inheritDoc}
     */
    public int getDictInfoStreamId() {
        return _cache.getDictInfoStreamId();
    }
    
    /**
     * {@inheritDoc}
     */
    public byte getDictUsedMajorVersion() {
        return _cache.getDictUsedMajorVersion();
    }
    
    /**
     * {@inheritDoc}
     */
    public void setDictInfoStreamId(int streamId) {
        _cache.setDictInfoStreamId(streamId);
    }
    
    /**
     * {@inheritDoc}
     */
    public void setDictUsedMajorVersion(byte majorVersion) {
        _cache.setDictUsedMajorVersion(majorVersion);
    }

}
