/*
 * Carries one connection-status notification. The constructor passes the open request to the base
 * constructor and takes that request's handle, along with the name, type and status. The remaining
 * connection details start empty, are filled in through setters, and are read back as stored
 * through getters. toString joins them into one text line, followed by the version entries.
 */
package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.session.msg.InterestSpecOpenReqMsg;
import com.selnono.rfa.session.event.ConnectionEvent;
import com.selnono.rfa.session.event.ConnectionStatus;
import com.selnono.rfa.session.omm.OMMConnectionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection event addressed through the handle of the open request that asked for it.
 */
public class OMMConnectionEventMsg extends ResponseMessage implements OMMConnectionEvent {
	protected String _connectionName;
	protected ConnectionEvent.ConnectionType _connectionType;
	protected ConnectionStatus _connectionStatus;
	protected String _connectedHostName;
	protected String _connectedPort;
	/**
	 * The getter returns this same list object, not a copy, so a caller can change it in place.
	 * The setter replaces it by reference.
	 */
	protected List<String> _connectedComponentVersionInfo;
	protected String _recvAddress;
	protected String _recvPort;
	protected String _sendAddress;
	protected String _sendPort;
	protected String _unicastPort;		
	
	public OMMConnectionEventMsg(InterestSpecOpenReqMsg reqMsg,
			String name, ConnectionEvent.ConnectionType type, ConnectionStatus status) {
		super(Event.OMM_CONNECTION_EVENT,
			  Message.OMM_CONNECTION_EVENT_MSG,
			  reqMsg);
		// reqMsg must be non-null, since its handle is read here. That handle becomes this event's
		// handle.
		_handleInt = reqMsg.getHandle();
		_connectionName = name;
		_connectionType = type;
		_connectionStatus = status;
		
		// Details default to empty strings and an empty list. Getters and toString therefore never
		// yield null unless a setter passes null.
		_connectedHostName = "";
		_connectedPort = "";
		_connectedComponentVersionInfo = new ArrayList<String>();
		_recvAddress = "";
		_recvPort = "";
		_sendAddress = "";
		_sendPort = "";
		_unicastPort = "";
	}
	
	public String getConnectionName() {
		return _connectionName;
	}
	
	public ConnectionEvent.ConnectionType getConnectionType() {
		return _connectionType;
	}
	
	public ConnectionStatus getConnectionStatus() {
		return _connectionStatus;
	}
	
	public String getConnectedHostName() {
		return _connectedHostName;
	}
	
	public String getConnectedPort() {
		return _connectedPort;
	}
	
	/**
	 * Returns the stored list itself. Adding to it changes what toString later prints.
	 */
	public List<String> getConnectedComponentVersion() {
		return _connectedComponentVersionInfo;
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
	
	/**
	 * String setters store any value, including null. In toString, a null field is printed as the
	 * text "null" rather than throwing.
	 */
	public void setConnectedHostName(String name) {
		_connectedHostName = name;
	}
	
	public void setConnectedPort(String port) {
		_connectedPort = port;
	}
	
	/**
	 * Stores the caller's list by reference; passing null makes toString throw.
	 */
	public void setConnectedComponentVersion(List<String> componentVersion) {
		_connectedComponentVersionInfo = componentVersion;
	}

	public void setConnectedRecvAddress(String recvAddress) {
		_recvAddress = recvAddress;
	}

	public void setConnectedRecvPort(String recvPort) {
		_recvPort = recvPort;
	}

	public void setConnectedSendAddress(String sendAddress) {
		_sendAddress = sendAddress;
	}

	public void setConnectedSendPort(String sendPort) {
		_sendPort = sendPort;
	}
	
	public void setConnectedUnicastPort(String unicastPort) {
		_unicastPort = unicastPort;
	}		
	
	/**
	 * Component versions are appended one per line after the last label. Connection status is not
	 * printed.
	 */
	public String toString() {
		String str = EnumToString.toString((Event) this);
		// A null connection type given at construction makes this call throw NullPointerException.
		// None of the string fields can cause that.
		str += ", connection name = " + _connectionName
				+ ", ConnectionType = " + _connectionType.toString()
				+ ", ConnectedHostName = " + _connectedHostName 
				+ ", ConnectedHostPort = " + _connectedPort
				+ ", receive address = " + _recvAddress 
				+ ", receive port = " + _recvPort 
				+ ", send address = " + _sendAddress 
				+ ", send port = " + _sendPort
				+ ", unicast port = " + _unicastPort
				+ ", ConnectedComponentVersion = ";
		
		// Each entry is followed by a newline. For entries "a" and "b" the text ends
		// "ConnectedComponentVersion = a\nb\n". With the default empty list it ends right after "=
		// ".
		for(String str1 : _connectedComponentVersionInfo) {
			str += str1 + "\n";
		}
		
		return str;
	}


}
