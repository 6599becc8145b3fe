package com.selnono.rfa.internal.connection.throttle;

/**
 * Management view of a count based throttle queue. The maximum pending count can be changed at
 * run time.
 */
public interface ThrottleCountEventQueueMBean
{
    int getPendingCount();
    int getWaitingCount();
    int getPausedCount();
    int getMaxCount();
    void setMaxCount(int maxPendingCount);
    int getFlushBatchCount();
    boolean isBatchCanBeSent();
}
