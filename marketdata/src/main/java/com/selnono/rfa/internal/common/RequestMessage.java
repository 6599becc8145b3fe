package com.selnono.rfa.internal.common;

import com.selnono.rfa.common.Client;

/**
 *  Base class for all request messages.
 */

public abstract class RequestMessage implements Message, Cloneable
{
    protected CallStack      _callStack;    // Client to send events back to.  Query to get the CallStack when an Internal Reject needs to be sent 
    protected RequestQueueClient _queueClient;  // request queue client
    protected int            _msgType;

    /**
     * createCallStackIfNecessary is overridable and runs before subclass field initializers, so an
     * override must not rely on the subclass's own fields.
     */
    public RequestMessage(int type)
    {
        _msgType = type;
        _queueClient = null;
        // Create a callstack.  Derived RequestMessages may override 
        // createCallStackIfNecessary() to skip it; therefore, all callStack operations must be
        // checked for null references
        createCallStackIfNecessary();
    }

    /**
     * Creates CallStack if not created yet.  This method creates a base RequestMessage,
     * but derived classes can override it to avoid creating a CallStack if not needed.
     */
    protected void createCallStackIfNecessary()
    {
        _callStack = new CallStack();
    }
    
    /** 
     * getMessageType is defined in the Message Interface 
     * 
     * @return the integer value of the message type
     */
    public int getMessageType() { return _msgType; }
    
     /** Query the top CallStack's direct dispatch flag */
    public boolean isDirectDispatch()
    {
        if (_callStack == null)
            return false;
        else
            return _callStack.isDirectDispatch();
    }

    public boolean dispatch()
    {
        // clear _queueClient before handing the message to the queue client
        RequestQueueClient requestQueueClient = _queueClient;
        // Cleared before processing so the same message can be sent again, even from inside
        // processRequestMessage. send refuses while _queueClient is set.
        _queueClient = null;
        requestQueueClient.processRequestMessage(this);
        return true;
    }

    public Object clone() 
    {
        RequestMessage result = null;
        try
        {
            result = (RequestMessage)super.clone();
            // Do not clone all of ClientInfo stored in _callStack, just the stack itself
        }
        catch(CloneNotSupportedException e)
        {
            return null;
        }
        // A clone always starts unsent. The call stack is copied so that later pushes on the copy
        // leave the original's stack untouched.
        result._queueClient = null;
        if (result._callStack != null)
            result._callStack = (CallStack)result._callStack.clone();
        return result;
    }
    
    /** Sends the message to the RequestQueueClient of the RequestQueue */
    public synchronized void send( RequestQueue queue, EventQueueImpl responseQueue, 
                                   Client client, Object closure )
    {
        // do not allow the same message to be sent again, in same or different queue
        if (_queueClient != null)
        {
            String message = CommonKeys.SEND_SAME_MESSAGES.format("RequestMessage.send()");
            throw new RuntimeException(message);
        }
        // Order matters: the frame is pushed and _queueClient is set before enqueue, so a dispatch
        // that runs at once finds both.
        this.pushCallStack(responseQueue, client, closure);
        _queueClient = queue.queueClient();
        queue.enqueue(this);
    }

    /** Clones and sends the copied message to the RequestQueueClient of the RequestQueue */
    public synchronized void sendClone( RequestQueue queue, EventQueueImpl responseQueue, 
                                        Client client, Object closure )
    {
        // clone
        RequestMessage copy = (RequestMessage)clone();
        // Redundant after clone(), which already clears it. It is kept so the copy can pass send's
        // check.
        copy._queueClient = null;
        
        // send
        copy.send(queue, responseQueue, client, closure);
    }

    /** Query the top CallStack's client.  Note that the returned client is the client to send
        events back to, not necessarily the client that sent the request message. */
    public Client client()
    {
        // The top frame is the most recently pushed one, so it is the last sender's reply target.
        if (_callStack == null)
            return null;
        else
            return _callStack.top().getClient();
    }

    /** Query the entire CallStack */
    public CallStack callStack()
    {
        // Unlike getCallStack, this returns a copy that callers may change freely.
        if (_callStack == null)
            return null;
        else
            return (CallStack) _callStack.clone();      // a copy of the CallStack, not the actual one
    }

    /** Query the entire CallStack */
    public CallStack getCallStack()
    {
        return _callStack;
    }

    /** Appends a CallStack entry.  Only the top entry ( last appended ) is needed when an Event is received. */
    public synchronized void pushCallStack( EventQueueImpl responseQueue, Client client, Object closure )
    {
        // A null client pushes no frame, so no events are routed back for this send.
        if (client != null)
        {
            _callStack.push(responseQueue, client, closure);
        }
    }
    
    public void setAppDispatch()
    {
    }

    public void unsetAppDispatch()
    {
    }

    public String toString()
    {
        return EnumToString.toString(this);
    }
}
