/*
 * A handle, built on HandleImpl, that carries the PubClient it belongs to and, when one is given,
 * a ConnectionImpl. clone makes a new handle that copies the connection, the active flag and the
 * PubClient reference, so both handles share the same PubClient and connection objects.
 */
package com.selnono.rfa.internal.session;

import com.selnono.rfa.internal.common.HandleImpl;
import com.selnono.rfa.internal.connection.ConnectionImpl;

/**
 * Special Handle that knows which PubClient (and possibly connection) it
 * is associated with.
 * 
 * @see HandleImpl
 */
public class ClientSessionHandle extends HandleImpl {

	PubClient _pubClient;
	ConnectionImpl _connection; // may be null

	public ClientSessionHandle(PubClient pubClient) {
		super();
		_pubClient = pubClient;
		_connection = null;
	}

	public ClientSessionHandle(PubClient pubClient, ConnectionImpl connection) {
		super();
		_pubClient = pubClient;
		_connection = connection;
	}

	/**
	 * Leaves both the PubClient and the connection null; clone relies on this constructor and then
	 * sets the fields itself.
	 */
	public ClientSessionHandle() {
		super();
	}
	
    public Object clone()
    {
        ClientSessionHandle clientSessionHandle = new ClientSessionHandle();
        clientSessionHandle._connection = _connection;
        clientSessionHandle._isActive = _isActive;
        clientSessionHandle._pubClient = _pubClient;
        return clientSessionHandle;
    }

	public PubClient getPubClient() {
		return _pubClient;
	}

	public void setPubClient(PubClient pubClient) {
		this._pubClient = pubClient;
	}

	public ConnectionImpl getConnection() {
		return _connection;
	}
	
	/**
	 * Only sets the inherited flag to true; nothing in this class sets it back to false.
	 */
	public void setActive()
	{
	    _isActive = true;
	}
}
