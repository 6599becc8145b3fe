package com.selnono.rfa.internal.session.ommp;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.internal.session.msg.ListenerEventMsg;
import com.selnono.rfa.internal.session.msg.ListenerReqMsg;
import com.selnono.rfa.session.event.ConnectionStatus;
import com.selnono.rfa.session.omm.OMMListenerEvent;

/**
 * Result of opening a provider listener, sent to the client of the listener request.
 */
public class OMMListenerEventMsg extends ListenerEventMsg implements OMMListenerEvent
{
	public OMMListenerEventMsg(ListenerReqMsg reqMsg, String listenerName, ConnectionStatus status,
			boolean eventStreamClosed)
	{
		super(Event.OMM_LISTENER_EVENT, reqMsg, listenerName, status, eventStreamClosed);
	}
}
