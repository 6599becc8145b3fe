package com.selnono.rfa.internal.connection;

/**
 * Management view of a connection. Item message tracing can be switched at run time through it.
 */
public interface ConnectionImplMBean
{
    String  getName();
    String  getType();
    String  getStatus();
    boolean getIsConnected();
    int     getConnectionId();
    int     getAcquiredCount();
    int     getInitialWatchlistSize();

    boolean getTraceItemMessages();
    void    setTraceItemMessages(boolean traceItemMessages);
}
