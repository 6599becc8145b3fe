package com.selnono.rfa.omm;

/**
 * An entry of an OMMElementList, identified by a name.
 */
public interface OMMElementEntry extends OMMEntry
{
    public String getName();
}
