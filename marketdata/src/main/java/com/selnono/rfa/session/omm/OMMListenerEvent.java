package com.selnono.rfa.session.omm;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.Status;

/**
 * OMMListenerEvent reports the result of opening the listener of an
 * interactive provider.
 *
 * @see com.selnono.rfa.session.omm.OMMListenerIntSpec
 */
public interface OMMListenerEvent extends Event
{
	/**
     * State of a listener that is open.
     */
	public static final Status.State SUCCESS = new Status.State("SUCCESS") {};

	/**
     * State of a listener that could not be opened.
     */
	public static final Status.State FAILED = new Status.State("FAILED") {};

	/**
     * Code of a failure after which the listener is tried again.
     */
	public static final Status.StatusCode WILL_RETRY = new Status.StatusCode("WILL_RETRY") {};

	/**
     * Retrieve the name of the listener.
     * @return Listener name.
     */
	public String getListenerName();

	/**
     * Retrieve the status of the listener.
     * @return Status of the listener.
     */
	public Status getStatus();
}
