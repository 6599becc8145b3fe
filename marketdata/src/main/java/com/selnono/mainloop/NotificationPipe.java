package com.selnono.mainloop;

/**
 * Wakes a mainloop from another thread so that its Dispatcher runs on the mainloop thread.
 */
public interface NotificationPipe
{
	/**
	 * Requests a dispatch; may be called from any thread.
	 */
	void write();

	/**
	 * Stops the pipe; no dispatch follows.
	 */
	void cleanup();
}
