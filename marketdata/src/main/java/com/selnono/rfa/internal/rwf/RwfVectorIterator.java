/*
 * Walks a vector's entries by decoding them one at a time from a separate buffer set over the
 * vector's entry bytes. Each decode goes into a single pooled RwfVectorEntry, which every next
 * call overwrites and returns. activate rewinds the buffer and the index so the iterator can be
 * reused.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.omm.OMMTypes;

import java.util.NoSuchElementException;

/* 
 * Implementation of Iterator for RWF Vector.
 */
/*package*/ class RwfVectorIterator extends RwfReusableIterator
{
    RwfVector       _vector;
    RwfVectorEntry  _entry;

    /*package*/ RwfVectorIterator(RwfVector vector)
    {
        _vector = vector;
        _remainingEntriesBuffer = new RwfTypedBuffer(_vector._entries);

    	// No entry is acquired when the buffer has no decoder; activate tries again later.
    	if ( _remainingEntriesBuffer.decoder != null )
            _entry = (RwfVectorEntry)((OMMPoolInt)_remainingEntriesBuffer.decoder.getPool()).acquire(OMMTypes.VECTOR_ENTRY);
    
        _index = 0;
    }

    public void activate()
    {
        _index = 0 ;
        _remainingEntriesBuffer.set(_vector._entries);

        if ( _entry != null ) return ;

    	if ( _remainingEntriesBuffer.decoder != null )
            _entry = (RwfVectorEntry)((OMMPoolInt)_remainingEntriesBuffer.decoder.getPool()).acquire(OMMTypes.VECTOR_ENTRY);
    }

    public boolean hasNext()
    {
        // The end comes from the vector's decoded count, not from the bytes left in the buffer.
        return _index < _vector._count;
    }

    public Object next()
    {
        try
        {
            _remainingEntriesBuffer.decoder.decodeVectorEntry(_entry, _remainingEntriesBuffer, _vector._dataType);
            _entry._parent = _vector;
            _index++;
            return _entry;
        }
        catch (OutOfBoundsException x)
        {
            // A decode that runs past the buffer is reported as the standard end-of-iteration
            // exception.
            throw new NoSuchElementException();
        }
    }

    public void remove()
    {
        throw new UnsupportedOperationException();
    }
}
