/*
 * Carries the handle whose interest is to be dropped, cast to HandleInt once so receivers get the
 * internal view directly.
 */
package com.selnono.rfa.internal.session.msg;

import com.selnono.rfa.common.Handle;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;

/**
 * Drops the interest registered on a handle by an InterestSpecOpenReqMsg.
 */
public class InterestSpecCloseReqMsg extends RequestMessage {

    protected HandleInt _handle;

    public InterestSpecCloseReqMsg(Handle handle) {
        super(Message.INTEREST_SPEC_CLOSE_REQ_MSG);
        // A handle that is not a HandleInt fails here with a ClassCastException.
        _handle = (HandleInt) handle;
    }

    public HandleInt getHandle() {
        return _handle;
    }
}
