package com.selnono.rfa.internal.session.msg;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.internal.common.EventQueueImpl;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;

/**
 * Registers the interest spec of a handle (connection, login, listener, error interests ...)
 * with the event source handler or system that serves it.
 */
public class InterestSpecOpenReqMsg extends RequestMessage {

    protected HandleInt _handle;

    public InterestSpecOpenReqMsg(Handle handle) {
        super(Message.INTEREST_SPEC_OPEN_REQ_MSG);
        _handle = (HandleInt) handle;
    }

    /**
     * Creates the request with the frame that its events go back through already pushed, for a
     * request that is handed over directly rather than sent.
     */
    public InterestSpecOpenReqMsg(Handle handle, EventQueueImpl responseQueue, Client client, Object closure) {
        this(handle);
        pushCallStack(responseQueue, client, closure);
    }

    public HandleInt getHandle() {
        return _handle;
    }
}
