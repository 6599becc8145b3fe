package com.selnono.rfa.dictionary;

import com.selnono.rfa.internal.dictionary.DictionaryKeys;
import com.selnono.rfa.internal.rwf.RwfDataDefDb;
import com.selnono.rfa.internal.rwf.RwfElementEntryDef;
import com.selnono.rfa.internal.rwf.RwfElementListDef;
import com.selnono.rfa.internal.rwf.RwfFieldEntryDef;
import com.selnono.rfa.internal.rwf.RwfFieldListDef;
import com.selnono.rfa.omm.OMMDataDefs;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMTypes;

import java.util.Iterator;

/**
 * A DataDefDictionary holds ElementListDefs or FieldListDefs, indexed by
 * their data definition id, for encoding or decoding of data definitions.
 */
public class DataDefDictionary {

    /**
     * Slots are indexed directly by data definition id, so valid ids are 0 to 255.
     */
    DataDef[] _defs;

    short _type;

    int _count;

    Iterator<?> _iterator;

    /**
     * Create a DataDefDictionary object. This is used for defining ElementListDefs
     * or FieldListDefs.
     * 
     * @param type - either ELEMENT_LIST_DEF_DB or FIELD_LIST_DEF_DB
     */
    public static final DataDefDictionary create(short type)
    {
        // The same two types that putDataDef checks against.
        if (type != OMMTypes.ELEMENT_LIST_DEF_DB &&
            type != OMMTypes.FIELD_LIST_DEF_DB)
            throw new DictionaryException(
                DictionaryKeys.INVALID_DATA_DICT_TYPE.format(OMMTypes.toString(type)));
        return new DataDefDictionary(type);
    }

    /**
     * Encodes all of the contents of a DataDefDictionary into a OMMEncoder buffer.
     * <p>
     * Example use:
     * <pre>
     *      DataDefDictionary.encodeAllDataDefs( dataDefDictionary, encoder );
     * </pre>
     *
     * @param dict      - the DataDefDictionary
     * @param encoder   - the OMMEncoder
     * @see com.selnono.rfa.omm.OMMEncoder#encodeDataDefsInit()
     * @see #encodeDataDef(DataDefDictionary, OMMEncoder, short)
     */
    public static final void encodeAllDataDefs(DataDefDictionary dict,
                                               OMMEncoder encoder)
    {
        // Every definition is written between this init call and encodeDataDefsComplete.
        encoder.encodeDataDefsInit();
        // Definitions are visited in ascending id order, and empty slots are skipped. This call
        // rewinds the dictionary's single shared iterator.
        for (Iterator<?> itr = dict.iterator(); itr.hasNext();) {
            DataDef def = (DataDef) itr.next();
            encodeDataDef(dict, encoder, def.getDataDefId());
        }
        encoder.encodeDataDefsComplete();
    }


    /**
     * Encodes the specified DataDef into an OMMEncoder buffer.
     * <p>
     * @param dict - the DataDefDictionary
     * @param encoder - the OMMEncoder to use
     * @param dataDefId - the DataDef to encode
     * @see #encodeAllDataDefs(DataDefDictionary, OMMEncoder)
     */
    public static final void encodeDataDef(DataDefDictionary dict,
                                           OMMEncoder encoder,
                                           short dataDefId)
    {
        // An id with no definition throws NullPointerException here. A definition whose type is
        // neither ELEMENT_LIST_DEF nor FIELD_LIST_DEF writes nothing.
        DataDef def = dict.getDataDef(dataDefId);
        if (def.getType() == OMMTypes.ELEMENT_LIST_DEF) {
            encoder.encodeElementListDefInit(def.getDataDefId());
            for (Iterator<?> itr = def.iterator(); itr.hasNext();) {
                ElementEntryDef eed = (ElementEntryDef) itr.next();
                encoder.encodeElementEntryDef(eed.getName(), eed.getDataType());
            }
            encoder.encodeListDefComplete();
        } else if (def.getType() == OMMTypes.FIELD_LIST_DEF) {
            encoder.encodeFieldListDefInit(def.getDataDefId());
            for (Iterator<?> itr = def.iterator(); itr.hasNext();) {
                FieldEntryDef fed = (FieldEntryDef) itr.next();
                encoder.encodeFieldEntryDef(fed.getFieldId(), fed.getDataType());
            }
            encoder.encodeListDefComplete();
        }
    }

    /**
     * Decodes an OMMDataDefs instance set onto a DataDefDictionary.
     *
     * @param dict - the DataDefDictionary
     * @param defs - the OMMDataDefs to decode
     * @throws DictionaryException - incorrect dictionary type
     */
    public static final void decodeOMMDataDefs(DataDefDictionary dict,
                                               OMMDataDefs defs)
    {
        // Any OMMDataDefs that is not an RwfDataDefDb throws ClassCastException.
        RwfDataDefDb rwfdb = (RwfDataDefDb) defs;
        for (Iterator<?> itr = rwfdb.iterator(); itr.hasNext();) {
            // FIELD_LIST_DEF_DB entries become field list definitions; every other type is read as
            // element lists. putDataDef throws if this dictionary's type does not match.
            if (rwfdb.getType() == OMMTypes.FIELD_LIST_DEF_DB) {
                RwfFieldListDef rwfFieldListDef = (RwfFieldListDef) itr.next();
                DataDef def = DataDef.create(rwfFieldListDef.getDataDefId(),
                                             OMMTypes.FIELD_LIST_DEF);
                for (Iterator<?> fitr = rwfFieldListDef.iterator(); fitr
                        .hasNext();) {
                    RwfFieldEntryDef fed = (RwfFieldEntryDef) fitr.next();
                    def.addDef(fed.getFieldId(), fed.getDataType());
                }
                // A definition whose id is already present replaces the existing one.
                dict.putDataDef(def);
            } else {
                RwfElementListDef rwfElementListDef = (RwfElementListDef) itr.next();
                DataDef def = DataDef
                        .create(rwfElementListDef.getDataDefId(),
                                OMMTypes.ELEMENT_LIST_DEF);
                for (Iterator<?> eitr = rwfElementListDef.iterator(); eitr
                        .hasNext();) {
                    RwfElementEntryDef eed = (RwfElementEntryDef) eitr.next();
                    def.addDef(eed.getName(), eed.getDataType());
                }
                dict.putDataDef(def);
            }
        }
    }

    DataDefDictionary(short type) {
        _type = type;
        // The table has a fixed size of 256, which limits ids to 0 through 255.
        _defs = new DataDef[256];
    }

    /**
     * Gets the type of the DataDefs of this DataDefDictionary. The type
     * will either be ELEMENT_LIST_DEF_DB or FIELD_LIST_DEF_DB.
     * 
     * @return short - data definition dictionary type ELEMENT_LIST_DEF_DB OR
     *         FIELD_LIST_DEF_DB
     */
    public short getType() {
        return _type;
    }

    /**
     * Gets the number of data definitions in this DataDefDictionary.
     * 
     * @return integer - number of data definitions
     */
    public int getCount() {
        return _count;
    }

    /**
     * Gets the data definition corresponding to the identifier dataDefId.
     * 
     * @param dataDefId - unique data identifier corresponding to data format
     * @return DataDef - element or field list definitions
     */
    public DataDef getDataDef(short dataDefId) {
        // There is no bounds check, so a negative id or an id of 256 or more throws
        // ArrayIndexOutOfBoundsException. An empty slot returns null.
        return _defs[dataDefId];
    }

    /**
     * Clears all data definitions in this DataDefDictionary.
     */
    public void clear() {
        // This clears every slot, which leaves the shared iterator with nothing to return.
        for (int i = 0; i < 256; i++)
            _defs[i] = null;
        _count = 0;
    }

    /**
     * Removes a data definition in a data definition dictionary.
     * 
     * @param dataDefId - unique data identifier corresponding to data format
     * @return DataDef - element or field list definitions
     */
    public DataDef removeDataDef(int dataDefId) {
        // An id of 256 or more returns null, but a negative id still throws.
        if (dataDefId >= _defs.length)
            return null;
        DataDef old = _defs[dataDefId];
        _defs[dataDefId] = null;
        // The count drops only when the slot was occupied.
        if (old != null)
            _count--;
        return old;
    }

    /**
     * Adds a field or element list to DataDefDictionary.
     * 
     * @param dataDef - element or field list definitions
     * @return DataDef - element or field list definitions
     * @throws DictionaryException - incorrect dictionary type
     */
    public DataDef putDataDef(DataDef dataDef) {
        // A field list definition needs a FIELD_LIST_DEF_DB dictionary, and an element list
        // definition needs an ELEMENT_LIST_DEF_DB dictionary.
        if (dataDef.getType() == OMMTypes.FIELD_LIST_DEF
                && getType() != OMMTypes.FIELD_LIST_DEF_DB)
            throw new DictionaryException(
                    "DataDictionary must has type FIELD_LIST_DEF_DB instead of "
                            + OMMTypes.toString(getType()));
        else if (dataDef.getType() == OMMTypes.ELEMENT_LIST_DEF
                && getType() != OMMTypes.ELEMENT_LIST_DEF_DB)
            throw new DictionaryException(
                    "DataDictionary must has type ELEMENT_LIST_DEF_DB instead of "
                            + OMMTypes.toString(getType()));
        // Replacing an existing id leaves the count unchanged and returns the old definition. An
        // id outside 0 to 255 throws.
        DataDef old = _defs[dataDef.getDataDefId()];
        _defs[dataDef.getDataDefId()] = dataDef;
        if (old == null)
            _count++;
        return old;
    }

    /**
     * Gets an iterator for iterating over data definitions in a data
     * definition dictionary.
     * 
     * @return Iterator iterator instance    
     */
    public Iterator<?> iterator() {
        // One iterator object is reused and rewound on each call, so two iterations over the same
        // dictionary at once disturb each other.
        if (_iterator == null) {
            _iterator = new DataDefDictionaryIterator();
            return _iterator;
        }
        ((DataDefDictionaryIterator) _iterator).activate();
        return _iterator;
    }

    /**
     * This iterator reads _defs directly, so additions made during iteration show up if they fall
     * at or after the current index.
     */
    class DataDefDictionaryIterator implements Iterator<Object> {
        int _index = 0;

        /**
         * This holds the next non-null slot found ahead of time; null means the iteration is
         * finished.
         */
        DataDef _nextDef;

        DataDefDictionaryIterator() {
            findNext();
        }

        /**
         * This rewinds to slot 0 and looks ahead again.
         */
        void activate() {
            _index = 0;
            findNext();
        }

        @Override
        public boolean hasNext() {
            return _nextDef != null;
        }

        @Override
        public Object next() {
            // Past the end this returns null instead of throwing NoSuchElementException.
            DataDef next = _nextDef;
            findNext();
            return next;
        }

        /**
         * This leaves _index one past the slot it found, so the next search resumes after it.
         */
        private void findNext() {
            _nextDef = null;
            for (; _index < _defs.length;) {
                _nextDef = _defs[_index++];
                if (_nextDef != null)
                    return;
            }
        }

        @Override
        public void remove() {
            // Removal is unsupported; use removeDataDef instead.
            throw new UnsupportedOperationException();
        }

    }

}
