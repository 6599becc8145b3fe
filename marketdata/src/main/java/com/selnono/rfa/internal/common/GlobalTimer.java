package com.selnono.rfa.internal.common;

import com.selnono.util.NamedTimer;

import java.util.Timer;

/**
 * The one timer shared by batching queues, timer queues and throttles. Its thread is a daemon,
 * so it does not keep the process alive.
 */
public class GlobalTimer
{
    public static final Timer _timer = new NamedTimer("RFA Global Timer", true);

    private GlobalTimer()
    {
    }
}
