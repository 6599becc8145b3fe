/*
 * Implements ThrottleQueue without any throttling: enqueue runs each task at once on the caller's
 * thread and keeps nothing, so every cancel, pause, resume, enable, disable and count method does
 * nothing.
 */
package com.selnono.rfa.internal.connection.throttle;

import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.common.Handle;

public class ThrottleNullQueue implements ThrottleQueue
{

    public ThrottleNullQueue()
    {
    }

    public int getPendingCount()
    {
        // Returns -1 instead of a count, since nothing is tracked.
        return -1;
    }

    public int getWaitingCount()
    {
        return 0;
    }

    public void enqueue(final ThrottleTask task)
    {
        // No limit is checked; the task runs before enqueue returns.
        task.processThrottleTask();
    }

    public void indicateReceived()
    {
    }

    public void indicateReceived(boolean switchThreads)
    {
    }
    
    public void resumePausedActions(EventSource eventSource)
    {
    }

    public void pauseWaitingActions(EventSource eventSource)
    {
    }

    public void cancelWaitingActions(EventSource eventSource)
    {
    }

    public void cancelAllWaitingActions()
    {
    }

    public void pauseWatchlistEntry(ThrottleTask task)
    {        
    }

    public void cancelWaitingAction(Handle handle)
    {        
    }
    
    public void cancelWaitingAction(ThrottleTask task)
    {        
    }

    public void disable()
    {
    }
    
    public void enable()
    {
    }
    
    public void incrementCount(int amount)
    {
    }

}
