/*
 * Tracks one OMM service across the connections that provide it, keeping a service info cache per
 * connection, and from those caches derives whether the service is up, the highest Qos on offer
 * and which connection a request should be routed to. Status messages enter through
 * processConnectionServiceStatus. A message with data updates that connection's cache, recomputes
 * the best Qos when filter entry 1 is present, recomputes the up/down state and then updates the
 * posting list. A message without data removes the connection instead. The routing methods return
 * a connection only while the aggregate state is up, and return the first suitable connection in
 * map iteration order. Item groups are kept from discovery messages and can be encoded as filter
 * entries carrying a given state.
 */
package com.selnono.rfa.internal.session.ommc;

import com.selnono.rfa.common.QualityOfService;
import com.selnono.rfa.common.QualityOfServiceRequest;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.session.RouteableWatchlistEntry;
import com.selnono.rfa.internal.session.SessionImpl;
import com.selnono.rfa.internal.session.SvcInfoAggregate;
import com.selnono.rfa.internal.session.msg.ServiceInfoMsg;
import com.selnono.rfa.internal.session.omm.OMMSubHandleImpl;
import com.selnono.rfa.internal.session.omm.PostServiceInfoCache;
import com.selnono.rfa.internal.session.omm.ServiceInfoCache;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMFilterList;
import com.selnono.rfa.omm.OMMItemGroup;
import com.selnono.rfa.omm.OMMQos;
import com.selnono.rfa.omm.OMMState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 *  Class OMMSvcInfoAggregate
 *  - Stores active connections and Service Caches for an OMM service.
 *  - Tells whether the service is UP: it is UP if any connection is connected
 *     and its service cache reports the service as up.
 *  - The service Id can change, so this class keeps the id from the
 *     last service info update.
 *  - Since multiple connections may provide the same service, this object keeps
 *     the 'best' Qos available across all of them.
 *  - The capabilities of the service are determined by checking the connection's capabilities,
 *     and the Connection specific service cache.
 */
public class OMMSvcInfoAggregate extends SvcInfoAggregate
{
    /**
     * Keyed by connection. An entry exists once a connection has sent service data, and
     * connectionCount, routing, up/down state and best Qos are all derived from these entries.
     */
    protected Map<ConnectionImpl, ServiceInfoCache> _serviceCaches = new HashMap<ConnectionImpl, ServiceInfoCache>();
    /**
     * Known item groups for the service. A merge message replaces the merged group with its target
     * group.
     */
    protected Set<OMMItemGroup> _itemGroups = new HashSet<OMMItemGroup>();
    /**
     * Created lazily by updatePostCache. It holds at most one entry per connection, matched by
     * identity.
     */
    protected ArrayList<PostServiceInfoCache> _postServices;
    // 0 = down, 1 = up
    int _state = 0;
    /**
     * Null until some cache reports a Qos, and null again after a rescan in which no cache reports
     * any.
     */
    QualityOfService _bestQos;
    
    public OMMSvcInfoAggregate(String svcName, SessionImpl parent)
    {
        super(svcName, parent);
    }

    public OMMSvcInfoAggregate(String svcName, int sID, SessionImpl parent)
    {
        super(svcName, parent);
        // Presets the inherited id. updateCache overwrites it with the id from the latest update.
        _serviceID = sID;
    }

    public void clearCacheForConnection(ConnectionImpl ci)
    {
        // Empties the cache but keeps its map entry, so the connection is still counted by
        // connectionCount and still visited by the routing loops.
        ServiceInfoCache cache = _serviceCaches.get(ci);
        if (cache != null)
            cache.clear();
    }
    
    public boolean isServiceUp()
    {
        // Reflects the last applyChange result, not a fresh check of the connections.
        return _state == 1;
    }
    
    public int get_ServiceId()
    {
        return _serviceID;
    }
    
    public boolean hasSubCapabilities(ConnectionImpl ci, RouteableWatchlistEntry entry)
    {
        // Connections without the OMM consumer capability are rejected before the cache is
        // consulted.
        if (!ci.connectionCapabilities().hasOMMConsConnCapability())
        {
            return false;
        }

        ServiceInfoCache cache = _serviceCaches.get(ci);
        OMMSubHandleImpl handle = (OMMSubHandleImpl)entry.getHandle();
        // The entry's handle must be an OMMSubHandleImpl. The cache is then asked whether this
        // connection supports the handle's message model type.
        return cache.supportsCapability(handle.getMsgModelType());
    }
    
    public boolean isServiceDown()
    {
        return _state == 0;
    }

    public boolean isServiceReady()
    {
        return true;
    }
    
    public ServiceInfoCache updateCache(ConnectionImpl ci, String svcName, int svcID, OMMFilterList data)
    {
        ServiceInfoCache serviceCache = _serviceCaches.get(ci);
        // The aggregate id follows whichever connection sent the latest update.
        _serviceID = svcID;
        
        // A connection's first update creates its cache under the name and id given here.
        if (serviceCache == null)
        {
            serviceCache = new ServiceInfoCache(svcName, svcID);
            _serviceCaches.put(ci, serviceCache);
        }

        serviceCache.updateCache(data);

        // filter entry 1 carries the service info (including Qos)
        if (data.find(1) != null)
        {
            // The rescan covers every connection's cache, not only this one, because the best Qos
            // may come from another connection.
            findBestQos();
        }
        return serviceCache;
    }
    
    public void updatePostCache(OMMServiceStatusMsg statusMsg)
    {
        if (_postServices == null)
        {
            _postServices = new ArrayList<PostServiceInfoCache>(10);
        }

        PostServiceInfoCache postSvcInfo = null;
        int loc = 0;

        // Linear search by connection identity. Afterwards postSvcInfo is the match at index loc,
        // or null with loc equal to the list size.
        for (; loc < _postServices.size(); loc++)
        {
            postSvcInfo = _postServices.get(loc);
            if (postSvcInfo._connection == statusMsg._connection)
                break;
            postSvcInfo = null;
        }
        
        boolean downFlag = !statusMsg._connectionUp;
        boolean svcDownFlag = !statusMsg._serviceUp;

        // If either the connection or the service is down, that connection's posting entry is
        // dropped; if it has no entry, nothing changes.
        if (downFlag || svcDownFlag)
        {
            if (postSvcInfo != null)
            {
                PostServiceInfoCache removedInfo = _postServices.remove(loc);
            }
        }
        else
        {
            if (postSvcInfo == null)
            {
                postSvcInfo = new PostServiceInfoCache(statusMsg._connection, statusMsg._name);
                _postServices.add(postSvcInfo);
            }
            // Posting availability is re-read from the connection's capabilities on every up
            // message, so an existing entry follows capability changes.
            boolean canPost = statusMsg._connection.connectionCapabilities().hasOMMConsPostCapability();
            postSvcInfo.setPostingFeatureAvailability(canPost);
        }
    }

    private void findBestQos()
    {
        // Reset first so that a scan finding no Qos leaves null, which canHandleRequestRange
        // treats as an unspecified Qos.
        _bestQos = null;
        Collection<ServiceInfoCache> caches = _serviceCaches.values();
        
        for (ServiceInfoCache cache : caches)
        {
            OMMQos[] qos = cache.getQos();
            if (qos == null)
                continue;

            for (int i = 0; i < qos.length;  i++)
            {
                QualityOfService asQos = qos[i].toQos();

                if (_bestQos == null)
                {
                    _bestQos = asQos;
                }
                else if (_bestQos.compareTo(asQos) < 0)
                {
                    // Keeps the greater value under compareTo: if A is held and A.compareTo(B) <
                    // 0, B replaces it. On a tie the value seen first stays.
                    _bestQos = asQos;
                }
            }
        }
    }
    
    public void removeConnection(ConnectionImpl ci, boolean ownsLock)
    {           
        // Remove the service cache for the removed connection. 
        if (_serviceCaches.remove(ci) != null)
        {
            // State is recomputed only when a cache was actually removed and the caller holds the
            // lock. Otherwise _state keeps its old value until a later applyChange.
            if (ownsLock)
            {
                applyChange();
            }
        }
    }
 
    public void processConnectionServiceStatus(ServiceInfoMsg statusMsg)
    {
        OMMServiceStatusMsg msg = (OMMServiceStatusMsg) statusMsg;
        
        // A status with a filter list is treated as an update. One without a filter list is
        // treated as the connection leaving the service.
        if (msg._data != null)
        {
            // Update the connection's service cache with the received filter list.
            updateCache(msg._connection, msg._name, msg._serviceId, msg._data);
            // Must follow updateCache so the new cache's service state is counted.
            applyChange();
            updatePostCache(msg);
        }
        else
        {
            // Passing true makes the removal recompute the state at once.
            removeConnection(msg._connection, true);
            updatePostCache(msg);
        }
    }

    private void applyChange()
    {
        // Starts down and becomes up on the first connection that is non-null, connected and whose
        // cache reports the service up. Example: with connection A connected but service down, and
        // connection B connected with service up, the result is 1.
        int newState = 0;
        for (ConnectionImpl conn : _serviceCaches.keySet())
        {
            ServiceInfoCache cache = _serviceCaches.get(conn);
            if (conn != null && cache.isServiceUp() && conn.isConnected())
            {
                newState = 1;
                break;
            }
        	}
        _state = newState;
    }

    public boolean canHandleRequestRange(QualityOfServiceRequest qosReq, RouteableWatchlistEntry entry)
    {
        if (qosReq == null) 
        {
            // A request without a Qos range is accepted by any service.
            return true;
        }
        if (_bestQos == null) 
        {
            // If there are no Qos values, compare against an unspecified Qos.
            return QualityOfService.QOS_UNSPECIFIED.satisfies(qosReq);
        }
        else
        {
            return _bestQos.satisfies(qosReq);
        }
    }

    public QualityOfService getQualityOfService()
    {
        return _bestQos;
    }
    
    public boolean isServiceUp(ConnectionImpl ci)
    {
        ServiceInfoCache cache = _serviceCaches.get(ci);
        // The routing loops below pass only keys taken from the map, so a cache exists for them.
        return cache.isServiceUp();
    }
    
    public Iterator<ConnectionImpl> connectionIterator()
    {
        return null;
    }

    public int connectionCount()
    {
        // Counts every connection with a cache, including caches that were cleared or report the
        // service down.
        return _serviceCaches.size();
    }

    public void processItemGroupDiscoveryMsg(OMMItemGroupDiscoveryMsg itemMsg)
    {
        if (itemMsg._mergedToGroup == null)
        {
            // Without a merge target the group is added; adding a duplicate leaves the set
            // unchanged.
            _itemGroups.add(itemMsg._itemGroup);
        }
        else
        {
                _itemGroups.remove(itemMsg._itemGroup);
                _itemGroups.add(itemMsg._mergedToGroup); 
        }
    }
    
    public void encodeStateToItemGroups(OMMEncoder encoder, OMMState state)
    {
        for (Iterator<OMMItemGroup> it = _itemGroups.iterator(); it.hasNext();)
        {
            // Writes one filter entry per known group, each an element list with the group's bytes
            // under "Group" and the given state under "Status".
            encoder.encodeFilterEntryInit(0, (byte)1, 3, (short)133, null);
            encoder.encodeElementListInit(8, (short)0, (short)0);
            encoder.encodeElementEntryInit("Group", (short)16);
            encoder.encodeBytes(it.next().getBytes());
            encoder.encodeElementEntryInit("Status", (short)13);
            encoder.encodeData(state);
            encoder.encodeAggregateComplete();
        }
    }
    
    public ConnectionImpl hasSameCapabilities(RouteableWatchlistEntry entry)
    {
        ConnectionImpl old = null;
        // The aggregate state is checked first, so no route is returned while the service is down,
        // even if a single cache says up.
        if (isServiceUp())
        {
            for (ConnectionImpl nextConn : _serviceCaches.keySet())
            {
                // Returns the first match in hash map order, so which of several suitable
                // connections is chosen is not fixed.
                if (isServiceUp(nextConn) && hasSubCapabilities(nextConn, entry) && nextConn.isConnected())
                {
                    old = nextConn;
                    break;
                }
            }
        }
        return old;
    }

    public ConnectionImpl getNextRoute(RouteableWatchlistEntry entry)
    {
        ConnectionImpl old = null;
        if (isServiceUp())
        {
            for (ConnectionImpl nextConn : _serviceCaches.keySet())
            {
                // Try different 'routes'. 
                if (entry != null && entry.hasTriedConnection(nextConn))
                    { continue; }
                
                // Connections the entry has already tried are skipped above, so a retry lands on
                // an untried connection. The remaining checks are the same as in
                // hasSameCapabilities.
                if (isServiceUp(nextConn) && hasSubCapabilities(nextConn, entry) && nextConn.isConnected())
                {
                    old = nextConn;
                    break;
                }
            }
        }
        return old;
    }

    public ConnectionImpl getNextRoute(long capabilities)
    {
        ConnectionImpl old = null;
        if (isServiceUp())
        {
            for (ConnectionImpl nextConn : _serviceCaches.keySet())
            {
                // Same selection as above, but the capabilities come in as a long and are tested
                // by the inherited hasCapabilities.
                if (isServiceUp(nextConn) && hasCapabilities(nextConn, capabilities) && nextConn.isConnected())
                {
                    old = nextConn;
                    break;
                }
            }
        }
        return old;
    }
    
    public String toString()
    {
    	StringBuilder buf = new StringBuilder();
    	
    	// Example output: "NAME svcID=5 - ( connA connB )", with each connection name followed by
    	// a space.
    	buf.append(_serviceName);
    	buf.append(" svcID=" + _serviceID);
    	buf.append(" - ( ");
    	for (ConnectionImpl conn : _serviceCaches.keySet())
    	{
    		buf.append(conn.getName());
    		buf.append(" ");
   	}
    	buf.append(")");
    	return buf.toString();
    }
}
