package com.selnono.rfa.internal.common;

/**
 * A thread that can be stopped from outside.
 */
public interface ThreadCleanup
{
    /** Stops the thread and waits up to timeoutMillis for it to end; 0 waits without limit. */
    public void cleanup(int timeoutMillis);
}
