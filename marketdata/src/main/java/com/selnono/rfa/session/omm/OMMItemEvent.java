package com.selnono.rfa.session.omm;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.omm.OMMMsg;

/**
 * OMMItemEvent carries an OMMMsg received on an item stream.
 *
 * @see com.selnono.rfa.session.omm.OMMItemIntSpec
 */
public interface OMMItemEvent extends Event
{
	/**
     * Retrieve the message of this event.
     * @return OMMMsg of this event.
     */
	public OMMMsg getMsg();
}
