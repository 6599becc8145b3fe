/*
 * Close request for a batch that carries a list of handles, which is stored by reference in both
 * the constructor and setHandleList, so later changes the caller makes to that list show through.
 * cloneForSubBatchRequest splits one close request into copies that each carry their own sub-list
 * of handles.
 */
package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.common.Handle;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;

import java.util.List;

public class OMMBatchSubCloseReqMsg extends RequestMessage 
{
	/**
	 * OMMBatchSubCloseReqMsg This class is a request for closing the batch request. Derived from RequestMessage.
	 */
	private List<Handle> _handleList;

	public OMMBatchSubCloseReqMsg(List<Handle> handleList) 
	{
		super(Message.OMM_BATCH_SUB_CLOSE_REQ_MSG);
		_handleList = handleList;
	}

	public List<Handle> getHandleList()
	{
		return _handleList;
	}

	public void setHandleList(List<Handle> handleList)
	{
		_handleList = handleList;
	}

	/**
	 * Clones this message through RequestMessage.clone, then points the copy at subList and sets
	 * its type back to OMM_BATCH_SUB_CLOSE_REQ_MSG; this message keeps its own handle list.
	 */
	public OMMBatchSubCloseReqMsg cloneForSubBatchRequest(List<Handle> subList) 
	{
		OMMBatchSubCloseReqMsg newMsg = (OMMBatchSubCloseReqMsg) super.clone();
		newMsg._handleList = subList;
		newMsg._msgType = Message.OMM_BATCH_SUB_CLOSE_REQ_MSG;
		return newMsg;
	}
}
