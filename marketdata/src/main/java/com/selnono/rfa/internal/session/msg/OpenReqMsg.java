package com.selnono.rfa.internal.session.msg;

import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.RequestQueue;

/**
 * Base of the requests that open a subscription stream on a handle. Subclasses carry the service
 * and item the stream is opened for.
 */
public abstract class OpenReqMsg extends RequestMessage {

    protected HandleInt _handle;
    protected boolean _lastRequest;

    public OpenReqMsg(int type, HandleInt handle) {
        super(type);
        _handle = handle;
    }

    public HandleInt getHandle() {
        return _handle;
    }

    public void setHandle(HandleInt handle) {
        _handle = handle;
    }

    /** True if no other route is left to try for this request. */
    public boolean isLastRequest() {
        return _lastRequest;
    }

    public void setLastRequest(boolean lastRequest) {
        _lastRequest = lastRequest;
    }

    /**
     * Hands this message on to another queue as it is: unlike send, no call stack frame is
     * pushed, so the events still go back to the senders already on the stack.
     */
    public void forwardMessage(RequestQueue queue) {
        _queueClient = queue.queueClient();
        queue.enqueue(this);
    }

    public abstract String getServiceName();

    public abstract void setServiceName(String serviceName);

    public abstract int getServiceID();

    public abstract void setServiceID(int serviceID);

    /** Takes over what a response tells about the request, e.g. a renamed item. */
    public abstract void setNewRequestParams(ItemEventMsg respMsg);
}
