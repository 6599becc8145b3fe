package com.selnono.rfa.internal.connection;

import com.selnono.rfa.internal.common.RequestMessage;

/**
 * Base for the dictionary handlers of a connection; the connection hands each dictionary request
 * to it.
 */
public abstract class DictHandler
{
    public abstract void processDictionaryRequest(RequestMessage dictReqMsg);
}
