package com.selnono.rfa.session.event;

import com.selnono.rfa.common.Event;

/**
 * A GenericSubEvent carries a generic message received on a subscribed
 * subject, or a change of the subscription's status.
 * 
 * @see com.selnono.rfa.session.GenericSubscriber
 */
public interface GenericSubEvent extends Event
{
	/**
	 * Returns the subject of the subscription.
	 */
	public String getSubject();

	/**
	 * Returns the data of the message, or null for a status event.
	 */
	public Object getData();

	/**
	 * Returns the status of the subscription.
	 */
	public GenericSubStatus getStatus();
}
