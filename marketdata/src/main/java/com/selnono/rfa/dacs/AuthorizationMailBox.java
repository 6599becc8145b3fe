package com.selnono.rfa.dacs;

import com.selnono.rfa.internal.common.HandleInt;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Carries logins and logouts from the agents to the library thread, in the order posted, and
 * holds the handle info of every live login. All methods lock the mailbox.
 */
public class AuthorizationMailBox
{
    private Vector _messages = new Vector();
    private Vector _handleInfos = new Vector();

    public synchronized void putMessage(AuthorizationIPCMessage message)
    {
        _messages.add(message);
    }

    /**
     * The oldest message, left in place; null when there is none.
     */
    synchronized AuthorizationIPCMessage peekMessage()
    {
        return _messages.isEmpty() ? null : (AuthorizationIPCMessage)_messages.firstElement();
    }

    synchronized void removeMessage()
    {
        _messages.removeElementAt(0);
    }

    public synchronized void putAuthorizationHandleInfo(AuthorizationHandleInfo handleInfo)
    {
        _handleInfos.add(handleInfo);
    }

    public synchronized AuthorizationHandleInfo getAuthorizationHandleInfoByRHandle(HandleInt rHandle)
    {
        for (Enumeration e = _handleInfos.elements(); e.hasMoreElements();)
        {
            AuthorizationHandleInfo handleInfo = (AuthorizationHandleInfo)e.nextElement();
            if (handleInfo.getRHandle() == rHandle)
                return handleInfo;
        }
        return null;
    }

    synchronized AuthorizationHandleInfo getAuthorizationHandleInfoByDHandle(long dHandle)
    {
        for (Enumeration e = _handleInfos.elements(); e.hasMoreElements();)
        {
            AuthorizationHandleInfo handleInfo = (AuthorizationHandleInfo)e.nextElement();
            if (handleInfo.getDHandle() == dHandle)
                return handleInfo;
        }
        return null;
    }

    public synchronized void deleteAuthorizationHandleInfoByRHandle(HandleInt rHandle)
    {
        AuthorizationHandleInfo handleInfo = getAuthorizationHandleInfoByRHandle(rHandle);
        if (handleInfo != null)
            _handleInfos.remove(handleInfo);
    }
}
