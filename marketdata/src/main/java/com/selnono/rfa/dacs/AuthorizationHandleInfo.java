package com.selnono.rfa.dacs;

import com.selnono.rfa.internal.common.HandleInt;

/**
 * Ties a login handle to the library's user handle (the "D handle"), which is -1 until the
 * library thread has sent the login, and records whether the daemon accepted it.
 */
public class AuthorizationHandleInfo
{
    private HandleInt _rHandle;
    private volatile long _dHandle = -1;
    private volatile boolean _loggedIn = false;

    public AuthorizationHandleInfo(HandleInt rHandle)
    {
        _rHandle = rHandle;
    }

    HandleInt getRHandle()
    {
        return _rHandle;
    }

    public long getDHandle()
    {
        return _dHandle;
    }

    void setDHandle(long dHandle)
    {
        _dHandle = dHandle;
    }

    public boolean isLoggedIn()
    {
        return _loggedIn;
    }

    void setLoggedIn(boolean loggedIn)
    {
        _loggedIn = loggedIn;
    }
}
