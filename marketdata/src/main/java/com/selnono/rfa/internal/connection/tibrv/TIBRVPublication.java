/*
 * Sends one GenericPub over a TIBRV connection and reports failures back to the publisher.
 * sendEntitledRequest gets the connection from the handler and the GenericPub from the submit
 * message. It sets the publication's subject as the send subject of its TibrvMsg and sends that
 * message on the connection's transport. A missing transport or a TibrvException is dispatched as
 * a failure event for the request's pub id. The item is named by the subject alone, and the
 * service name is empty.
 */
package com.selnono.rfa.internal.connection.tibrv;

import com.selnono.rfa.internal.connection.PubItem;
import com.selnono.rfa.internal.connection.PublishHandler;
import com.selnono.rfa.internal.session.msg.PubErrorEventMsg;
import com.selnono.rfa.internal.session.msg.PubRequestMessage;
import com.selnono.rfa.internal.session.msg.PubSubmitMsg;
import com.selnono.rfa.session.GenericPub;
import com.selnono.rfa.session.event.PubErrorStatus;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;

/**
 * One publication on a TIBRV connection: the GenericPub's data, a TibrvMsg, is sent on the
 * GenericPub's subject. A failed send reaches the publisher as a PubErrorEvent.
 */
class TIBRVPublication implements PubItem {

	public TIBRVPublication(TIBRVPubHandler handler, PubSubmitMsg requestMsg) {
		_handler = handler;
		_requestMsg = requestMsg;
	}

	public PublishHandler handler() {
		return _handler;
	}

	public PubRequestMessage requestMessage() {
		return _requestMsg;
	}

	public String getServiceName() {
		return "";
	}

	public String getItemName() {
		return publication().getSubject();
	}

	public void sendEntitledRequest() {
		TIBRVConnection connection = (TIBRVConnection)_handler.connection();
		GenericPub pub = publication();
		try {
			// A missing transport is raised as a TibrvException, so it takes the same error path
			// as a failed send.
			if (connection._transport == null)
				throw new TibrvException("TIBRV not initialized");
			// The data must be a TibrvMsg; any other type throws ClassCastException, which this
			// catch does not handle.
			TibrvMsg msg = (TibrvMsg)pub.getData();
			// The subject is set on the publisher's own message object, so that object still
			// carries this send subject after the call.
			msg.setSendSubject(pub.getSubject());
			connection._transport.send(msg);
		} catch (TibrvException e) {
			connection.dispatch(new PubErrorEventMsg(_requestMsg, _requestMsg.getPubID(),
					new PubErrorStatus(PubErrorStatus.FAILURE, PubErrorStatus.NONE, e.getMessage())));
		}
	}

	private GenericPub publication() {
		return (GenericPub)_requestMsg.getPublication();
	}

	TIBRVPubHandler _handler;
	PubSubmitMsg _requestMsg;
}
