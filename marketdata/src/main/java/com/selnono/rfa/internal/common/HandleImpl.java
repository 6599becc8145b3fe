/*
 * Holds the per-stream state behind a handle: client, closure, event source, interest spec, event
 * queue, completion-event and private-stream flags, and negotiated version. setEventQueueInt and
 * setInactive keep the queue's active-stream count in step with the handle, and setInactive can
 * also dispatch a completion event for the stream.
 */
package com.selnono.rfa.internal.common;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.common.InterestSpec;

public class HandleImpl implements HandleInt {
    
    /**
     * Returns whether or not this handle is active.
     */
    public boolean isActive()
    {
        return _isActive;
    }
    /**
     * Returns the handle specific client object.
     */
    public Client getClient()
    {
        return _client;
    }
    /**
     * Returns the handle specific client closure.
     */
    public Object getClosure()
    {
        return _closure;
    }
    /**
     * Returns the eventsource associated with this handle.
     */
    public EventSource getEventSource()
    {
        return _eventSrc;
    }
    public InterestSpec getInterestSpec()
    {
        return _interestSpec;
    }
    /**
     * Returns whether or not this handle wants completion events.
     */
    public boolean wantsCompletionEvent()
    {
        return _wantsCompletionEvents;
    }
    /**
     * Gets the <code>EventQueue</code> associated with this handle.
     * 
     */
    public EventQueue getEventQueue()
    {
        return _eventQueue;
    }
    
    /**
     * Returns whether or not this handle is private.
     */
    public boolean isPrivateStream()
    {
        return _isPrivateStream;
    }
    
    public void setInactive(boolean sendComplEvent)
    {
        // A second call returns here, so the count is decremented and the completion event sent at
        // most once per handle.
        if (!_isActive)
            return;
        
        _isActive = false;
        
        // A completion event is built and dispatched only when the handle wants one, the caller
        // asks for it, and a client is set.
        if (_wantsCompletionEvents && sendComplEvent)
        {
            if (_client != null)
            {
                ComplEventMsg msg = new ComplEventMsg(this);
                msg.dispatch();
            }
        }
        
        // The handle keeps its queue reference after this decrement; only the count changes.
        if (_eventQueue != null)
            _eventQueue.decrementActiveStreamCount();
    }
    
    
    public void setClient(Client client)
    {
        _client = client;
    }
    
    
    public void setClosure(Object closure)
    {
        _closure = closure;
    }
    
    /**
     * Moves the active-stream count from the old queue to the new one. Passing the same queue
     * decrements and then increments it, a net change of zero, and passing null only detaches.
     */
    public void setEventQueueInt(EventQueueInt queue)
    {
        if (_eventQueue != null)
            _eventQueue.decrementActiveStreamCount();
        
        if (queue != null)
            queue.incrementActiveStreamCount();
        
        _eventQueue = queue;
    }
    
    
    public void setEventSource(EventSource source)
    {
        _eventSrc = source;
    }

    public void setInterestSpec(InterestSpec spec)
    {
        _interestSpec = spec;
    }
    
    public void setWantsCompletionEvents()
    {
        _wantsCompletionEvents = true;
    }   
    
    public void setWantsCompletionEvents(boolean wants)
    {
        _wantsCompletionEvents = wants;
    }
    
    public void setAsPrivateStream()
    {
        _isPrivateStream = true;
    }

    /**
     * Volatile, so a change made by setInactive is seen by other threads calling isActive; each
     * handle starts active.
     */
    protected volatile boolean _isActive = true;
    protected Client _client;                       
    protected Object _closure;                      
    protected EventQueueInt _eventQueue;            
    protected EventSource _eventSrc;                
    protected InterestSpec _interestSpec;           
    
    private boolean _wantsCompletionEvents = false; 
    private boolean _isPrivateStream = false;       
    
    /**
     * A shallow copy: the clone shares the client, closure, queue and other references and is not
     * added to the queue's active-stream count. Null is returned only if Object.clone throws.
     */
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            return null;
        }
    }
    
    /**
     * Recording a version also marks it as negotiated; until then the defaults from RfaConstants
     * apply and isNegotiatedVersion is false.
     */
    public void setAssociatedMetaInfo(byte major, byte minor)
    {
        _majorVersion = major;
        _minorVersion = minor;
        _negotiatedVersion = true;
    }
    public byte getMajorVersion()
    {
        return _majorVersion;
    }
    public byte getMinorVersion()
    {
        return _minorVersion;
    }
    public boolean isNegotiatedVersion() { return _negotiatedVersion; }
    public void setNegotiatedVersion(boolean negotiated) { _negotiatedVersion = negotiated; }
    private byte _majorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;
    private byte _minorVersion = RfaConstants.DEFAULT_MINOR_VERSION;
    private boolean _negotiatedVersion = false;


}
