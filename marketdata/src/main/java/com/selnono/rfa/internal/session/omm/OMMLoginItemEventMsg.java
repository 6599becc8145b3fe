/*
 * Login-response item event that also keeps the connection it arrived on. It passes
 * OMM_LOGIN_RESP_MSG and marks the message as a copy, and the base release skips that message type
 * unless overrideMessageType changes it.
 */
package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.omm.OMMMsg;

public class OMMLoginItemEventMsg extends com.selnono.rfa.internal.session.omm.OMMItemEventMsg
{
	 ConnectionImpl _connection;

	public OMMLoginItemEventMsg(OMMSubReqMsg subReqMsg, ConnectionImpl connection, boolean eventStreamClosed, OMMMsg msg) {
		super(Message.OMM_LOGIN_RESP_MSG, subReqMsg, eventStreamClosed, msg, true);
		_connection = connection;
	}
}
