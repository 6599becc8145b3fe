package com.selnono.rfa.dacs;

/**
 * <p>
 * DACS OnDemand Event
 * You get this object each time there is an OnDemand event. 
 * You can access the following properties from this object: 
 * 
 * m_dacsUser : String - DACS login name
 * m_ais : int - OnDemand AIS value
 * m_lastEvent : long - Timestamp for last AIS event received by DACS MUX for user
 * </p>
 */

public class DACS_ONDEMAND_EVENT
{
	/**
	 * Public Constructor.
	 * 
	 */

	public DACS_ONDEMAND_EVENT(String dacsUser, int ais, long lastEvent)
	{
		// Arguments are stored unchecked, and the fields stay public and writable, so a receiver
		// can change the event after construction.
		m_dacsUser		= dacsUser;
		m_ais			= ais;
		m_lastEvent		= lastEvent;
	}

	public String m_dacsUser;
	public int m_ais;
	public long m_lastEvent;
}
