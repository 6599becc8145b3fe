/*
 * Carries the state of one service on one RSSL connection as a ServiceInfoMsg of type
 * OMM_SERVICE_STATUS_MSG. The primary constructor stores a pooled copy of the given filter list
 * and marks the connection up. A second constructor takes the name, ID, data and up flag from an
 * RSSLServiceInfo and its cache. A third encodes a service-down filter list from a description,
 * then overrides the connection and service flags. Getters expose the stored connection, name, ID
 * and service state.
 */
package com.selnono.rfa.internal.session.ommc;

import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.connection.rssl.RSSLConnection;
import com.selnono.rfa.internal.connection.rssl.RSSLServiceInfo;
import com.selnono.rfa.internal.session.msg.ConnectionStatusOpenReqMsg;
import com.selnono.rfa.internal.session.msg.ServiceInfoMsg;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMFilterList;
import com.selnono.rfa.omm.OMMPool;

public class OMMServiceStatusMsg extends ServiceInfoMsg
{
    ConnectionImpl _connection;
    String _name;
    int _serviceId;
    /**
     * Copy acquired from the connection's pool, or null when no service data was given.
     */
    OMMFilterList _data;
    boolean _connectionUp;
    boolean _serviceUp;
    
    public OMMServiceStatusMsg (ConnectionStatusOpenReqMsg connectionStatusReqMsg, 
            RSSLConnection conn, String serviceName, 
            int serviceId, 
            OMMFilterList serviceData,
            boolean serviceUp)
    {
        super (Message.OMM_SERVICE_STATUS_MSG, connectionStatusReqMsg);
        _connection = conn;
        _name = serviceName;
        _serviceId = serviceId;
        // Stores the result of the connection pool's acquireCopy rather than the caller's list;
        // null data leaves _data null.
        if (serviceData != null)
            _data = (OMMFilterList)conn.getPool().acquireCopy(serviceData);
        
        _serviceUp = serviceUp;
        // Always true here; only the description constructor changes it afterwards.
        _connectionUp = true;
    }
    
    public OMMServiceStatusMsg(ConnectionStatusOpenReqMsg connectionStatusReqMsg, RSSLConnection connection, RSSLServiceInfo svcInfo){
        this(connectionStatusReqMsg, connection, svcInfo.name(), svcInfo.getServiceId(), svcInfo.cache().encodeFilterListForStatusInfoMsg(connection.getPool()), svcInfo.isServiceUp());
    }

    /**
     * Passes the encoded list to the primary constructor, which copies it, then replaces that
     * constructor's settings with connectionStatus and the caller's serviceUp.
     */
    public OMMServiceStatusMsg(ConnectionStatusOpenReqMsg statusRequestMsg, 
            RSSLConnection openConn,
            String statusServiceName,
            int statusServiceId,
            String description,
            boolean connectionStatus,
            boolean serviceUp)
    {
        // encode a service-down filter list carrying the description
        this(statusRequestMsg, openConn, statusServiceName, statusServiceId, encodeServiceDownFilterList(openConn.getPool(), description), false);
        _connectionUp = connectionStatus;
        _serviceUp = serviceUp;
    }
    
    /**
     * Encodes a single filter entry whose element list sets ServiceState and AcceptingRequests to
     * 0 and a Status state carrying description. The two encodeAggregateComplete calls close the
     * element list, then the filter list. The encoded object is acquired before the encoder goes
     * back to the pool.
     */
    private static OMMFilterList encodeServiceDownFilterList(OMMPool pool,String description)
    {
        OMMEncoder enc = pool.acquireEncoder();
        enc.initialize((short) 135, 1000);
        enc.encodeFilterListInit(0, (short) 133, 0);
        enc.encodeFilterEntryInit(0, (byte) 2, 2, (short) 133, null);
        enc.encodeElementListInit(8, (short)0, (short)0);
        enc.encodeElementEntryInit("ServiceState", (short) 4);
        enc.encodeUInt(0L);
        enc.encodeElementEntryInit("AcceptingRequests", (short) 4);
        enc.encodeUInt(0L);
        enc.encodeElementEntryInit("Status", (short) 13);
        enc.encodeState((byte) 3, (byte) 2, (short) 12, description);
        enc.encodeAggregateComplete();
        enc.encodeAggregateComplete();
        OMMFilterList list = (OMMFilterList)enc.acquireEncodedObject();
        pool.releaseEncoder(enc);
        return list;
    }
    
    @Override
    public ConnectionImpl getConnection()
    {
        return _connection;
    }
    
    @Override
    public String getName()
    {
        return _name;
    }
    
    @Override
    public boolean isServiceUp()
    {
        return _serviceUp;
    }
    
    @Override
    public String toString()
    {
        // Appends a slash and the service name to the base text.
        return super.toString() + "/" + _name;
    }

    @Override
    public int getServiceID() {
        return _serviceId;
    }
}
