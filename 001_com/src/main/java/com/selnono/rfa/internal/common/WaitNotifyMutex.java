package com.selnono.rfa.internal.common;

/**
 * Mutex whose waiting threads block in wait() until the holder unlocks.
 */
public class WaitNotifyMutex implements Mutex
{
    private boolean _locked = false;

    public synchronized void lock()
    {
        while (_locked)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                // keep waiting for the lock
            }
        }
        _locked = true;
    }

    public synchronized void unlock()
    {
        _locked = false;
        notify();
    }
}
