/*
 * Request typed SUB_CLOSE_ALL_REQ_MSG that names the event source whose subscriptions are to
 * close; the source is set at construction and the class offers no setter.
 */
package com.selnono.rfa.internal.session.msg;

import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;

/**
 * Closes every subscription of an event source.
 */
public class SubCloseAllReqMsg extends RequestMessage {

    protected EventSource _eventSource;

    public SubCloseAllReqMsg(EventSource eventSource) {
        super(Message.SUB_CLOSE_ALL_REQ_MSG);
        _eventSource = eventSource;
    }

    public EventSource getEventSource() {
        return _eventSource;
    }
}
