package com.selnono.rfa.internal.session.msg;

import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.StandardPrincipalIdentity;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.omm.OMMMsg;

/**
 * Base of the messages a publisher or consumer submits: the message, the stream it goes on, the
 * submit id and closure handed back in the responses, and the submitting principal.
 */
public abstract class PubRequestMessage extends RequestMessage {

    public OMMMsg _ommMsg;
    public Handle _streamHandle;
    protected long _pubId;
    protected Object _closure;
    protected StandardPrincipalIdentity _principal;

    public PubRequestMessage(int msgType, StandardPrincipalIdentity principal) {
        super(msgType);
        _principal = principal;
    }

    public OMMMsg getMsg() {
        return _ommMsg;
    }

    public void setMsg(OMMMsg ommMsg) {
        _ommMsg = ommMsg;
    }

    public HandleInt getStreamHandle() {
        return (HandleInt) _streamHandle;
    }

    public void setStreamHandle(HandleInt streamHandle) {
        _streamHandle = streamHandle;
    }

    public long getPubID() {
        return _pubId;
    }

    public void setPubId(long pubId) {
        _pubId = pubId;
    }

    public Object getClosure() {
        return _closure;
    }

    public void setClosure(Object closure) {
        _closure = closure;
    }

    public StandardPrincipalIdentity getPrincipal() {
        return _principal;
    }
}
