package com.selnono.rfa.session.omm;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.Handle;

/**
 * OMMActiveClientSessionEvent object represents an active client session
 * and its state. The remote host name and the remote
 * host's IP address are attachments to its state.
 *
 * @see com.selnono.rfa.session.omm.OMMInactiveClientSessionEvent
 */
public interface OMMActiveClientSessionEvent extends Event
{
	/**
     * Retrieve the ClientSessionHandle for this active client session.
     * @return Handle for this active client session.
     */
	public Handle getClientSessionHandle();

	/**
     * Retrieve the remote host name.
     * @return Remote host name.
     */
	public String getClientHostName();

	/**
     * Retrieve the remote host's IP address.
     * @return Remote host's IP address string.
     */
	public String getClientIPAddress();

	/**
     * Retrieve the listener name to which this session connected.
     * @return Listener name for this session.
     * @see com.selnono.rfa.session.omm.OMMListenerIntSpec
     */
	public String getListenerName();

	/**
     * Retrieve the <em>version</em> of the component running at the
     * remote end point.
     * @return Remote component's version string.
     */
	public String getClientComponentVersion();
}
