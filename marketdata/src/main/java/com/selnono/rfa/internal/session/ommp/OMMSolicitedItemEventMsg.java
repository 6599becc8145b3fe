package com.selnono.rfa.internal.session.ommp;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.connection.rsslp.RSSLRequestToken;
import com.selnono.rfa.internal.session.msg.ActiveClientSessionReqMsg;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.session.omm.OMMSolicitedItemEvent;

/**
 * A request that a consumer sent on an accepted client session, handed to the provider
 * application with the token to answer it on. It goes back along the call stack of the request
 * that accepted the session, on the client session handle.
 */
public class OMMSolicitedItemEventMsg extends ResponseMessage implements OMMSolicitedItemEvent
{
	protected OMMMsg _msg;
	protected RSSLRequestToken _requestToken;

	public OMMSolicitedItemEventMsg(ActiveClientSessionReqMsg reqMsg)
	{
		super(Event.OMM_SOLICITED_ITEM_EVENT, Message.OMM_SUB_RESP_MSG, reqMsg.getCallStack(), false);
		_handleInt = (HandleInt) reqMsg.getHandle();
	}

	public OMMMsg getMsg()
	{
		return _msg;
	}

	public void setMsg(OMMMsg msg)
	{
		_msg = msg;
	}

	public RSSLRequestToken getRequestToken()
	{
		return _requestToken;
	}

	public void setRequestToken(RSSLRequestToken requestToken)
	{
		_requestToken = requestToken;
	}
}
