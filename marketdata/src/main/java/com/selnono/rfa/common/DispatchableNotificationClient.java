package com.selnono.rfa.common;

/**
 * A DispatchableNotificationClient is told when a Dispatchable it registered
 * with has events to dispatch.
 * 
 * @see Dispatchable#registerNotificationClient
 */
public interface DispatchableNotificationClient
{
	/**
	 * Called when the dispatchable has events to dispatch.
	 * 
	 * @param dispatchable
	 *          the Dispatchable that has events.
	 * @param closure
	 *          the closure given at registration.
	 */
	public void notify(Dispatchable dispatchable, Object closure);
}
