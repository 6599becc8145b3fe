/*
 * Iterates the entries of an RwfElementList. It first decodes defined entries from a copy of the
 * defined-entries buffer, pairing each with the next entry definition from the list's definition.
 * It then decodes standard entries from a copy of the standard buffer. Every call returns the same
 * pooled RwfElementEntry, refilled and linked to the list as its parent. activate and deactivate
 * let the list reuse one iterator, and each activate looks up the definition and its iterator
 * again.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMTypes;

import java.util.Iterator;
import java.util.NoSuchElementException;

class RwfElementListIterator
    extends RwfReusableIterator
{
	RwfListDef _def;
	Iterator _defIterator;
	RwfElementList _elementList;
	RwfElementEntry _elementEntry;
	/**
	 * Private copy of the defined-entries bytes; whether any bytes remain decides if next decodes
	 * a defined entry.
	 */
	RwfTypedBuffer _remainingDefEntriesBuffer;

	RwfElementListIterator(RwfElementList elementList)
    {
		_elementList = elementList;
		_remainingEntriesBuffer = new RwfTypedBuffer(_elementList._standardEntriesBuffer);
		_remainingDefEntriesBuffer = new RwfTypedBuffer(_elementList._definedEntriesBuffer);
        
		// Uses the standard buffer's decoder, or the defined buffer's if that is missing. With
		// neither, no entry is acquired.
		RwfDecoder decoder = _remainingEntriesBuffer.decoder;
		if (decoder == null)
			decoder = _remainingDefEntriesBuffer.decoder;
		
		if (decoder != null) {
			_elementEntry = (RwfElementEntry)((OMMPoolInt) decoder.getPool()).acquire(OMMTypes.ELEMENT_ENTRY);
		}
		_index = 0;
        // A list flagged as using a definition must be able to find it, otherwise construction
        // throws DATA_DEF_ID_UNDEFINED.
        if (RwfUtil.isFlagSet(2, _elementList._flags))
		{
			short dataDefId = _elementList.getDataDefId();
			_def = _elementList.getElementListDef(dataDefId);
			if (_def == null)
				throw new OMMException(OMMKeys.DATA_DEF_ID_UNDEFINED.format(dataDefId));
			_defIterator = _def.iterator();
		}
    }
    
    public void activate()
    {
        _index = 0;
        _remainingEntriesBuffer.set(_elementList._standardEntriesBuffer);
        _remainingDefEntriesBuffer.set(_elementList._definedEntriesBuffer);
        if (_elementEntry == null) {
			RwfDecoder decoder = _remainingEntriesBuffer.decoder;
			if (decoder == null)
				decoder = _remainingDefEntriesBuffer.decoder;

			if (decoder != null)
				_elementEntry = (RwfElementEntry)((OMMPoolInt) decoder.getPool()).acquire(OMMTypes.ELEMENT_ENTRY);
        }

	   	if (RwfUtil.isFlagSet(2, _elementList._flags))
		{
			short dataDefId = _elementList.getDataDefId();
			_def = _elementList.getElementListDef(dataDefId);
			if (_def == null)
				throw new OMMException(OMMKeys.DATA_DEF_ID_UNDEFINED.format(dataDefId));
			_defIterator = _def.iterator();
		}
   }

    public boolean hasNext()
    {
        // _index counts only standard entries, and the definition iterator tracks the defined
        // ones. With 3 defined and 2 standard entries, hasNext stays true for five calls.
        return _index < _elementList.getStandardCount() || (_def != null && _defIterator.hasNext());
    }

    public RwfElementEntry next()
    {
        try
        {
			// Defined entries come first while bytes remain in their copy, and each one uses the
			// next entry definition from _defIterator.
			if (_remainingDefEntriesBuffer.length > 0)
			{
				_elementEntry = _remainingDefEntriesBuffer.decoder.decodeDefinedElementEntry(_elementEntry,
					(RwfElementEntryDef) _defIterator.next(), _remainingDefEntriesBuffer);
				_elementEntry._parent = _elementList;
				return _elementEntry;
			}
			else
			{
				_remainingEntriesBuffer.decoder.decodeElementEntry(_elementEntry, _remainingEntriesBuffer);
				_elementEntry._parent = _elementList;
				// Only standard entries advance _index.
				_index++;
				return _elementEntry;
			}
        }
        catch (OutOfBoundsException e)
        {
            throw new NoSuchElementException();
        }
    }
    
    /**
     * Drops the definition and deactivates its iterator, so the next activate looks them up again
     * from the list. The defined-entries copy is emptied before the base state is reset.
     */
    public void deactivate()
	{
        _def = null;

	   	_remainingDefEntriesBuffer.clear();	   	
   		if (_defIterator != null)
   		{
   			((RwfReusableIterator) _defIterator).deactivate();
	        _defIterator = null;
   		}
   		super.deactivate();
	}

    public void remove() {
    	throw new UnsupportedOperationException();
	}
}
