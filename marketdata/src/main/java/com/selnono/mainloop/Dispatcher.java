package com.selnono.mainloop;

/**
 * Work that a NotificationPipe runs on the mainloop thread once it has been woken.
 */
public interface Dispatcher
{
	/**
	 * Dispatches pending work; returns true while there was work to do.
	 */
	boolean dispatch(long timeout);

	/**
	 * Name of the layer that owns this dispatcher.
	 */
	String name();
}
