/*
 * Decodes field entry definitions one at a time from the encoded contents buffer of an
 * RwfFieldListDef, stopping after the definition's _count entries. A single pooled
 * RwfFieldEntryDef is reused for every next() call, and activate() rewinds the working buffer so
 * the owning definition can hand out this iterator again.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.omm.OMMTypes;

import java.util.NoSuchElementException;

class RwfFieldListDefIterator extends RwfReusableIterator {
    RwfFieldListDef            _def;
    RwfFieldEntryDef           _entryDef;
    
    RwfFieldListDefIterator(RwfFieldListDef def) {
        _def = def;
        // Iteration reads through this iterator's own RwfTypedBuffer built from the contents
        // buffer; activate() later resets it with set().
        _remainingEntriesBuffer = new RwfTypedBuffer(_def._contentsBuffer);
        // Without a decoder no pool is reachable, so acquiring the entry def is left to
        // activate().
        if (_remainingEntriesBuffer.decoder != null) {
        	_entryDef = (RwfFieldEntryDef)((OMMPoolInt)
        	   _remainingEntriesBuffer.decoder.getPool()).acquire(OMMTypes.FIELD_ENTRY_DEF);
        }
        _index = 0;
    }
    
    public boolean hasNext() {
       return _index < _def._count; 
    }

    public RwfFieldEntryDef next() {
        try {
            _remainingEntriesBuffer.decoder.decodeFieldEntryDef(_entryDef, _remainingEntriesBuffer);
            _index++;
            return  _entryDef;
        } catch (OutOfBoundsException e) {
            // A failed decode ends iteration with the standard Iterator exception rather than the
            // checked one.
            throw new NoSuchElementException();
        }
     }
    
    public void activate() {
        _index = 0;
        _remainingEntriesBuffer.set(_def._contentsBuffer);
        // Covers the case where the constructor ran before the contents buffer had a decoder.
        if (_entryDef == null && _remainingEntriesBuffer.decoder != null) {
            _entryDef = (RwfFieldEntryDef)((OMMPoolInt)
             _remainingEntriesBuffer.decoder.getPool()).acquire(OMMTypes.FIELD_ENTRY_DEF);
        }
    }

     public void remove() {
        throw new UnsupportedOperationException();
    }
 
}
