/*
 * Wraps an OMM response message as an item event for an open request, carrying the request's
 * handle, call stack and requested service name. createOMMItemEventMsg reuses an instance from the
 * given pool when the pool yields one. release clears the per-event fields and hands the instance
 * back to that pool. The state queries read stream and data state from the wrapped message. The
 * state setters and override methods replace the wrapped message with what RwfUtil returns, so
 * callers must read getMsg again after calling them. When _msgIsCopy is set, release also returns
 * the wrapped message to its own pool.
 */
package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.QualityOfService;
import com.selnono.rfa.internal.common.CallStack;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.rwf.RwfUtil;
import com.selnono.rfa.internal.session.msg.ItemEventMsg;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.rfa.session.omm.OMMItemEvent;
import com.selnono.util.Pool;

public class OMMItemEventMsg
    extends ItemEventMsg
    implements OMMItemEvent
{
    /**
     * Pool that release returns this event to; it stays null for events built without a pool, and
     * those are never recycled.
     */
    Pool _pool;
    private OMMMsg _msg;
    /**
     * True when this event owns _msg, so release gives the message back to the message's own pool
     * instead of just dropping it.
     */
    public boolean _msgIsCopy;
    /**
     * Set only through setQos; release resets it to null.
     */
    QualityOfService _qos;
    String _requestedServiceName;
    
    boolean _isFanoutStatus;
    
    /**
     * Used by createOMMItemEventMsg only when the pool yields nothing; unlike the pooled path it
     * reads reqMsg unconditionally, so reqMsg must be non-null here.
     */
    private OMMItemEventMsg(OpenReqMsg reqMsg,
            boolean eventStreamClosed,
            OMMMsg m,
            boolean msgIsCopy)
    {
        super(Event.OMM_ITEM_EVENT, Message.OMM_SUB_RESP_MSG, reqMsg, eventStreamClosed);
        _handleInt = reqMsg.getHandle();
        _msg = m;
        _msgIsCopy = msgIsCopy;
        _requestedServiceName = reqMsg.getServiceName();
    }
    
    /**
     * Lets subclasses choose the message type, which also decides whether release recycles the
     * event.
     */
    protected OMMItemEventMsg(int msgType,
                              OpenReqMsg reqMsg,
                              boolean eventStreamClosed,
                              OMMMsg m,
                              boolean msgIsCopy)
    {
        // The message is marked as a copy only when msgIsCopy says so. The service name is stored only
        // when the request has one.
        super(Event.OMM_ITEM_EVENT, msgType, reqMsg, eventStreamClosed);
        _handleInt = reqMsg.getHandle();
        _msg = m;
        _msgIsCopy = msgIsCopy;
        if (reqMsg.getServiceName() != null)
            _requestedServiceName = reqMsg.getServiceName();
     }
    
    /**
     * msg is put back only while the pool's recycle size is at most 20000; past that the instance
     * is left for garbage collection, and with no pool nothing is kept.
     */
    private static void releaseOMMItemEventMsg(OMMItemEventMsg msg)
    {
        Pool pool = msg._pool;
        if (pool == null)
            return;

        if (msg._pool.recycleSize() <= 20000)
            pool.put(msg);

        msg = null;
    }
    
    /**
     * On the reuse path a null reqMsg is allowed: the recycled event then keeps the null handle,
     * call stack and service name that release left behind.
     */
    public static OMMItemEventMsg createOMMItemEventMsg(Pool pool,
                                                        OpenReqMsg reqMsg,
                                                        boolean eventStreamClosed,
                                                        OMMMsg m,
                                                        boolean msgIsCopy)
    {
        OMMItemEventMsg event = null;

        if (pool != null)
            event = (OMMItemEventMsg) pool.get();

        if (event == null)
        {
            event = new OMMItemEventMsg(reqMsg,
                                        eventStreamClosed,
                                        m,
                                        msgIsCopy);
        }
        else
        {

            event.setCreationTime();
            event._eventStreamClosed = eventStreamClosed;
            if (reqMsg != null)
            {
            	event._callStack = reqMsg.getCallStack();
            	// The index points at the top frame, so a call stack with count 3 gives index 2.
            	event._stackFrameIndex = event._callStack.count() - 1;
            	 event._handleInt = reqMsg.getHandle();
                event._requestedServiceName = reqMsg.getServiceName();

            }
           
            event._msg = m;
            event._msgIsCopy = msgIsCopy;
        }
        // Set on both paths so that release knows where to return this instance.
        event._pool = pool;
        return event;
    }
    
    public void release()
    {
        // only messages of the pooled event types are recycled
        boolean shouldRelease = false;
        if (_msgType == Message.OMM_SUB_RESP_MSG)
            shouldRelease = true;
        if (_msgType == Message.OMM_ITEM_ACK_MSG)
            shouldRelease = true;

        if (!shouldRelease)
            return;

        // Only an owned copy goes back to the message pool; a borrowed message is just dropped.
        if (_msgIsCopy)
            ((OMMMsgInt)_msg).getPool().releaseMsg(_msg);
        
        _msgIsCopy = false;
        _msg = null;
        _requestedServiceName = null;
        _qos = null;
        _dequeued = true;
        _notReleased = true;
        _handleInt = null;
        
        // release callstack
        _callStack = null;
        _stackFrameIndex = 0;

        _isFanoutStatus = false;
        
        _closure = null;
        OMMItemEventMsg.releaseOMMItemEventMsg(this);
    }
    
    public boolean isFanoutStatus()
    {
        return _isFanoutStatus;
    }

    public void setIsFanoutStatus(boolean isFanout)
    {
        _isFanoutStatus = isFanout;
    }
    
    /**
     * Reads the PRIVATE_STREAM indication, so _msg must be non-null.
     */
    public boolean isPrivateSream()
    {
        return _msg.isSet(OMMMsg.Indication.PRIVATE_STREAM);
    }

    public OMMMsg getMsg()
    {
        return _msg;
    }

    public void setMsg(OMMMsg msg)
    {
        _msg = msg;
    }

    /**
     * Appends "/" when there is a message or handle, then the model type name and " (handle)" for
     * whichever is present; with neither, the base string is returned unchanged.
     */
    public String toString()
    {
        String s = super.toString();
        if (_msg != null || _handleInt != null)
            s += "/";
        if (_msg != null)
            s += RDMMsgTypes.toString(_msg.getMsgModelType());
        if (_handleInt != null)
            s += " (" + _handleInt + ")";
        return s;
    }

    public boolean getLoginDenied()
    {
        return false;
    }

    public QualityOfService getQualityOfService()
    {
        return _qos;
    }

    public String getReqServiceName()
    {
        return _requestedServiceName;
    }

    /**
     * Each state query returns false when the message carries no state; stream state 4 is the
     * value setStreamStateClosed writes.
     */
    public boolean isClosed()
    {
        if (!_msg.has(OMMMsg.HAS_STATE))
        	return false;
        short stream_state = _msg.getState().getStreamState();
        return (stream_state == 4);
    }

    /**
     * Requires both stream state 4 and state code 3; a closed stream with any other code gives
     * false.
     */
    public boolean isClosedAndNoPermission()
    {
    	if (!_msg.has(OMMMsg.HAS_STATE))
            return false;
        short stream_state = _msg.getState().getStreamState();
        short data_code = _msg.getState().getCode();
        return (stream_state == 4 && data_code == 3);
    }
    
    /**
     * Matches stream state 3, the value setStreamStateClosedRecov writes.
     */
    public boolean isClosedRecover()
    {
        if (!_msg.has(OMMMsg.HAS_STATE))
            return false;
        short stream_state = _msg.getState().getStreamState();
        return (stream_state == 3);
    }
    
    public boolean isOk()
    {
    	if (!_msg.has(OMMMsg.HAS_STATE))
            return false;
        short data_state = _msg.getState().getDataState();
        return (data_state == 1);
    }

    public boolean isRefresh()
    {
        return _msg.getMsgType() == OMMMsg.MsgType.REFRESH_RESP;
    }
    public boolean isRefreshComplete()
    {
    	return _msg.isSet(OMMMsg.Indication.REFRESH_COMPLETE);
    }
    

    public boolean isRename()
    {
    	if (!_msg.has(OMMMsg.HAS_STATE))
            return false;
        short stream_state = _msg.getState().getStreamState();
        return (stream_state == 5);
    }

    public boolean isStale()
    {
    	if (!_msg.has(OMMMsg.HAS_STATE))
            return false;
        short data_state = _msg.getState().getDataState();
        return (data_state == 2);
    }

    public boolean isStatus()
    {
        return _msg.getMsgType() == OMMMsg.MsgType.STATUS_RESP;
    }

    public boolean isUpdate()
    {
        return _msg.getMsgType() == OMMMsg.MsgType.UPDATE_RESP;
    }

    public void setQosChange()
    {       
    }

    public void setQos(QualityOfService qos)
    {
        _qos = qos;
    }

    /**
     * Each state setter replaces _msg with the message RwfUtil returns, so a reference to the
     * previous message held elsewhere is not updated.
     */
    public void setStaleNoChange(boolean noChange)
    {
        _msg =
                RwfUtil.overrideState(((OMMMsgInt) _msg),
                                      (byte) 1,
                                      (byte) 2);
    }

    public void setStreamStateClosed()
    {
        _msg =
                RwfUtil.overrideState(((OMMMsgInt) _msg),
                                      (byte) 4,
                                      (byte) 2);
    }

    public void setStreamStateClosedRecov()
    {
        _msg =
                RwfUtil.overrideState(((OMMMsgInt) _msg),
                                      (byte) 3,
                                      (byte) 2);
    }

    public void setStreamStateNonStreaming()
    {
        _msg = RwfUtil.overrideState(((OMMMsgInt) _msg), (byte) 2);
    }

    public void setUnsolicited()
    {
        _msg = RwfUtil.overrideSolicited(((OMMMsgInt) _msg), false);
    }

    public void setSolicited() {
        _msg = RwfUtil.overrideSolicited(((OMMMsgInt) _msg), true);
    }
    
    /**
     * An exception from the rewrite is printed and swallowed, and _msg then keeps its previous
     * value because the assignment never happens.
     */
    public void overrideServiceName(String serviceName) {
        try {
            _msg = RwfUtil.overrideServiceName(((OMMMsgInt) _msg), serviceName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Only messages whose attrib info carries a service name are rewritten; all others keep _msg
     * untouched.
     */
    public void normalizeServiceNameAndId() {
        
        if (_msg.has(OMMMsg.HAS_ATTRIB_INFO))
        {
            if (_msg.getAttribInfo().has(OMMAttribInfo.HAS_SERVICE_NAME))
                _msg = RwfUtil.overrideAttribInfoFlags(((OMMMsgInt) _msg));
        }
    }
    
    public void overrideEventType(int eventType) {
        _eventType = eventType;
    }

    /**
     * Changing the type also changes release: only OMM_SUB_RESP_MSG and OMM_ITEM_ACK_MSG events
     * are cleared and recycled.
     */
    public void overrideMessageType(int msgType) {
        _msgType = msgType;
    }

    public CallStack getCallStack() {
        return _callStack;
    }
    
    public void setCallStack(CallStack callStack)
    {
    	_callStack = callStack;
    }
    /**
     * Set separately from setCallStack; createOMMItemEventMsg sets it to count - 1 of the stack it
     * assigns.
     */
    public void setStackFrameIndex(int index)
    {
    	_stackFrameIndex = index;
    }
}
