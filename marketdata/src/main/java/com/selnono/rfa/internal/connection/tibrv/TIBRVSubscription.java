/*
 * Holds one Rendezvous subscription per open request. makeRequest creates a TibrvListener on the
 * connection's transport and queue for the client's GenericSub subject, then adds itself to the
 * watchlist. Each message later dispatched from that queue calls onMsg, which forwards it as an OK
 * event, and closeImpl destroys the listener.
 */
package com.selnono.rfa.internal.connection.tibrv;

import com.selnono.rfa.common.Status;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.connection.md.MDConnectionImpl;
import com.selnono.rfa.internal.connection.md.MDWatchlistEntry;
import com.selnono.rfa.internal.connection.md.NPartSubjectHandler;
import com.selnono.rfa.internal.session.generic.GenericSubEventMsg;
import com.selnono.rfa.internal.session.md.SubOpenReqMsg;
import com.selnono.rfa.session.GenericSub;
import com.selnono.rfa.session.event.GenericSubStatus;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;

class TIBRVSubscription extends MDWatchlistEntry implements TibrvMsgCallback {

	public TIBRVSubscription(TIBRVSubHandler handler, SubOpenReqMsg requestMsg) {
		super(handler, requestMsg);
	}
	
	@Override
	protected void makeRequest() {
		TIBRVConnection connection = (TIBRVConnection)_handler.connection();
		try {
			// If initRV has not run, a failure is dispatched and the entry is never added to the
			// watchlist.
			if ( connection._tibrvQueue == null ){
				ResponseMessage msg = _handler.createFailureMessage("TIBRV not initialized",_requestMsg);
				_handler.connection().dispatch(msg);
				return;
			}
			else {
				Object userDefinedRequestHandle = _requestMsg.getHandle().getClosure();
				GenericSub clientRequestMsg = (GenericSub) _requestMsg.getHandle().getInterestSpec();
				String subject = clientRequestMsg.getSubject();
				// The listener subject comes from the client's GenericSub, not from makeSubject,
				// and the request closure travels with the listener.
				_listener = new TibrvListener(connection._tibrvQueue.getTibrvQueue(), this, connection._transport, subject, userDefinedRequestHandle);
			} 
		} catch (TibrvException e) {
			// The creation error's text becomes the failure message, and the early return keeps
			// the entry out of the watchlist.
			ResponseMessage msg = _handler.createFailureMessage(e.getMessage(),_requestMsg);
			_handler.connection().dispatch(msg);
			return;
		}
		_handler.watchlist().add(this);
	}

	@Override
	public void closeImpl() {
		// The listener is null when makeRequest failed, so there is nothing to destroy.
		if (_listener == null)
			return;
		_listener.destroy();
	}

	@Override
	protected String makeSubject() {
		return NPartSubjectHandler.makeSubject(_requestMsg.getServiceName(), _requestMsg.getItemName());
	}

	public void onMsg(TibrvListener listener, TibrvMsg message){
		MDConnectionImpl connection = mdconnection();

		// The CBE check runs once, on the first message that arrives while subscription
		// entitlement is on.
		if (_pendingLock && connection.isSubEntitled()) {
			_userProfile.checkSubscriptionCBE(this,false);
			_pendingLock = false;
		}
		
		// The handler is told only once, when the first message is received.
		if (_pending) {
			_pending = false;
			_handler.indicateReceived();
		}
		// The event carries the message's own send subject, which can differ from the listener
		// subject when that subject contains Rendezvous wildcards.
		connection.dispatch(new GenericSubEventMsg(
						_requestMsg,
						message.getSendSubject(),
						new GenericSubStatus(GenericSubStatus.OK, Status.NONE, ""),
						message, 
						false));
	}
	
	
/**
 * The listener is set only by a successful makeRequest.
 */
TibrvListener _listener;
}
