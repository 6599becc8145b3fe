package com.selnono.rfa.internal.connection;

import com.selnono.rfa.internal.session.msg.ActiveClientSessionReqMsg;
import com.selnono.rfa.internal.session.msg.ListenerReqMsg;

/**
 * A connection that listens for client sessions and publishes to them.
 */
public interface SessionPubConnection
{
    /**
     * Opens the listener the message asks for, under the given name.
     */
    public void processPubListenerMsg(ListenerReqMsg msg, String name);

    /**
     * The application accepted a client session that is waiting on the listener.
     */
    public void processSessionAccepted(ActiveClientSessionReqMsg reqMsg);
}
