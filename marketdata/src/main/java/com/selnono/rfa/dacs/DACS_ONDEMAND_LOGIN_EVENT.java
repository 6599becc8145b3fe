package com.selnono.rfa.dacs;

/**
 * <p>
 * DACS OnDemand Login Event
 * This object describes a user OnDemand login event change.
 * You can access the following properties from this object: 
 * 
 * m_dacsUser : String - DACS user
 * m_maxOdLogins : int - The maximum count of logins
 * m_lastEvent : long - Timestamp for the last OnDemand login event sent for user
 * </p>
 */

public class DACS_ONDEMAND_LOGIN_EVENT
{
	/**
	 * Public Constructor.
	 * 
	 */

	public DACS_ONDEMAND_LOGIN_EVENT(String dacsUser, int maxOdLogins, long lastEvent)
	{
		// Arguments are stored unchecked: m_dacsUser may be null and m_maxOdLogins may be any int,
		// including zero or negative.
		m_dacsUser		= dacsUser;
		m_maxOdLogins	= maxOdLogins;
		m_lastEvent		= lastEvent;
	}

	public String m_dacsUser;
	public int m_maxOdLogins;
	public long m_lastEvent;
}
