package com.selnono.rfa.internal.session.msg;

import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.session.event.ConnectionStatus;

/**
 * Reports the status of one connection. Unlike ConnectionStatsMsg, the request comes first in the
 * argument list.
 */
public class ConnectionStatusMsg extends ResponseMessage {

    protected ConnectionStatus _connectionStatus;
    protected ConnectionImpl _connection;

    /**
     *
     * Create the ConnectionStatus
     *
     * @param conn
     *            Connection object which the ConnectionStatus message is sent
     *            on
     * @param connectionStatus
     *            ConnectionStatus the connection status
     * @param requestMsg
     *            original request that triggered the Notification.
     *
     */
    public ConnectionStatusMsg(RequestMessage requestMsg, ConnectionImpl conn,
                               ConnectionStatus connectionStatus) {
        super(0, Message.CONNECTION_STATUS_MSG, requestMsg);

        // No handle is assigned in this constructor, unlike the ConnectionEventMsg constructors,
        // which set _handleInt explicitly.
        _connectionStatus = connectionStatus;
        _connection = conn;
    }

    /**
     *
     * Get the connectionStatus value
     *
     * @return ConnectionStatus value.
     *
     */
    public ConnectionStatus getConnectionStatus() {
        return _connectionStatus;
    }

    /**
     *
     * Get the connection
     *
     * @return Connection value
     *
     */
    public ConnectionImpl getConnection() {
        return _connection;
    }

    /**
     *
     * String representation of this <code>ConnectionStatusMsg</code> for
     * debugging.
     *
     * @return The String representation of this <code>ConnectionStatusMsg</code>
     *         .
     *
     */
    @Override
    public String toString() {
        String msg = EnumToString.toString((Message) this);
        // Both conn and connectionStatus are dereferenced, so neither may be null when toString is
        // called.
        msg += ", connection name = " + _connection.getName();
        msg += ", status = " + _connectionStatus.toString();
        return msg;
    }
}
