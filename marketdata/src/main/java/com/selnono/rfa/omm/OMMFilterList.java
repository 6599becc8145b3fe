package com.selnono.rfa.omm;

/**
 * A container of entries, each identified by a filter id.
 */
public interface OMMFilterList extends OMMData, OMMIterable
{
    /** Flags of a filter list, tested with has(). */
    int HAS_PERMISSION_DATA_PER_ENTRY = 0x01;
    int HAS_TOTAL_COUNT_HINT = 0x02;

    /** @return true if any of the flags is set. */
    public boolean has(int flags);

    /** @return the default type of the entries' data. */
    public short getDataType();

    public int getCount();

    public int getTotalCountHint();

    /** @return the entry with this filter id, or null. */
    public OMMFilterEntry find(int filterId);
}
