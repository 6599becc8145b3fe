/*
 * Subscription request message whose clone goes through the prime-request copy, so the copy drops
 * any batch item list and becomes a register request; setters write straight into the shared
 * request data.
 */
package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.omm.OMMPool;

public class OMMSubOptimizedPauseAllReqMsg extends OMMSubReqMsg {

	public OMMSubOptimizedPauseAllReqMsg(int type, OMMSubHandleImpl handle,
			OMMPool pool) {
		super(type, handle, pool);
	}

	public OMMSubOptimizedPauseAllReqMsg clone(){
		return (OMMSubOptimizedPauseAllReqMsg)cloneForPrimedRequest();
	}
	
	public void setMsgType(short mgstType) {
		_msgType = mgstType;
	}

	public void setMsgModelType(short msgModelType) {
		this._reqMsgData._mmt = msgModelType;
	}

	public void setDataType(short dataType) {
		this._reqMsgData._dataType = dataType;
	}
	
}
