/*
 * Request message of type DISCONNECT_REQ_MSG that carries an event source and the isClosedRecov
 * flag, both fixed at construction and read back only through package-private getters.
 */
package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;

public class DisconnectReqMsg extends RequestMessage {
	protected EventSource _es;
	private boolean _isClosedRecov;
	
	public DisconnectReqMsg(EventSource es, boolean isClosedRecov) {
		super(Message.DISCONNECT_REQ_MSG);
		_es = es;
		_isClosedRecov = isClosedRecov;
	}
	
	EventSource getEventSource() {
		return _es;
	}
	
	boolean isClosedRecov() {
		return _isClosedRecov;
	}
	
}
