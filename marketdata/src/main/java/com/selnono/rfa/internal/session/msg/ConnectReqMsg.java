/*
 * A request message with no payload; its type constant alone tells the receiver to connect.
 */
package com.selnono.rfa.internal.session.msg;

import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;

/**
 * Asks a connection to connect.
 */
public class ConnectReqMsg extends RequestMessage {

    public ConnectReqMsg() {
        super(Message.CONNECT_REQ_MSG);
    }
}
