package com.selnono.rfa.dacs;

import com.selnono.rfa.internal.common.HandleInt;

/**
 * A login or logout an AuthorizationAgent posts to the library thread through the mailbox.
 */
public class AuthorizationIPCMessage
{
    public static final int DO_LOGIN = 1;
    public static final int DO_LOGOUT = 2;

    private int _type;
    private HandleInt _rHandle;
    private long _dHandle;

    /**
     * dHandle is the library's user handle, -1 when there is none yet.
     */
    public AuthorizationIPCMessage(int type, HandleInt rHandle, long dHandle)
    {
        _type = type;
        _rHandle = rHandle;
        _dHandle = dHandle;
    }

    int getType()
    {
        return _type;
    }

    HandleInt getRHandle()
    {
        return _rHandle;
    }

    long getDHandle()
    {
        return _dHandle;
    }
}
