package com.selnono.rfa.session;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.common.Handle;

/**
 * A GenericSubscriber receives the generic messages published on subjects.
 * The messages arrive as GenericSubEvents.
 * 
 * @see GenericSub
 * @see GenericSubscriberInterestSpec
 */
public interface GenericSubscriber extends EventSource
{
	/**
	 * Subscribes to a subject.
	 * 
	 * @return the Handle of the subscription.
	 */
	public Handle subscribe(EventQueue eventQueue, GenericSub sub, Client client, Object closure);

	/**
	 * Ends one subscription.
	 */
	public void unsubscribe(Handle handle);

	/**
	 * Ends all subscriptions of this subscriber.
	 */
	public void unsubscribeAll();

	/**
	 * Registers a client for the subscriber's events.
	 * 
	 * @return the Handle of the registration.
	 */
	public Handle registerClient(EventQueue eventQueue, GenericSubscriberInterestSpec interestSpec, Client client,
			Object closure);

	/**
	 * Unregisters a previous registration.
	 */
	public void unregisterClient(Handle handle);

	/**
	 * Returns the Session that created this subscriber.
	 */
	public Session getSession();
}
