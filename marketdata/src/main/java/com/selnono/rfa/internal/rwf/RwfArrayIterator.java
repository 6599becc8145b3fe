/*
 * Walks an RwfArray's entries in order, decoding each from a private copy of the array's entry
 * buffer into one pooled RwfArrayEntry that every next call overwrites and returns; activate
 * rewinds to the start.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.omm.OMMTypes;

import java.util.NoSuchElementException;

class RwfArrayIterator extends RwfReusableIterator
{
	RwfArray _array;
	RwfArrayEntry _entry;
	
	RwfArrayIterator(RwfArray array) 
	{
		_array = array;	
		_remainingEntriesBuffer = new RwfTypedBuffer( _array._entriesBuffer );
		
		if ( _remainingEntriesBuffer.decoder != null)
			_entry = (RwfArrayEntry) ((OMMPoolInt)_remainingEntriesBuffer.decoder.getPool()).acquire( OMMTypes.ARRAY_ENTRY );
		
		_index = 0;
	}

	public void activate() 
	{
		_index = 0;
		_remainingEntriesBuffer.set( _array._entriesBuffer );
		
		// Keeps an entry acquired earlier; otherwise retries acquisition if a decoder is now
		// present.
		if (_entry != null)
			return;
		
		if ( _remainingEntriesBuffer.decoder != null)
			_entry = (RwfArrayEntry) ((OMMPoolInt)_remainingEntriesBuffer.decoder.getPool()).acquire( OMMTypes.ARRAY_ENTRY );		
	}
	
	public boolean hasNext() 
	{
		return (_index < _array._count);
	}

	public Object next()
	{
		try 
		{
			// hasNext checks only the count, so a buffer that ends early surfaces here as
			// NoSuchElementException.
			_remainingEntriesBuffer.decoder.decodeArrayEntry( _entry, _remainingEntriesBuffer, _array._width );
			_entry._entryPayloadBuffer.type = _array._dataType;		
			_index++;
			return _entry;			
		}	 
		catch ( OutOfBoundsException outOfBounds )
		{
			throw new NoSuchElementException();
		}
	}

	public void remove() 
	{
		throw new UnsupportedOperationException();
	}
}
