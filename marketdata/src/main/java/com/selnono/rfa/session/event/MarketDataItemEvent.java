package com.selnono.rfa.session.event;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.QualityOfService;

/**
 * Encapsulates the various types of Market Data item information received or
 * retrieved from the Market Data sources.
 * <p>
 * The events that use this interface are delivered via one of the active
 * sub-interfaces of {@link com.selnono.rfa.common.EventSource}.
 * 
 * @see com.selnono.rfa.session.MarketDataSubscriber
 */
public interface MarketDataItemEvent extends Event
{
	/**
	 * MarketDataMessageType specifies the type of information that is contained within the
	 * event.
	 */
	public class MarketDataMessageType {
		/**
		 * Instances are compared by identity, since equals is not overridden. _desc only labels
		 * the type for toString and plays no part in comparison, so two instances with the same
		 * text are still different types. This class is also separate from
		 * MarketDataUnmanagedItemPub.MarketDataMsgType: the IMAGE here never equals the
		 * publisher's IMAGE, and GROUP_CHANGE exists only here. Code that maps one set onto the
		 * other has to pair the constants by hand.
		 */
		protected String _desc;
		/**
		 * The constructor is protected, so this package and subclasses can add types. Any instance
		 * created outside the constants below never equals any of them, even if it carries the
		 * same text.
		 */
		protected MarketDataMessageType(String desc) {_desc = desc;}
		/**
		 * This returns the text given to the constructor, for example "UPDATE" for UPDATE. That
		 * suits logs but is not a reliable key, because distinct instances may share the same
		 * text.
		 */
		public String toString() { return _desc; }	
	}
	
	/**
	 * <p>
	 * MarketDataMessageType <em>IMAGE</em> indicates 
	 * Market Data message content for the response to a 
	 * request to open an item stream. 
	 * This indicates that the name identified is available and
	 * this is the content to fulfill the request.
	 */
	public static final MarketDataMessageType IMAGE = new MarketDataMessageType("IMAGE");
	/**
	 * <p>
	 * MarketDataMessageType <em>UNSOLICITED_IMAGE</em> indicates 
	 * Market Data message content for the response that
	 * publisher has notified the subscriber.
	 * The subscriber does not have to issue a request to get to this point.
	 */
	public static final MarketDataMessageType UNSOLICITED_IMAGE = new MarketDataMessageType("UNSOLICITED_IMAGE");
	/**
	 * <p>
	 * MarketDataMessageType <em>UPDATE</em> indicates 
	 * Market Data message content that is limited to the
	 * parts of the "item" that have changed (i.e. delta update).
	 * This data, when applied to a prior image, creates an updated
	 * version of the data.
	 */
	public static final MarketDataMessageType UPDATE = new MarketDataMessageType("UPDATE");
	/**
	 * <p>
	 * MarketDataMessageType <em>CORRECTION</em> indicates 
	 * Market Data message indicating a wholesale change
	 * of all data usable as an update to a prior image.  
	 * This data usually contains an indication that the image
	 * contained errors, and that this provides a covering image of the
	 * previously emitted image.
	 */
	public static final MarketDataMessageType CORRECTION = new MarketDataMessageType("CORRECTION");
	/**
	 * <p>
	 * MarketDataMessageType <em>CLOSING_RUN</em> indicates 
	 * Market Data message identifying that the data published is invalid,
	 * and the client must close the stream.  It should expect a fail.
	 */
	public static final MarketDataMessageType CLOSING_RUN = new MarketDataMessageType("CLOSING_RUN");
	/**
	 * <p>
	 * MarketDataMessageType <em>STATUS</em> indicates 
	 * Market Data message identifying that state information
	 * from the data retrieval is provided.  Some of the example
	 * meanings of this data is an indication of a State change
	 * to the stream (such as OPEN, CLOSED), or an indication
	 * the permission to the data has been changed (i.e. permission status).
	 */
	public static final MarketDataMessageType STATUS = new MarketDataMessageType("STATUS");
	/**
	 * <p>
	 * MarketDataMessageType <em>RENAME</em> indicates 
	 * Market Data message identifying that the name of the
	 * data you requested had been changed, and this has moved it to a new name.
	 */
	public static final MarketDataMessageType RENAME = new MarketDataMessageType("RENAME");
	/**
	 * <p>
	 * MarketDataMessageType <em>PERMISSION_DATA</em> indicates 
	 * Market Data message indicating permissioning data for the stream.
	 * This can be either a response to a specific permissioning of the item,
	 * or it can be automatic notification for an existing item.
	 */
	public static final MarketDataMessageType PERMISSION_DATA = new MarketDataMessageType("PERMISSION_DATA");
	
	/**
	 * <p>
	 * MarketDataMessageType <em>GROUP_CHANGE</em> indicates 
	 * Market Data message indicating the item you subscribed for has changed its group association.
	 * 
	 */
	public static final MarketDataMessageType GROUP_CHANGE = new MarketDataMessageType("GROUP_CHANGE");

	/**
	 * Returns a text representation of this event.
	 * 
	 * @return a description of the event
	 */
	@Override
	public String toString();

	/**
	 * The getSubject method return 
	 * the Market Data subject name that represents 
	 * the target of the event.  This method typically returns the current 
	 * name associated since the latest taking effect.
	 * It will be the the complete name without extensions parsed.
	 * 
	 * @return the MarketData subject name used in the
	 *         subscription for this item.
	 * @see #getItemName
	 */
	public String getSubject();


	/**
	 * The getItemName method return 
	 * the RIC name associated with this stream.
	 * It will correspond to the {@link #getSubject()} but without
	 * any additional modifiers/extensions included.
	 * <p> The extensions would be as appeared after the "." (if any).
	 * 
	 * @return The RIC name (equivalent of getSubject but without additional modifiers).
	 * @see #getSubject
	 * @see com.selnono.rfa.internal.connection.md.NPartSubjectHandler
	 */
	public String getItemName();
    
	/**
	 * The getServiceName method return 
	 * the Market Data service name represented in the subject. General it
	 * is representing the original source, though the service name might map to different
	 * real feed sources.
	 * 
	 * @return The Market Data service name.
	 * @see com.selnono.rfa.internal.connection.md.NPartSubjectHandler
	 */
	public String getServiceName();
    
    /**
     * The getNewSubject is only relevant for the RENAME event type.
     * If receiving an RENAME type for a stream the subject has changed
     * and this shall provide this new subject.
     * 
     * @see #getNewItemName
     */
    public String getNewSubject();

    /**
     * The getNewItemName is only relevant for the RENAME event type.
     * If receiving an RENAME type for a stream the subject has changed
     * and this shall provide the new RIC name.
     * 
     * @see #getItemName
     * @see #getNewSubject
     */
    public String getNewItemName();
	/**
	 * The getMarketDataMsgType method identifies
	 * which type of data is being represented.
	 * 
	 * @return MarketDataMessageType
	 * @see #IMAGE
	 * @see #CLOSING_RUN
	 * @see #CORRECTION
	 * @see #PERMISSION_DATA
	 * @see #STATUS
	 * @see #UNSOLICITED_IMAGE
	 * @see #UPDATE
	 * @see #GROUP_CHANGE
	 */
	public MarketDataMessageType getMarketDataMsgType();

	/**
	 * The getData will return all data 
	 * associated with the event.  
	 * <p>
	 * For an Image, Unsolicited Image, Update or Correction
	 * this data will be the encoded domain model representation
	 * to be parsed by the client.
	 * <p>
	 * For a STATUS it may not have data associated.
	 * <p>
	 * For a CLOSING_RUN it may not have data associated.
	 * <p> 
	 * For a RENAME it may not have data associated, and will
	 * represent the new ric name.
	 * 
	 * @return byte [] of data associated with the event.
	 * @see #IMAGE 
	 * @see #UPDATE 
	 * @see #UNSOLICITED_IMAGE 
	 * @see #CORRECTION 
	 * @see #RENAME 
	 * @see #PERMISSION_DATA 
	 * @see #STATUS
	 * @see #CLOSING_RUN 
	 */
	public byte [] getData();
	
	/**
	 * The getQualityOfService method obtains
	 * the QualityOfService establish with the image or this partial update.  This defines
	 * the Quality of Service for the MarketDataMessageType provided with this data and should be
	 * considered the current QualityOfService state.
	 * 
	 * @return the current QualityOfService associated with the current image/update.
	 * @see #getMarketDataMsgType
	 * @see #getData
	 * @see #getStatus
	 */
	public QualityOfService getQualityOfService();
	
	/**
	 * The getStatus will return
	 * the status representing the recent event.
	 * 
	 * @return MarketDataItemStatus
	 * @see #getMarketDataMsgType
	 * @see #getData
	 * @see #getQualityOfService
	 */
	public MarketDataItemStatus getStatus();

	/**
	 * The getGroupID will return
	 * the Item group associated with this item stream.
	 * 
	 * @return long group id the ID associated with the item.
	 */
	public long getGroupID();
	/**
	 * The getDataFormat will get
	 * the format of data for the update.
	 * 
	 * @return int data format for the update.
	 */
	public int getDataFormat();
	
	/**
	 * The getPreviousName will return 
	 * the previous subject/ric associated with 
	 * a RENAME event.  This method provides the information 
	 * regarding the subject/ric name that has become invalid.
	 * <p>
	 * For a general case this method typically returns the current
	 * item name associated prior to an rename.
	 * It will be the the complete name without extensions parsed.
	 * 
	 * @see #getNextName
	 * @see #getNewItemName
	 */
	public String getPreviousName();
    /**
     * The getNextName will return the
     * subject/ric that has been associated with a
	 * RENAME (the name was moved). This method 
	 * provides the information regarding the new subject/ric name that has been allotted
	 * for this item.
	 * <p>
	 * For a general case this method typically returns the current
	 * item name associated with a rename.
	 * It will be the the complete name without extensions parsed.
	 * 
	 * 
	 * @see #getPreviousName
	 * @see #getNewItemName
	 */	
	public String getNextName();
}
