/*
 * Event that carries one generic subscription update or status to a subscriber: the subject, a
 * status and a data object. Both constructors pass 1100, the message type that
 * GenericSubscriberEventSourceHandler.processEvent routes to processGenericSubEventMsg.
 */
package com.selnono.rfa.internal.session.generic;

import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;
import com.selnono.rfa.session.GenericSub;
import com.selnono.rfa.session.event.GenericSubEvent;
import com.selnono.rfa.session.event.GenericSubStatus;

public class GenericSubEventMsg
    extends ResponseMessage
    implements GenericSubEvent
{
    String _subject;
    Object _data;
    GenericSubStatus _status;
    public GenericSubEventMsg(OpenReqMsg orm
                            ,String subject
                            ,GenericSubStatus status
                            ,Object data
                            ,boolean isDispatchable)
    {
        super(109, 1100, orm, isDispatchable);
        _data = data;
        _status = status;
        _subject = subject;
    }

    public GenericSubEventMsg(OpenReqMsg orm
                            ,GenericSubStatus status
                            ,Object data
                            ,boolean isDispatchable)
    {
        super(109, 1100, orm, isDispatchable);
        _data = data;
        _status = status;
        // Requires the handle's interest spec to be a GenericSub, as set by
        // GenericSubscriberImpl.subscribe; sendGenericStatus uses this constructor.
        _subject = ((GenericSub)orm.getHandle().getInterestSpec()).getSubject();
    }

    public String getSubject() {return _subject;}
    public Object getData() {return _data;}
    public GenericSubStatus getStatus() {return _status;}
}
