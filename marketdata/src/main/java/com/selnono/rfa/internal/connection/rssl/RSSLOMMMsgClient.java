package com.selnono.rfa.internal.connection.rssl;

import com.selnono.rfa.omm.OMMMsg;

/**
 * Receives the OMM messages that arrive on the streams it owns.
 */
public interface RSSLOMMMsgClient
{
    public void processMsg(OMMMsg msg);
}
