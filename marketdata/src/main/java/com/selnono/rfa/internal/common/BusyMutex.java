package com.selnono.rfa.internal.common;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Mutex whose waiting threads spin, yielding the processor, until the holder unlocks.
 */
public class BusyMutex implements Mutex
{
    private final AtomicBoolean _locked = new AtomicBoolean(false);

    public void lock()
    {
        while (!_locked.compareAndSet(false, true))
        {
            Thread.yield();
        }
    }

    public void unlock()
    {
        _locked.set(false);
    }
}
