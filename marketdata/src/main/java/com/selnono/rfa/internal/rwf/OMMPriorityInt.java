package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.omm.OMMPriority;

/**
 * Internal base of the OMMPriority implementation.
 */
public abstract class OMMPriorityInt extends OMMPriority
{
}
