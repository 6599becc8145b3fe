package com.selnono.rfa.internal.common;

/**
 * Mutex whose waiting threads block in wait() until the holder unlocks.
 */
public class WaitNotifyMutex implements Mutex
{
    private boolean _locked = false;

    public synchronized void lock()
    {
        boolean interrupted = false;
        while (_locked)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                // keep waiting for the lock
                interrupted = true;
            }
        }
        _locked = true;
        if (interrupted)
        {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void unlock()
    {
        _locked = false;
        notify();
    }
}
