/*
 * Base for reusable iterators: activate rewinds the index, and deactivate also clears any buffered
 * remaining entries.
 */
package com.selnono.rfa.internal.rwf;

import java.util.Iterator;

abstract class RwfReusableIterator implements Iterator
{
	int _index;
	RwfTypedBuffer _remainingEntriesBuffer;
	
	public void deactivate()
	{
		_index = 0;
		if (_remainingEntriesBuffer != null)
			_remainingEntriesBuffer.clear();
	}
	
	public void activate()
	{
		_index = 0;
	}
}
