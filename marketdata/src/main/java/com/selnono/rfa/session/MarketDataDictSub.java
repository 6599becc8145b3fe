package com.selnono.rfa.session;

/**
 * The MarketDataDictSub class is used for requesting a dictionary. There are a variety of dictionaries that
 * can be requested.
 * <p>
 * The information provided within MarketDataDictSub is used to create a Dictionary
 */
public class MarketDataDictSub implements MarketDataSub 
{
	protected DataDictInfo _dataDictInfo;

	/**
	 * Returns the type of interest in some event from an MarketDataSubscriber event source.
	 * 
	 * @return SubscriberInterestSpec interest spec type for dictionary requests
	 * @see com.selnono.rfa.common.InterestSpec#getInterestSpecType
	 * @see com.selnono.rfa.common.EventSource#registerClient
	 */
	public int getInterestSpecType()
	{
		// This differs from MarketDataItemSub's 101, although both implement MarketDataSub.
		return 106;
	}
    
    /* (non-Javadoc)
     * @see com.selnono.rfa.common.InterestSpec#clone()
     */
    public Object clone()
    {
    	MarketDataDictSub dds=null;
		try {
			dds = (MarketDataDictSub)super.clone();
			// The dictionary info is cloned too, so the copy never shares it with this request.
			// When _dataDictInfo has not been set, the copy keeps it unset as well.
			if (_dataDictInfo != null)
				dds._dataDictInfo = (DataDictInfo)_dataDictInfo.clone();
		} catch (CloneNotSupportedException e) { return null; }
		return dds;
    }

    /*
     * Internal API
     */
    public void setDataDictInfo(DataDictInfo dictInfo)
    {
    	_dataDictInfo = dictInfo;
    }

    /*
     * Internal API
     */
    public DataDictInfo getDataDictInfo()
    {
    	return _dataDictInfo;
    }
}
