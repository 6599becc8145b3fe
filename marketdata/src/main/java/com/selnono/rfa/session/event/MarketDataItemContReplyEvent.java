package com.selnono.rfa.session.event;

import com.selnono.rfa.common.Event;

/**
 * A MarketDataItemContReplyEvent is the reply to a market data contribution.
 * 
 * @see com.selnono.rfa.session.MarketDataContributor#contribute
 */
public interface MarketDataItemContReplyEvent extends Event
{
	/**
	 * Returns the id of the contribution, as returned by contribute.
	 */
	public long getContID();

	/**
	 * Returns the id of the client session the reply came from.
	 */
	public long getClientSessionID();

	/**
	 * Returns the data of the reply, if it carries any.
	 */
	public byte[] getBuffer();

	/**
	 * Returns the status of the contribution.
	 */
	public MarketDataItemContReplyStatus getStatus();
}
