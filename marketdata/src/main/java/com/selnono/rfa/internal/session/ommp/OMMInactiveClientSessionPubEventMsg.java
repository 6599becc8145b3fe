/*
 * Carries the details of a client session that has become inactive: client host name, IP address,
 * listener name, component version and a reason text. The event is built from the request that
 * opened interest in the session, taking that request's call stack and handle. Each field is
 * filled by its setter and stays null until then.
 */
package com.selnono.rfa.internal.session.ommp;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.session.msg.ActiveClientSessionReqMsg;
import com.selnono.rfa.session.omm.OMMInactiveClientSessionEvent;

public class OMMInactiveClientSessionPubEventMsg extends ResponseMessage implements OMMInactiveClientSessionEvent
{
	protected String				_clientHostName;
	protected String				_clientIPAddress;
	protected String				_listenerName;
	protected String				_clientComponentVersion;
	protected String				_reason;

	public OMMInactiveClientSessionPubEventMsg(ActiveClientSessionReqMsg reqMsg)
	{
		// Only the request's call stack and a true flag go to the superclass, not the request
		// itself as in the active-session event.
		super(Event.OMM_INACTIVE_CLIENT_SESSION_PUB_EVENT, Message.OMM_INACTIVE_CLIENT_SESSION_PUB_EVENT_MSG, reqMsg
				.getCallStack(), true);
		// The event takes the opening request's own handle, so it reaches the same interest handle
		// that the request was made with.
		_handleInt = (HandleInt) reqMsg.getHandle();
	}

	public void setClientHostName(String clientHostName)
	{
		_clientHostName = clientHostName;
	}

	public String getClientHostName()
	{
		return _clientHostName;
	}

	public void setClientIPAddress(String clientIPAddress)
	{
		_clientIPAddress = clientIPAddress;
	}

	public String getClientIPAddress()
    {
        return _clientIPAddress;
    }

	public String getListenerName()
	{
		return _listenerName;
	}

	public void setListenerName(String listenerName)
	{
		_listenerName = listenerName;
	}

	public String getClientComponentVersion()
	{
		return _clientComponentVersion;
	}

	public void setClientComponentVersion(String clientComponentVersion)
	{
		_clientComponentVersion = clientComponentVersion;
	}

    public String getReason()
    {
        return _reason;
    }

    public void setReason(String s)
    {
        _reason = s;
    }
}
