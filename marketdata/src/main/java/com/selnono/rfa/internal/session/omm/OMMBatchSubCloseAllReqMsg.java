package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;

public class OMMBatchSubCloseAllReqMsg extends RequestMessage 
{
	/**
	 * OMMBatchSubCloseAllReqMsg This class is a request for closing all the batch requests. Derived from RequestMessage.
	 */
	protected EventSource _es;

	/**
	 * Carries only the event source; unlike the per-batch close request, it holds no handle list.
	 */
	public OMMBatchSubCloseAllReqMsg(EventSource es) 
	{
		super(Message.OMM_BATCH_SUB_CLOSE_ALL_REQ_MSG);
		_es = es;
	}

	public EventSource getEventSource() 
	{
		return _es;
	}
}
