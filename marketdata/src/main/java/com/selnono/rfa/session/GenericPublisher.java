package com.selnono.rfa.session;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.common.Handle;

/**
 * A GenericPublisher publishes generic messages on subjects.
 * <p>
 * Errors of a publication are delivered as PubErrorEvents to the clients
 * registered with a GenericPublisherInterestSpec.
 * 
 * @see GenericPub
 * @see GenericPublisherInterestSpec
 */
public interface GenericPublisher extends EventSource
{
	/**
	 * Publishes a generic message.
	 * 
	 * @param pub
	 *          the publication; a copy of it is sent.
	 * @return the id of this publication, as carried by its error events.
	 */
	public long publish(GenericPub pub);

	/**
	 * Registers a client for the publisher's events.
	 * 
	 * @return the Handle of the registration.
	 */
	public Handle registerClient(EventQueue eventQueue, GenericPublisherInterestSpec interestSpec, Client client,
			Object closure);

	/**
	 * Unregisters a previous registration.
	 */
	public void unregisterClient(Handle handle);

	/**
	 * Returns the Session that created this publisher.
	 */
	public Session getSession();
}
