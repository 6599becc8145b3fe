package com.selnono.rfa.internal.session;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out the ids of submitted publish and post messages, unique within the process and
 * counting up from 1.
 */
public class PubIdGenerator
{
    private static final AtomicLong _nextId = new AtomicLong(0);

    private PubIdGenerator()
    {
    }

    public static long getNextLongId()
    {
        return _nextId.incrementAndGet();
    }
}
