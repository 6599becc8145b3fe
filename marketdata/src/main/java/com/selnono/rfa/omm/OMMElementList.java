package com.selnono.rfa.omm;

/**
 * A list of element entries, each identified by a name.
 */
public interface OMMElementList extends OMMData, OMMIterable
{
    /** Flags of an element list, tested with has(). */
    int HAS_INFO = 0x01;
    int HAS_DEFINED_DATA = 0x02;
    int HAS_DATA_DEF_ID = 0x04;
    int HAS_STANDARD_DATA = 0x08;

    /** @return true if any of the flags is set. */
    public boolean has(int flags);

    public short getListNum();

    public short getDataDefId();

    /** @return the number of entries, defined and standard. */
    public int getCount();

    /** @return the number of standard entries. */
    public int getStandardCount();

    /** @return the entry with this name, or null. */
    public OMMElementEntry find(String name);
}
