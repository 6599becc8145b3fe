package com.selnono.rfa.internal.session;

import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;
import com.selnono.rfa.common.Event;
import com.selnono.rfa.internal.common.HandleImpl;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.session.TimerIntSpec;

/**
 * Handle of a timer registered through a session. The session's main loop fires the timer; each
 * firing sends a timer event to the handle's client through its event queue. A repeating timer is
 * armed again; a one-shot timer closes its event stream.
 */
public class TimerHandleImpl extends HandleImpl implements TimerClient
{
	protected TimerCmd _timerCmd;

	/** Keeps the timer command and arms it with the interest spec's delay. */
	public void setAndActive(TimerCmd timerCmd)
	{
		_timerCmd = timerCmd;
		_timerCmd.setOffset(((TimerIntSpec)_interestSpec).getDelay());
		_timerCmd.activate();
	}

	/** Stops the timer; the handle becomes inactive. */
	public void cancel()
	{
		if (_timerCmd.isActive())
			_timerCmd.cancel();
		setInactive(false);
	}

	public void timerDispatch(TimerCmd timerCmd)
	{
		if (!_isActive)
			return;
		boolean repeating = ((TimerIntSpec)_interestSpec).isRepeating();
		ResponseMessage event = new ResponseMessage(Event.TIMER_EVENT, Message.TIMER_MSG,
				_eventQueue, _client, _closure);
		event.setHandleInt(this);
		event.setEventStreamClosed(!repeating);
		if (repeating)
		{
			_timerCmd.setOffset(((TimerIntSpec)_interestSpec).getDelay());
			_timerCmd.activate();
		}
		event.dispatch();
	}
}
