package com.selnono.rfa.internal.common;

import com.selnono.rfa.common.DeactivatedException;
import com.selnono.rfa.common.DispatchQueueInGroupException;
import com.selnono.rfa.common.DispatchableNotificationClient;
import com.selnono.rfa.common.EventQueueGroup;
import com.selnono.util.RingQueue;

/**
 * @exclude
 */
public abstract class EventQueueExt extends EventQueueInt {

    /**
     * Incremented on every enqueue, so it counts queued events, not dispatched ones.
     */
    protected int _messagesProcessed;
    protected RingQueue _queue;
    protected EventQueueGroup _group;
    /**
     * volatile so isActive() sees deactivation from other threads without locking.
     */
    protected volatile boolean _active = true;

    public EventQueueExt(String name) {
	super(name);
	_queue = new RingQueue();

	_active = true;
    }

    public int getMessageProcessed() { return _messagesProcessed; }


    /** 
     * Returns the number of objects in the Event Queue.
     *
     */
    public int size()
    {
	RingQueue queue = _queue;
	return queue == null ? 0 : queue.count();
    }

    /**
     * A null group only drops the reference. Switching to a different group first removes this
     * queue from the old one.
     */
    public synchronized void setEventQueueGroup(EventQueueGroup group) {
	if (group == null) {
	    // Dissociate from current group
	    _group = null;
	    return;
	}

	if (_group != null && group != _group) {
		_group.removeEventQueue(this); // Dissociate from current group
	}
	_group = group;
    }
    
    /**
     * Clean up resources prior to destruction.
     */
    public void destroy() {
        if (_queue != null)
            _queue.clear();
        super.destroy();
    }

    /**
     * Dispatching an event from an associated EventQueueGroup.
     **/
    public int dispatchFromGroup(boolean apiDispatch) {
	try {
	    // Always non-blocking since we were already notified that there is an event in the queue.
	    return localDispatch(NO_WAIT);
	} catch (DeactivatedException ex) {
	}
	return 0;
    }

    public void deactivateFromGroup()  {
        // Only applies while grouped; deactivate() handles an ungrouped queue.
        if (_active && _group != null && _queue != null) {
            _active = false;
            synchronized(this) {
                notifyAll(); /* unblock dispatch() */
            }
            synchronized(this)
            {
                _queue=null;
            }
        }
    }

    public boolean isActive()
    {
        return _active;
    }
    
    /**
     * Dispatch one event.
     * The calling thread waits up to the given timeout for an event
     * and then returns the number of events dispatched.
     */
    public int dispatch(long timeoutMillis) throws DeactivatedException, DispatchQueueInGroupException
    {
	// A grouped queue must be dispatched through its group.
	if (_group != null)
	    throw new DispatchQueueInGroupException();

	int i =  localDispatch(timeoutMillis);

	// A -1 from localDispatch is reported as 0 events.
	return i == -1 ? 0 : i;
    }


    /**
     * Do not call directly. Use <code>dispatch()</code> instead.
     *
     */
    protected abstract int localDispatch(double timeoutMillis)
	throws DeactivatedException;

    public void enqueue(Runnable r) { enqueue((Object)r); }

    /**
     *    <b>enqueue</b> method
     */
    protected synchronized void enqueue(Object event)
    {
	// Counting, queueing and notify() happen under this object's monitor, the same one dequeue()
	// waits on.
	if (_queue == null)
	    return;
	_messagesProcessed++;
	_queue.enqueue(event);

	// If the event queue belongs to a group, notify
	// the group of the arrival of the new message.
	if (_group != null) {
	    synchronized(_group) {
		_group.notify();
	    }
	}

	// Let any threads blocked on this app queue to continue
	// execution.
        notify();

	// Pass the event on to the group's notification client, if any.
	if(_group!=null){
		// The group must be an EventQueueGroupImpl, or this cast throws ClassCastException.
		DispatchableNotificationClient  _client  = ((EventQueueGroupImpl) _group)._client;
		Object _closure = ((EventQueueGroupImpl) _group)._closure;
		if (_client != null) {  // Have group level notifier
			_client.notify(this, _closure);
		}
	}
    }

    /**
     * Dequeue an event and return it.
     * This method is called from <code>localDispatch()</code> methods
     * to dequeue an event.  The default implementation uses the
     * <code>RingQueue</code> structure.
     *
     * @param  	timeout Timeout value in milliseconds.
     * 		<ul>
     *          <li> If timeout value is 0, dequeue() method returns 
     *               immediately an event if at least 
     * 		     one is available; otherwise, it returns a null value.
     *
     *          <li> If timeout value is -1, dequeue() method waits
     * 		     until notified.
     *
     *          <li> If timeout value is not 0 or -1, dequeue() method waits 
     * 		     until the timeout expires or it is notified, then returns
     * 		     the oldest event from the queue, or null if the queue
     * 		     is empty.
     * 		</ul>
     *
     * @return	The event dequeued from the queue, or null
     */
    protected synchronized Object dequeue(double timeout)
    {
	if (size() > 0) {
	    return _queue.dequeue();
	} else {
	    if (timeout==0.0) 
		return null;
	    try 
	    {
		// Timeouts are compared exactly. Other values are truncated to whole milliseconds: 2.7
		// waits 2 ms, while 0.5 becomes 0, and wait(0) waits until notified.
		if (timeout==-1.0)
		{
			wait();
		}
		else
			wait((long)timeout);
	    }
	    catch (InterruptedException ex) {}
	    // Only one wait is made. A timeout, interrupt or wakeup with nothing queued returns null,
	    // and the interrupt is not re-raised.
	    if (size()>0) {
		return _queue.dequeue();

	    }

	    return null;
        }
    }

    /**
     * Deactivate this EventQueue.
     */
    public void deactivate()
    {
	// Grouped queues are not deactivated here; they use deactivateFromGroup().
	if (_active && _group == null) {
	    _active = false;
            
            if (_queue == null)
                return;
            synchronized(this) {
                notifyAll(); /* unblock dispatch() */
            }
            synchronized(this)
            {
                _queue=null;
            }
	}
    }

	/**
	 * Notification clients are read from the group in enqueue(), so registering on a single queue
	 * has no effect.
	 */
	public void registerNotificationClient(DispatchableNotificationClient notificationClient,
	        Object closure) {
		// do nothing
	}
	
	public void unregisterNotificationClient(DispatchableNotificationClient notificationClient) {
		// do nothing
	}	
}
