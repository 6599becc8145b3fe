/*
 * Contract for the component behind a login client's event source. It supplies the connection
 * handler, OMM pool, event source, session and logger, dispatches response messages, and processes
 * single and bulk close requests as well as pending unsubscribes.
 */
package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.session.EventSourceImpl;
import com.selnono.rfa.internal.session.SessionImpl;
import com.selnono.rfa.internal.session.msg.SubCloseAllReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseReqMsg;
import com.selnono.rfa.omm.OMMPool;

public interface OMMLoginClientEventSourceHandler 
{
	OMMUserConnectionHandler connectionHandler();
	OMMPool getPool();
	EventSourceImpl eventSource();
	void dispatch(ResponseMessage ritem);
	Logger.LoggerInstance getLoggerInstance();
	void processSubCloseReqMsg(SubCloseReqMsg m);
	SessionImpl sessionImpl();
	void processUnsubscribeAllPending() ;
	void processSubCloseAllReqMsg(SubCloseAllReqMsg m, boolean isPrivate);
	public OMMUserConnectionHandler createConnectionHandler();
}
