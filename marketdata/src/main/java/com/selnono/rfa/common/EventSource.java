package com.selnono.rfa.common;

/**
 * An EventSource is created by a Session and delivers events to the clients
 * that registered interests with it.
 * 
 * @see com.selnono.rfa.session.Session#createEventSource
 */
public interface EventSource
{
	/**
	 * Returns the type of this event source, the number given to
	 * Session.createEventSource.
	 */
	public int getEventSourceType();

	/**
	 * Returns the name this event source was created with.
	 */
	public String getEventSourceName();

	/**
	 * Destroys the EventSource. It must not be used afterwards.
	 */
	public void destroy();
}
