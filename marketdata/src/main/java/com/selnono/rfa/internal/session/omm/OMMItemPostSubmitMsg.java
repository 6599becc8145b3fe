/*
 * Request that posts an OMM message on a stream, optionally over the login stream, and is recycled
 * through the pool given to createMessage. sendPost records the client in the call stack under a
 * running id and enqueues the message. release drops this request's reference to the carried
 * message, clears the stack and the id counter, and returns the request to its pool.
 */
package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.internal.common.CallStack;
import com.selnono.rfa.internal.common.CommonKeys;
import com.selnono.rfa.internal.common.EventQueueImpl;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestQueue;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.session.msg.PubRequestMessage;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.util.Pool;

public class OMMItemPostSubmitMsg
    extends PubRequestMessage
{
    /**
     * Set only when createMessage builds a new instance; release returns the instance here.
     */
    Pool _parentPool;
    public boolean _bUseLoginStream;
    /**
     * Next id given to save2Stack; each sendPost with a client uses it and increments it, and
     * release resets it, so the first post after reuse is saved under id 0.
     */
    int _callstackId = 0;

    public OMMItemPostSubmitMsg()
    {
        super(Message.OMM_ITEM_POST_SUBMIT_MSG, null);
        _bUseLoginStream = false;
    }

    public OMMItemPostSubmitMsg(int msgType)
    {
        super(msgType, null);
    }

    /**
     * Builds a two-slot stack only when none exists yet, so a recycled request keeps its stack.
     */
    protected void createCallStackIfNecessary()
    {
        if (_callStack == null)
        {
            _callStack = new CallStack();
            _callStack.createStack(2);
        }
    }

    /**
     * pool.get() is called without a null check, so pool must be non-null.
     */
    public static OMMItemPostSubmitMsg createMessage(Pool pool,
            OMMMsg ommMsg,
            Handle handle,
            boolean bUseLoginStream)
    {
        OMMItemPostSubmitMsg msg = (OMMItemPostSubmitMsg) pool.get();
        if (msg == null)
        {
            msg = new OMMItemPostSubmitMsg(Message.OMM_ITEM_POST_SUBMIT_MSG);
            msg._parentPool = pool;
        }
        msg._bUseLoginStream = bUseLoginStream;
        // Clearing the queue client lets sendPost accept a recycled request, since sendPost
        // rejects a request that still has a queue client.
        msg._queueClient = null;
        msg._streamHandle = handle;
        msg._ommMsg = ommMsg;
        return msg;
    }

    /**
     * Enqueues without the repeat-send check and without recording a client.
     */
    public void send2Connection(RequestQueue queue)
    {
        _queueClient = queue.queueClient();
        queue.enqueue(this);
    }

    public synchronized void sendPost(RequestQueue queue,
            EventQueueImpl eventQueue,
            Client client,
            Object closure)
    {
        // A request that was already enqueued has a queue client, so a second send throws.
        if (_queueClient != null)
        {
            String s =
                    CommonKeys.SEND_SAME_MESSAGES
                            .format("RequestMessage.send()");
            throw new RuntimeException(s);
        }

        if (client != null) {
        	_callStack.save2Stack(_callstackId++, eventQueue, client, closure);
        }

        _queueClient = queue.queueClient();
        queue.enqueue(this);
    }


    public void release()
    {
        if (_ommMsg != null)
        {
            // The reference is dropped only when decrementing the count returns true; otherwise
            // the message stays attached.
            if (((OMMMsgInt)_ommMsg).decrementReferenceCount())
                _ommMsg = null;
        }
        _streamHandle = null;
        _callStack.clearCompleteStack();
        _callstackId = 0;
        if (_parentPool.recycleSize() <= 20000)
            _parentPool.put(this);
    }
    
}
