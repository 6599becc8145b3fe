/*
 * Walks a map's entries by decoding them one at a time into a single pooled entry object. It reads
 * from its own copy of the map's entries buffer, and activate rewinds both the index and that
 * buffer so the iterator can be reused.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.omm.OMMTypes;

import java.util.NoSuchElementException;

class RwfMapIterator extends RwfReusableIterator {
    RwfMap _map;
    RwfMapEntry _entry;
    
    RwfMapIterator(RwfMap map) {
        _map = map;
        _remainingEntriesBuffer = new RwfTypedBuffer(_map._entriesBuffer);
        if (_remainingEntriesBuffer.decoder != null) {
            _entry = (RwfMapEntry)(((RwfPool) _remainingEntriesBuffer.decoder.getPool()).acquire(OMMTypes.MAP_ENTRY));
        }
        _index = 0;
    }
    
    public void activate() {
        _index = 0;
        // Resetting the copy to the map's buffer restarts decoding at the first entry; an entry
        // already acquired from the pool is kept.
        _remainingEntriesBuffer.set(_map._entriesBuffer);
        if (_entry != null) return;
        if (_remainingEntriesBuffer.decoder != null) {
            _entry = (RwfMapEntry)(((RwfPool) _remainingEntriesBuffer.decoder.getPool()).acquire(OMMTypes.MAP_ENTRY));
        }
    }

    public boolean hasNext() {
        return _index < _map.getCount();
    }

    public Object next() {
        try {
            // Every call returns the same entry object, so the next call overwrites its fields;
            // copy anything needed before advancing.
            _remainingEntriesBuffer.decoder.decodeMapEntry(_entry,
                    _remainingEntriesBuffer, _map.getDataType());
            _entry._entryPayloadBuffer.type = _map.getDataType();
            _entry._keyBuffer.type = _map.getKeyDataType();
            _entry._parent = _map;
            _index++;
            return _entry;
        } catch (OutOfBoundsException e) {
            throw new NoSuchElementException();
        }
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }    
}
