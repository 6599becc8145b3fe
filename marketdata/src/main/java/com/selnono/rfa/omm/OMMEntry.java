package com.selnono.rfa.omm;

/**
 * An entry of an OMM container.
 */
public interface OMMEntry
{
    /** @return the entry type, e.g. OMMTypes.FIELD_ENTRY. */
    public short getType();

    /** @return the type of the data this entry holds. */
    public short getDataType();

    /** @return the data of this entry, or null when the entry carries none. */
    public OMMData getData();
}
