package com.selnono.rfa.internal.connection.rsslp;

import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.Token;

/**
 * Token of a stream in a provider's client session: it names the client session the stream
 * belongs to and tells whether the stream may still be published to.
 */
public abstract class RSSLClientSessionToken implements Token
{
    protected Handle _clientSessionHandle;

    public Handle getClientSessionHandle()
    {
        return _clientSessionHandle;
    }

    public void setClientSessionHandle(Handle clientSessionHandle)
    {
        _clientSessionHandle = clientSessionHandle;
    }

    public abstract boolean isActive();
}
