package com.selnono.rfa.dictionary;

/**
 * The definition of one entry of an element list definition: its name and data type.
 */
public interface ElementEntryDef
{
    public String getName();

    public short getDataType();
}
