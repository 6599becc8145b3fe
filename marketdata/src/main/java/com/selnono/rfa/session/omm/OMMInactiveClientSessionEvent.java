package com.selnono.rfa.session.omm;

import com.selnono.rfa.common.Event;

/**
 * OMMInactiveClientSessionEvent object represents an inactive client session
 * and its state. A remote host name and the remote host's IP address
 * are attachments to its state.
 *
 * @see com.selnono.rfa.session.omm.OMMActiveClientSessionEvent
 */
public interface OMMInactiveClientSessionEvent extends Event
{
	/**
     * Retrieve remote host name.
     * @return Remote host name.
     */
	public String getClientHostName();
    
 	/**
     * Retrieve remote host's IP address.
     * @return remote host's IP address.
     */
	public String getClientIPAddress();

	/**
     * Retrieve the listener name from which this session was originated.
     * @return Listener name.
     * @see com.selnono.rfa.session.omm.OMMListenerIntSpec
     */
	public String getListenerName();

	/**
     * Retrieve the <em>version</em> of component running at the
     * remote end.
     * @return Remote component's version string.
     */
	public String getClientComponentVersion();
}
