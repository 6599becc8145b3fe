package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMPool;

/**
 * Internal view of OMMData that gives the pool the data came from.
 */
public interface OMMDataInt extends OMMData
{
    public OMMPool getPool();
}
