/*
 * Builds a completion event from a handle, taking its event queue, client and closure from that
 * handle, and always reports the event stream as closed.
 */
package com.selnono.rfa.internal.common;

import com.selnono.rfa.common.ComplEvent;
import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.Handle;

public class ComplEventMsg extends ResponseMessage implements ComplEvent
{
	public ComplEventMsg(Handle handle)
	{
		// The handle must be a HandleInt, otherwise this cast throws ClassCastException before the
		// object is built.
		super(Event.COMPLETION_EVENT, Message.COMPLETION_MSG, ((HandleInt)handle).getEventQueue(),
				((HandleInt)handle).getClient(), ((HandleInt)handle).getClosure());
		_handleInt = (HandleInt) handle;
	}
	
	public boolean isEventStreamClosed()
	{
		return true;
	}

}
