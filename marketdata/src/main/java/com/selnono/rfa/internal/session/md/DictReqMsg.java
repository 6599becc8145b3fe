/*
 * Request message for a data dictionary that holds the handle whose interest spec names the
 * dictionary. The four-argument constructor also pushes the queue, client and closure onto the
 * call stack, so replies can be routed back to that client.
 */
package com.selnono.rfa.internal.session.md;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.EventQueueImpl;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.session.MarketDataDictSub;

/** @exclude */
public class DictReqMsg extends RequestMessage
{
    protected HandleInt _handle;
    
    public DictReqMsg(HandleInt handle)
    {
        super(Message.DICT_REQ_MSG);
        _handle = handle;
    }

    public DictReqMsg(HandleInt handle, EventQueueImpl eventQ, Client client, Object closure) 
    {
        this(handle);
        // With a null client nothing is pushed, so the message has no one to route replies to.
        if (client != null)
        {
            _callStack.push(eventQ, client, closure);
        }
    }

    public HandleInt getHandle()
    {
        return _handle;
    }

    public String toString()
    {
        String s = EnumToString.toString(this);
        s += "/" + EnumToString.toString(_handle.getInterestSpec());
        switch (_handle.getInterestSpec().getInterestSpecType())
        {
            // For this interest spec type the spec is cast to MarketDataDictSub and its
            // DataDictInfo appended; the fall-through into default only breaks.
            case 106:
                MarketDataDictSub ids = (MarketDataDictSub) _handle.getInterestSpec();
                s += ", DataDictInfo = " + ids.getDataDictInfo().toString();
            default:
                break;
        }
        return s;
    }

}
