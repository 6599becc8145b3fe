package com.selnono.rfa.internal.session.msg;

import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;

/**
 * Asks a connection for its status and service events; they go back to the sender, who is the
 * client on top of the call stack.
 */
public class ConnectionStatusOpenReqMsg extends RequestMessage {

    public ConnectionStatusOpenReqMsg() {
        super(Message.CONNECTION_STATUS_OPEN_REQ_MSG);
    }
}
