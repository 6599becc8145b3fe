package com.selnono.rfa.common;

/**
 * A Dispatchable is an RFA object from which events are dispatched to
 * their clients, such as an EventQueue.
 * <p>
 * Each Dispatchable has a <code>dispatch(long msec)</code>
 * method that dispatches its pending events.
 * <p>
 * The Dispatchable interface also provides the ability to register
 * notification clients, including clients for queue threshold and maximum
 * depth notifications.
 * 
 * @see EventQueue
 */

public interface Dispatchable
{
	/**
	 * Special argument to the dispatch method signaling that dispatch should
	 * not wait for an event to arrive before returning control to the caller.
	 * 
	 * @see Dispatchable
	 */
	public static final int NO_WAIT = 0;

	/**
	 * Special argument to the dispatch method signaling that dispatch should
	 * wait without a time limit.
	 * 
	 * @see Dispatchable
	 */
	public static final int INFINITE_WAIT = -1;

	/**
	 * Returns the name of the Dispatchable.
	 */
	public String getDispatchableName();

	/**
	 * Determines if the Dispatchable is active.
	 * 
	 * @return true if active, otherwise false.
	 * @see #hasActiveEventStreams
	 * @see #deactivate
	 */
	public boolean isActive();

	/**
	 * Determines if the Dispatchable has any event streams that are still active.
	 */
	public boolean hasActiveEventStreams();

	/**
	 * Dispatches events of this Dispatchable.
	 * 
	 * @param msec
	 *          time to wait in milliseconds, or {@link #NO_WAIT} or
	 *          {@link #INFINITE_WAIT}.
	 * @throws com.selnono.rfa.common.DeactivatedException
	 *           raised if the Dispatchable is no longer active.
	 */
	public int dispatch(long msec) throws DeactivatedException, DispatchQueueInGroupException;

	/**
	 * Deactivates the Dispatchable.
	 * 
	 * @see #hasActiveEventStreams
	 */
	public void deactivate();

	/**
	 * Destroys the Dispatchable.
	 */
	public void destroy();

	/**
	 * Adds a DispatchableNotificationClient and closure, the closure can be
	 * null, to a Dispatchable.
	 */
	public void registerNotificationClient(DispatchableNotificationClient client, Object closure);

	/**
	 * Removes a DispatchableNotificationClient and closure from a Dispatchable.
	 */
	public void unregisterNotificationClient(DispatchableNotificationClient client);

	/**
	 * Adds a low threshold DispatchableNotificationClient and closure to an
	 * EventQueue.
	 */
	public void registerLowThresholdNotificationClient(DispatchableNotificationClient client, Object closure);

	/**
	 * Adds a high threshold DispatchableNotificationClient and closure to an
	 * EventQueue.
	 */
	public void registerHighThresholdNotificationClient(DispatchableNotificationClient client, Object closure);

	/**
	 * Adds a maximum queue depth limit DispatchableNotificationClient and closure
	 * to an EventQueue.
	 */
	public void registerMaxDepthNotificationClient(DispatchableNotificationClient client, Object closure);

	/**
	 * Removes a low threshold DispatchableNotificationClient and closure from an
	 * EventQueue.
	 */
	public void unregisterLowThresholdNotificationClient(DispatchableNotificationClient client);

	/**
	 * Removes a high threshold DispatchableNotificationClient and closure from an
	 * EventQueue.
	 */
	public void unregisterHighThresholdNotificationClient(DispatchableNotificationClient client);

	/**
	 * Removes a maximum queue depth limit DispatchableNotificationClient and
	 * closure from an EventQueue.
	 */
	public void unregisterMaxDepthNotificationClient(DispatchableNotificationClient client);

}
