package com.selnono.rfa.internal.common;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.InterestSpec;
import com.selnono.rfa.res.SessionKeys;

public class ResponseMessage implements Message, Event
{
    protected HandleInt _handleInt;
    protected int       _eventType;
    protected int       _msgType;
    protected Object    _closure;

    /**
     * Shared with the originating RequestMessage rather than copied. The frames are read from the
     * top down.
     */
    protected CallStack _callStack;      // CallStack maintained by the base ResponseMessage
    protected Client    _client;         // The client to send the event to
    protected EventQueueImpl _queue;        // The queue to send the event to
    public boolean _needNextFrame = true;  // True if a new stack frame needs to be used
    public boolean _appDispatch = false;   // true if the application should dispatch the message

    protected long      _creationTime; // time the event was created
    protected long      _nanoCreationTime; // nano version of the creation time
    protected boolean   _eventStreamClosed; //Quick event stream closed indicator

    // following used for dispatch logic
    public int          _stackFrameIndex;
    protected boolean   _dequeued = true;
    protected boolean   _notReleased = true;

    /**
     * Static, so enabling or disabling time stamps affects every ResponseMessage.
     */
    private static boolean _bUseGetEventAge = true;                     // Status of time stamps
	
    /**
     * For use by derivatives of ResponseMessage
     */
    protected ResponseMessage()
    {
        this.setCreationTime();
    }
    
    /**
     * Creates a new ResponseMessage
     * 
     * @param eventType
     * @param msgType
     */
    
    private ResponseMessage(int eventType, int msgType)
    {
        this.setCreationTime();
    	_eventType = eventType;
        _msgType = msgType;
        _eventStreamClosed = false;
    }
    
    public ResponseMessage(int eventType, int msgType, RequestMessage req)
    {
        this(eventType, msgType, req, false);
    }

    public ResponseMessage(int eventType, int msgType, CallStack callStack)
    {
        this(eventType, msgType, callStack, false);
    }

    public ResponseMessage(int eventType, int msgType, RequestMessage req, boolean eventStreamClosed)
    {
        this(eventType, msgType);
        _eventStreamClosed = eventStreamClosed;
        if (req != null)
        {
            _callStack = req.getCallStack();
            // Dispatch starts at the top frame. With three frames, it uses index 2, then 1, then
            // 0.
            _stackFrameIndex = _callStack.count() - 1;
        }
    }

    public ResponseMessage(int eventType, int msgType, CallStack callStack, boolean eventStreamClosed)
    {
        this(eventType, msgType);
        
        _eventStreamClosed = eventStreamClosed;
        
        if (callStack != null)
        {
            _callStack = callStack;
            _stackFrameIndex = _callStack.count() - 1;
        }
    }

    public ResponseMessage(int eventType, int msgType, EventQueue queue, Client client, Object closure)
    {
        this(eventType, msgType);
        // A fresh one-frame stack. With a null client it stays empty.
        _callStack = new CallStack();
        if( client != null) 
        	_callStack.push((EventQueueImpl)queue,client,closure);
    }
    
    
	/**
	 * Returns the number of milliseconds since this event object was created.
	 */
	public long getEventAge()
	{
	    // -1 means time stamps are disabled. It is never a real age.
	    if (_bUseGetEventAge == false)      
	    {                                   
	        return -1;
	    }
	    return System.currentTimeMillis() - _creationTime;
	}
	    
	public long getEventAgeNano()
	{
	    if (!_bUseGetEventAge) 
	    {                                   
	        return -1;
	    }
	    return System.nanoTime() - _nanoCreationTime;
	}	    
	
    /** Query the top CallStack's direct dispatch flag */
    public boolean isDirectDispatch()
    {
        // A frame without a response queue means direct dispatch to its client.
        return (_callStack.getStackFrame(_stackFrameIndex).getResponseQueue() == null);
    }

    /**
     * Walks the CallStack: enqueues this message on the next frame's response queue,
     * or dispatches it to the frame's client when the frame has no queue.
     */
    public synchronized boolean dispatch()
    {
        CallStack.StackFrame currentStackFrame;

        // Reaching dispatch means the message is not sitting in a queue. It is set false again
        // below when it is enqueued.
        _dequeued = true;

        // get the new stack frame if necessary
        if (_needNextFrame)
        {
            // if there are no more stack frames to process, end the loop
            if (_stackFrameIndex < 0)
            {
                return false;
            }
            // Each frame is consumed once. When its queue dispatches this message again,
            // _needNextFrame is false and the code goes straight to the client.
            _needNextFrame = false;
            currentStackFrame = _callStack.getStackFrame(_stackFrameIndex);
            --_stackFrameIndex;
            _closure = currentStackFrame.getClosure();
            _queue = currentStackFrame.getResponseQueue();
            _client = currentStackFrame.getClient();
            if (_queue != null)
            {
            	_queue.enqueue(this); // send the message
                _dequeued = false;
                // The message now belongs to that queue and must not be released until the queue
                // dispatches it.
                return true;     // get the next message
            }
        }

        // dispatch to the client
        _needNextFrame = true;
        
        // Events for an inactive handle are dropped, unless they are completion
        // events (isCompletionEvent) or close the stream.
        if (_handleInt == null || _handleInt.isActive() || isCompletionEvent() || isEventStreamClosed())
        {
        	dispatchToClient();
        }
       
        // here we determine when the EventSource should be set to inactive, which is when the event stream is closed
        // and two conditions must be met. One is the last frame to be dispatched and the other is the message
        // was not queued or the application is dispatching
        if(isEventStreamClosed() && (_stackFrameIndex < 0) && _handleInt != null)
        {
            // When the last delivery happens through a queue that the application does not
            // dispatch, the handle is left active here.
            if(_queue == null || _appDispatch)
            {
                _handleInt.setInactive(true);
            }
        } 

        // Free up this object so it can go back to the free pool.
        if (canRelease())
        {
        	// Cleared first so that release runs only once for this message.
        	_notReleased = false;
            this.release();
        }
        
        return true;    // get the next message
    }

    public boolean canRelease()
    {
    	// Release only after the last frame is consumed and the message is out of every queue.
    	return (_stackFrameIndex < 0) && _dequeued && _notReleased;
    }
    
    protected void release()
    {

    }
    
    protected void dispatchToClient()
    {
        // Exceptions from the application are caught and printed only on the final, direct
        // delivery. Otherwise they propagate to the caller of dispatch.
        if ((_stackFrameIndex < 0) && (_queue == null))
        {
            try {
                _client.processEvent(this);
            } catch (Exception ex) {
                StackTraceElement[] trace = ex.getStackTrace();
                String frame = ((trace != null) && (trace.length > 0)) ? trace[0].toString() : "";
                System.err.println(SessionKeys.APPLICATION_EXCEPTION.format(ex, frame));
            }
        }
        else 
            _client.processEvent(this);
    }

    public String toString()
    {
    	// An undefined event type means a plain message rather than an event.
    	if (_eventType == Event.UNDEFINED_EVENT)
    		return EnumToString.toString((Message)this);
    	else
    		return EnumToString.toString((Event)this);
    }
    
    /** 
     * getType is defined in the Event Interface 
     */
    public int getType() 
    { 
        return _eventType; 
    }
    
    /** 
     * getEventQueue is defined in the Event Interface 
     */
    public EventQueue getEventQueue() 
    { 
        return _queue; 
    }
    
    /**
     * Returns the client the event is sent to
     */
    public Client getClient() { return _client; }

    public EventSource getEventSource() {
    	return ( _handleInt != null ? _handleInt.getEventSource() : null );
    }
    
    /** 
     * getInterestSpec is defined in the Event Interface 
     */
    public InterestSpec getInterestSpec() { 
    	return ( _handleInt != null ? _handleInt.getInterestSpec() : null ); 
    }
    
    /** 
     * getClosure is defined in the Event Interface 
     */
    public Object getClosure() { return _closure; }

    /** 
     * getHandle is defined in the Event Interface 
     */
    public Handle getHandle() { return _handleInt; }
    
    /**
     * isEventStreamClosed is defined in the Event Interface
     */
    public boolean isEventStreamClosed(){ return _eventStreamClosed; }

	public void setEventStreamClosed(boolean bClosed){ _eventStreamClosed = bClosed;}
	
    /** 
     * getMessageType is defined in the Message Interface 
     */
    public int getMessageType(){ return _msgType; }
    
    public HandleInt getHandleInt() { return _handleInt; }

    public void setHandleInt(HandleInt ha){ _handleInt = ha; }
    
    public boolean isCompletionEvent() { return _eventType == Event.COMPLETION_EVENT; }

    /** Clones this ResponseMessage.  All fields are copied as-is. */
    public Object clone()
    {
        try
        {
            // Shallow: the copy shares the call stack and handle with the original.
            return super.clone();
        }
        catch(CloneNotSupportedException e)
        {
            return null;
        }
    }

    /** Default: true. */
    public boolean isEventMsg() {
        return true;
    }
    
    /** Returns true if this ResponseMessage has a handle with an EventSource */
    public boolean hasEventSource() {
		return _handleInt != null && _handleInt.getEventSource() != null; 
    }
    
	public void setCreationTime()
	{
	    if (_bUseGetEventAge)
            {
                this._creationTime = System.currentTimeMillis();
                this._nanoCreationTime = System.nanoTime();
            }
	}
	
	public void setCreationTime(long time)
	{
            this._creationTime = time;
            // Derived from milliseconds, so 5 becomes 5,000,000. It is not on the System.nanoTime
            // scale used by setCreationTime().
            this._nanoCreationTime = _creationTime * 1000000;
	}
	
	public void setNotReleased( boolean p_flag )
	{
		_notReleased = p_flag;
	}
	
    /** Enables or disables event time stamps. */
    public static void useGetEventAge(boolean bUse)
    {
        _bUseGetEventAge = bUse;
    }
    
    public CallStack getCallStack()
    {
        return _callStack;
    }
    
    public void createCallStack()
    {
        _callStack = new CallStack();
    }

    // Methods for Application Dispatching


    public void setAppDispatch()
    {
    	_appDispatch = true;
    }
   
    public void unsetAppDispatch()
    {
    	_appDispatch = false;
    }    
}
