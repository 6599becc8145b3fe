package com.selnono.rfa.internal.connection.ssl;

/**
 * Management view of an SSL subscription: the sizes of its entry lists.
 */
public interface SSLSubscriptionMBean
{
    String getMBeanObjectName();

    int getHoldingSize();

    int getPendingSize();

    int getWatchlistSize();
}
