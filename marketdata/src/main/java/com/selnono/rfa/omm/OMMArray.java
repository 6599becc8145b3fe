package com.selnono.rfa.omm;

/**
 * An array of primitive values of one type.
 */
public interface OMMArray extends OMMData, OMMIterable
{
    /** @return the type of the items. */
    public short getDataType();

    public int getCount();

    /** @return the width of each item, or 0 when each item carries its own length. */
    public int getWidth();
}
