package com.selnono.rfa.dacs;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.ResponseMessage;

/**
 * The answer to an AuthorizationAgent login, and later changes of that login, sent to the
 * client and queue given at login.
 */
public class AuthorizationAgentEventMsg extends ResponseMessage
{
    protected AuthorizationAgentEventStatus _status;

    AuthorizationAgentEventMsg(HandleInt handle, AuthorizationAgentEventStatus status)
    {
        super(Event.AUTHORIZATION_EVENT, Message.UNDEFINED_MSG, handle.getEventQueue(), handle.getClient(), handle.getClosure());
        _handleInt = handle;
        _status = status;
    }

    public AuthorizationAgentEventStatus getStatus()
    {
        return _status;
    }
}
