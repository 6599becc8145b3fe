package com.selnono.rfa.internal.common;

/**
 * Management view of an event queue group: the object names of the queues in it.
 */
public interface EventQueueGroupImplMBean
{
    String      getMBeanObjectName();

    String[]    getEventQueues();
}
