/*
 * Pooled wrapper that carries an OMM message and a stream handle as a publish request, drawn from
 * one class-wide pool. createMsg reuses a pooled wrapper when it can and otherwise builds one.
 * release returns the carried message to its own pool, clears the call stack and recycles the
 * wrapper while the pool holds at most 20000.
 */
package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.internal.common.EventQueueImpl;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.session.msg.PubRequestMessage;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.util.Pool;
import com.selnono.util.SinglePool;

public class OMMItemGenericSubmitMsg
    extends PubRequestMessage
{

    /**
     * Shared by all instances: createMsg takes from it and release puts back into it.
     */
    static Pool _pool = new SinglePool();

    OMMMsg _msg;
    Handle _handle;

    private OMMItemGenericSubmitMsg(OMMMsg msg,
            Handle handle,
    		int eventType)
    {
    	super(eventType, null);
        _streamHandle = handle;
        _ommMsg = msg;
    }

    public static OMMItemGenericSubmitMsg createMsg(OMMMsg msg,
            Handle handle,
    		int eventType)
    {
        OMMItemGenericSubmitMsg _omm =
                (OMMItemGenericSubmitMsg) _pool.get();
        if (_omm == null)
            return new OMMItemGenericSubmitMsg(msg, handle, eventType);
        // The queue client is cleared so the reused wrapper can be queued again.
        _omm._queueClient = null;
        // A reused wrapper takes eventType as its message type, the same value a new wrapper
        // passes to the superclass.
        _omm._msgType = eventType;
        _omm._streamHandle = handle;
        _omm._ommMsg = msg;
        return _omm;
    }

    public void release()
    {
        if (_ommMsg != null)
        {
        	((OMMMsgInt)_ommMsg).getPool().releaseMsg(_ommMsg);
            _ommMsg = null;
        }
        _streamHandle = null;
        _callStack.clearCompleteStack();
        if (_pool.recycleSize() <= 20000)
            _pool.put(this);
    }

    public synchronized void pushCallStack(EventQueueImpl eventQueue,
            Client client,
            Object closure)
    {
        // A null client is skipped, so the stack only gains frames for actual clients.
        if (client != null)
        {
            _callStack.push(eventQueue, client, closure);
        }
    }
}
