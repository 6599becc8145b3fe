package com.selnono.rfa.internal.session.msg;

import com.selnono.rfa.common.Handle;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;

/**
 * Accepts a client session: the handle is the client session handle of the session offered.
 */
public class ActiveClientSessionReqMsg extends RequestMessage {

    protected Handle _handle;

    public ActiveClientSessionReqMsg(Handle handle) {
        super(Message.ACTIVE_CLIENT_SESSION_MSG);
        _handle = handle;
    }

    public Handle getHandle() {
        return _handle;
    }
}
