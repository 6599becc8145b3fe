package com.selnono.rfa.session;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.InterestSpec;

/**
 * A MarketDataContributor contributes market data items to a service.
 * <p>
 * The replies to contributions are delivered as MarketDataItemContReplyEvents
 * to the clients registered with a MarketDataContributorInterestSpec.
 * 
 * @see MarketDataItemCont
 * @see MarketDataContributorInterestSpec
 */
public interface MarketDataContributor extends EventSource
{
	/**
	 * Contributes an item.
	 * 
	 * @param itemContribution
	 *          the contribution; a copy of it is sent.
	 * @return the id of this contribution, as carried by its reply events.
	 */
	public long contribute(MarketDataItemCont itemContribution);

	/**
	 * Registers a client with a MarketDataContributorInterestSpec or a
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
	 * Returns the Session that created this contributor.
	 */
	public Session getSession();
}
