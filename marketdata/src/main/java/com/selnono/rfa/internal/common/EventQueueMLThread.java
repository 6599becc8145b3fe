/*
 * Runs a MainLoop on a dispatch thread and links it to a Dispatchable. When the dispatchable
 * signals, notify writes to a notification pipe that was created on the loop for this object;
 * dispatch forwards to the dispatchable with a timeout; die detaches, cleans up the pipe and stops
 * the loop.
 */
package com.selnono.rfa.internal.common;

import com.selnono.mainloop.Dispatcher;
import com.selnono.mainloop.MainLoop;
import com.selnono.mainloop.NotificationPipe;
import com.selnono.rfa.common.DispatchException;
import com.selnono.rfa.common.Dispatchable;
import com.selnono.rfa.common.DispatchableNotificationClient;

/**
 * Dispatch thread based on MainLoop class.
 * 
 */

public class EventQueueMLThread extends EventQueueDispatchThread
                         implements Dispatcher, DispatchableNotificationClient {

	public EventQueueMLThread(Dispatchable dispatchable, MainLoop mainloop,
			StartupHook hook, int priority, String layer) {
		super(dispatchable, hook, priority);
		this._layer = layer;
		// _mainloop must be set before the pipe is created from it, and registration comes last
		// because notify writes to _pipe.
		this._mainloop = mainloop;
		this._pipe = _mainloop.createNotificationPipe(this);
		dispatchable.registerNotificationClient(this, null);
	}
	
	String _layer;
	MainLoop _mainloop;
	NotificationPipe _pipe;

	/**
	 * Runs the main loop on this thread.
	 * 
	 */
	public void runImpl() {
		if (_startupHook != null) {
			_startupHook.processEventQueueDispatchThreadStarted(getName());
		}
		// A null loop gets a one-second wait and a second check, with a message on standard error
		// if it is still missing.
		if (_mainloop == null) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				//Do Nothing
			}
			if (_mainloop == null)
				System.err.println("mainloop not properly initialized for "
						+ Thread.currentThread().getName());
		}
		_mainloop.run();
	}

	public boolean dispatch(long timeout) {
		try {
			int success = _dispatchable.dispatch(timeout);
			// Example: a dispatch result of 0 or more gives true, while -1 or a DispatchException
			// gives false.
			return success != -1;
		} catch (DispatchException e) {
		}
		return false;
	}

	/**
	 * Terminates the dispatch thread.
	 * 
	 */
	protected void die() {
		_shouldDie = true;
		// Unregistering comes before the pipe cleanup because notify writes to _pipe.
		_dispatchable.unregisterNotificationClient(this);
		
		_pipe.cleanup();
		_mainloop.stop();
	}

	public void notify(Dispatchable dispatchable, Object closure) {
		_pipe.write();

	}

	public String name() {
		return _layer;
	}
}
