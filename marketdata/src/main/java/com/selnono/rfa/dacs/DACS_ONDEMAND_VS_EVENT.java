package com.selnono.rfa.dacs;

/**
 * <p>
 * DACS OnDemand VS Event
 * This object describes a user OnDemand vendor/service change.
 * You can access the following properties from this object: 
 * 
 * m_dacsUser : String - DACS user
 * m_odvsName : String - The OnDemand vendor/service in the format "vendor/service"
 * m_lastEvent : long - Timestamp for the last OnDemand vendor/service event sent for user
 * </p>
 */

public class DACS_ONDEMAND_VS_EVENT
{
	/**
	 * Public Constructor.
	 * 
	 */

	public DACS_ONDEMAND_VS_EVENT(String dacsUser, String odvsName, long lastEvent)
	{
		// Stored as passed: m_odvsName is neither split nor checked against the "vendor/service"
		// form, and any argument may be null.
		m_dacsUser		= dacsUser;
		m_odvsName		= odvsName;
		m_lastEvent		= lastEvent;
	}

	public String m_dacsUser;
	public String m_odvsName;
	public long m_lastEvent;
}
