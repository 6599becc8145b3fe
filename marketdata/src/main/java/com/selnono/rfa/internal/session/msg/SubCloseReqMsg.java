/*
 * Requests that the subscription behind a handle be closed; the handle can later be replaced
 * through setHandle.
 */
package com.selnono.rfa.internal.session.msg;

import com.selnono.rfa.common.Handle;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;

public class SubCloseReqMsg extends RequestMessage {

    protected HandleInt _handle;

    public SubCloseReqMsg(Handle handle) {
        super(Message.SUB_CLOSE_REQ_MSG);
        // The handle must be a HandleInt, otherwise this cast throws ClassCastException.
        _handle = (HandleInt) handle;
    }

    public Handle getHandle() {
        return _handle;
    }

    public void setHandle(HandleInt handle) {
        _handle = handle;
    }
}
