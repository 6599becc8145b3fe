package com.selnono.rfa.internal.connection;

import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.connection.throttle.ThrottleTask;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;

/**
 * One open request of a sub handler. The entry is queued in the handler's throttle queue and,
 * when released, makes its request; it is in the watchlist from then until it is closed.
 */
public abstract class WatchlistEntry implements ThrottleTask
{
    public SubHandler _handler;
    /**
     * True from the moment the throttle queue releases the request until its first response
     * arrives. While true, the request holds a place in a count throttle queue, which close()
     * gives back; an entry still waiting in the queue holds none. close() leaves the flag as it
     * is, since closeImpl may still need to know where the entry stands.
     */
    protected boolean _pending = false;
    protected byte[] _entitlementData;

    public WatchlistEntry()
    {
    }

    public WatchlistEntry(SubHandler handler)
    {
        _handler = handler;
    }

    public ConnectionImpl connection()
    {
        return _handler.connection();
    }

    public abstract OpenReqMsg requestMsg();

    /**
     * Sends the request; called when the throttle queue releases the entry.
     */
    protected abstract void makeRequest();

    /**
     * Releases what the entry holds for its user, such as its place in a user profile.
     */
    public abstract void userClose();

    /**
     * Closes the request on the network side.
     */
    public abstract void closeImpl();

    public void close()
    {
        close(true);
    }

    /**
     * Closes the entry. A pending entry gives its place in the throttle queue back; the network
     * request is closed only when sendClose is true.
     */
    public void close(boolean sendClose)
    {
        if (isPending())
            _handler.indicateReceived();
        userClose();
        if (sendClose)
            closeImpl();
    }

    /**
     * Closes the entry as part of a batch close. Returns true when its stream is closed.
     */
    public boolean closeForBatch()
    {
        close();
        return true;
    }

    public boolean isPending()
    {
        return _pending;
    }

    public boolean isHeadline()
    {
        return false;
    }

    public Handle getHandle()
    {
        return requestMsg().getHandle();
    }

    public String getServiceName()
    {
        return requestMsg().getServiceName();
    }

    /**
     * Entries whose request names no item return null.
     */
    public String getItemName()
    {
        return null;
    }

    public byte[] getEntitlementData()
    {
        return _entitlementData;
    }

    public void setEntitlementData(byte[] entitlementData)
    {
        _entitlementData = entitlementData;
    }

    // ThrottleTask

    public void processThrottleTask()
    {
        _pending = true;
        makeRequest();
    }

    /**
     * The entry was cancelled before its request was made; only its user side is released.
     */
    public void cancelThrottleTask()
    {
        userClose();
    }

    public EventSource getEventSource()
    {
        return ((HandleInt)getHandle()).getEventSource();
    }

    public boolean matchesKey(Handle handle)
    {
        return handle.equals(getHandle());
    }
}
