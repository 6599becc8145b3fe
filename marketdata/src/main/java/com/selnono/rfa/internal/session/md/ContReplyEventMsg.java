/*
 * Response event for a MarketDataItemContReplyEvent that carries a publication id and a reply
 * status. It can be built from either an InterestSpecOpenReqMsg or a ContSubmitMsg request, and
 * toString renders both fields after the generic event description.
 */
package com.selnono.rfa.internal.session.md;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.session.msg.InterestSpecOpenReqMsg;
import com.selnono.rfa.session.event.MarketDataItemContReplyEvent;
import com.selnono.rfa.session.event.MarketDataItemContReplyStatus;

/** @exclude */
public class ContReplyEventMsg extends ResponseMessage implements MarketDataItemContReplyEvent 
{
    protected long _pubId;
    protected MarketDataItemContReplyStatus _status;

    public ContReplyEventMsg (InterestSpecOpenReqMsg pReqMsg, long pubId, MarketDataItemContReplyStatus status)
    {
        super(107, Message.MARKET_DATA_ITEM_CONT_REPLY_EVENT_MSG, pReqMsg);
        _pubId = pubId;
        _status = status;
        // Only this constructor copies the request's handle into _handleInt; the ContSubmitMsg
        // constructor leaves whatever the superclass set.
        _handleInt =  pReqMsg.getHandle();
    }

    public ContReplyEventMsg (ContSubmitMsg pReqMsg, long pubId, MarketDataItemContReplyStatus status)
    {
        super(107, Message.MARKET_DATA_ITEM_CONT_REPLY_EVENT_MSG, pReqMsg);
        _pubId = pubId;
        _status = status;
    }
    
    public long getContID()
    {
    	return _pubId;
    }     
    
	public long getClientSessionID() {
		// Always 0, whichever request built the event.
		return 0;
	}
    @Override
    public byte[] getBuffer()
    {    	
    	// No serialized payload: the buffer is always null.
    	return null;
    }
    
    public MarketDataItemContReplyStatus getStatus()
    {
        return _status;
    }

    public String toString()
    {
        String s = EnumToString.toString((Event) this);
        s += ", pubId = " + _pubId;
        // _status is dereferenced here, so a null status given to a constructor makes toString
        // throw NullPointerException.
        s += ", MarketDataItemContReplyStatus = " + _status.toString();
        return s;
    }
}
