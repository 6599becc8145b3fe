package com.selnono.rfa.session;

import com.selnono.rfa.common.InterestSpec;

/**
 * The MarketDataContributorInterestSpec class is used as an InterestSpec for an MarketDataContributor
 * event source to filter the events that it wishes to receive.
 * <p>
 * The MarketDataContributorInterestSpec is used when creating an EventQueue for an MarketDataContributor
 * event source.
 * 
 */
public class MarketDataContributorInterestSpec implements InterestSpec
{
	/**
	 * All four flags start false, so a new spec asks for no events until a setter is called with
	 * true.
	 */
	protected boolean _licenseInterest; 
	protected boolean _entlInterest; 
	protected boolean _connInterest; 
	protected boolean _contReply; 

	/**
	 * Returns the type of interest in some event from an MarketDataContributor event source.
	 * 
	 * @return MarketDataContributor interest spec type
	 * @see com.selnono.rfa.common.EventSource#registerClient
	 * @see com.selnono.rfa.common.InterestSpec#getInterestSpecType
	 */
	public int getInterestSpecType()
	{
		// This value is fixed for this class. The other interest specs here return 101, 106, 109
		// and 111, so each spec class reports its own code.
		return 114;
	}

	/**
	 * Makes a copy of this MarketDataContributorInterestSpec object.
	 * @return a copy of the current MarketDataContributorInterestSpec object, or null if it cannot be cloned
	 */
    public Object clone()
    {
        // Every field is a boolean, so the shallow copy from Object.clone gives a spec fully
        // independent of this one.
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // A refused copy comes back as null rather than as an exception, so callers must check
            // the result.
            return null;
        }
    }

    /**
     * Sets the interest in receiving the LicensingEvent.
     * <p>
     * NOTE: An MarketDataContributor must register for this event to be able to receive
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
     * message. A value of true indicates that consumers want to be informed of
     * license status changes. A value of false indicates that consumers do not
     * want to be informed of license status changes.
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
     * Sets the interest in receiving the Connection Status Event.
     * @param yes a value of true indicates the intent to receive 
     * a connection status event; false otherwise.
     */
    public void setConnectionInterest(boolean yes)
    {
    	_connInterest = yes;
    }

    /**
     * Gets the interest in receiving the Connection Status Event.
     * @return a value of true indicates the intent to receive 
     * a connection status event; false otherwise.
     */
    public boolean getConnectionInterest()
    {
    	return _connInterest;
    }

	/**
     * Register interest in any ContributionEventReply from a Market Data Contributor.
     * 
	 * @param yes Boolean indicating the interest in receiving a ContributionEventReply
	 * message.
	 */
	public void setContReplyInterest(boolean yes)
	{
		// Like the other flags, this stays false unless set, so contribution replies are not
		// requested by default.
		_contReply = yes;
	}

	/**
	 * Returns true if any ContributionEventReply from a Market Data Contributor is of 
	 * interest, false otherwise. 
	 * 
	 * @return Boolean indicating the interest in receiving ContributionEventReply
	 * message.
	 */
	public boolean getContReplyInterest()
	{
		return _contReply;
	}
}
