package com.selnono.rfa.session;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.InterestSpec;

/**
 * A MarketDataUnmanagedPublisher publishes market data items without keeping
 * their state.
 * <p>
 * Errors of a publication are delivered as PubErrorEvents to the clients
 * registered with a MarketDataUnmanagedPublisherInterestSpec.
 * 
 * @see MarketDataUnmanagedItemPub
 * @see MarketDataUnmanagedPublisherInterestSpec
 */
public interface MarketDataUnmanagedPublisher extends EventSource
{
	/**
	 * Publishes an item message.
	 * 
	 * @param publication
	 *          a MarketDataUnmanagedItemPub; a copy of it is sent.
	 * @return the id of this publication, as carried by its error events.
	 */
	public long publish(MarketDataUnmanagedPub publication);

	/**
	 * Registers a client with a MarketDataUnmanagedPublisherInterestSpec or a
	 * TimerIntSpec.
	 * 
	 * @return the Handle of the registration.
	 */
	public Handle registerClient(EventQueue eventQueue, InterestSpec interestSpec, Client client, Object closure);

	/**
	 * Unregisters a previous registration.
	 */
	public void unregisterClient(Handle handle);

	/**
	 * Returns the Session that created this publisher.
	 */
	public Session getSession();
}
