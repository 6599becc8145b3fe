package com.selnono.rfa.session;

import com.selnono.rfa.common.QualityOfServiceRequest;

/**
 * The MarketDataItemSub class is used for requesting Market Data items.
 * The information provided to an MarketDataSubscriber within MarketDataItemSub is used to
 * identify the Market Data item that is to be opened for data retrieval.
 * @see com.selnono.rfa.session.MarketDataSubscriber#subscribe
 * @see com.selnono.rfa.internal.connection.md.NPartSubjectHandler
 */
public class MarketDataItemSub implements MarketDataSub
{
	protected String _subject;
	protected String _itemName;
	protected String _svcName;
	protected boolean _snapshot;
	/**
	 * This is never null: it starts as a default request, and setRequestedQualityOfService ignores
	 * null. So clone and callers can use it without a check.
	 */
	protected QualityOfServiceRequest _qosr = new QualityOfServiceRequest();

	/**
	 * Returns the type of interest in some event from an MarketDataSubscriber event source.
	 * 
	 * @return SubscriberInterestSpec interest spec type for item requests
	 * @see com.selnono.rfa.common.EventSource#registerClient
	 * @see com.selnono.rfa.common.InterestSpec#getInterestSpecType
	 */
	public int getInterestSpecType()
	{
		return 101;
	}

	/**
     * Makes a copy of this MarketDataItemSub object.   
	 * @return a copy of the current MarketDataItemSub object, or null if it cannot be cloned
	 */
    public Object clone()
    {
        MarketDataItemSub newMDISub = null;

        try {
            newMDISub = (MarketDataItemSub)super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
        
        // The QoS request is copied, so tuning one request's QoS does not change the other. The
        // string fields can stay shared because strings are immutable.
        newMDISub._qosr = (QualityOfServiceRequest)this._qosr.clone();

        return newMDISub;
    }

	/**
	 * Gets the Market Data subject name used to subscribe to the item.
	 * 
	 * @return The Market Data subject name used to subscribe to the item
     * @see #setSubject
	 */
	public String getSubject()
	{
		return _subject;
	}

	/**
	 * Sets the Market Data subject name used to subscribe to the item.
	 * 
	 * @param subject
	 *            The Market Data subject name used to subscribe to the item.
     * @see #getSubject
	 */
	public void setSubject(String subject)
	{
		_subject = subject;
	}
	
	/**
	 * Returns QualityOfServiceRequest.
	 * 
	 * @return QualityOfServiceRequest
	 * @see #setRequestedQualityOfService
	 */
	public QualityOfServiceRequest getRequestedQualityOfService()
	{
		// This returns the live object, not a copy, so edits through it change this request.
		return _qosr;
	}

	/**
	 * Set the requesting QualityOfService.
	 * <p>
	 * The requesting QualityOfservice is used to request a desired
	 * QualityOfService. A null value is ignored.
	 * 
	 * @param qosr
	 *            defines the requesting QualityOfService.
     * @see #getRequestedQualityOfService
	 */
	public void setRequestedQualityOfService(QualityOfServiceRequest qosr)
	{
		// This stores the caller's object itself, so later changes the caller makes to it alter
		// this request.
		if(qosr != null)
			_qosr = qosr;
	}
	/**
	 * Gets the setting for a snapshot request
	 * 
	 * @return true, if MarketDataSubscriber is requesting a snapshot.
	 */
	public boolean isSnapshotReq()
	{
		return _snapshot;
	}

	/**
	 * Sets the indicator for the snapshot request.
	 * A snapshot request is for an immediate response.
	 * 
	 * @param snapshot define if the subscriber is requesting a snapshot.
	 */
	public void setSnapshotReq(boolean snapshot)
	{
		_snapshot = snapshot;
	}
	/**
	 * Gets the RIC name portion of the subject 
	 * 
	 * @return The Market Data RIC name 
	 * @see #setItemName
	 * @see #getSubject
	 * @see #setSubject
	 * @see com.selnono.rfa.internal.connection.md.NPartSubjectHandler#getRicName(String, boolean)
	 */
	public String getItemName()
	{
		// The name is derived from the subject on the first call and then cached, so a later
		// setSubject does not refresh it. setItemName(null) clears the cache so the next call
		// derives it again. The result is null when neither the name nor the subject is set.
		if (_itemName == null && _subject != null)
			_itemName = com.selnono.rfa.internal.connection.md.NPartSubjectHandler.getRicName(_subject, false);
		return _itemName;
	}

	/**
	 * Optionally sets the RIC name portion of the subject.  If the name is in the subject it will be parsed from it.
	 * This is provided here as an alternative representation to the {@link #getSubject()}.
	 * @param itemName The Market Data RIC name.
	 * @see #getItemName
	 * @see #getSubject
	 * @see #setSubject
	 */
	public void setItemName(String itemName)
	{
		_itemName = itemName;
	}
	
	 /**
	 * Gets the Market Data service name portion of the subject 
	 * <p>
	 * Within the subject, this identifies who is to be the source of the data.
	 * </p>
	 * @return The Market Data service name 
	 * @see #setServiceName
	 * @see #getSubject
	 * @see #setSubject
	 * @see com.selnono.rfa.internal.connection.md.NPartSubjectHandler#getServiceFromSubject(String)
	 */
	public String getServiceName()
	{
		// This caches like getItemName: once derived, the service name stays until setServiceName
		// replaces or clears it. It is null when neither the name nor the subject is set.
		if (_svcName == null && _subject != null)
			_svcName = com.selnono.rfa.internal.connection.md.NPartSubjectHandler.getServiceFromSubject(_subject);
		return _svcName;
	}
	
	/**
	 * Optionally sets the Market Data service name portion of the subject.  If the name is in the subject it will be parsed from it.
	 * <p>
	 * This will only effect a revised service name, it does not affect the service portion of the full subject string if specified in {@link #setSubject(String)}.
	 * </p>
	 * <p>
	 * Within the subject, this identifies who is to be the source of the data.
	 * </p>
	 * <p>
	 * This is provided here as an alternative representation to the {@link #getSubject()}.
	 * </p>
	 * @param serviceName The Market Data service name
	 * @see #getItemName
	 * @see #getSubject
	 * @see #setSubject
	 */
	public void setServiceName(String serviceName)
	{
		_svcName = serviceName;
	}
}
