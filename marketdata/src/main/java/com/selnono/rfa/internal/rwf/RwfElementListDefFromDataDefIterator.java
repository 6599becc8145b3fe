package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.omm.OMMTypes;

/**
 * Walks an element list definition that an RwfDataDef holds (see
 * RwfFieldListDefFromDataDefIterator, its twin for field list definitions).
 */
class RwfElementListDefFromDataDefIterator extends RwfReusableIterator {
    RwfElementListDef          _def;
    RwfElementEntryDef         _entryDef;
    RwfDataDef                 _dataDef;
    OMMPoolInt                 _pool;

    RwfElementListDefFromDataDefIterator(RwfElementListDef def) {
        _def = def;
        _index = 0;
        _pool = def._pool;
        _dataDef = def._dataDef;
        // One pooled entry is refilled by every next().
        _entryDef = (RwfElementEntryDef)_pool.acquire(OMMTypes.ELEMENT_ENTRY_DEF);
    }

    public void activate() {
        super.activate();
        _dataDef = _def._dataDef;
    }

    public boolean hasNext() {
       return _index < _dataDef._count;
    }

    public Object next() {
        _entryDef.clear();
        _entryDef._dataType = _dataDef._dataTypes[_index];
        _entryDef._nameStr = _dataDef._names[_index];
        _index++;
        return  _entryDef;
     }

    public void remove() {
        throw new UnsupportedOperationException();
    }

}
