/*
 * Keeps a field or element list definition as an ordered list of entry definitions. _type is fixed
 * at construction and decides which addDef overload may be called. Each call appends a newly made
 * entry that belongs to no pool. getCount() and iterator() return the entries in the order they
 * were added.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.rfa.dictionary.DataDef;
import com.selnono.rfa.dictionary.DictionaryException;
import com.selnono.rfa.internal.dictionary.DictionaryKeys;
import com.selnono.rfa.omm.OMMTypes;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The DataDef that DataDef.create returns. Its entries are RwfFieldEntryDef or
 * RwfElementEntryDef instances of its own, outside any pool.
 */
public class RwfDataDefImpl extends DataDef
{
    short _dataDefId;
    short _type;
    /**
     * The list is typed as Object because it holds either entry kind; callers cast what the
     * iterator returns.
     */
    ArrayList<Object> _defs = new ArrayList<Object>();

    public RwfDataDefImpl(short dataDefId, short type)
    {
        _dataDefId = dataDefId;
        _type = type;
    }

    public short getDataDefId()
    {
        return _dataDefId;
    }

    public short getType()
    {
        return _type;
    }

    public int getCount()
    {
        return _defs.size();
    }

    public Iterator<?> iterator()
    {
        return _defs.iterator();
    }

    public void addDef(short fieldId, short dataType)
    {
        // A field entry added to an element list definition, or the reverse, throws
        // DictionaryException naming both types.
        checkType(OMMTypes.FIELD_LIST_DEF);
        RwfFieldEntryDef def = new RwfFieldEntryDef(null);
        def._fieldId = fieldId;
        def._dataType = dataType;
        // A repeated field id is appended again; nothing here checks for duplicates.
        _defs.add(def);
    }

    public void addDef(String name, short dataType)
    {
        checkType(OMMTypes.ELEMENT_LIST_DEF);
        RwfElementEntryDef def = new RwfElementEntryDef(null);
        def._nameStr = name;
        def._dataType = dataType;
        _defs.add(def);
    }

    private void checkType(short type)
    {
        if (_type != type)
            throw new DictionaryException(DictionaryKeys.DATA_DEF_TYPE_MISMATCH.format(
                OMMTypes.toString(type), OMMTypes.toString(_type)));
    }
}
