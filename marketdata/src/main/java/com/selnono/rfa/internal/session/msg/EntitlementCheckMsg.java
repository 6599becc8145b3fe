package com.selnono.rfa.internal.session.msg;

import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.ResponseMessage;

/**
 * Result of the entitlement check of a request, sent back along the request's call stack; the
 * closure is the sender's watchlist entry.
 */
public class EntitlementCheckMsg extends ResponseMessage {

    public EntitlementCheckMsg(RequestMessage request, boolean eventStreamClosed) {
        super(0, Message.ENTITLEMENT_CHECK_MSG, request, eventStreamClosed);
    }
}
