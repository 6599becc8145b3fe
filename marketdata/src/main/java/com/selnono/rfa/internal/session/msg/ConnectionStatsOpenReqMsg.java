package com.selnono.rfa.internal.session.msg;

import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;

/**
 * Asks for ConnectionStats updates on a handle at the given interval in milliseconds.
 */
public class ConnectionStatsOpenReqMsg extends RequestMessage {

    protected HandleInt _handle;
    protected long _connStatsInterval;

    /**
     *
     * Create the ConnectionStatsOpenReq
     *
     * @param handle
     *            Handle to the <code>ConnectionStats</code> opened during the
     *            recent Notification of <code>ConnectionStats</code>
     *            availability.
     * @param connStatsInterval
     *            The number in milliseconds of the ConnectionStats update
     *            interval.
     */
    public ConnectionStatsOpenReqMsg(HandleInt handle,
            long connStatsInterval) {
        super(Message.CONNECTION_STATS_OPEN_REQ_MSG);

        _handle = handle;
        // The interval is stored as given. Nothing here rejects a zero or negative value.
        _connStatsInterval = connStatsInterval;
    }

    public HandleInt getHandle() {
        return _handle;
    }

    public long getConnStatsInterval() {
        return _connStatsInterval;
    }
}
