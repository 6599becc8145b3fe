package com.selnono.rfa.session;

import com.selnono.rfa.common.InterestSpec;

/**
 * The MarketDataSubscriberInterestSpec class is used as an InterestSpec for an MarketDataSubscriber
 * event source to filter the events that it wishes to receive.
 * <p>
 * The MarketDataSubscriberInterestSpec is a parameter to registerClient when creating an 
 * EventQueue for an MarketDataSubscriber event source.
 * 
 */
public class MarketDataSubscriberInterestSpec implements InterestSpec
{
	/**
	 * All four flags start false, so a new spec asks for no events. ConnectionEvent and
	 * MarketDataSvcEvent in particular are delivered only after their setters are called with
	 * true.
	 */
	protected boolean _licenseInterest; 
	protected boolean _entlInterest; 
	protected boolean _connInterest; 
	protected boolean _svcInterest; 
	
	/**
	 * Returns the type of interest in some event from an MarketDataSubscriber event source.
	 * 
	 * @return MarketDataSubscriber interest spec type
	 * @see com.selnono.rfa.common.EventSource#registerClient
	 * @see com.selnono.rfa.common.InterestSpec#getInterestSpecType
	 */
	public int getInterestSpecType()
	{
		// This value is fixed for this class. The contributor, dictionary, item and unmanaged
		// publisher specs return 114, 106, 101 and 111.
		return 109;
	}
	
	/**
	 * Clones this MarketDataSubscriberInterestSpec.
	 * @return A clone of this object.
	 */
	public Object clone()
	{
		try {
			// Every field is a boolean, so Object's shallow copy yields a fully independent spec.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// A refused copy is reported as null, not thrown, so callers must check the result.
			return null;
		}
	}
	
	/**
	 * Sets the interest in receiving a LicensingEvent.
	 * 
	 * NOTE: An MarketDataSubscriber must register for this event to be able to receive
	 * LicensingEvent messages.
	 *
	 * @param yes Boolean indicating the interest in receiving a LicensingEvent
	 * message. A value of true indicates that the MarketDataSubscriber wants to be informed of
	 *            license status changes. A value of false indicates that it does not
	 *            want to be informed of license status changes.
	 */
	public void setLicensingInterest(boolean yes)
	{
		_licenseInterest = yes;
	}
	
	/**
	 * Returns true if LicensingEvents are of interest, false otherwise. NOTE: 
	 * An MarketDataSubscriber must register for this event to be able to receive 
	 * LicensingEvent messages.
	 * 
	 * @return Boolean indicating the interest in receiving a LicensingEvent msg.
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
	 * Set the interest in receiving a ConnectionEvent.
	 * <p>
	 * The ConnectionEvent is not registered as part of the registration by
	 * default. MarketDataSubscribers can register to monitor ConnectionEvent
	 * objects.
	 * 
	 * @param yes Boolean indicating the interest in receiving a ConnectionEvent.
	 * message. A value of true indicates that the MarketDataSubscriber wants to be informed of
	 *            connection status changes. A value of false indicates that it does not
	 *            want to be informed of connection status changes.
	 */
	public void setConnectionInterest(boolean yes)
	{
		_connInterest = yes;
	}
	
	/**
	 * Returns true if ConnectionEvent(s) are of interest, false otherwise.
	 * 
	 * @return Boolean indicating the interest in receiving a ConnectionEvent msg.
	 */
	public boolean getConnectionInterest()
	{
		return _connInterest;
	}
	
    /**
     * Set the interest in receiving an MarketDataSvcEvent.  
     * @param yes Boolean indicating the interest in receiving a MarketDataSvcEvent message
     */
    public void setMarketDataSvcInterest(boolean yes) {
    	// This flag belongs only to the subscriber spec. It stays false, and service events are
    	// not requested, until it is set.
    	_svcInterest = yes;
    }
    
    /**
     * Returns true if MarketDataSvcEvent(s) are of interest, false otherwise.
     * 
     * @return Boolean indicating the interest in receiving a MarketDataSvcEvent message
     */
    public boolean getMarketDataSvcInterest() {
    	return _svcInterest;
    }
}
