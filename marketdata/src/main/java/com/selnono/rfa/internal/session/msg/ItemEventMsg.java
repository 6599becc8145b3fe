/*
 * Abstract base for item responses: subclasses answer whether a message is a refresh, update,
 * status, rename or closed state, and expose setters that rewrite that state before delivery. Each
 * constructor forwards unchanged to the matching ResponseMessage constructor.
 */
package com.selnono.rfa.internal.session.msg;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.QualityOfService;
import com.selnono.rfa.internal.common.CallStack;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.ResponseMessage;

public abstract class ItemEventMsg extends ResponseMessage {

    public ItemEventMsg(int msgType, int msgId, RequestMessage requestMsg) {
        super(msgType, msgId, requestMsg);
    }

    public ItemEventMsg(int msgType, int msgId, RequestMessage requestMsg,
            boolean isTerminal) {
        super(msgType, msgId, requestMsg, isTerminal);
    }

    /**
     * Builds from a call stack rather than a request message, with an explicit terminal flag.
     */
    public ItemEventMsg(int msgType, int msgId, CallStack callStack,
            boolean isTerminal) {
        super(msgType, msgId, callStack, isTerminal);
    }

    /**
     * Names the event queue, client and closure directly, with no request or call stack behind the
     * message.
     */
    public ItemEventMsg(int msgType, int msgId,
                        EventQueue eventQueue, Client client, Object closure) {
        super(msgType, msgId, eventQueue, client, closure);
    }

    /**
     * Overridden as a no-op, so releasing an item event frees nothing at this level.
     */
    @Override
    public void release() {
        //do nothing
    }

    public abstract boolean isRefresh();

    public abstract boolean isRefreshComplete();

    public abstract boolean isUpdate();

    public abstract boolean isStatus();

    public abstract boolean isRename();

    public abstract boolean isPrivateSream();

    public abstract String getReqServiceName();

    public abstract boolean isClosed();
    
    public abstract boolean isClosedAndNoPermission();

    public abstract boolean isClosedRecover();

    public abstract boolean isStale();

    public abstract boolean isOk();

    /**
     * Replaces the inherited handle, letting a caller reattach an already built message to another
     * handle.
     */
    public void setHandle(HandleInt handle) {
        _handleInt = handle;
    }

    public abstract boolean getLoginDenied();

    public abstract QualityOfService getQualityOfService();

    public abstract void setUnsolicited();

    public abstract void setSolicited();

    public abstract void setQosChange();

    public abstract void setStaleNoChange(boolean stale);

    public abstract void setStreamStateClosed();

    public abstract void setStreamStateClosedRecov();

    public abstract void overrideServiceName(String inServiceName);
}
