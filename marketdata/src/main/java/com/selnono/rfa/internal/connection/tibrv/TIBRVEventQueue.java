/*
 * Adapts a TibrvQueue to the framework's event queue, which can be used alone or as a member of an
 * EventQueueGroup. Direct dispatch and group dispatch both go through localDispatch, which runs
 * one timed Tibrv dispatch, counts successful dispatches and reports how many events remain.
 * Deactivation marks the queue inactive, wakes waiters and destroys the Tibrv queue. deactivate
 * acts only on a queue outside a group, and deactivateFromGroup only on one inside a group.
 */
package com.selnono.rfa.internal.connection.tibrv;

import com.selnono.rfa.common.DeactivatedException;
import com.selnono.rfa.common.DispatchQueueInGroupException;
import com.selnono.rfa.common.DispatchableNotificationClient;
import com.selnono.rfa.common.EventQueueGroup;
import com.selnono.rfa.internal.common.EventQueueInt;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvQueue;

/**
 * Event queue whose events are dispatched from an encapsulated Tibrv queue.
 */
public class TIBRVEventQueue extends EventQueueInt {
	
	public TIBRVEventQueue() throws TibrvException {
		// Every instance shares the static QueueId counter for its name.
		super("RFA Tibrv Queue " + QueueId ); 
		try {
			_queue = new TibrvQueue();
			_queue.setName("RFA Tibrv Queue " + QueueId ); 
			// The counter advances only after the TibrvQueue has been built, so a failed
			// construction uses up no number.
			QueueId++;
		} catch (TibrvException e) {
			// The queue is marked inactive before the exception is rethrown to initRV.
			_active = false; 
			throw e;
		}
	}
	
	public int getMessageProcessed() {
		return _messagesProcessed;
	}
	
	public int getQueueCount() {
		return size(); 
	}
	
    public int size() {
    	int iRet = 0;
    	try {
    		// An error while reading the count is reported as an empty queue.
    		iRet = _queue.getCount(); 
    	} catch (TibrvException e) {
    		iRet = 0;
    	}
    	return iRet;
    }

	/**
	 * @exclude
	 * @param group Event Queue
	 */
	public synchronized void setEventQueueGroup(EventQueueGroup group) {
		if (group == null) { _group = null; return; }
		// Joining a different group removes this queue from the old one first, while passing null
		// clears the reference without any removal.
		if (_group != null && group != _group) {
				_group.removeEventQueue(this); 
		}
		_group = group;
	}
	
	/**
	 * @exclude
	 */
	public int dispatchFromGroup(boolean apiDispatch){
		// do non blocking dispatch
		return localDispatch( 0.0);
	}
    
	/**
	 * @exclude
	 */
    public void deactivateFromGroup(){
    	if (_group == null) { return; }
    	// Setting the flag first lets woken threads see the queue as inactive.
    	_active = false;
    	synchronized(_queue) {
    		_queue.notifyAll();
    	}
    	_queue.destroy();    	
    }

    public boolean isActive() {
    	return _active;
    }
	public int dispatch( long timeout ) throws DeactivatedException,
											   DispatchQueueInGroupException { 
		
		return localDispatch( timeout); 
	}
	
	protected int localDispatch( double timeout) {

		boolean bRet = false;
		int iRet = 0; 
		try {
	    	// The millisecond timeout becomes seconds for timedDispatch; dispatch(500) waits up to
	    	// 0.5 s, and group dispatch passes 0.0, which does not block.
	    	bRet = _queue.timedDispatch(timeout / 1000 );
	    	iRet = _queue.getCount(); 
	    	if ( bRet ) ++_messagesProcessed;
		} catch ( TibrvException e ) {
			bRet = false;
			iRet = 0; 
		} catch ( InterruptedException e ) {
			// The interrupt flag is restored, so callers can still see the interrupt.
			Thread.currentThread().interrupt();
			bRet = false;
			iRet = 0; 
		}
		// The remaining count is returned only after a successful dispatch; a timeout, an error or
		// an empty queue all give 0.
		return bRet ? iRet : 0;
	}

    public void deactivate(){
    	// A queue in a group is left alone here; deactivateFromGroup must be used for it.
    	if (_group != null) return; 
    	_active = false;
    	// Signal any waiting thread
    	synchronized(_queue) {
    		_queue.notifyAll();
    	}
    	_queue.destroy();    	
    }
    
    /**
     * Notification clients are not supported by this queue.
     */
	public void registerNotificationClient(DispatchableNotificationClient nc, Object closure) { }
	public void unregisterNotificationClient(DispatchableNotificationClient nc) { }
	
	public TibrvQueue getTibrvQueue() {
		return _queue;
	}
	
	protected EventQueueGroup _group;
	protected volatile boolean _active = true;
	int _messagesProcessed;
	/**
	 *  The Tibrv queue encapsulated.
	 */
	TibrvQueue _queue;
	/**
	 * The counter is shared by all instances and only ever increases.
	 */
	static int QueueId = 0; 		// used for naming the queue. 
}
