package com.selnono.rfa.internal.connection.rsslp;

import com.selnono.rfa.internal.connection.ConnectionImplMBean;

/**
 * Management view of an interactive provider connection. The session limit and the listener
 * retry interval can be changed at run time.
 */
public interface RSSLChannelSessionServerMBean extends ConnectionImplMBean
{
    String[] getClientSessions();
    int getNumProviderClients();
    int getMaxSession();
    void setMaxSession(int max);
    int getListeningRetryTimer();
    void setListeningRetryTimer(int retryInterval);
}
