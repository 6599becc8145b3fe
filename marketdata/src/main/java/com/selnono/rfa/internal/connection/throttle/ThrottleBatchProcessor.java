package com.selnono.rfa.internal.connection.throttle;

import java.util.Collection;

/**
 * Receives the tasks a throttle queue releases together, in queue order.
 */
public interface ThrottleBatchProcessor
{
    public void processThrottleBatch(Collection<ThrottleTask> throttleTasks);
}
