package com.selnono.rfa.internal.rwf;

/**
 * Management view of an OMM pool: how many objects it created and how often it was used.
 */
public interface RwfPoolMBean
{
    String getMBeanObjectName();

    int getCount();
    int getAcquireCalls();
    int getReleaseCalls();
}
