package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.omm.OMMEntryPredicate;
import com.selnono.rfa.omm.OMMFilterEntry;
import com.selnono.rfa.omm.OMMFilterList;

import java.util.Iterator;

/**
 * A RwfFilterList is a collection of filterEntries.
 */
class RwfFilterList extends RwfDataFormatImpl implements OMMFilterList {

    int                   _flags;
    short                 _dataType;
    byte                  _totalCountHint;
    byte                  _count;
    RwfTypedBuffer        _entriesBuffer = new RwfTypedBuffer();
    RwfFilterListIterator _iterator; // single iterator, reused on each iterator() call

    public RwfFilterList(OMMPoolInt pool) {
        super(pool);
    }

    /**
     * Returns the number of entries in the collection
     */
    public int getCount() {
        return _count;
    }

    public short getType()
    {
        return 135;
    }

    /**
     * Get the content flags of this filterList
     * @return int a bitwise OR of the flags that indicate the content of this filterList.
     */
    public int getFlags()
    {
        return _flags;
    }

    /**
     * Clear this OMMFilterList. 
     */
    public void clear()
    {
        _flags = 0;
        _dataType = 0;
        _totalCountHint = 0;
        _count = 0;
        _entriesBuffer.clear();
        if (_iterator != null) {
            // The shared iterator is rewound against the emptied buffer before the base state is
            // cleared.
            _iterator.deactivate();
        }
        super.clear();
    }
    
    /**
     * Creates an Iterator over the collection of entries.
     * @return Iterator over collection of entries
     */
    public Iterator iterator() {
        // Only one iterator exists per list. Each call rewinds and returns the same object, so
        // nested iterations interfere.
        if (_iterator == null) {
            _iterator = new RwfFilterListIterator(this);
        } else {
            _iterator.activate();
        }
        return _iterator;
    }

    /**
     * Returns the data-type of the data that goes with this filterlist.
     * @return short the data-type
     */
    public short getDataType() {
        return _dataType;
    }

    /**
     * Returns the hint for the total number of filterEntries, if known.
     * @return int the totalCountHint
     */
    public int getTotalCountHint() {
        return _totalCountHint;
    }

    /**
     * Encodes this filterList with the given encoder.
     * @param encoder the encoder to use
     */
	public void encode(RwfEncoder encoder) {
		encoder.encodeDataFormat(this);
	}
 
	/**
	 * Returns true if and only if the constant defined in OMMFilterList is set.
	 * @param bit the bit position to check.
     * @return true if the bit is set, false if not set
     */
    public boolean has(int bit) {
        return RwfUtil.isFlagSet(_flags, bit);
    }

    /**
     * Find the OMMFilterEntry with the given filterId
     * @return OMMFilterEntry the filterEntry with the given filterId. 
     * A null is returned if there is no OMMFilterEntry with the given filterId.
     */
    public OMMFilterEntry find(int filterId) {
        try {
            RwfFilterEntry filterEntry = null;
            // The decoder is consulted only when _count is positive, so an empty list returns null
            // without decoding. The list's _dataType is passed so that entry payloads decode as
            // that type.
            if (_count > 0)
                filterEntry = _entriesBuffer.decoder.findFilterEntry(_entriesBuffer, filterId, _dataType);
            return filterEntry;
        } catch (OutOfBoundsException e) {
            // A truncated or overrun buffer is reported as not found.
            return null;
        }
    }

    /**
     * Creates an Iterator over the collection of filterentries.
     * @param predicate filters iteration over collection of filterentries.
     * @return Iterator over collection of filterentries
     */
    public Iterator iterator(OMMEntryPredicate predicate) {
        // The predicate iterator wraps the shared iterator, so it rewinds any iteration in
        // progress.
        return new RwfPredicateIterator(this.iterator(),predicate);
    }

    @Override
    public RwfPoolableInt decodeTypedBuffer2MyFormat(RwfDecoder decoder,
            RwfTypedBuffer typedBuffer) throws OutOfBoundsException {
        return decoder.decodeFilterList(this, typedBuffer);
    }

}
