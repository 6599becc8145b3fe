package com.selnono.rfa.internal.common;

import com.selnono.rfa.internal.session.EventSourceImpl;

/**
 * Subscription handle implementation.
 */
public class SubHandleImpl extends HandleImpl {

	/**
	 * Checks whether this subscription handle is an active one.
	 * 
	 * @return true if active, false otherwise.
	 */
	public boolean isActive() {
		// Reports inactive while an unsubscribe-all is pending on the event source handler, even
		// if the flag is still set.
		return _isActive
				&& !((EventSourceImpl) _eventSrc).getEventSourceHandler()
						.isUnsubscribeAllPending();
	}

	/**
	 * Returns the active flag without checking for a pending unsubscribe-all.
	 */
	public boolean active() {
		return _isActive;
	}

}
