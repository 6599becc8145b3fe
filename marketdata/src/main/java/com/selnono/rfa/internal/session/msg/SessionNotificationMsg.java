/*
 * Builds a session-update response that holds one connection reference, stored as given and
 * returned by getConnection with no copy or null check.
 */
package com.selnono.rfa.internal.session.msg;

import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.connection.ConnectionImpl;

/**
 * Notification that carries only the connection, tied to a connection-status open request.
 */
public class SessionNotificationMsg extends ResponseMessage {

    protected ConnectionImpl _connection;

    public SessionNotificationMsg(
            ConnectionStatusOpenReqMsg requestMsg,
            ConnectionImpl conn) {
        // The first argument is 0, as in the other connection response messages in this package.
        super(0, Message.OMM_SESSION_UPDATE_MSG, requestMsg);
        _connection = conn;
    }

    public ConnectionImpl getConnection() {
        return _connection;
    }
};
