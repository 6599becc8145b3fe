package com.selnono.rfa.internal.connection.rsslp;

/**
 * Management view of one client session of an interactive provider. Every member is a getter.
 */
public interface RSSLProvClientMBean
{
    String getClientHostName();
    String getClientIPAddress();
    String getClientComponentVersion();
    String getLoginStatus();
    String[] getServiceNameIDMap();
    int getReqTokenCount();
    long getStatusResponseMessageCount();
    long getRefreshResponseMessageCount();
    long getUpdateResponseMessageCount();
    long getPriorityRequestMessageCount();
    long getCloseRequestMessageCount();
    long getSnapshotRequestCount();
    long getStreamingRequestCount();
    int getProvClientDump();
}
