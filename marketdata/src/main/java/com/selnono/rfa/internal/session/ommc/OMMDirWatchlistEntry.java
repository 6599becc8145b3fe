/*
 * Tracks one directory request that may be sent over several connections. The constructor keeps a
 * clone of the request with its service name stripped. requestToConnection sends that clone once
 * per connection and records the connection. Responses come back through processEvent, which hands
 * them to the service handler's processServiceStatusMsg with this entry and the originating
 * connection. close sends a close message to every recorded connection. serviceAction and matches
 * let the service handler tell new service names from repeats and filter by the requested name.
 */
package com.selnono.rfa.internal.session.ommc;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.Event;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.rwf.OMMAttribInfoInt;
import com.selnono.rfa.internal.session.SessionImpl;
import com.selnono.rfa.internal.session.msg.ItemEventMsg;
import com.selnono.rfa.internal.session.omm.OMMItemEventMsg;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.res.SessionKeys;

import java.util.HashSet;
import java.util.Set;

public class OMMDirWatchlistEntry implements Client
{
    OMMServiceHandler   _serviceHandler;
    OMMConsumerEventSourceHandler _esh;
    String              _requestedServiceName;
    int                 _requestedServiceID;
    int                 _needsSolicitedCount;
    /**
     * Connections the request has gone to; requestToConnection uses it to send at most once per
     * connection, and close walks it.
     */
    Set<ConnectionImpl> _connections;
    /**
     * Service names already passed to serviceAction; a name is added on its first call.
     */
    Set<String>         _discoveredServicesNames;
    /**
     * Stored copy of the open request without a service name; sends use sendClone or
     * createReissueClone of it.
     */
    OMMSubReqMsg        _reqMsg;

    
    public OMMDirWatchlistEntry(OMMServiceHandler handler, OMMSubReqMsg newRequest, OMMConsumerEventSourceHandler esh)
    {
        _esh = esh;
        _serviceHandler = handler;
        _connections = new HashSet<ConnectionImpl>();
        _discoveredServicesNames = new HashSet<String>();
        _requestedServiceName = newRequest.getServiceName();
        _requestedServiceID = newRequest.getServiceID();        
        // Starts at 1 so needsSolicited stays true until receivedSolicited sees the first complete
        // refresh.
        _needsSolicitedCount = 1;
        copyAndSaveWithoutServiceName(newRequest);
    }

    /**
     * Replaces only the stored attrib info, with a copy from the reissue's own pool, and clears
     * its service name again; the rest of the stored request is kept.
     */
    public void applyReissueMsg(OMMSubReqMsg reissueMessage){
        OMMPool pool = ((OMMAttribInfoInt)reissueMessage.getAttribInfo()).getPool();
        _reqMsg.setAttribInfo(pool.acquireCopy(reissueMessage.getAttribInfo(),false));
        _reqMsg.getAttribInfo().setServiceName(null);
    }
    
    
    /**
     * Clones the request and its attrib info, then clears the service name on both. When the
     * attrib info has a service ID, the name is removed through overrideServiceName; otherwise
     * setServiceName(null) is used.
     */
    private void copyAndSaveWithoutServiceName(OMMSubReqMsg newRequest)
    {
        _reqMsg = (OMMSubReqMsg)newRequest.clone();
        _reqMsg.setServiceName(null);
        OMMPool pool = ((OMMAttribInfoInt)newRequest.getAttribInfo()).getPool();
        _reqMsg.setAttribInfo(pool.acquireCopy(newRequest.getAttribInfo(),false));
        
        if (_reqMsg.getAttribInfo().has(OMMAttribInfo.HAS_SERVICE_ID))
            ((OMMAttribInfoInt)(_reqMsg.getAttribInfo())).overrideServiceName(null);
        else
            _reqMsg.getAttribInfo().setServiceName(null);
    }
    
    public HandleInt getHandle()
    {
        return _reqMsg.getHandle();
    }

    /**
     * Converts the user context's single-open flag to 1 or 0.
     */
    public int getSingleOpen()
    {
        return _esh._userContext.getSingleOpen() ? 1 : 0;
    }
    
    /**
     * Returns 2 the first time a name is seen and 1 on every repeat, because Set.add returns false
     * for a duplicate; for example "A" then "A" gives 2 then 1.
     */
    public byte serviceAction(String key)
    {
        if (_discoveredServicesNames.add(key))
        {
            return (byte) 2;
        }
        else
        {
            return (byte) 1;
        }
    }

    /**
     * Sends a clone of closeMsg to each recorded connection with no response queue, client or
     * closure; the connection set is not cleared here.
     */
    public void close(RequestMessage closeMsg)
    {
        for (ConnectionImpl conn : _connections){
            closeMsg.sendClone(conn.requestQueue(), null , null, null);
        }
    }

    public void removeConnection(ConnectionImpl conn)
    {
        _connections.remove(conn);
    }

    /**
     * Sends the initial request only when conn was not already in the set, so repeat calls for the
     * same connection send nothing.
     */
    public void requestToConnection(SessionImpl session, ConnectionImpl conn)
    {
        if (_connections.add(conn) == false)
            return;
        sendRequestToConnection(session, conn, false);
    }

    /**
     * Sends a reissue clone when reissue is true, else a plain clone, with this entry as client
     * and conn as closure; processEvent later reads conn back from the event closure.
     */
    public void sendRequestToConnection(SessionImpl session, ConnectionImpl conn, boolean reissue)
    {
        if (session.getTraceItemMessages())
        {
            Logger.log(
                session.loggerInstance(),
                SessionKeys.SENDING_MESSAGE,
                _reqMsg);
        }
        
        if (reissue)
            _reqMsg.createReissueClone()
                   .send(conn.requestQueue(), session.responseQueueForConnection(conn), this, conn);
        else
            _reqMsg.sendClone(conn.requestQueue(), session.responseQueueForConnection(conn), this, conn);
    }

    /**
     * Accepts only OMM sub responses and throws RuntimeException for any other message type. It
     * then forwards the response, this entry and the closure connection to the service handler.
     */
    @Override
    public void processEvent(Event event)
    {
        ResponseMessage respMsg = (ResponseMessage)event;
        SessionImpl session = _serviceHandler._connectionHandler.session();
        if (session.getTraceItemMessages())
        {
            Logger.log(
                session.loggerInstance(),
                SessionKeys.RECEIVED_MESSAGE,
                respMsg);
        }
        
        if (respMsg.getMessageType() != Message.OMM_SUB_RESP_MSG)
        {
            String text = SessionKeys.UNEXPECTED_MSGTYPE.format(
                "OMMDirWatchlistEntry.processEvent()",
                respMsg.getMessageType());
            throw new RuntimeException(text);
        }

         _serviceHandler.processServiceStatusMsg(event.getHandle(), (OMMItemEventMsg)respMsg, this, (ConnectionImpl)event.getClosure());
    }

    public boolean needsSolicited()
    {
        return (_needsSolicitedCount > 0);
    }

    /**
     * Decrements only on a complete refresh and never below zero.
     */
    public void receivedSolicited(ItemEventMsg event)
    {
        if ( ((OMMItemEventMsg)event).isRefreshComplete() && 
             (_needsSolicitedCount > 0) )
        {
            _needsSolicitedCount--;    
        }
    }

    /**
     * checks the _requestedServiceName against the specified service name
     */
    public boolean matches(String serviceName)
    {
        // A null requested name matches every service name.
        return (_requestedServiceName == null)
                || (_requestedServiceName.equals(serviceName));
    }
    
    public String getServiceName()
    {
        return _requestedServiceName;
    }

    public OMMSubReqMsg getReqestMessage()
    {
        return _reqMsg;
    }

    public int getServiceID() {        
        return _requestedServiceID;
    }
}
