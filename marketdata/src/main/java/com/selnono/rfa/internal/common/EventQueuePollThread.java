package com.selnono.rfa.internal.common;

import com.selnono.rfa.common.DispatchException;
import com.selnono.rfa.common.Dispatchable;

/**
 * Dispatch thread based on polling paradigm.
 * 
 */

public class EventQueuePollThread extends EventQueueDispatchThread {
	public EventQueuePollThread(Dispatchable dispatchable) {
		// No startup hook; the priority of -1 is passed on unchanged.
		this(dispatchable, null, -1);
	}

	/**
	 * Instantiates an instance of this class.
	 * 
	 * @param dispatchable
	 *            the underlying <code>Dispatchable</code> object.
	 * @param hook
	 *            the hook notified at startup
	 * @param priority
	 *            the thread priority
	 */
	public EventQueuePollThread(Dispatchable dispatchable, StartupHook hook,
			int priority) {
		super(dispatchable, hook, priority);
	}

	/**
	 * Polls the dispatchable until the thread should die, sleeping briefly
	 * when nothing was dispatched.
	 * 
	 */
	public void runImpl() {
		if (_startupHook != null) {
			_startupHook.processEventQueueDispatchThreadStarted(getName());
		}
		int success;
		while (!shouldDie()) {
			try {
				// Exits early if sleep is interrupted or dispatch throws
				success = _dispatchable.dispatch(Dispatchable.NO_WAIT);
				// Sleeps one millisecond only when nothing was dispatched, so a busy queue drains
				// without pausing.
				if (success == 0) {
					Thread.sleep(1);
				}
			} catch (InterruptedException | DispatchException e) {
				return;
			}
		}
	}
}
