package com.selnono.rfa.internal.session.msg;

import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.connection.ConnectionImpl;

/**
 * State of one service on one connection, sent to the client of a ConnectionStatusOpenReqMsg.
 */
public abstract class ServiceInfoMsg extends ResponseMessage {

    public ServiceInfoMsg(int msgType, ConnectionStatusOpenReqMsg reqMsg) {
        super(0, msgType, reqMsg);
    }

    public abstract String getName();

    public abstract int getServiceID();

    public abstract boolean isServiceUp();

    public abstract ConnectionImpl getConnection();
}
