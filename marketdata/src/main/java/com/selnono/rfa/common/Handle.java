package com.selnono.rfa.common;

/**
 * A Handle identifies one interest registration with an EventSource. It is
 * returned by the registration and passed back to unregister or reissue the
 * interest.
 * 
 * @see EventSource
 * @see Event#getHandle
 */
public interface Handle
{
	/**
	 * Determines if the event stream of this registration is still open.
	 * 
	 * @return true while events may still be delivered for this registration.
	 */
	public boolean isActive();

	/**
	 * Returns the EventSource this registration was made with.
	 */
	public EventSource getEventSource();
}
