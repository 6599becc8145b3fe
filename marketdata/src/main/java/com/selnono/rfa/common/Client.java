package com.selnono.rfa.common;

/**
 * A Client receives the events of the interests it registered with an
 * EventSource. The events are delivered when the EventQueue of the
 * registration is dispatched.
 * 
 * @see Event
 * @see EventQueue
 */
public interface Client
{
	/**
	 * Processes one event delivered to this client.
	 * 
	 * @param event
	 *          the event being delivered.
	 */
	public void processEvent(Event event);
}
