package com.selnono.rfa.internal.connection.throttle;

import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.common.Handle;

/**
 * Interface for throttling request tasks. Methods can be implemented which do not
 * implement any throttling.
 *
 */
public interface ThrottleQueue
{
    /**
     * Move all paused actions to the waiting queue.
     * @param source the event source associated with this watchlist session
     */
    public void resumePausedActions(final EventSource source);

    /**
     * Parks a watchlist task in the paused queue, where it is not dispatched until
     * resumePausedActions is called for its event source.
     */
    public void pauseWatchlistEntry(final ThrottleTask task);

    /**
     * Cancel all waiting actions associated with the specified source.
     * @param source the event source associated with this watchlist session
     */
    public void cancelWaitingActions(final EventSource source);

    /**
     * Cancel a single waiting action to the associated handle.
     * @param handle Handle associated with the waiting action
     */
    public void cancelWaitingAction(final Handle handle);

    /**
     * Cancel a single waiting action to the associated task.
     * @param task the task associated with the waiting action
     */
    public void cancelWaitingAction(final ThrottleTask task);

    /**
     * Cancel all waiting actions 
     */
    public void cancelAllWaitingActions();

    /**
     * Enqueue a task to the throttle queue which handles task throttling.
     * @task - the throttle task associated with the request.
     */
    public void enqueue(final ThrottleTask task);

    /**
     * Indicates that a response was received.  May cause events to be dispatched from one of the 
     * waiting queues provided the appropriate conditions are met.
     */
    public void indicateReceived();

    /**
     * Works like indicateReceived(), but the caller chooses whether a resulting batch is sent on
     * the event queue thread or on the current thread.
     */
    public void indicateReceived(final boolean switchThreads);

    /**
     * Returns the number of items pending completion.
     * @return the pending count value
     */
    public int getPendingCount();

    /**
     * Returns the number of items currently in the waiting queue.
     * @return the waiting count value
     */
    public int getWaitingCount();

    /**
     * Stops dispatching of further waiting tasks.
     */
    public void disable();
    
    /**
     * Resumes dispatching of waiting tasks.
     */
    public void enable();
    
    /**
     * Adjust the internal throttle count. Should be used sparingly.
     * @param amount the number of items
     */
    public void incrementCount(final int amount);
}
