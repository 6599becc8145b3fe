package com.selnono.rfa.internal.connection.throttle;

import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.common.Handle;

/**
 * A request that a throttle queue holds back until its limits let it go.
 */
public interface ThrottleTask
{
    /**
     * Sends the request. Called by the queue, or by its batch processor, when the task is released.
     */
    public void processThrottleTask();

    /**
     * Called when the task is cancelled while it still waits, so it is never sent.
     */
    public void cancelThrottleTask();

    /**
     * The event source the request belongs to; queues match it by identity.
     */
    public EventSource getEventSource();

    /**
     * Tells whether the task is the request of the given handle.
     */
    public boolean matchesKey(Handle handle);
}
