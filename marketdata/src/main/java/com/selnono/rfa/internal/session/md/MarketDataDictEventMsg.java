/*
 * Event that carries a data dictionary response back to the requester: the raw dictionary bytes, a
 * status and the DataDictInfo taken from the request's subscription.
 */
package com.selnono.rfa.internal.session.md;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.session.DataDictInfo;
import com.selnono.rfa.session.MarketDataDictSub;
import com.selnono.rfa.session.event.MarketDataDictEvent;
import com.selnono.rfa.session.event.MarketDataDictStatus;

public class MarketDataDictEventMsg extends ResponseMessage implements MarketDataDictEvent
{
	protected byte[] _data;
	protected MarketDataDictStatus _status;
	protected DataDictInfo _dataDictInfo;
		
	public MarketDataDictEventMsg(DictReqMsg reqMsg, MarketDataDictStatus status, byte[] data, boolean complete)
	{
		super(102, Message.MARKET_DATA_DICT_EVENT_MSG, reqMsg, complete);
		_handleInt = reqMsg.getHandle();		
		// The DataDictInfo comes from the request handle's interest spec, so the request must have
		// been opened with a MarketDataDictSub.
		_dataDictInfo = ((MarketDataDictSub)reqMsg.getHandle().getInterestSpec()).getDataDictInfo();
		_status = status;
		_data = data;
	}
	
	public byte[] getData()
	{
		return _data;
	}

	public MarketDataDictStatus getStatus()
	{
		return _status;
	}
	
	public DataDictInfo getDataDictInfo()
	{
		return _dataDictInfo;
	}
		
	public String toString()
	{
	   StringBuilder buf = new StringBuilder(EnumToString.toString((Event)this));

	   buf.append(", MarketDataDictStatus = " + _status.toString());
	   buf.append(", DataDictInfo = " + _dataDictInfo.toString());
		
	   // Data may be null, so only its length is printed when present, never the bytes.
	   if ( null == _data )
		   buf.append(", data = NULL");
	   else
		   buf.append(", data length = " + _data.length);
	   
	   return buf.toString();
	}
}
