package com.selnono.rfa.internal.connection.throttle;

/**
 * Management view of a timer based throttle queue.
 */
public interface ThrottleTimerEventQueueMBean
{
    int getWaitingCount();
    int getPausedCount();
    int getRequestPerInterval();
    int getTimerInterval();
}
