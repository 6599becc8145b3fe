package com.selnono.rfa.session;

import com.selnono.rfa.common.InterestSpec;

/**
 * The MarketDataUnmanagedPublisherInterestSpec class is used as an InterestSpec for a MarketDataUnmanagedPublisher
 * event source to filter the events that it wishes to receive.
 * <p>
 * The MarketDataUnmanagedPublisherInterestSpec is a parameter to registerClient when creating an 
 * EventQueue for an MarketDataUnmanagedPublisher event source.
 * 
 */
public class MarketDataUnmanagedPublisherInterestSpec implements InterestSpec
{
	/**
	 * All flags start false, so publish error events in particular are requested only after
	 * setPubErrorInterest(true).
	 */
	protected boolean _licenseInterest; 
	protected boolean _entlInterest; 
	protected boolean _connInterest; 
	protected boolean _pubErrorInterest; 
	
	/* (non-Javadoc)
	 * @see com.selnono.rfa.common.InterestSpec#getInterestSpecType()
	 */
	public int getInterestSpecType()
	{
		// This value is fixed for this class. The subscriber spec returns 109 and the contributor
		// spec returns 114, so each spec class reports its own code.
		return 111;
	}

	/* (non-Javadoc)
	 * @see com.selnono.rfa.common.InterestSpec#clone()
	 */
	public Object clone()
	{
		try {
			// There are only boolean fields, so Object's shallow copy is a fully independent spec.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// A refused copy returns null instead of throwing, so callers must check it.
			return null;
		}
	}

	/**
	 * Sets the interest in receiving the LicensingEvent.
	 * <p>
	 * NOTE: An MarketDataUnmanagedPublisher must register for this event to be able to receive
	 * LicensingEvent messages.
	 * 
	 * @param yes boolean indicating interest (or not) in receiving the LicensingEvent
	 */
	public void setLicensingInterest(boolean yes)
	{
		_licenseInterest = yes;
	}
	
	/**
	 * Gets the interest in receiving the LicensingEvent.
	 * 
	 * @return boolean indicating the interest in receiving a LicensingEvent
	 * message.
	 */
	public boolean getLicensingInterest()
	{
		return _licenseInterest;
	}

	/*
	 * Internal API
	 */
	public void setEntitlementsInterest(boolean yes)
	{
		_entlInterest = yes;
	}
	
	/*
	 * Internal API
	 */
	public boolean getEntitlementsInterest()
	{
		return _entlInterest;
	}

	/**
	 * Sets the interest in receiving the Connection Event.
	 * 
	 * @param yes
	 *            Boolean indicating the interest in receiving a ConnectionEvent
	 *            message. A value of true indicates that
	 *            the MarketDataUnmanagedPublisher wants to be informed
	 *            of connection changes. A value of false indicates that a
	 *            MarketDataUnmanagedPublisher does not want to be informed
	 *            of connection changes.
	 */
	public void setConnectionInterest(boolean yes)
	{
		_connInterest = yes;
	}

	/**
	 * Gets the interest in receiving the Connection Event msg.
	 * 
	 * @return Boolean indicating the interest in receiving a Connection Event. This value is
	 * true if Connection Events are being delivered, false otherwise.
	 */
	public boolean getConnectionInterest()
	{
		return _connInterest;
	}
	
	/**
	 * Sets the interest in receiving error messages from the Publish Items method.
	 * 
	 * @param yes boolean indicating the interest in the error response events.
	 */
	public void setPubErrorInterest(boolean yes)
	{
		_pubErrorInterest = yes;
	}
	
	/**
	 * Gets the interest in receiving error messages from the Publish Items method.
	 * 
	 * @return Boolean indicating the interest in the error response events.
	 */
	public boolean getPubErrorInterest()
	{
		return _pubErrorInterest;
	}
	

}
