/*
 * Holds a decoded array's element type, entry width, entry count and entry bytes. It keeps one
 * reusable RwfArrayIterator; clear resets all fields, empties the buffer and deactivates that
 * iterator, and encode passes the array to the encoder.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.omm.OMMArray;
import com.selnono.rfa.omm.OMMEntryPredicate;

import java.util.Iterator;

class RwfArray extends RwfData implements OMMArray
{
	short _dataType;
	int _width = 0, _count = 0;
	
    RwfTypedBuffer	 _entriesBuffer;
    RwfArrayIterator _iterator;
	
    public RwfArray(OMMPoolInt pool)
    {
    	super( pool );
    	_dataType = 0;
    	_entriesBuffer = new RwfTypedBuffer();
    }
    
	public void clear() 
	{
		_dataType = 0;
		_width = 0;
		_count = 0;
		_entriesBuffer.clear();
		
		if ( _iterator != null )
			_iterator.deactivate();
		
		super.clear();
	}
		
	public short getType() 
	{ 
		return 15;
	}
	
	/**
	 * The first call builds the iterator; later calls reactivate the same object, which rewinds
	 * it, so any earlier iteration in progress is restarted.
	 */
	public Iterator iterator() 
	{ 
		if (_iterator == null) {
			_iterator = new RwfArrayIterator(this);
			return _iterator;
		}
		else {
			_iterator.activate();
			return _iterator;
		}			
	}
	
	public int getWidth()
	{ 
		return _width; 
	}
	
	public short getDataType()
	{ 
		return _dataType; 
	}
	
    public int getCount()
    { 
    	return _count; 
    }
    
    public void encode( RwfEncoder encoder ) 
    {
    	encoder.encodeArray( this );
	}


	public Iterator iterator( OMMEntryPredicate predicate ) 
	{ 
		return new RwfPredicateIterator(iterator(), predicate);
	}
}
