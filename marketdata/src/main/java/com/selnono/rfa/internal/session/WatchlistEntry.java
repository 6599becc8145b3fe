package com.selnono.rfa.internal.session;

import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.connection.ConnectionImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class that encapsulates the information needed for a routable watchlist entry. 
 *
 */

//struct to keep track of a request message and the last connection/handle
public abstract class WatchlistEntry
{
    protected RequestMessage _requestMsg;

    //tried connections is the set of connections which an entry has tried to submit to.
    List<ConnectionImpl> _triedConnectionList = new ArrayList<ConnectionImpl>();

    /**
     * Connection and handle the request is currently open on; this class only stores them.
     */
    protected ConnectionImpl _activeConnection;
    public HandleInt _activeHandle;

    public WatchlistEntry(RequestMessage requestMsg){
        _requestMsg = requestMsg;
    }

    public void clearTriedConnections() {
        // After clearing, getNextRoute(entry) considers every connection again.
        _triedConnectionList.clear();
    }

    public void addTriedConnection(ConnectionImpl connectionImpl) {
        // Plain list add: a connection recorded twice needs two removes before hasTriedConnection
        // turns false.
        _triedConnectionList.add(connectionImpl);
    }

    public void removeTriedConnection(ConnectionImpl connectionImpl) {
        _triedConnectionList.remove(connectionImpl);
    }

    public void setActiveConnection(ConnectionImpl connectionImpl) {
        _activeConnection = connectionImpl;
    }

    public ConnectionImpl getActiveConnection() {
        return _activeConnection;
    }

    public boolean hasTriedConnection(ConnectionImpl connectionImpl) {
        return _triedConnectionList.contains(connectionImpl);
    }

    public HandleInt getActiveHandle() {
        return _activeHandle;
    }

    public void setActiveHandle(HandleInt handle) {
        _activeHandle = handle;
    }
    
    public RequestMessage getRequestMsg() {
        return _requestMsg;
    }

    // Template methods for the derived entries to fill in as required/appropriate

    public abstract HandleInt getHandle();

    public abstract boolean open();

    public abstract void close();

}
