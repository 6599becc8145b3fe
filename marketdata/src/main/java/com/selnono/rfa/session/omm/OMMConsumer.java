package com.selnono.rfa.session.omm;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.InterestSpec;
import com.selnono.rfa.session.Session;

import java.util.List;

/**
 * OMMConsumer is the base interface that all OMM consumers class implement.
 * It enables registering interest using InterestSpec objects,
 * reissuing and unregistering these interests, and submitting commands.
 *
 * @see com.selnono.rfa.session.omm.OMMItemIntSpec
 * @see com.selnono.rfa.session.omm.OMMConnectionIntSpec
 * @see com.selnono.rfa.session.omm.OMMConnectionStatsIntSpec
 * @see com.selnono.rfa.session.omm.OMMErrorIntSpec
 * @see com.selnono.rfa.session.omm.OMMListenerIntSpec
 */
public interface OMMConsumer extends EventSource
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
     * Unregister interest previously registered.
     * @param  regHandle Registration Handle for previously registered events.
 	 */
	public void unregisterClient (Handle regHandle);
    
	/**
     * Unregister interest previously registered, using an interest specification.
     *
     * @param  regHandle Registration Handle for previously registered events.
     * @param  interestSpec Interest specification.
     */
	public void unregisterClient (Handle regHandle, InterestSpec interestSpec);
    
    
	/**
     * Unregister interest for a collection of registration Handles.
     *
     * @param  regHandleList List of regHandle for previous registration.
     * @param  interestSpec Interest specification.
     */
	public void unregisterClient (List<Handle> regHandleList, InterestSpec interestSpec);
    
   
	/**
     * Reissue interest for a previous registration.
     *
     * @param rHandle Handle of original interest
     * @param iSpec Interest specification.
     */
	public void reissueClient (Handle rHandle, InterestSpec iSpec);

 	/**
	 * Reissue interest for a collection of previous registrations.
     *
     * @param  rHandle List of registration Handles to which the interest applies.
     * @param  iSpec Interest specification.
	 */
	public void reissueClient (List<Handle> rHandle, InterestSpec iSpec);
   
	/**
     * Returns the Session to which this consumer belongs.
     * @return the Session to which this consumer belongs.
     */
	public Session getSession();

    /**
     * Submit a command.
     *
     * @param  cmd Subclass of OMMCmd.
     * @param  clientData Application defined data.
     * @return int Submission result.
     * @see com.selnono.rfa.session.omm.OMMHandleItemCmd
     */
    public int submit (OMMCmd cmd, Object clientData) throws RuntimeException;
}
