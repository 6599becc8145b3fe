package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;

/**
 * Closes the login of an event source on a connection, and with it the streams opened under that
 * login.
 */
public class OMMSubCloseLoginReqMsg extends RequestMessage
{
	protected EventSource _eventSource;

	public OMMSubCloseLoginReqMsg(EventSource eventSource)
	{
		super(Message.OMM_SUB_CLOSE_LOGIN_REQ_MSG);
		_eventSource = eventSource;
	}

	public EventSource getEventSource()
	{
		return _eventSource;
	}
}
