/*
 * Yields field entry definitions from the RwfDataDef attached to a field list definition, reading
 * its parallel _dataTypes and _fids arrays by index. One pooled RwfFieldEntryDef is acquired at
 * construction and refilled on each next(), so a returned entry is overwritten by the following
 * call.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.omm.OMMTypes;

class RwfFieldListDefFromDataDefIterator extends RwfReusableIterator {
    RwfFieldListDef            _def;
    RwfFieldEntryDef           _entryDef;
    RwfDataDef     _dataDef;
    OMMPoolInt                 _pool;
    
    RwfFieldListDefFromDataDefIterator(RwfFieldListDef def) {
        _def = def;
        _index = 0;
        _pool = def._pool;
        _dataDef = def._dataDef;
        _entryDef = (RwfFieldEntryDef)_pool.acquire(OMMTypes.FIELD_ENTRY_DEF);
    }
    
    public boolean hasNext() {
       // Bounded by the data definition's _count, not by the field list definition's own _count.
       return _index < _dataDef._count; 
    }

    public Object next() {
        _entryDef.clear();
        _entryDef._dataType = _dataDef._dataTypes[_index];
        _entryDef._fieldId = _dataDef._fids[_index];
        _index++;
        return  _entryDef;
     }

    public void remove() {
        throw new UnsupportedOperationException();
    }

}
