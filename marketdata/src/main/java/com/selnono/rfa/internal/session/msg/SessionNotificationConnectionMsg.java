/*
 * Carries a snapshot of one connection for a session update: its status, the host and port it
 * reached, component version strings, and receive, send and unicast addresses and ports.
 * Everything is set in the constructor and only read afterwards through plain getters; the message
 * goes out with type 0 and id OMM_SESSION_UPDATE_CONNECTION_MSG.
 */
package com.selnono.rfa.internal.session.msg;

import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.session.event.ConnectionStatus;

import java.util.List;

public class SessionNotificationConnectionMsg extends ResponseMessage {

    protected ConnectionImpl _connection;
    protected ConnectionStatus _connectionStatus;
    
    protected String _connectedHostName;
    protected String _connectedPort;
    /**
     * Held by reference as passed in; changes the caller makes to the list afterwards show through
     * the getter.
     */
    protected List<String> _connectedComponentversionInfo;
    protected String _recvAddress;
    protected String _recvPort;
    protected String _sendAddress;
    protected String _sendPort;
    protected String _unicastPort;

    public SessionNotificationConnectionMsg(
            ConnectionStatusOpenReqMsg requestMsg,
            ConnectionImpl conn,
            ConnectionStatus connStatus,
            String connectedHostName,
            String connectedPort,
            List<String> componentVersionInfo,
            String recvAddress,
            String recvPort,
            String sendAddress,
            String sendPort,
            String unicastPort) {
        super(0, Message.OMM_SESSION_UPDATE_CONNECTION_MSG, requestMsg);

        _connection = conn;
        // A null status falls back to the connection's current status, so conn must be non-null
        // whenever connStatus is null; a non-null status overrides whatever the connection
        // reports.
        if(connStatus!=null)
            _connectionStatus = connStatus;
        else
            _connectionStatus = conn.getConnectionStatus();
        _connectedHostName = connectedHostName;
        _connectedPort = connectedPort;
        _connectedComponentversionInfo = componentVersionInfo;

        // Addresses and ports are kept as strings exactly as given; nothing is parsed or checked,
        // and any may be null.
        _recvAddress = recvAddress;
        _recvPort = recvPort;
        _sendAddress = sendAddress;
        _sendPort = sendPort;
        _unicastPort = unicastPort;
    }

    public ConnectionImpl getConnection() {
        return _connection;
    }
    
    public ConnectionStatus getConnectionStatus() {
        return _connectionStatus;
    }

    public String getConnectedHostName(){
    	return _connectedHostName;
    }
    
    public String getConnectedPort(){
    	return _connectedPort;
    }
    
    public List<String> getConnectedComponentversionInfo(){
    	return _connectedComponentversionInfo;
    }

    public String getConnectedRecvAddress() {
        return _recvAddress;
    }

    public String getConnectedRecvPort() {
        return _recvPort;
    }

    public String getConnectedSendAddress() {
        return _sendAddress;
    }

    public String getConnectedSendPort() {
        return _sendPort;
    }

    public String getConnectedUnicastPort() {
        return _unicastPort;
    }
}
