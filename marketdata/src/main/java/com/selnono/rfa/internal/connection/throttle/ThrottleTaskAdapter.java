package com.selnono.rfa.internal.connection.throttle;

import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.common.Handle;

/**
 * Base for tasks that only do work when they are run: cancelling does nothing, and the task
 * belongs to no event source and no handle.
 */
public abstract class ThrottleTaskAdapter implements ThrottleTask
{
    public void cancelThrottleTask()
    {
    }

    public EventSource getEventSource()
    {
        return null;
    }

    public boolean matchesKey(Handle handle)
    {
        return false;
    }
}
