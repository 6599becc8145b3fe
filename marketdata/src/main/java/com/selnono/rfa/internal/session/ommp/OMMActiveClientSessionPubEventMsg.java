/*
 * Carries the details of a client session that has become active on a listener: the session
 * handle, client host name, client IP address, listener name and client component version. The
 * event is built from the listener request, so it takes that request's event type routing and
 * handle. A caller then fills each field through its setter before the event is used. Each getter
 * returns the last value set, or null if its setter was never called.
 */
package com.selnono.rfa.internal.session.ommp;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.session.ClientSessionHandle;
import com.selnono.rfa.internal.session.msg.ListenerReqMsg;
import com.selnono.rfa.session.omm.OMMActiveClientSessionEvent;

public class OMMActiveClientSessionPubEventMsg extends ResponseMessage implements OMMActiveClientSessionEvent
{
    /**
     * Stays null until setClientSessionHandle is called, and getClientSessionHandle hands it back
     * typed only as Handle.
     */
    protected ClientSessionHandle _clientSessionHandle;
    protected String              _clientHostName;
    protected String              _clientIPAddress;
    protected String              _listenerName;
    protected String              _clientComponentVersion;

    public OMMActiveClientSessionPubEventMsg(ListenerReqMsg reqMsg)
    {
        super(Event.OMM_ACTIVE_CLIENT_SESSION_PUB_EVENT, Message.OMM_ACTIVE_CLIENT_SESSION_PUB_EVENT_MSG, reqMsg);
        // The listener request's handle, not the client session handle, becomes the event's
        // inherited _handleInt, so the event is tied to the listener that accepted the session.
        _handleInt = (HandleInt) reqMsg.getHandle();
    }

    public void setClientSessionHandle(ClientSessionHandle csHandle)
    {
        _clientSessionHandle = csHandle;
    }

    public Handle getClientSessionHandle()
    {
        return _clientSessionHandle;
    }

    public void setClientHostName(String clientHostName)
    {
        _clientHostName = clientHostName;
    }

    public String getClientHostName()
    {
        return _clientHostName;
    }

    public void setClientIPAddress(String clientIPAddress)
    {
        _clientIPAddress = clientIPAddress;
    }

    public String getClientIPAddress()
    {
        return _clientIPAddress;
    }

    public void setListenerName(String listenerName)
    {
        _listenerName = listenerName;
    }

    public String getListenerName()
    {
        return _listenerName;
    }

    public String getClientComponentVersion()
    {
        return _clientComponentVersion;
    }

    public void setClientComponentVersion(String clientComponentVersion)
    {
        _clientComponentVersion = clientComponentVersion;
    }

    /**
     * @return the string description of the object
     */
    public String toString ()
    {
        // The text comes from EnumToString applied to this object viewed as an Event, so the host,
        // address, listener and version fields are not part of it.
        return EnumToString.toString((Event) this);
    }
}
