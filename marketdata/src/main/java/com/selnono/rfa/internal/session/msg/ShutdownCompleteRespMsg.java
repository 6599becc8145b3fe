/*
 * Answers a shutdown request, reusing its call stack, marking the response terminal and keeping
 * its code so toString can name what was shut down.
 */
package com.selnono.rfa.internal.session.msg;

import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.ResponseMessage;

public class ShutdownCompleteRespMsg extends ResponseMessage {

    int _code;
    
    public ShutdownCompleteRespMsg(ShutdownReqMsg reqMsg) {
        super(0, Message.SHUTDOWN_COMPLETE_MSG, reqMsg.getCallStack(), true);
        _code = reqMsg.getCode();
    }
    
    @Override
    public String toString() {
        String msg = super.toString();
        msg += "-" + ShutdownReqMsg.codeToString(_code);
        return msg;
    }

}
