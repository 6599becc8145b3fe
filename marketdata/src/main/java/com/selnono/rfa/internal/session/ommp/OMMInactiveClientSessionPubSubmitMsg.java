package com.selnono.rfa.internal.session.ommp;

import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.internal.session.msg.PubRequestMessage;

/**
 * Submitted by a provider to reject or close a client session; the handle is the client session
 * handle.
 */
public class OMMInactiveClientSessionPubSubmitMsg extends PubRequestMessage
{
	protected Handle _handle;

	public OMMInactiveClientSessionPubSubmitMsg(Handle handle)
	{
		super(Message.OMM_INACTIVE_CLIENT_SESSION_PUB_SUMBIT_MSG, null);
		_handle = handle;
	}

	public Handle getHandle()
	{
		return _handle;
	}
}
