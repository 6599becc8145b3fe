/*
 * A series entry that allocates its entry and payload buffers when constructed; noDataAction
 * always returns false.
 */
package com.selnono.rfa.internal.rwf;

class RwfSeriesEntry extends RwfEntry
{
    public short getType()
    {
        return 261;
    }


    public RwfSeriesEntry(OMMPoolInt pool)
    {
        super(pool);

        _entryBuffer = new RwfTypedBuffer();
        _entryPayloadBuffer = new RwfTypedBuffer();
    }

    public boolean noDataAction()
    {
        return false;
    }
}
