/*
 * Runs a Dispatchable on its own thread, named after it, which starts as soon as it is
 * constructed: it first reports its name to an optional startup hook, then blocks in dispatch
 * until told to die, the dispatchable goes inactive, or dispatching throws.
 */
package com.selnono.rfa.internal.common;

import com.selnono.rfa.common.DispatchException;
import com.selnono.rfa.common.Dispatchable;

/**
 * @exclude
 */
public class EventQueueDispatchThread extends InterruptibleThread {

    public interface StartupHook {
	public void processEventQueueDispatchThreadStarted(String name);
    }

    protected Dispatchable _dispatchable;
    StartupHook _startupHook;
    
    public EventQueueDispatchThread(Dispatchable dispatchable) {
	this(dispatchable, null, -1);
    }

    public EventQueueDispatchThread(Dispatchable dispatchable, StartupHook startupHook, int priority) {
	super(dispatchable.getDispatchableName(), priority);
	_dispatchable = dispatchable;
	_startupHook = startupHook;
	// Called last so the fields above are set before runImpl reads them.
	start();
    }

    /**
     * Entry point of dispatch thread.
     **/
    public void runImpl()
    {
	// Notify of dispatch thread initialization.
	if (_startupHook != null ) {
	    _startupHook.processEventQueueDispatchThreadStarted(getName());
	}

	while (!shouldDie() && _dispatchable.isActive()) {
	    try {
		// Blocks until an event is dispatched.
		_dispatchable.dispatch(Dispatchable.INFINITE_WAIT);
	    } catch (DispatchException dex) {
		// Dispatching failed; stop the thread.
		break;
	    }
	}
    }

    public void cleanupImpl()
    {
    }

}
