package com.selnono.rfa.dictionary;

import com.selnono.rfa.internal.dictionary.DictionaryKeys;
import com.selnono.rfa.internal.rwf.RwfDataDefImpl;
import com.selnono.rfa.omm.OMMTypes;

import java.util.Iterator;

/**
 * A DataDef is one field list definition (FIELD_LIST_DEF) or element list definition
 * (ELEMENT_LIST_DEF): the entries, in order, that a list with defined data holds. Definitions are
 * kept in a DataDefDictionary by their id.
 */
public abstract class DataDef
{
    /**
     * Creates an empty definition.
     *
     * @param dataDefId - the id of the definition, 0 to 255
     * @param type - either ELEMENT_LIST_DEF or FIELD_LIST_DEF
     * @throws DictionaryException - for any other type
     */
    public static DataDef create(short dataDefId, short type)
    {
        if (type != OMMTypes.ELEMENT_LIST_DEF && type != OMMTypes.FIELD_LIST_DEF)
            throw new DictionaryException(
                DictionaryKeys.INVALID_DATA_DEF_TYPE.format(OMMTypes.toString(type)));
        return new RwfDataDefImpl(dataDefId, type);
    }

    /**
     * Constructor is protected to enforce creation via create().
     */
    protected DataDef()
    { ; }

    /** Returns the id of this definition. */
    public abstract short getDataDefId();

    /** Returns ELEMENT_LIST_DEF or FIELD_LIST_DEF. */
    public abstract short getType();

    /** Returns the number of entry definitions. */
    public abstract int getCount();

    /**
     * Returns an iterator over the entry definitions in the order they were added: FieldEntryDef
     * for a field list definition, ElementEntryDef for an element list definition.
     */
    public abstract Iterator<?> iterator();

    /**
     * Adds a field entry definition to a field list definition.
     *
     * @throws DictionaryException - if this is an element list definition
     */
    public abstract void addDef(short fieldId, short dataType);

    /**
     * Adds an element entry definition to an element list definition.
     *
     * @throws DictionaryException - if this is a field list definition
     */
    public abstract void addDef(String name, short dataType);
}
