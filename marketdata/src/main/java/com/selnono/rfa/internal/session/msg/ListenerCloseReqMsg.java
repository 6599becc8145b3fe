package com.selnono.rfa.internal.session.msg;

import com.selnono.rfa.common.Handle;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;

/**
 * Closes the listener opened on a handle by a ListenerReqMsg.
 */
public class ListenerCloseReqMsg extends RequestMessage {

    protected Handle _handle;

    public ListenerCloseReqMsg(Handle handle) {
        super(Message.LISTENER_CLOSE_REQ_MSG);
        _handle = handle;
    }

    public Handle getHandle() {
        return _handle;
    }
}
