package com.selnono.rfa.session.event;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.session.DataDictInfo;

/**
 * A MarketDataDictEvent answers a dictionary subscription.
 * 
 * @see com.selnono.rfa.session.MarketDataDictSub
 */
public interface MarketDataDictEvent extends Event
{
	/**
	 * Returns the dictionary data.
	 */
	public byte[] getData();

	/**
	 * Returns the status of the dictionary request.
	 */
	public MarketDataDictStatus getStatus();

	/**
	 * Returns the dictionary that was requested.
	 */
	public DataDictInfo getDataDictInfo();
}
