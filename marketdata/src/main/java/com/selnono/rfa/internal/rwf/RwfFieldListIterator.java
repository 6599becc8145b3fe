/*
 * Walks all entries of an RwfFieldList: first the defined entries, each decoded against the next
 * field entry definition from the list's definition, then the standard entries, which are decoded
 * on their own. The owning list keeps one instance and calls activate() on reuse and deactivate()
 * from clear(). A single pooled RwfFieldEntry is reused, so each next() overwrites the previous
 * result.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMTypes;

import java.util.Iterator;
import java.util.NoSuchElementException;

class RwfFieldListIterator extends RwfReusableIterator {
    RwfFieldList               _fieldList;
    RwfFieldEntry              _fieldEntry;
    RwfTypedBuffer             _remainingDefEntriesBuffer;
    RwfListDef                 _def;
    Iterator                   _defIterator;
    
    RwfFieldListIterator(RwfFieldList fieldList) {
        _fieldList = fieldList;
        // Two working buffers are kept so defined and standard data are consumed independently.
        _remainingEntriesBuffer = new RwfTypedBuffer(_fieldList._standardEntriesBuffer);
        _remainingDefEntriesBuffer = new RwfTypedBuffer(_fieldList._definedEntriesBuffer);
        RwfDecoder decoder = _remainingEntriesBuffer.decoder;
        // Either buffer's decoder gives access to the same kind of pool for acquiring the reusable
        // entry.
        if (decoder == null)
            decoder = _remainingDefEntriesBuffer.decoder;
        if (decoder != null)
            _fieldEntry = (RwfFieldEntry)((OMMPoolInt)decoder.getPool()).acquire(OMMTypes.FIELD_ENTRY);
        _index = 0;
        // Same flag check as RwfFieldList.getCount(); when set, a missing definition is an error
        // rather than an empty list.
        if (RwfUtil.isFlagSet(2, _fieldList._flags)) {
        	short dataDefId = _fieldList.getDataDefId();
        	_def = _fieldList.getFieldListDef(dataDefId);
        	if (null == _def)
        		throw new OMMException(OMMKeys.DATA_DEF_ID_UNDEFINED.format(dataDefId));
            _defIterator = _def.iterator();
        }
    }

    public void activate() {
        _index = 0;
        _remainingEntriesBuffer.set(_fieldList._standardEntriesBuffer);
        _remainingDefEntriesBuffer.set(_fieldList._definedEntriesBuffer);
        if (_fieldEntry == null) {
            RwfDecoder decoder = _remainingEntriesBuffer.decoder;
            if (decoder == null)
                decoder = _remainingDefEntriesBuffer.decoder;
            if (decoder != null)
                _fieldEntry = (RwfFieldEntry)((OMMPoolInt)decoder.getPool()).acquire(OMMTypes.FIELD_ENTRY);
        }
        if (RwfUtil.isFlagSet(2, _fieldList._flags)) {
        	short dataDefId = _fieldList.getDataDefId();
        	// The definition is looked up again because the list may have been refilled with a
        	// different dataDefId since the last pass.
        	_def = _fieldList.getFieldListDef(dataDefId);
        	if (null == _def)
        		throw new OMMException(OMMKeys.DATA_DEF_ID_UNDEFINED.format(dataDefId));
            _defIterator = _def.iterator();
        }
    }

    public boolean hasNext() {
        // Standard entries are counted by _index, while defined entries run until the definition
        // iterator is exhausted. With three defined and two standard entries, the first three
        // calls leave _index at 0 and the last two raise it to 2.
        return _index < _fieldList.getStandardCount()
        || _def != null && _defIterator.hasNext();
    }

    // Need to do two types of decoding here, depending if there is standard or def data.
    public RwfFieldEntry next() {
        try {
            // Defined data is consumed first; once its buffer is empty, the remaining calls decode
            // standard entries.
            if (_remainingDefEntriesBuffer.length > 0) {
                // The decoder's return value replaces _fieldEntry, so the reused entry is whatever
                // the decoder hands back.
                _fieldEntry = _remainingDefEntriesBuffer.decoder.decodeDefinedFieldEntry(_fieldEntry, (RwfFieldEntryDef)_defIterator.next(), _remainingDefEntriesBuffer);
                _fieldEntry._parent = _fieldList;
                return _fieldEntry;
            } else {
                _remainingEntriesBuffer.decoder.decodeFieldEntry(_fieldEntry, _remainingEntriesBuffer);
                _fieldEntry._parent = _fieldList;
                _index++;
                return  _fieldEntry;
            }            
        } catch (OutOfBoundsException e) {
            throw new NoSuchElementException();
        }
     }
     
     public void deactivate() {
         // Dropping the definition and its iterator makes hasNext() rely only on the standard
         // count until activate() resolves them again.
         _def = null;
         if (_remainingDefEntriesBuffer != null) {
             _remainingDefEntriesBuffer.clear();
         }
         if (_defIterator != null) {
             ((RwfReusableIterator)_defIterator).deactivate();
             _defIterator = null;
         }
         super.deactivate();
     }

     public void remove() {
        throw new UnsupportedOperationException();
    }


}
