/*
 * Asks for a shutdown of one scope, chosen by an int code among EVENT_SOURCE, SESSION and
 * CONNECTION; toString appends the code's name.
 */
package com.selnono.rfa.internal.session.msg;

import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;

public class ShutdownReqMsg extends RequestMessage {

    int _code;
    /**
     * Codes are plain ints, so the constructor accepts any value.
     */
    public static final int EVENT_SOURCE = 0;
    public static final int SESSION = 1;
    public static final int CONNECTION = 2;
    
    public ShutdownReqMsg(int code) {
        super(Message.SHUTDOWN_REQ_MSG);
        _code = code;
    }
    
    @Override
    public String toString() {
        String msg = super.toString();
        msg += "-" + ShutdownReqMsg.codeToString(_code);
        return msg;
    }
    
    public int getCode() {
        return _code;
    }
    
    /**
     * Only 0 and 1 are tested; every other value, such as 7, is named CONNECTION.
     */
    public static String codeToString(int code) {
        if(code == EVENT_SOURCE)
            return "EVENT_SOURCE";
        else if(code == SESSION)
            return "SESSION";
        else
            return "CONNECTION";
        
    }
}
