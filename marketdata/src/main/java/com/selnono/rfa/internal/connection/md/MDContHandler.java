/*
 * Base for market-data contribution handlers. The constructor reads the subclass's configuration,
 * then creates a timer queue named after the component and adds it at HIGH priority to the
 * connection's event queue group. cleanup undoes that setup. Subclasses supply sending and
 * configuration reading, and createPermFailureMessage turns a failed request into a reply of the
 * matching kind.
 */
package com.selnono.rfa.internal.connection.md;

import com.selnono.rfa.common.EventQueueGroup;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.common.TimerEventQueue;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.connection.ContHandler;
import com.selnono.rfa.internal.session.md.ContReplyEventMsg;
import com.selnono.rfa.internal.session.md.ContSubmitMsg;
import com.selnono.rfa.internal.session.msg.PubErrorEventMsg;
import com.selnono.rfa.internal.session.msg.PubSubmitMsg;
import com.selnono.rfa.session.event.MarketDataItemContReplyStatus;
import com.selnono.rfa.session.event.PubErrorStatus;

public abstract class MDContHandler extends ContHandler {

	protected TimerEventQueue _timerQueue;

	protected int _timeout;

	protected boolean _initialized = false;

	public MDContHandler(ComponentName componentName, ConnectionImpl connImpl) {
		super(componentName, connImpl);
		// The abstract call runs inside the superclass constructor, so an override executes before
		// the subclass's own field initializers and constructor body.
		readConfiguration();

		// need timer queue for contributions

		String timerName = componentName.toString() + " contribution timer";

		_timerQueue = new TimerEventQueue(timerName);

		connImpl.getEventQueueGroup().addEventQueue(_timerQueue, EventQueueGroup.HIGH);
	}

	@Override
	public void cleanup() {
		// The queue leaves the group first, then is deactivated and destroyed, reversing the
		// constructor's setup.
		_connection.getEventQueueGroup().removeEventQueue(_timerQueue);

		_timerQueue.deactivate();
		_timerQueue.destroy();
	}

	public abstract void sendContribution(MDContribItem item);

	protected abstract void readConfiguration();

	/**
	 * Does nothing here; subclasses override it to react when a contribution's timer expires.
	 */
	public void processContTimeout(MDContribItem item) {
	}

	@Override
	public ResponseMessage createPermFailureMessage(RequestMessage reqMsg, String errMsg) {

		// Only MARKET_DATA_CONT_SUBMIT_MSG and MARKET_DATA_PUB_SUBMIT_MSG produce a failure message. Any other type returns null.
		switch (reqMsg.getMessageType()) {

		case Message.MARKET_DATA_CONT_SUBMIT_MSG: // contribution submit
			ContSubmitMsg contMsg = (ContSubmitMsg) reqMsg;
			// The reply is always a NAK with SOURCE_DOWN status, whatever errMsg says; errMsg only
			// becomes the status text.
			return new ContReplyEventMsg(contMsg, contMsg.getPubID(), new MarketDataItemContReplyStatus(
					MarketDataItemContReplyStatus.NAK, MarketDataItemContReplyStatus.SOURCE_DOWN, errMsg));
		case Message.MARKET_DATA_PUB_SUBMIT_MSG: // publish submit
			PubSubmitMsg pubMsg = (PubSubmitMsg) reqMsg;
			return new PubErrorEventMsg(pubMsg, pubMsg.getPubID(), new PubErrorStatus(PubErrorStatus.FAILURE,
					PubErrorStatus.NONE, errMsg));
		}
		return null;
	}
}
