package com.selnono.rfa.session.event;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.session.DataDictInfo;
import com.selnono.rfa.session.QualityOfServiceInfo;

/**
 * A MarketDataSvcEvent reports the state of a market data service.
 */
public interface MarketDataSvcEvent extends Event
{
	/**
	 * Returns the name of the service.
	 */
	public String getServiceName();

	/**
	 * Returns the dictionaries the service uses.
	 */
	public DataDictInfo[] getDataDictInfo();

	/**
	 * Returns the qualities of service the service offers.
	 */
	public QualityOfServiceInfo[] getQualityOfServiceInfo();

	/**
	 * Returns the status of the service.
	 */
	public MarketDataSvcStatus getStatus();
}
