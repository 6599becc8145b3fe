package com.selnono.rfa.internal.session.ommp;

import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;

/**
 * Asks a provider's event source handler to close all its client sessions.
 */
public class OMMPubCloseAllClientSessionsMsg extends RequestMessage
{
	public OMMPubCloseAllClientSessionsMsg()
	{
		super(Message.OMM_MANAGED_PUB_CLOSE_ALL_CLIENT_SESSIONS_MSG);
	}
}
