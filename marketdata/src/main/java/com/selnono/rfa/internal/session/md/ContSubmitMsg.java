/*
 * Wraps a contribution and the submitting principal in a publish request message, keeping the
 * contribution for its getter.
 */
package com.selnono.rfa.internal.session.md;

import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.common.StandardPrincipalIdentity;
import com.selnono.rfa.internal.session.msg.PubRequestMessage;
import com.selnono.rfa.session.MarketDataItemCont;

/**
 * Submits a contribution of a market data contributor (message type 2107).
 */
public class ContSubmitMsg extends PubRequestMessage
{
    protected MarketDataItemCont _contribution;

    public ContSubmitMsg(MarketDataItemCont contribution, StandardPrincipalIdentity principal)
    {
        // The message type and principal go to PubRequestMessage; only the contribution is kept in
        // this class.
        super(Message.MARKET_DATA_CONT_SUBMIT_MSG, principal);
        _contribution = contribution;
    }

    public MarketDataItemCont getContribution()
    {
        return _contribution;
    }
}
