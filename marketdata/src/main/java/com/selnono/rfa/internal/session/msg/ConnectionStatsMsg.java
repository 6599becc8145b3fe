package com.selnono.rfa.internal.session.msg;

import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.connection.ConnectionImpl;

/**
 * Connection statistics snapshot. Both byte counts are running totals, not amounts since the
 * previous message.
 */
public class ConnectionStatsMsg extends ResponseMessage {

    protected long _bytesWritten;
    protected long _bytesRead;
    protected ConnectionImpl _connection;

    /**
     *
     * Create the connection statistics message
     *
     * @param conn
     *            The connection object which this ConnectionStats is being
     *            added to.
     * @param bytesRead
     *            The cumulative count of bytes read from the connection so far.
     * @param bytesWritten
     *            The cumulative count of bytes written to the connection so
     *            far.
     * @param requestMsg
     *            original request that triggered the Notification.
     *
     */
    public ConnectionStatsMsg(
            ConnectionImpl conn,
            long bytesRead, long bytesWritten,
            RequestMessage requestMsg) {
        // The constructor takes bytesRead before bytesWritten. Swapping the arguments quietly
        // exchanges the two counts.
        super(0, Message.OMM_CONNECTION_STATS_MSG, requestMsg);

        _bytesWritten = bytesWritten;
        _bytesRead = bytesRead;
        _connection = conn;
    }

    /**
     *
     * Get the bytesWritten value
     *
     * @return long value.
     */
    public long getBytesWritten() {
        return _bytesWritten;
    }

    /**
     *
     * Get the bytesRead value
     *
     * @return long value.
     */
    public long getBytesRead() {
        return _bytesRead;
    }

    /**
     * 
     * @return the Connection
     */
    public ConnectionImpl getConnection() {
        return _connection;
    }

    /**
     *
     * String representation of this <code>ConnectionStatsMsg</code> for
     * debugging.
     *
     * @return The String representation of this <code>ConnectionStatsMsg</code>.
     */
    @Override
    public String toString() {
        String msg = EnumToString.toString((Message) this);
        // The connection is dereferenced here, so conn must be non-null for toString to work.
        msg += ", connection name = " + _connection.getName();
        msg += ", bytesRead = " + Long.toString(_bytesRead);
        msg += ", bytesWritten = " + Long.toString(_bytesWritten);
        return msg;
    }
};
