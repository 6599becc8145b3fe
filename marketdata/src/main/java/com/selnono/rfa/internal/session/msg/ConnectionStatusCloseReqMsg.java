package com.selnono.rfa.internal.session.msg;

import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;

/**
 * Stops the status events that a ConnectionStatusOpenReqMsg of the same client asked for.
 */
public class ConnectionStatusCloseReqMsg extends RequestMessage {

    public ConnectionStatusCloseReqMsg() {
        super(Message.CONNECTION_STATUS_CLOSE_REQ_MSG);
    }
}
