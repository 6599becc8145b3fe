/*
 * Carries one connection event to a client: a connection name, type and status tied to the request
 * that registered interest, built under event type CONNECTION_EVENT and message id
 * CONNECTION_EVENT_MSG. The values are set once in a constructor and read back through the
 * ConnectionEvent getters and toString.
 */
package com.selnono.rfa.internal.session.msg;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.session.event.ConnectionEvent;
import com.selnono.rfa.session.event.ConnectionStatus;

public class ConnectionEventMsg extends ResponseMessage implements ConnectionEvent {

    protected String _connectionName;
    protected ConnectionType _connectionType;
    protected ConnectionStatus _connectionStatus;

    /**
     * Takes the handle from the interest request itself, so the event reports under the same
     * handle the request was opened with.
     */
    public ConnectionEventMsg(InterestSpecOpenReqMsg requestMsg,
            String connectionName, ConnectionType type,
            ConnectionStatus status) {
        super(Event.CONNECTION_EVENT, Message.CONNECTION_EVENT_MSG, requestMsg);

        _handleInt = requestMsg.getHandle();
        _connectionName = connectionName;
        _connectionType = type;
        _connectionStatus = status;
    }

    /**
     * Accepts any request plus an explicit handle, for callers whose handle does not come from an
     * interest-spec open request.
     */
    public ConnectionEventMsg(RequestMessage requestMsg, HandleInt handle,
            String connectionName, ConnectionType type,
            ConnectionStatus status) {
        super(Event.CONNECTION_EVENT, Message.CONNECTION_EVENT_MSG, requestMsg);

        _handleInt = handle;
        _connectionName = connectionName;
        _connectionType = type;
        _connectionStatus = status;
    }

    @Override
    public String getConnectionName() {
        return _connectionName;
    }

    @Override
    public ConnectionType getConnectionType() {
        return _connectionType;
    }

    @Override
    public ConnectionStatus getConnectionStatus() {
        return _connectionStatus;
    }

    /**
     *
     * String representation of this <code>ConnectionEvent</code> for debugging.
     *
     * @return The String representation of this <code>ConnectionEvent</code>.
     *
     */
    @Override
    public String toString() {
        // Casting to Event picks the Event overload of EnumToString.toString; type and status must
        // be non-null here, since toString is called on each.
        String msg = EnumToString.toString((Event) this);
        msg += ", connection name = " + _connectionName;
        msg += ", ConnectionType = " + _connectionType.toString();
        msg += ", ConnectionStatus = " + _connectionStatus.toString();
        return msg;
    }

}
