package com.selnono.rfa.internal.rwf;

import java.util.HashMap;

/**
 * The list definitions an encoder knows, by definition id. A definition is opened with
 * addDataDef, filled with addDataType and closed with completeDataDef.
 */
class RwfDataDefs
{
    private final HashMap<Short, RwfDataDef> _defs = new HashMap<Short, RwfDataDef>();
    private RwfDataDef _current;

    /** @return the definition with this id, or null. */
    RwfDataDef getDataDef(short dataDefId)
    {
        return _defs.get(dataDefId);
    }

    /** Opens a new definition; one with the same id is replaced. */
    void addDataDef(short dataDefId, RwfPool pool)
    {
        _current = pool.acquireDataDef();
        _current._dataDefId = dataDefId;
        RwfDataDef old = _defs.put(dataDefId, _current);
        if (old != null)
            pool.releaseDataDef(old);
    }

    void addDataType(short type)
    {
        _current.addDataType(type);
    }

    void addDataType(short fieldId, short type)
    {
        _current.addDataType(fieldId, null, type);
    }

    void addDataType(String name, short type)
    {
        _current.addDataType((short) 0, name, type);
    }

    void completeDataDef()
    {
        _current = null;
    }

    /** Returns every definition to the pool. */
    void clear(RwfPool pool)
    {
        for (RwfDataDef def : _defs.values())
            pool.releaseDataDef(def);
        _defs.clear();
        _current = null;
    }
}
