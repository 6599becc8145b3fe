package com.selnono.rfa.session.omm;

import com.selnono.rfa.common.Token;

/**
 * OMMSolicitedItemEvent carries a request that a consumer sent on an accepted
 * client session. The provider answers it with an OMMItemCmd that holds the
 * event's request token.
 *
 * @see com.selnono.rfa.session.omm.OMMItemCmd
 */
public interface OMMSolicitedItemEvent extends OMMItemEvent
{
	/**
     * Retrieve the token of the request's stream.
     * @return The Token to set on the OMMItemCmd that answers the request.
     */
	public Token getRequestToken();
}
