package com.selnono.rfa.session.event;

import com.selnono.rfa.common.Event;

/**
 * An EntitlementsAuthenticationEvent reports the entitlement login state of a
 * user.
 */
public interface EntitlementsAuthenticationEvent extends Event
{
	/**
	 * Returns the entitlement login status.
	 */
	public EntitlementsAuthenticationStatus getStatus();
}
