package com.selnono.rfa.internal.session.md;

import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.common.StandardPrincipalIdentity;
import com.selnono.rfa.internal.session.msg.PubSubmitMsg;
import com.selnono.rfa.session.MarketDataUnmanagedPub;

/**
 * Submits a publication of a market data unmanaged publisher (message type 2105).
 */
public class MarketDataPubSubmitMsg extends PubSubmitMsg
{
    public MarketDataPubSubmitMsg(MarketDataUnmanagedPub publication, StandardPrincipalIdentity principal)
    {
        super(Message.MARKET_DATA_PUB_SUBMIT_MSG, publication, principal);
    }
}
