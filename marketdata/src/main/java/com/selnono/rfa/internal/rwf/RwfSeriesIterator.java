/*
 * Walks a series by decoding its entries one at a time from a private copy of the entries buffer
 * into a single pooled RwfSeriesEntry, returning that same object each time. hasNext compares a
 * running index with the series count rather than looking at the buffer. activate rewinds the
 * index and buffer so RwfSeries can reuse the iterator.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.omm.OMMTypes;

import java.util.NoSuchElementException;

/*
 * An iterator for iteration through an OMMSeries.  It avoids memory allocation
 * after creation by reusing the same internal and returned objects.
 */
class RwfSeriesIterator extends RwfReusableIterator
{
    RwfSeries _series;
    RwfSeriesEntry _entry;

    RwfSeriesIterator(RwfSeries series)
    {
        _series = series;

        _remainingEntriesBuffer = new RwfTypedBuffer(_series._entriesBuffer);

        if( _remainingEntriesBuffer.decoder != null )
            _entry = (RwfSeriesEntry)((OMMPoolInt)(_remainingEntriesBuffer.decoder.getPool())).acquire(OMMTypes.SERIES_ENTRY);


        _index = 0;
    }

    public boolean hasNext()
    {
        return (_index < _series._count);
    }

    public Object next()
    {
        try
        {
            // Each call overwrites the one entry object, so callers must copy anything they keep
            // before calling next again.
            _remainingEntriesBuffer.decoder.decodeSeriesEntry(_entry, _remainingEntriesBuffer);

            _entry._entryPayloadBuffer.type = _series._dataType;

            _entry._parent = _series;

            ++_index;

            return _entry;
        }
        catch(OutOfBoundsException e)
        {
            // Running past the encoded data is reported through the Iterator contract's exception.
            throw new NoSuchElementException();
        }

    }

    public void remove() { throw new UnsupportedOperationException(); }

    public void activate()
    {
        _index = 0;

        _remainingEntriesBuffer.set(_series._entriesBuffer);

        // The entry is acquired only once; this acquires it only if the constructor had no decoder
        // to get a pool from.
        if( _entry != null )
            return;

        if( _remainingEntriesBuffer.decoder != null )
            _entry = (RwfSeriesEntry)((OMMPoolInt)(_remainingEntriesBuffer.decoder.getPool())).acquire(OMMTypes.SERIES_ENTRY);
    }
}
