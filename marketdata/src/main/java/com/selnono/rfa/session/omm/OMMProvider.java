package com.selnono.rfa.session.omm;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.InterestSpec;
import com.selnono.rfa.common.Token;
import com.selnono.rfa.session.Session;

/**
 * OMMProvider is the interface of OMM providers. An interactive provider
 * registers an OMMListenerIntSpec and answers the requests of the client
 * sessions that connect to it; a non-interactive provider registers a login
 * OMMItemIntSpec and publishes to the servers it connects to. Both submit
 * their messages as commands.
 *
 * @see com.selnono.rfa.session.omm.OMMListenerIntSpec
 * @see com.selnono.rfa.session.omm.OMMClientSessionIntSpec
 * @see com.selnono.rfa.session.omm.OMMItemIntSpec
 * @see com.selnono.rfa.session.omm.OMMItemCmd
 */
public interface OMMProvider extends EventSource
{
	/**
     * Register interest for events delivered asynchronously
     * to the given EventQueue.
     *
     * @param  eventQueue Distribution queue to utilize for the interest
     * delivery.
     * @param  interestSpec Interest specification.
     * @param  client Application client interfaces to which
     * events are delivered for this interest registration.
     * @param  clientData Application defined data.
     * @return Handle Reference to this interest.
     */
	public Handle registerClient (EventQueue eventQueue,
										 InterestSpec interestSpec,
										 Client client,
										 Object clientData);

	/**
     * Unregister interest previously registered. A null handle closes all
     * client sessions of this provider.
     * @param  regHandle Registration Handle for previously registered events.
 	 */
	public void unregisterClient (Handle regHandle);

    /**
     * Submit a command.
     *
     * @param  cmd Subclass of OMMCmd.
     * @param  clientData Application defined data.
     * @return int Submission result; 0 when the command was not submitted.
     * @see com.selnono.rfa.session.omm.OMMItemCmd
     * @see com.selnono.rfa.session.omm.OMMInactiveClientSessionCmd
     */
    public int submit (OMMCmd cmd, Object clientData);

    /**
     * Creates a new Token for an item stream this provider publishes on.
     * @return a new active Token.
     */
    public Token generateToken();

    /**
     * Creates a Token; for a login stream the same Token is returned until the
     * login is unregistered.
     * @param isLogin true for the token of the login stream.
     * @return the Token.
     */
    public Token generateToken(boolean isLogin);

	/**
     * Returns the Session to which this provider belongs.
     * @return the Session to which this provider belongs.
     */
	public Session getSession();
}
