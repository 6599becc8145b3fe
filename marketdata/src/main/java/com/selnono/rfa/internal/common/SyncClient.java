package com.selnono.rfa.internal.common;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.DispatchException;
import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.res.SessionKeys;

/**
 * Client implementation used for blocking API call implementations.
 * 
 */
public class SyncClient implements Client {

    /**
     * Logger for received messages; null disables logging.
     */
	protected Logger.LoggerInstance _logger;
	
    /**
     * The event queue to use.
     */
	protected EventQueue _queue;
 
	/**
	 * Clean finish for API call.
	 */
	protected volatile boolean _finishedDispatching = false;
	
    /**
     * Dispatch from the event queue until an appropriate response is received.
     * 
     * @return true if successful run, else false.
     */
	public boolean dispatchUntilResponse(Logger.LoggerInstance logger) {
		_logger = logger;
		// Any event ends the loop, not just a particular response. A dispatch failure returns
		// false. Nothing in this class resets the flag, so later calls return at once.
		while (!_finishedDispatching) {
			try {
				_queue.dispatch(EventQueue.INFINITE_WAIT);
			} catch (DispatchException ex) {
				return false;
			}
		}
		return true;
	}

	public void cleanupQueue() {
		_queue.destroy();
	}

    /**
     * Creates and sets up the event queue used by the synchronous client.
     * 
     * @param sessName the name used in the event queue name.
     * 
     * @return the created event queue.
     */
	public EventQueueImpl createQueue(String sessName) {
		// Must run before dispatchUntilResponse or cleanupQueue, since both use _queue.
		_queue = EventQueue.create("ReleaseEventQueue for " + sessName);
		return (EventQueueImpl) _queue;
	}

	public void processEvent(Event event) {
		if (_logger != null)
			Logger.log(_logger, SessionKeys.RECEIVED_MESSAGE, event);
		// The volatile write makes the change visible to the dispatching loop.
		_finishedDispatching = true;
	}

}
