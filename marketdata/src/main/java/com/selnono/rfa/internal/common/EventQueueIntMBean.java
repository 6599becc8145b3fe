package com.selnono.rfa.internal.common;

/**
 * Management view of an event queue: its name, size and limits.
 */
public interface EventQueueIntMBean
{
    String  getMBeanObjectName();

    int     getQueuedEventCount();
    int     getEventQueueCurrentSize();
    int     getEventQueueMaxDepth();
    int     getEventQueueLowThreshold();
    int     getEventQueueHighThreshold();
}
