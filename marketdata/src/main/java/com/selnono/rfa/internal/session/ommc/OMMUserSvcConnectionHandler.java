/*
 * Handles events for a session's OMM consumer connections and dispatches each by message type.
 * Connection status, session notification, stats and session update messages go to inherited
 * handlers, while service status and item group discovery messages go to an OMMServiceHandler that
 * this object creates and cleans up. Shared connections are reference counted in the inherited
 * _connectionList. Releasing the last reference removes the connection, tells the service handler
 * it is down and unregisters its MBean.
 */
package com.selnono.rfa.internal.session.ommc;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.common.bean.MBeanLoader;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.session.ServiceHandler;
import com.selnono.rfa.internal.session.SessionImpl;
import com.selnono.rfa.internal.session.msg.ConnectionStatsMsg;
import com.selnono.rfa.internal.session.msg.ConnectionStatusMsg;
import com.selnono.rfa.internal.session.msg.ServiceInfoMsg;
import com.selnono.rfa.internal.session.msg.SessionNotificationConnectionMsg;
import com.selnono.rfa.internal.session.omm.OMMUserConnectionHandler;
import com.selnono.rfa.res.SessionKeys;
import com.selnono.rfa.session.event.ConnectionStatus;

public class OMMUserSvcConnectionHandler extends OMMUserConnectionHandler 
{
    /**
     * Created in the constructor with this handler as its owner. It receives service status and
     * item group messages, plus up/down notices for OMM consumer connections.
     */
    OMMServiceHandler _serviceHandler;
    
    /* constructor */
    public OMMUserSvcConnectionHandler(SessionImpl sessionImpl)
    {
        super(sessionImpl);
        _serviceHandler = new OMMServiceHandler(this, sessionImpl);
    }

    @Override
    public void cleanup()
    {
        // The service handler is cleaned up before the inherited state.
        _serviceHandler.cleanup();
        super.cleanup();
    }
    
    /**
     * Synchronized so two concurrent releases cannot read and store the same count.
     */
    public synchronized void releaseShareConnection(ConnectionImpl conn)
    {
        Integer val = _connectionList.get(conn);
        if (val == null)
        {
            // Just in case, don't throw an exception. 
            return; 
        }

        // Example: a stored count of 2 becomes 1 and is written back; a count of 1 becomes 0 and
        // the entry is removed.
        int ref = val.intValue();
        ref--; // Decrement the ref count. 
        if (ref == 0)
        {
            _connectionList.remove(conn);
            // The service handler hears of the connection going down only on the last release, so
            // other sharers keep their routes until then.
            _serviceHandler.processConnectionDown(conn);
            MBeanLoader.getBeanMonitor().unregisterMBean(_sessionImpl.getMBeanObjectName(conn, this));
        } 
        else
        {
            _connectionList.put(conn, new Integer(ref));
        }
    }

    public void processEvent(Event evt)
    {
        // Every event delivered here is expected to be a ResponseMessage, and the cast fails
        // otherwise.
        ResponseMessage msg = (ResponseMessage) evt;

        if (_sessionImpl.getTraceItemMessages()) 
        {
            Logger.log(_sessionImpl.loggerInstance(), SessionKeys.RECEIVED_MESSAGE, msg);
        }
        
        switch (msg.getMessageType()) 
        {
            case Message.CONNECTION_STATUS_MSG: // connection status
                processConnectionStatus((ConnectionStatusMsg) msg);
                break;
            case Message.OMM_SESSION_UPDATE_CONNECTION_MSG: // session notification connection
                processOMMConnectionStatus((SessionNotificationConnectionMsg) msg);
                break;
            case Message.OMM_CONNECTION_STATS_MSG: // connection stats
                processOMMConnectionStats((ConnectionStatsMsg) msg);
                break;
            case Message.OMM_SESSION_UPDATE_MSG: // session connection info
                updateSessionConnectionInfo(msg);
                break;
            case Message.OMM_SERVICE_STATUS_MSG: // service status
                _serviceHandler.processServiceStatusMsg((ServiceInfoMsg) msg);
                break;
            case Message.OMM_ITEM_GROUP_DISCOVERY_MSG: // item group discovery
                _serviceHandler.processItemGroupDiscoveryMsg(msg);
                break;
            default:
                String text = SessionKeys.UNEXPECTED_MSGTYPE.format("ConnectionHandler.processEvent()", msg.getMessageType());
                // An unknown message type throws instead of being ignored.
                throw new RuntimeException(text);
        }
    }
    
    @Override
    protected void dispatchConnectionStatusToServiceHandler(ConnectionStatusMsg msg)
    {
        ConnectionImpl conn = msg.getConnection();
        // Only connections with the OMM consumer capability are reported to the service handler;
        // others are ignored here.
        if (conn.connectionCapabilities().hasOMMConsConnCapability())
        {
            // Any state other than UP is reported as the connection going down.
            if (msg.getConnectionStatus().getState() == ConnectionStatus.UP)
            {
                _serviceHandler.processConnectionUp(conn);
            }
            else
            {
                _serviceHandler.processConnectionDown(conn);
            }
        }
    }
 
    public ServiceHandler getServiceHandler()
    {
    	return _serviceHandler;
    }
}
