package com.selnono.rfa.internal.session.msg;

import com.selnono.rfa.common.Handle;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;

/**
 * With the one-argument constructor the name stays null. The two-argument one never stores null.
 */
public class ListenerReqMsg extends RequestMessage {

    protected Handle _handle;
    protected String _name;

    /**
     * Creates a listener request without a listener name.
     *
     * @param handle
     *            handle of the listener
     */
    public ListenerReqMsg(Handle handle) {
        super(Message.LISTENER_REQ_MSG);
        _handle = handle;
    }

    /**
     * Creates a listener request for the given listener name.
     *
     * @param handle
     *            handle of the listener
     * @param name
     *            listener name. A null name is stored as an empty String.
     */
    public ListenerReqMsg(Handle handle, String name) {
        super(Message.LISTENER_REQ_MSG);
        if (name != null)
            _name = name;
        else
            _name = "";
        
        _handle = handle;
    }

    public Handle getHandle() {
        return _handle;
    }

    public String getListenerName() {
        return _name;
    }

    @Override
    public Object clone() {
        // Only references are copied, so the clone and the original share the same Handle object.
        ListenerReqMsg msg = (ListenerReqMsg) super.clone();
        msg._name = this._name;
        msg._handle = this._handle;
        return msg;
    }
}
