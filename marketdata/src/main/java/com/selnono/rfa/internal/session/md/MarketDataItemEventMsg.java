/*
 * Item event delivered to a market data subscriber, holding the payload, status, message type and
 * QoS of one response to a subscription request. Each constructor ends in the full one. That
 * constructor stores the request and its handle and, when a new subject is given, derives the new
 * item name from it. The subject, item and service getters prefer what the client originally
 * requested. Setters change the message type or mutate the stored status in place, and the state
 * predicates read those values back.
 */
package com.selnono.rfa.internal.session.md;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.QualityOfService;
import com.selnono.rfa.common.Status;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.connection.md.NPartSubjectHandler;
import com.selnono.rfa.internal.session.msg.ItemEventMsg;
import com.selnono.rfa.session.MarketDataItemSub;
import com.selnono.rfa.session.event.MarketDataItemEvent;
import com.selnono.rfa.session.event.MarketDataItemStatus;

/**
 * MDS Event Message: Carries additional information for interpreting MDS
 * specific payloads.
 */
public class MarketDataItemEventMsg extends ItemEventMsg implements MarketDataItemEvent 
{
	protected String 						 _newSubject;
	protected String 						 _newItemName;
	protected MarketDataMessageType 		 _marketDataMessageType;
	protected QualityOfService				 _qualityOfService;
	protected MarketDataItemStatus			 _status;
	protected byte[] 						 _data;
	protected byte[] 						 _entitlementData;
	protected long _groupID;
	protected boolean _loginDenied;
	protected int _dataFormat;
	protected SubOpenReqMsg _subOpenReqMsg;
	protected String _nextName;
	protected String _previousName;
	protected boolean _updatesChangeStaleState;
	
	public MarketDataItemEventMsg (SubOpenReqMsg subOpenReq,
			String newItemName,
			QualityOfService qos,
			int dataFormat,
			MarketDataMessageType marketDataMsgTyp,
			Status.State state,
			Status.StatusCode statusCode,
			String statusText,
			byte [] data,
			byte [] entitlementData,
			boolean complete
			)
	{
		// Builds a new MarketDataItemStatus from the state, code and text; updatesChangeStaleState
		// is always false on this path.
		this(
				 subOpenReq, 
				 newItemName, 
			     qos,
				 dataFormat,
				 marketDataMsgTyp,
				 new MarketDataItemStatus(state, statusCode, statusText),
			     data,
				 entitlementData,
				 complete,
				 false
		);
	}
	
	public MarketDataItemEventMsg (SubOpenReqMsg subOpenReq,
				String newItemName,
				QualityOfService qos,
				int dataFormat,
				MarketDataMessageType marketDataMsgTyp,
				Status.State state, 
				Status.StatusCode statusCode,
				String statusText,
				byte [] data, 
				boolean complete
				)
	{

		// Same as above without entitlement data, which is stored as null.
		this(
				 subOpenReq, 
				 newItemName, 
			     qos,
				 dataFormat,
				 marketDataMsgTyp,
				 new MarketDataItemStatus(state, statusCode, statusText),
			     data,
				 null, 
				 complete,
				 false
		);
	}
			
	/**
	 * _groupID, _nextName and _previousName are not set here; they stay 0 or null until setGroupID
	 * or setPrevNext is called.
	 */
	public MarketDataItemEventMsg (SubOpenReqMsg subOpenReq,
									String newItemName,
									QualityOfService qos,
									int dataFormat,
									MarketDataMessageType marketDataMsgTyp,
									MarketDataItemStatus status,
									byte [] data,
									byte [] entitlementData,
									boolean complete,
									boolean updatesChangeStaleState
									)
	{
		super(101, Message.MARKET_DATA_ITEM_EVENT_MSG, subOpenReq, complete);
		_subOpenReqMsg = subOpenReq;
		_handleInt = subOpenReq.getHandle();
		_newSubject = newItemName;
		_marketDataMessageType = marketDataMsgTyp;
		_data = data;
		_entitlementData = entitlementData;
		// The status is kept by reference, so setQosChange, setStaleNoChange and the stream-state
		// setters change the object the caller passed in.
		_status = status;  // object containing state and status code info    

		// Without a new subject, _newItemName stays null and getNewItemName falls back to the
		// request's item name.
		if (_newSubject != null)
		{
			_newItemName = NPartSubjectHandler.getRicName(_newSubject, false);
		}
			
		_loginDenied = false;
		_qualityOfService = qos;
		_dataFormat = dataFormat;
		_updatesChangeStaleState = updatesChangeStaleState;
	}
	
	public MarketDataItemEventMsg (SubOpenReqMsg subOpenReq,
									String newItemName,
									QualityOfService qos,
									int dataFormat,
									MarketDataMessageType marketDataMsgTyp,
									MarketDataItemStatus status, 
									byte [] data, 
									boolean complete)
	{
		// Entitlement data is null and updatesChangeStaleState is false.
		this(subOpenReq, 
			 newItemName, 
		     qos,
			 dataFormat,
			 marketDataMsgTyp,
			 status,
		     data,
			 null, 
			 complete, 
			 false);
	}	
    /**
     * A client that subscribed by subject gets that exact subject back. Otherwise a subject is
     * assembled from the requested service and item, using the sector of _newSubject as position
     * field, or ANY when getSectorFromSubject returns null. For example, service S and item X with
     * no sector give makeSubject(S, X, "ANY", "NaE").
     */
    public String getSubject()
    {
    	MarketDataItemSub reqInterestSpec = ((MarketDataItemSub)_subOpenReqMsg.getHandle().getInterestSpec());
    	String subject = reqInterestSpec.getSubject();
    	//if subject requested by user, then return that subject
    	if (subject != null)
     		return subject;
    	else
    	{
    		//get position field from new subject
    		String posField = NPartSubjectHandler.getSectorFromSubject(_newSubject);
    		if (posField == null)
    			posField = "ANY";
    		return NPartSubjectHandler.makeSubject(getServiceName(), getItemName(), posField, "NaE");
    	}
    }
	
    /**
     * When the client subscribed by subject, the item name is extracted from that subject;
     * otherwise the requested item name is returned as is.
     */
    public String getItemName()
    {
    	MarketDataItemSub reqInterestSpec = ((MarketDataItemSub)_subOpenReqMsg.getHandle().getInterestSpec());
    	String subject = reqInterestSpec.getSubject();
    	if (subject != null)
     		return NPartSubjectHandler.getRicName(subject, false);
    	else
    		return reqInterestSpec.getItemName();
    }
    
    /**
     * Uses the same preference as getItemName: the service comes from the requested subject when
     * present, else from the requested service name.
     */
    public String getServiceName()
    {
    	MarketDataItemSub reqInterestSpec = ((MarketDataItemSub)_subOpenReqMsg.getHandle().getInterestSpec());
    	String subject = reqInterestSpec.getSubject();
    	if (subject != null)
     		return NPartSubjectHandler.getServiceFromSubject(subject);
    	else
    		return reqInterestSpec.getServiceName();
    }
	
	public String getNewSubject()
	{
		return _newSubject;
	}
	
	public String getNewItemName()
	{
		if (_newItemName == null)
			return _subOpenReqMsg.getItemName();
		else
			return _newItemName;
	}
	
	/**
	 * The data format specifies the format of the actual data container 
	 * associated with the item. The client application must know how to 
	 * decode the data.
	 */
	public int getDataFormat()
	{
		return _dataFormat;
	}
	
	public MarketDataMessageType getMarketDataMsgType()
	{
		return _marketDataMessageType;
	}
	
	public void setMarketDataMsgType(MarketDataMessageType newVal)
	{
		_marketDataMessageType = newVal;
	}
	
	public byte[] getEntitlementData()
	{
		return this._entitlementData;
	}
	
	public void setEntitlementData(byte[] _entitlementData)
	{
		this._entitlementData = _entitlementData;
	}
	
	public boolean getLoginDenied()
	{
		return _loginDenied;
	}
	
	public void setLoginDenied()
	{
		_loginDenied = true;
	}
	
	public byte[] getData()
	{
		return _data;
	}
	
	public QualityOfService getQualityOfService()
	{
		return _qualityOfService;
	}
	
	public MarketDataItemStatus getStatus()
	{
		return _status;
	}
	
	public long getGroupID()
	{
		return _groupID;
	}
	
	public void setGroupID(long groupID)
	{
		_groupID = groupID;
	}
	
	public String getNextName()
	{
		return _nextName;
	}
	
	public String getPreviousName()
	{
		return _previousName;
	}

	/**
	 * Shows a new subject only when both it and the requested subject exist and differ. Otherwise
	 * it shows a new item name that differs from the requested one; for example, requested item A
	 * renamed to B adds "newItemName = B".
	 */
	public String toString()
	{
	   StringBuilder buf = new StringBuilder(EnumToString.toString((Event)this));
	   MarketDataItemSub reqInterestSpec = ((MarketDataItemSub)_subOpenReqMsg.getHandle().getInterestSpec());
	   String subject = reqInterestSpec.getSubject();
	   String serviceName = getServiceName();
	   String itemName = getItemName();

       if (subject != null)
    	   buf.append(", subject = " + subject);
       else
           buf.append(", service = " + serviceName + ", item = " + itemName);

       if((_newSubject != null) && (subject != null) && !_newSubject.equals(subject))
           buf.append(", newSubject = " + _newSubject);
       else if ((_newItemName != null) && (itemName != null) && !_newItemName.equals(itemName))
           buf.append(", newItemName = " + _newItemName);
        
       buf.append(", MarketDataMessageType = " + _marketDataMessageType.toString());

       buf.append(", MarketDataItemStatus = " + _status.toString());
       
       if ( _previousName != null )
           buf.append(", previousName = " + _previousName);
       if ( _nextName != null )
          buf.append(", nextName = " + _nextName);
           
       if ( null == _data )
           buf.append(", data = NULL");
       else
           buf.append(", data length = " + _data.length);    
        
       	return buf.toString();
	}
	
	public boolean isRefresh()
	{
		return (getMarketDataMsgType() == IMAGE);
	}

	/**
	 * Every image counts as a complete refresh; no partial-refresh case exists here.
	 */
	public boolean isRefreshComplete()
	{
		return isRefresh();
	}

	public boolean isStatus()
	{
		return (getMarketDataMsgType() == STATUS);
	}

	public boolean isUpdate()
	{
		return (getMarketDataMsgType() == UPDATE); 
	}

	public boolean isRename()
	{
		return (getMarketDataMsgType() == RENAME); 
	}

	/**
	 * Reads the service name from the request message, not from the interest spec as
	 * getServiceName does.
	 */
	public String getReqServiceName()
	{
		return _subOpenReqMsg.getServiceName();
	}

	public boolean isClosed()
	{
		return _status.getState() == MarketDataItemStatus.CLOSED;
	}

	/**
	 * True only for CLOSED with code NO_PERMISSION; CLOSED with any other code gives false.
	 */
	public boolean isClosedAndNoPermission()
	{
		return _status.getState() == MarketDataItemStatus.CLOSED &&
				_status.getStatusCode() == MarketDataItemStatus.NO_PERMISSION;
	}

	public boolean isClosedRecover()
	{
		return _status.getState() == MarketDataItemStatus.CLOSED_RECOVER;
	}

	public boolean isOk()
	{
		return _status.getState() == MarketDataItemStatus.OK;
	}

	public boolean isStale()
	{
		return _status.getState() == MarketDataItemStatus.STALE;
	}

	public boolean isPrivateSream()
	{
		return false;
	}

	public void overrideServiceName(String _serviceName)
	{
		// Overriding the service name is not supported.
	}

	public void setQosChange()
	{
		getStatus().setStatusCode(MarketDataItemStatus.QUALITY_OF_SERVICE_CHANGE);
	}

	/**
	 * Solicited versus unsolicited is expressed only through the message type: IMAGE versus
	 * UNSOLICITED_IMAGE.
	 */
	public void setSolicited()
	{
		setMarketDataMsgType(IMAGE);
	}

	public void setStaleNoChange(boolean staleFlag)
	{
		// true sets STALE, false sets NO_CHANGE.
		if (staleFlag)
		{
			getStatus().setState(MarketDataItemStatus.STALE);
		}
		else
		{
			getStatus().setState(MarketDataItemStatus.NO_CHANGE);
    	}		
	}
	
	/**
	 * Both closed setters change only the state; the status code and text stay as they were.
	 */
	public void setStreamStateClosed()
	{
		getStatus().setState(MarketDataItemStatus.CLOSED);
	}

	public void setStreamStateClosedRecov()
	{
		getStatus().setState(MarketDataItemStatus.CLOSED_RECOVER);
	}

	public void setUnsolicited()
	{
		setMarketDataMsgType(UNSOLICITED_IMAGE);
	}
	
	/**
	 * Both names are replaced together, so passing null for one clears it, and toString then omits
	 * it.
	 */
	public void setPrevNext(String previousName, String nextName)
	{
		_previousName = previousName;
		_nextName = nextName;
	}
}
