package com.selnono.rfa.session;

import com.selnono.rfa.session.event.MarketDataItemStatus;

/**
 * The MarketDataUnmanagedItemPub class is used to contain information about
 * a particular Market Data item to be published by an unmanaged publisher.
 * <p>
 * It carries the message type, the payload buffer, the subject and an optional
 * MarketDataItemStatus.
 * <p>
 * The Interest Specification for this type of publication is the MarketDataUnmanagedPublisherInterestSpec.
 * <p>
 * In addition to providing data to a requesting client, this class can also be used to publish unsolicited
 * data to clients. In this case the messages should be tagged using UNSOLICITED_IMAGE.
 * @see MarketDataUnmanagedPublisher
 * @see MarketDataItemStatus
 * @see MarketDataUnmanagedPublisherInterestSpec
 */
public class MarketDataUnmanagedItemPub implements MarketDataUnmanagedPub
{
	/**
	 * Message types are compared by identity: the class has no fields and does not override
	 * equals, so only the constants below tell the types apart.
	 */
	public static class MarketDataMsgType
	{
		/**
		 * The constructor is protected, so only this package and subclasses can create new types.
		 * Each new instance is a type distinct from every constant.
		 */
		protected MarketDataMsgType() {}
	}

	/**
	 * This Marketdata message type indicates a response to a request to open an item stream. 
	 * This message indicates that the requested name is available and this is he data content fulfilling this request.
	 */
	public static final MarketDataMsgType IMAGE = new MarketDataMsgType();
	/**
	 * This Marketdata message type indicates an unsolicited response to a client indicating a item stream being opened.
	 * This message indicates that the requested name is available and this is the data content fulfilling this request.
	 * This message is unsolicited by the subscriber.
	 */
	public static final MarketDataMsgType UNSOLICITED_IMAGE = new MarketDataMsgType();
	/**
	 * This Marketdata message indicates that this message contains information about the item status,
	 * and that information can be updates to the current item status or permission data status.
	 */
	public static final MarketDataMsgType STATUS = new MarketDataMsgType();
	/**
	 * This marketdata message type indicates this is an update to the current image of the item.
	 * The contents of the update provide changes affected to the whole image.
	 */
	public static final MarketDataMsgType UPDATE = new MarketDataMsgType();
	/**
	 * This marketdata message type indicates that this is an update to the current image of the item,
	 * which was sent previously with a formatting error that got corrected, so this marks a correction update.
	 * The contents of the update provide replacements to the whole image.
	 */
	public static final MarketDataMsgType CORRECTION = new MarketDataMsgType();
	/**
	 * This marketdata message type indicates to the client that it should close the stream, and the
	 * stream will fail to allow future reopens.
	 */
	public static final MarketDataMsgType CLOSING_RUN = new MarketDataMsgType();
	/**
	 * This marketdata message type indicates that the ricName for this stream has been moved to a new ricName.
	 */
	public static final MarketDataMsgType RENAME = new MarketDataMsgType();
	/**
	 * This marketdata message type indicates permission data is changing either the existing permission data or
	 * is a request for permissioning.  This is a fully qualified permissioning response.
	 */
	public static final MarketDataMsgType PERMISSION_DATA = new MarketDataMsgType();
	/**
	 * The maximum length allowed to specify a name
	 */
    public static final int MAX_SUBJECT_LENGTH = 255;
    
	/**
	 * This holds one of the MarketDataMsgType constants, or null until set. The setter accepts any
	 * instance without checking it.
	 */
	protected MarketDataMsgType _msgType;
	/**
	 * The buffer and status are stored and returned as the same objects with no copy, so the
	 * caller shares them with this publication.
	 */
	protected byte [] _buffer;
	/**
	 * MAX_SUBJECT_LENGTH is not checked here; setSubject stores a subject of any length.
	 */
	protected String _subject;
	protected MarketDataItemStatus _status;

	/**
	 * Returns the type of publication, which is MARKET_DATA_UNMANAGED_ITEM.
	 * 
	 * @return Publication type (MARKET_DATA_UNMANAGED_ITEM)
	 * @see com.selnono.rfa.session.Publication#MARKET_DATA_UNMANAGED_ITEM
	 */
	public PublicationType getPublicationType()
	{
		// The unqualified constant comes from an implemented interface, not from this class.
		return MARKET_DATA_UNMANAGED_ITEM;
	}

	/**
	 * Makes a copy of this MarketDataUnmanagedItemPub object.
	 * @return a copy of the current MarketDataUnmanagedItemPub object.
	 */
	public Object clone()
	{
		try {
			// The copy is shallow: the clone shares the buffer array and the status object with
			// this publication, so changes inside them show in both.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

   /**
    * Sets the market data MsgType item.
    * @param msgType the MarketDataMsgType constant
    * @see #IMAGE
    * @see #UPDATE
    * @see #STATUS
    * @see #CORRECTION
    * @see #CLOSING_RUN
    * @see #RENAME
    * @see #PERMISSION_DATA
	*/
	public void setMarketDataMsgType(MarketDataMsgType msgType)
	{
		_msgType = msgType;
	}

	/**
	 * Gets the market data MsgType type.
	 * @return the MarketDataMsgType constant
	 * @see #setMarketDataMsgType
	 */
	public MarketDataMsgType getMarketDataMsgType()
	{
		return _msgType;
	}

	/** 
	 * Sets the payload buffer with the payload.
	 * @see #getBuffer
	 */
	public void setBuffer(byte [] buf)
	{
		_buffer = buf;
	}
    
	/** 
	 * Gets the payload buffer with the payload.
	 * @see #setBuffer
	 */
	public byte [] getBuffer()
	{
		return _buffer;
	}

	/**
	 * Sets the MarketDataItemStatus.
	 */
	public void setMarketDataItemStatus(MarketDataItemStatus status)
	{
		_status = status;
	}
    
	/**
	 * Gets the MarketDataItemStatus.
	 * @return the status change
	 */
	public MarketDataItemStatus getMarketDataItemStatus()
	{
		return _status;
	}

	/**
	 * Sets the Market Data subject name published by this publisher. It must be shared
	 * between the request and any shared updates.
	 * 
	 * @param subj The Market Data published subject name (expected to be at most
	 * {@link #MAX_SUBJECT_LENGTH} characters)
	 */
	public void setSubject(String subj)
	{
		_subject = subj;
	}

	/**
	 * Gets the Market Data subject name representing a request.  It must be shared
	 * between the request and any shared updates.
	 * 
	 * @return the Market Data request subject name used to publish this subject
	 * @see #setSubject
	 */
	public String getSubject()
	{
		return _subject;
	}
}
