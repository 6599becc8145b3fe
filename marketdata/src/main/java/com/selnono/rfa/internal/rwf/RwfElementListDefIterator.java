/*
 * Walks the entry definitions of an RwfElementListDef by decoding from a private copy of its
 * contents buffer. Each entry is decoded into one RwfElementEntryDef taken from the decoder's
 * pool, and next returns that same object every time. _index counts decoded entries against the
 * definition's _count. activate rewinds the copy and the index for reuse.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.omm.OMMTypes;

import java.util.NoSuchElementException;

class RwfElementListDefIterator
    extends RwfReusableIterator
{
	RwfElementListDef _def;
	RwfElementEntryDef _entryDef;

	RwfElementListDefIterator(RwfElementListDef def) {
		_def = def;
		// A copy, so decoding advances this buffer while the definition's own contents stay
		// intact.
		_remainingEntriesBuffer = new RwfTypedBuffer(_def._contentsBuffer);
		// Without a decoder no entry definition is acquired here; activate tries again later.
		if (_remainingEntriesBuffer.decoder != null)
			_entryDef = (RwfElementEntryDef)((OMMPoolInt) _remainingEntriesBuffer.decoder.getPool()).acquire(OMMTypes.ELEMENT_ENTRY_DEF);
		_index = 0;
	}

    public boolean hasNext() {
        return _index < _def._count;
    }

	public Object next()
    {
        try
        {
			// Overwrites the shared entry definition, so callers must copy what they need before
			// the next call.
			_remainingEntriesBuffer.decoder.decodeElementEntryDef(_entryDef, _remainingEntriesBuffer);
            _index++;
            return _entryDef;
        }
        catch (OutOfBoundsException e)
        {
            // A decode overrun is reported as the end of iteration.
            throw new NoSuchElementException();
        }
	}

    public void activate()
    {
        _index = 0;
        _remainingEntriesBuffer.set(_def._contentsBuffer);
        if (_entryDef == null) {
            // Pull out decoder and pool from Definition object (_def)
			if (_remainingEntriesBuffer.decoder != null)
				_entryDef = (RwfElementEntryDef)((OMMPoolInt) _remainingEntriesBuffer.decoder.getPool()).acquire(OMMTypes.ELEMENT_ENTRY_DEF);
        }
    }
    
	public void remove() {
    	throw new UnsupportedOperationException();
	}
}
