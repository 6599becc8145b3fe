package com.selnono.rfa.internal.session.msg;

import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;

/**
 * Asks to close a ConnectionStats subscription. It carries only the handle returned by the earlier
 * open.
 */
public class ConnectionStatsCloseReqMsg extends RequestMessage {

    protected HandleInt _handle;

    /**
     *
     * Create the ConnectionStatsCloseReqMsg
     *
     * @param handle
     *            Handle of the subscription to the <code>ConnectionStats</code>
     *            created during the recent subscriber-initiated open of the
     *            <code>ConnectionStats</code>.
     *
     */

    public ConnectionStatsCloseReqMsg(HandleInt handle) {
        super(Message.CONNECTION_STATS_CLOSE_REQ_MSG);
        _handle = handle;
    }

    public HandleInt getHandle() {
        return _handle;
    }

};
