/*
 * Holds a list definition for element lists: its id, its entry count, the encoded definition bytes
 * and the bytes of its entry definitions. When _dataDef is set, entries are read through
 * RwfElementListDefFromDataDefIterator. Otherwise RwfElementListDefIterator decodes them from the
 * contents bytes. Each kind of iterator is created once and reset by activate on later calls.
 * setPool marks the object acquired or released, and clear resets the fields for reuse.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.internal.common.RfaConstants;
import com.selnono.rfa.omm.OMMEntryPredicate;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMPool;

import java.util.Iterator;

public class RwfElementListDef
    implements RwfListDef, RwfPoolableInt
{
	short _dataDefId;
	short _count;
	/**
	 * The encoded definition as a whole, returned by getBuffer.
	 */
	RwfTypedBuffer _elementListDefBuffer;
	/**
	 * Bytes of the entry definitions. The iterator decodes from its own copy, so this buffer is
	 * not consumed.
	 */
	RwfTypedBuffer _contentsBuffer;

	RwfElementListDefIterator _iterator;
	RwfElementListDefFromDataDefIterator _dataDefIterator;
	OMMPoolInt _pool;

	RwfDataDef _dataDef; // Non-null iff elementListDef is defined by dataDef (simple pattern).

    byte _majorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;
	byte _minorVersion = RfaConstants.DEFAULT_MINOR_VERSION;

    RwfElementListDef(OMMPoolInt pool) {
    	_pool = pool;
        _elementListDefBuffer = new RwfTypedBuffer();
        _contentsBuffer = new RwfTypedBuffer();
	}

    public OMMPool getPool()
    {
        return _pool;
    }

    /**
     * Acquire and release must alternate: passing a pool while one is held, or null while none is
     * held, throws.
     */
    public void setPool(OMMPoolInt pool)
    {
        if (_pool == null && pool == null)
            throw new OMMException(OMMKeys.ALREADY_RELEASED.format());
        else if (_pool != null && pool != null)
            throw new OMMException(OMMKeys.ALREADY_ACQUIRED.format());
        this._pool = pool;
    }

	public short getDataDefId()
	{
		return _dataDefId;
	}

	/**
	 * The contents iterator stops after this many entry definitions, whatever bytes remain in the
	 * contents buffer.
	 */
	public int getCount()
	{
		return _count;
	}

	public RwfTypedBuffer getBuffer()
	{
		return _elementListDefBuffer;
	}

	public RwfTypedBuffer getDataBuffer()
	{
		return _contentsBuffer;
	}

	Iterator dataDefIterator() {
		if (_dataDefIterator == null) {
			_dataDefIterator = new RwfElementListDefFromDataDefIterator(this);
			return _dataDefIterator;
		} else {
			_dataDefIterator.activate();
			return _dataDefIterator;
		}
	}

	/**
	 * A repeated call rewinds and returns the same iterator instance, so a caller still holding an
	 * earlier one sees it start over.
	 */
	public Iterator iterator()
	{
		if (_dataDef != null)	// If elementListDef is defined by dataDef.
			return dataDefIterator();

		if (_iterator == null)
		{
			_iterator = new RwfElementListDefIterator(this);
			return _iterator;
		}

		_iterator.activate();
		return _iterator;
	}

    public void clear()
    {
		// Reset members
        _dataDef = null;
        _dataDefId = 0;
    	_count = 0;
    	_elementListDefBuffer.clear();
    	_contentsBuffer.clear();

        // Deactivating the iterator lets the next iterator call reset it against the cleared
        // contents.
        if (_iterator != null)
            _iterator.deactivate();

        _majorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;
        _minorVersion = RfaConstants.DEFAULT_MINOR_VERSION;

    }

	public short getType()
	{
		return 264;
	}
	
	/**
	 * Wraps the shared iterator, so filtered and unfiltered iteration of this definition share
	 * position.
	 */
	public Iterator iterator(OMMEntryPredicate filter)
	{
		return new RwfPredicateIterator(iterator(), filter);
	}

	public byte getMajorVersion() {
		return _majorVersion;
	}

	public byte getMinorVersion() {
		return _minorVersion;
	}

	public void setAssociatedMetaInfo(byte majorVer, byte minorVer) {
		_majorVersion = majorVer;
		_minorVersion = minorVer;
	}

    public RwfPoolableInt decodeTypedBuffer2MyFormat(RwfDecoder decoder, RwfTypedBuffer tb) throws OutOfBoundsException
    {
    	return null;
    }

}
