package com.selnono.rfa.omm;

/**
 * A container of entries of one type, without keys.
 */
public interface OMMSeries extends OMMData, OMMIterable
{
    /** Flags of a series, tested with has(). */
    int HAS_DATA_DEFINITIONS = 0x01;
    int HAS_SUMMARY_DATA = 0x02;
    int HAS_TOTAL_COUNT_HINT = 0x04;

    /** @return true if any of the flags is set. */
    public boolean has(int flags);

    /** @return the type of the entries' data. */
    public short getDataType();

    public int getCount();

    public int getTotalCountHint();

    public OMMData getSummaryData();

    public OMMDataDefs getDataDefs();
}
