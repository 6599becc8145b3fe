package com.selnono.rfa.omm;

/**
 * A container of entries, each identified by a key.
 */
public interface OMMMap extends OMMData, OMMIterable
{
    /** Flags of a map, tested with has(). */
    int HAS_DATA_DEFINITIONS = 0x01;
    int HAS_SUMMARY_DATA = 0x02;
    int HAS_PERMISSION_DATA_PER_ENTRY = 0x04;
    int HAS_TOTAL_COUNT_HINT = 0x08;
    int HAS_KEY_FIELD_ID = 0x10;

    /** @return true if any of the flags is set. */
    public boolean has(int flags);

    /** @return the type of the entries' data. */
    public short getDataType();

    public short getKeyDataType();

    public short getKeyFieldId();

    public int getCount();

    public int getTotalCountHint();

    public OMMData getSummaryData();

    public OMMDataDefs getDataDefs();
}
