package com.selnono.rfa.internal.common;

/**
 * Lock guarding an event queue or group. The implementation is chosen by
 * the _System/EventQueue/mutex setting.
 */
public interface Mutex
{
    public void lock();

    public void unlock();
}
