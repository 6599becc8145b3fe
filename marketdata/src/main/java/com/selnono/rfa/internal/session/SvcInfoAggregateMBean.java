package com.selnono.rfa.internal.session;

/**
 * Management view of the aggregated state of one service across connections.
 */
public interface SvcInfoAggregateMBean
{
    String      getServiceName();
    boolean     getIsServiceUp();
    int         getServiceId();
    String      getQOS();
}
