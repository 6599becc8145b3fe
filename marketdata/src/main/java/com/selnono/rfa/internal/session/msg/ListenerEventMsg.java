/*
 * Reports a listener's status under the handle of the listener request it answers, along with the
 * listener name.
 */
package com.selnono.rfa.internal.session.msg;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.Status;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.ResponseMessage;

public class ListenerEventMsg extends ResponseMessage {

    private Status _status;
    private String _listenerName;

    public ListenerEventMsg(int msgType, ListenerReqMsg requestMsg,
            String name, Status statusCode, boolean status) {
        
        // The boolean goes into the fourth ResponseMessage slot, the one ItemEventMsg names
        // isTerminal; msgType becomes the event type.
        super(msgType, Message.LISTENER_EVENT_MSG,
                requestMsg, status);

        // ListenerReqMsg returns a plain Handle, so this cast requires a HandleInt and throws
        // ClassCastException otherwise.
        _handleInt = (HandleInt) requestMsg.getHandle();
        _status = statusCode;
        _listenerName = name;
    }

    public Status getStatus() {
        return _status;
    }

    @Override
    public String toString() {
        String msg = EnumToString.toString((Event) this);
        msg += " listener = " + _listenerName;
        // _status must be non-null here.
        msg += ", status = " + _status.toString();
        return msg;
    }

    /**
     *
     * Get the listener name.
     *
     * @return String
     *
     */
    public String getListenerName() {
        return _listenerName;
    }
}
