package com.selnono.rfa.session;

/**
 * The MarketDataItemCont class is used to contribute a Market Data item.
 * Each contribution carries a contribution id, see {@link #getContributionID()}.
 */
public class MarketDataItemCont implements Contribution
{
	protected String _subject;
	/**
	 * setBuffer and getBuffer pass the same array with no copy, so changes the caller makes after
	 * setting show up in this contribution.
	 */
	protected byte [] _buffer;
	protected String _itemName;
	protected String _svcName;
	/**
	 * This is 0 until setContributionID is called.
	 */
	protected int _contributionId;

	/**
	 * Returns the type of contribution, which is MARKET_DATA_ITEM.
	 * 
	 * @return MARKET_DATA_ITEM (ContributionType)
	 * @see com.selnono.rfa.session.Contribution#getContributionType
	 * @see com.selnono.rfa.session.Contribution#MARKET_DATA_ITEM
	 */
	public ContributionType getContributionType()
	{
		return Contribution.MARKET_DATA_ITEM;
	}
	/**
     * Makes a copy of this MarketDataItemCont object.
	 * @return a copy of the current MarketDataItemCont object, or null if it cannot be cloned
	 */
    public Object clone()
    {
        try {
            // The copy is shallow. Setters on one object do not affect the other, but the buffer
            // array is shared, so edits inside it show in both.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

	/**
	 * Gets the Market Data subject name used to contribute the item.
	 * 
	 * @return The Market Data subject name used to contribute an item.
	 * @see #setSubject
	 */
	public String getSubject()
	{
		return _subject;
	}

	/**
	 * Sets the Market Data subject name used to contribute the item.
	 * 
	 * @param subject
	 *            The Market Data subject name used to contribute an item.
	 * @see #getSubject
	 */
	public void setSubject(String subject)
	{
		_subject = subject;
	}
	
	/**
	 * Gets the contribution buffer.
	 * 
	 * @return The contribution buffer.
	 * @see #setBuffer
	 */
	public byte [] getBuffer()
	{
		return _buffer;
	}
	/**
	 * Sets the contribution buffer.
	 * 
	 * @param buffer
	 *            contribution buffer.
	 * @see #getBuffer
	 */
	public void setBuffer(byte [] buffer)
	{
		_buffer = buffer;
	}
	/**
	 * Gets the RIC name of the item.
	 * @return The Market Data RIC name 
	 * @see #setItemName
	 * @see #getSubject
	 * @see #setSubject
	 */
	public String getItemName()
	{
		return _itemName;
	}

	/**
	 * Optionally sets the RIC name of the item.
	 * This is provided here as an alternative representation to the {@link #getSubject()}.
	 * @param itemName The Market Data RIC name.
	 * @see #getItemName
	 * @see #getSubject
	 * @see #setSubject
	 */
	public void setItemName(String itemName)
	{
		// Unlike MarketDataItemSub, nothing here derives the item or service name from the
		// subject. They stay null unless set.
		_itemName = itemName;
	}
	
	 /**
	 * Gets the Market Data service name.
	 * 
	 * @return The Market Data service name 
	 * @see #setServiceName
	 * @see #getSubject
	 * @see #setSubject
	 */
	public String getServiceName()
	{
		return _svcName;
	}
	
	/**
	 * Optionally sets the Market Data service name.
	 * This is provided here as an alternative representation to the {@link #getSubject()}.
	 * @param serviceName The Market Data service name
	 * @see #getItemName
	 * @see #getSubject
	 * @see #setSubject
	 */
	public void setServiceName(String serviceName)
	{
		_svcName = serviceName;
	}
	
	/**
	 * Gets the Contribution Id.
	 * 
	 * @return The ContributionId
	 * @see #setContributionID
	 */
	public int getContributionID()
	{
		return _contributionId;
	}
	/**
	 * Sets the Contribution Id.
	 *
	 * @see #getContributionID
	 */
	public void setContributionID(int id)
	{
		_contributionId = id;
	}
}
