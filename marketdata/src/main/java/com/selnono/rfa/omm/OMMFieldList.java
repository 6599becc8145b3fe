package com.selnono.rfa.omm;

/**
 * A list of field entries, each identified by a field id.
 */
public interface OMMFieldList extends OMMData, OMMIterable
{
    /** Flags of a field list, tested with has(). */
    int HAS_INFO = 0x01;
    int HAS_DEFINED_DATA = 0x02;
    int HAS_DATA_DEF_ID = 0x04;
    int HAS_STANDARD_DATA = 0x08;

    /** @return true if any of the flags is set. */
    public boolean has(int flags);

    public short getDictId();

    public short getListNum();

    public short getDataDefId();

    /** @return the entry with this field id, or null. */
    public OMMFieldEntry find(short fieldId);
}
