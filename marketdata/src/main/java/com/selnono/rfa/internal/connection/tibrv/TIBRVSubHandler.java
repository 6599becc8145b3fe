/*
 * Subscription handler for Rendezvous connections. Each open request becomes a TIBRVSubscription,
 * and throttling is turned off by installing a ThrottleNullQueue. Failures are reported to the
 * client as GenericSubEventMsg events with FAILURE status.
 */
package com.selnono.rfa.internal.connection.tibrv;

import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.connection.WatchlistEntry;
import com.selnono.rfa.internal.connection.md.MDConnectionImpl;
import com.selnono.rfa.internal.connection.md.MDSubHandler;
import com.selnono.rfa.internal.connection.throttle.ThrottleNullQueue;
import com.selnono.rfa.internal.session.generic.GenericSubEventMsg;
import com.selnono.rfa.internal.session.md.SubOpenReqMsg;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;
import com.selnono.rfa.session.event.GenericSubStatus;

public class TIBRVSubHandler extends MDSubHandler {
	
	public TIBRVSubHandler(ComponentName componentName,MDConnectionImpl connection){
		super(componentName,connection);
		// The throttle queue is set after the base constructor has run, so whatever the base class
		// sets up is overridden here.
		initThrottleQueue();
	}

	protected void initThrottleQueue() {
		_throttleEnabled = false;
		_throttleQueue = new ThrottleNullQueue();
	}
	
	@Override
	protected WatchlistEntry createWatchlistEntryImpl(OpenReqMsg requestMsg) {
		return new TIBRVSubscription(this, (SubOpenReqMsg)requestMsg);
	}

	/**
	 * The dacs_SbeSubEnabled argument is unused, and the status always carries NO_PERMISSION.
	 */
	public ResponseMessage createPermFailureMessage(String text, SubOpenReqMsg requestMsg, boolean dacs_SbeSubEnabled) {
		return new GenericSubEventMsg(requestMsg, 
									  new GenericSubStatus(GenericSubStatus.FAILURE, GenericSubStatus.NO_PERMISSION, text),
									  null,
									  true);
	}

	@Override
	public ResponseMessage createFailureMessage(String text, OpenReqMsg requestMsg) {
		// Unlike the permission failure, this status carries NONE, together with the caller's
		// text.
		return new GenericSubEventMsg(requestMsg,
									  new GenericSubStatus(GenericSubStatus.FAILURE, GenericSubStatus.NONE, text),
									  null,
									  true);
	}
}
