package com.selnono.rfa.omm;

/**
 * An enumerated value; a field dictionary's enum tables give its display value.
 */
public interface OMMEnum extends OMMData
{
    public int getValue();
}
