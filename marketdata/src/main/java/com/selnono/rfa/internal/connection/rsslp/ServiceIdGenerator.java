package com.selnono.rfa.internal.connection.rsslp;

import com.selnono.rfa.internal.connection.rsslnip.NIServiceIdGenerator;

/**
 * Hands out the service ids of published directories, one sequence for the whole process, so
 * ids stay unique across the client sessions of all providers. The ids run like those of
 * NIServiceIdGenerator: from 1 upward, restarting at 1 after 32767.
 */
public class ServiceIdGenerator
{
    private static final NIServiceIdGenerator _generator = new NIServiceIdGenerator();

    public static short getNextId()
    {
        return _generator.getNextId();
    }
}
