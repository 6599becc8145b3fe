package com.selnono.rfa.internal.common;

import com.selnono.rfa.common.Client;

/**
 * Frames hold the queue, callback and closure for event dispatch. _isDirectDispatch turns false
 * once any frame gets a non-null queue, and only clear() or clearCompleteStack() set it back to
 * true.
 */
public final class CallStack implements Cloneable
{
	// Stack used to hold client event handling information
	public Stack<StackFrame> _stack;

	// True, if dispatching message w/ 'dispatch directly to client' option.
	public boolean _isDirectDispatch;


	public CallStack()
	{
		_stack = new Stack<StackFrame>();
		_isDirectDispatch = true;
	}

	/**
	 * Create <code>cnt</code> StackFrames in this stack.
	 * 
	 * @param cnt - number of frames to create
	 */
	public void createStack(int cnt)
	{
		// Frames are preallocated so save2Stack and copyFromStack can write by index. Both need
		// idx < count().
		for (int i=0;i<cnt;i++)
		{
			_stack.push(new StackFrame(null, null, null));
		}		
	}
	
	/**
	 * Clear the currently used part of this stack.
	 */
    public void clear()
    {
    	// This drops the frames themselves. clearCompleteStack keeps them and nulls their fields,
    	// so indexed writes still work.
    	_stack.clear();
    	_isDirectDispatch = true;
    }

	/**
	 * Clear the complete stack.
	 */
    public void clearCompleteStack()
    {
    	// Frames are kept in place so they can be reused by index.
    	for (int i=0; i<_stack._list.size(); i++)
    	{
    		_stack.get(i).clear();
    	}
    	_isDirectDispatch = true;
    }
    
    
	/**
	 * Fill stack by copying from another stack at the specified index
	 */
    public void copyFromStack(CallStack stack, int idx)
    {
		StackFrame srcSf = stack._stack.get(idx);
		StackFrame trgSf = this._stack.get(idx);
		
		trgSf._queue = srcSf._queue;
		trgSf._callback = srcSf._callback;
		trgSf._closure = srcSf._closure;
		// The source's flag replaces this stack's flag rather than being combined with it.
		_isDirectDispatch = stack._isDirectDispatch;
    }
    
    /**
	 * Private constructor - only called in clone()
	 */
	private CallStack(Stack<StackFrame> s)
	{
		_stack = s;
	}
	
	public boolean isDirectDispatch()
	{
		return _isDirectDispatch;
	}

	public synchronized void push(EventQueueImpl evQueue, Client callback, Object closure)
	{
		if (evQueue != null) _isDirectDispatch = false;
		_stack.push(new StackFrame(evQueue, callback, closure));
	}
	
	public void save2Stack(int idx, EventQueueImpl evQueue, Client callback, Object closure)
	{
		if (evQueue != null) _isDirectDispatch = false;
		StackFrame sf = _stack._list.get(idx);
		sf._queue = evQueue;
		sf._callback = callback;
		sf._closure = closure;
	}

	public synchronized StackFrame getStackFrame(int idx)
	{
		return  _stack._list.get(idx);
	}

	public synchronized StackFrame top()
	{
		return _stack.top();
	}

	public synchronized StackFrame pop()
	{
		return _stack.pop();
	}

	public synchronized int count()
	{
		return _stack.count();
	}

	public Object clone()
	{
    	Stack<StackFrame> s = (Stack<StackFrame>) _stack.clone();
    	CallStack cs = new CallStack(s);
		cs._isDirectDispatch = _isDirectDispatch;
		return cs;
	}

	public Object getBottommostCLosure()
	{
		if (_stack.count() > 0)
		{
			return _stack.get(0).getClosure();
		}
		else
		{
			return null;
		}
	}

	public static class StackFrame
	{
		public EventQueueImpl _queue;
		public Client _callback;
		public Object _closure;

		StackFrame(EventQueueImpl evQueue, Client callback, Object closure)
		{
			_queue = evQueue;
			_callback = callback;
			_closure = closure;
		}

		public EventQueueImpl getResponseQueue()
		{
			return _queue;
		}

		public Client getClient()
		{
			return _callback;
		}

		public Object getClosure()
		{
			return _closure;
		}

		public void clear()
		{
    		_queue = null;
    		_callback = null;
    		_closure = null;
		}

	}
	

}
