/*
 * Decodes the entries of an RwfFilterList one at a time from its entries buffer, passing the
 * list's _dataType so each entry is decoded with the list-level type. A single pooled
 * RwfFilterEntry is reused and returned by every next(), with its parent set to the list. The list
 * keeps one instance, and activate() rewinds the working buffer to the list's current entries
 * buffer so it can be handed out again.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.omm.OMMTypes;

import java.util.NoSuchElementException;

class RwfFilterListIterator extends RwfReusableIterator {

    RwfFilterList _filterList;
    RwfFilterEntry _filterEntry;

    RwfFilterListIterator(RwfFilterList filterList) {
        _filterList = filterList;
        _remainingEntriesBuffer = new RwfTypedBuffer(_filterList._entriesBuffer);
        if (_remainingEntriesBuffer.decoder != null)
        	_filterEntry = (RwfFilterEntry)((OMMPoolInt)
               _remainingEntriesBuffer.decoder.getPool()).acquire(OMMTypes.FILTER_ENTRY);
        _index = 0;
    }
    
    public void activate() {
        _index = 0;
        // Rebinds to the list's entries buffer, which may have been refilled since the previous
        // pass.
        _remainingEntriesBuffer.set(_filterList._entriesBuffer);
        if (_filterEntry == null && _remainingEntriesBuffer.decoder != null) {
            _filterEntry = (RwfFilterEntry)((OMMPoolInt)
             _remainingEntriesBuffer.decoder.getPool()).acquire(OMMTypes.FILTER_ENTRY);
        }
    }

    public boolean hasNext() {
        // The count decoded into the list bounds iteration, not the remaining buffer length.
        return _index < _filterList._count;
    }

    public Object next() {
        try {
            _remainingEntriesBuffer.decoder.decodeFilterEntry(_filterEntry, _remainingEntriesBuffer, _filterList._dataType);
            _filterEntry._parent = _filterList;
            _index++;
            return _filterEntry;
        } catch (OutOfBoundsException e) {
            // A failed decode ends iteration with the standard Iterator exception rather than the
            // checked one.
            throw new NoSuchElementException();
        }
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

}
