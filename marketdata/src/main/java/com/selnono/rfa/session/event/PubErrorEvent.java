package com.selnono.rfa.session.event;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.session.Publication;

/**
 * A PubErrorEvent reports a publication that could not be published.
 */
public interface PubErrorEvent extends Event
{
	/**
	 * Returns the id of the publication, as returned by publish.
	 */
	public long getPubID();

	/**
	 * Returns the publication that encountered the error.
	 */
	public Publication getPublication();

	/**
	 * Returns the status describing the error.
	 */
	public PubErrorStatus getStatus();

	/**
	 * Returns the id of the client session the error came from.
	 */
	public long getClientSessionID();
}
