/*
 * Contributor event source that users call to submit contributions and register clients. All work
 * is handed as messages to a MarketDataContributorEventSourceHandler built in the constructor,
 * which also sends the session init interest spec right away.
 */
package com.selnono.rfa.internal.session.md;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.InterestSpec;
import com.selnono.rfa.common.StandardPrincipalIdentity;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.session.EventSourceImpl;
import com.selnono.rfa.internal.session.PubIdGenerator;
import com.selnono.rfa.internal.session.PublisherEventSourceHandler;
import com.selnono.rfa.internal.session.SessionImpl;
import com.selnono.rfa.res.SessionKeys;
import com.selnono.rfa.session.MarketDataContributor;
import com.selnono.rfa.session.MarketDataItemCont;
import com.selnono.rfa.session.TimerIntSpec;

public class MarketDataContributorImpl extends EventSourceImpl implements MarketDataContributor
{	
	HandleInt _srvcHandle;

	public MarketDataContributorImpl(String name, boolean wantCompletionEvents, StandardPrincipalIdentity principal, SessionImpl session) 
	{
		super(name, principal, session);
		_eventSourceHandler =  new MarketDataContributorEventSourceHandler(name, session, this, wantCompletionEvents);
		((PublisherEventSourceHandler)_eventSourceHandler).sendSessionInitInterestSpec();
	}
	
	/**
	 * Queues a clone of the contribution rather than the caller's object. A contribution ID of 0
	 * counts as unset, so a fresh ID is taken from PubIdGenerator. The ID is returned once the
	 * message is queued, before the handler processes it.
	 */
	public long contribute (MarketDataItemCont itemContribution) 
	{		
		ContSubmitMsg contSubmitMsg = new ContSubmitMsg((MarketDataItemCont)itemContribution.clone(), _principal);
		long pubID = itemContribution.getContributionID();
		if (pubID==0)
			pubID = PubIdGenerator.getNextLongId();
		contSubmitMsg.setPubId(pubID);
		contSubmitMsg.send(this._eventSourceHandler.getRequestQueue(), null, null, null);
		return pubID;
	}	
		
	/**
	 * A null spec raises IllegalArgumentException. Contributor interest is registered on this
	 * source, timer interest goes through the session, and any other type also raises
	 * IllegalArgumentException.
	 */
	public Handle registerClient(EventQueue eventq, InterestSpec intSpec, Client client, Object closure)
	{
		if (intSpec==null) 	// user NOT set InterestSpec
		{				
			String errtxt = SessionKeys.INTEREST_SPEC_NOT_SET.format();
			throw new IllegalArgumentException(errtxt);
		}
		else	// user SET InterestSpec
		{
			switch (intSpec.getInterestSpecType())
			{
				case 114:	// market data contributor interest
			        return registerClientForInterestSpec(eventq, intSpec, client, closure);
				case 150:	// timer interest
					return _session.registerTimer(this, eventq, (TimerIntSpec)intSpec, client, closure);
				default:
				{
					String type = EnumToString.toString(intSpec);
					String errtxt = SessionKeys.INVALID_INTEREST_SPEC.format(type, intSpec.getInterestSpecType());
					throw new IllegalArgumentException(errtxt);
				}
			}
		}
	}
	
	public int getEventSourceType()
	{
		// market data contributor event source
		return 106;
	}
}
