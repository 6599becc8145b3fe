/*
 * Defines what a handler serving user connections for an event source must offer: access to its
 * session, logging, message pool and connection handler, plus entry points that dispatch responses
 * and close single or all subscriptions.
 */
package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.session.EventSourceImpl;
import com.selnono.rfa.internal.session.SessionImpl;
import com.selnono.rfa.internal.session.msg.SubCloseAllReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseReqMsg;
import com.selnono.rfa.omm.OMMPool;

public interface OMMClientEventSourceHandler
{
	SessionImpl sessionImpl();
	Logger.LoggerInstance getLoggerInstance();
	EventSourceImpl eventSource();
	OMMPool getPool();
	/**
	 * Builds a new handler, while connectionHandler returns the one currently in use.
	 */
	OMMUserConnectionHandler createConnectionHandler();
	OMMUserConnectionHandler connectionHandler();

	void dispatch(ResponseMessage resp);
	void processSubCloseReqMsg(SubCloseReqMsg reqMsg);
	void processUnsubscribeAllPending();
	void processSubCloseAllReqMsg(SubCloseAllReqMsg msg, boolean clientInitiated);
}
