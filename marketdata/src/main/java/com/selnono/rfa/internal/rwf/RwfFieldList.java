package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.omm.OMMEntryPredicate;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMFieldEntry;
import com.selnono.rfa.omm.OMMFieldList;

import java.util.Iterator;

/**
 * A class that conforms to the OMMFieldList interface.
 * An OMMFieldList is a collection of field entries.
 */
class RwfFieldList extends RwfDataFormatImpl implements OMMFieldList {

    int                        _flags;
    short                      _dictionaryId;
    short                      _listNumber;
    short                      _dataDefId;
    RwfTypedBuffer             _definedEntriesBuffer = new RwfTypedBuffer();
    int                        _standardCount;
    RwfTypedBuffer             _standardEntriesBuffer = new RwfTypedBuffer();
    RwfFieldListDef            _dataDef;
    RwfFieldListIterator       _iterator;  // single iterator, reused on each iterator() call

	public RwfFieldList(OMMPoolInt pool) {
		super(pool);
	}

    /**
     * Get the type of this OMMFieldList 
     * @return short
     */
	@Override
    public short getType()
    {
        return 132;
    }

    /**
     * Get the content flags of this OMMFieldList 
     * @return int a bitwise OR of the flags that indicate the content of this OMMFieldList
     */
    public int getFlags()
    {
        return _flags;
    }

    /**
     * Clear this OMMFieldList. 
     */
    @Override
    public void clear()
    {
        if (null != _dataDef)
		{
            // The definition is cleared in place and the reference is kept, so getFieldListDef
            // keeps returning this object after clear().
            _dataDef.clear();
		}
        _flags = 0;
        _dictionaryId = 0;
        _listNumber = 0;
        _dataDefId = 0;
        _definedEntriesBuffer.clear();
        _standardCount = 0;
        _standardEntriesBuffer.clear();
        if (_iterator != null) {
            // The shared iterator drops its definition and definition iterator. The next
            // iterator() call then resolves them again from the refilled list.
            _iterator.deactivate();
        }
        super.clear();
    }

    /**
     * Find the OMMFieldEntry in the collection fields with the given fieldId 
     * @return OMMFieldEntry the fieldEntry with the given fieldId. 
     * A null is returned if there is no OMMFieldEntry with the given fieldId.
     */
    @Override
    public OMMFieldEntry find(short fieldId) {
        
        // A decode that runs past the end of a buffer is reported as not found rather than thrown.
        try {
            OMMFieldEntry fe = null;
            if (_definedEntriesBuffer.length > 0) {
                // Defined entries
                for (Iterator<?> it = iterator(); it.hasNext(); ) { // linear search
                    fe = (OMMFieldEntry)it.next();
                    if (fe.getFieldId() == fieldId)
                        return fe;
                }
            } else if (_standardCount > 0) {
                return _standardEntriesBuffer.decoder.findFieldEntry(_standardEntriesBuffer, fieldId);
            }
            return null;
        } catch (OutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Creates an Iterator over the collection of fields.
     * @return Iterator collection of fields
     */
    @Override
    public Iterator iterator() {
        
        // Only one iterator exists per list. Each call rewinds and returns the same object, so
        // nested iterations over one list interfere with each other.
        if (_iterator == null) {
            _iterator = new RwfFieldListIterator(this);
        } else {
            _iterator.activate();
        }
        return _iterator;
    }
    
    /**
     * Get the id of the field list definition used by this data
     * @return short the dataDefId
     */
    public short getDataDefId() {
        return _dataDefId;
    }

    /**
     * Get the id that identifies the dictionary to use to decode this data
     * @return short the dictionary id
     */
    public short getDictId() {
        return _dictionaryId;
    }

    /**
     * Returns the list number.
     * @return short the list number.
     */
    public short getListNum() {
        return _listNumber;
    }

    /**
     * Returns the dataDef of the matching datadefId. If not found in the current container, it searches in the parent.
     * @param dataDefId
     * @return the DataDef or null if not found
     */
    public RwfListDef getFieldListDef(short dataDefId)
    {
    	// When this list carries its own definition, that definition is returned whatever
    	// dataDefId is asked for. Otherwise the lookup goes to the parent.
    	if (null != _dataDef)
		{
    		return _dataDef;
		}
    	return super.getFieldListDef(dataDefId);
    }
    
    /**
     * Get the number of field entries in the OMMFieldList.
     * @return int the number of field entries in this fieldList
     * @exception OMMException if this field list uses defined data, but no matching field list definition can be found.
     */
    public int getCount() {
        // Flag 2 marks defined data. The total is the definition's entry count plus the standard
        // entries, e.g. a definition of 5 fields and 3 standard entries gives 8.
        if (RwfUtil.isFlagSet(2, _flags)) {
        	RwfListDef def = getFieldListDef(_dataDefId);
        	if (null == def)
        		throw new OMMException(OMMKeys.DATA_DEF_ID_UNDEFINED.format(_dataDefId));
        	return def.getCount() + _standardCount;
        }
        return _standardCount;
    }
    
    /**
     * Returns the number of entries in the standard data portion.
     * @return int number of entries in the standard data portion.
     */
    public int getStandardCount()
    {
        return _standardCount;
    }

    /**
     * Encodes this fieldList with the given encoder.
     * @param encoder the encoder to use
     */
	public void encode(RwfEncoder encoder) {
		encoder.encodeDataFormat(this);
	}
 
	/**
	 * Returns true if and only if the constant defined in OMMFieldList is set.
	 * @param bit the bit position to check.
     * @return true if the bit is set, false if not set
     */
    public boolean has(int bit) {
        return RwfUtil.isFlagSet(_flags, bit);
    }

    /**
     * Creates an Iterator over the collection of fields.
     * @param predicate filters iteration over collection of fields.
     * @return Iterator over collection of fields
     */
    public Iterator iterator(OMMEntryPredicate predicate) {
        // The predicate iterator wraps the shared iterator, so it also rewinds any iteration in
        // progress.
        return new RwfPredicateIterator(this.iterator(),predicate);
    }

    @Override
    public RwfPoolableInt decodeTypedBuffer2MyFormat(RwfDecoder decoder,
            RwfTypedBuffer typedBuffer) throws OutOfBoundsException {
        return decoder.decodeFieldList(this, typedBuffer);
    }

}
