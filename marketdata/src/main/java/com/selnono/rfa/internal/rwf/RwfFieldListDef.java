package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.internal.common.RfaConstants;
import com.selnono.rfa.omm.OMMEntryPredicate;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMPool;

import java.util.Iterator;

/**
 * A RwfFieldListDef is the definition of fields in a fieldList
 */
public class RwfFieldListDef implements RwfListDef, RwfPoolableInt {
    
    short                         _dataDefId;
    short                         _count;
    RwfTypedBuffer                _fieldListDefBuffer;
    RwfTypedBuffer                _contentsBuffer;
    RwfFieldListDefIterator       _iterator;
    RwfFieldListDefFromDataDefIterator
                                  _dataDefIterator;
    OMMPoolInt                    _pool;
    RwfDataDef                    _dataDef;
    byte                          _majorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;
    byte                          _minorVersion = RfaConstants.DEFAULT_MINOR_VERSION;


    RwfFieldListDef(OMMPoolInt pool)
    {
        this._pool = pool;
        this._fieldListDefBuffer = new RwfTypedBuffer();
        this._contentsBuffer = new RwfTypedBuffer();
    }

    /* (非 Javadoc)
     * @see com.selnono.rfa.internal.rwf.RwfPoolableInt#getPool()
     */
    public OMMPool getPool()
    {
        return _pool;
    }

    /* (非 Javadoc)
     * @see com.selnono.rfa.internal.rwf.RwfPoolableInt#setPool(com.selnono.rfa.internal.rwf.OMMPoolInt)
     */
    public void setPool(OMMPoolInt pool)
    {
        // Same ownership rule as for entry definitions: only null-to-pool or pool-to-null
        // transitions are allowed.
        if ((this._pool == null) && (pool == null))
            throw (new OMMException(OMMKeys.ALREADY_RELEASED.format()));

        if ((this._pool != null) && (pool != null))
            throw (new OMMException(OMMKeys.ALREADY_ACQUIRED.format()));

        this._pool = pool;
    }
    
    /* (非 Javadoc)
     * @see com.selnono.rfa.internal.rwf.RwfPoolableInt#clear()
     */
    public void clear()
    {
        // Dropping _dataDef switches iterator() back to decoding _contentsBuffer.
        _dataDef = null;
        this._dataDefId = 0;
        this._count = 0;
        this._fieldListDefBuffer.clear();
        this._contentsBuffer.clear();
        // Only the buffer iterator is deactivated here. The data-def iterator keeps its state
        // until dataDefIterator() reactivates it.
        if (this._iterator != null)
            this._iterator.deactivate();
        // Versions return to the defaults, matching a freshly built definition.
        this._majorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;
        this._minorVersion = RfaConstants.DEFAULT_MINOR_VERSION;
    }
    
    /**
     * Returns the buffer for this fieldlist. The buffer contains the encoded data.
     * @return buffer for this fieldlist. 
     */
    public RwfTypedBuffer getBuffer()
    {
        return _fieldListDefBuffer;
    }

    /**
     * Returns the dataDefId of this fieldlistDef 
     */
    public short getDataDefId()
    {
        return _dataDefId;
    }

    /**
     * Returns the count of fieldEntryDefs in this fieldlistDef 
     */
    public int getCount()
    {
        return _count;
    }

    /**
     * Returns the buffer for the contents of this fieldlistDef. The buffer contains the encoded data.
     * @return RwfTypedBuffer the contents buffer
     */
    public RwfTypedBuffer getDataBuffer()
    {
        return _contentsBuffer;
    }
    
    Iterator dataDefIterator()
    {
        // One iterator per definition, created lazily and rewound on later calls. Its constructor
        // reads _pool and _dataDef from this object, so both must be set before the first call.
        if (_dataDefIterator == null) {
            _dataDefIterator = new RwfFieldListDefFromDataDefIterator(this);
        } else {
            _dataDefIterator._dataDef = _dataDef; // the definition may have been refilled since
            _dataDefIterator.activate();
        }
        return _dataDefIterator;
    }

    /**
     * Creates an Iterator over the collection of fieldDefEntries.
     * @return Iterator collection of fields
     */
    public Iterator iterator() {
        // A definition backed by an RwfDataDef yields entries from that object's arrays. Otherwise
        // the entries are decoded from the contents buffer.
        if (null != _dataDef )
        	return dataDefIterator();
        if (_iterator == null) {
            _iterator = new RwfFieldListDefIterator(this);
        } else {
            _iterator.activate();
        }
        return _iterator;
    }

    /**
     * Get the type of this RwfFieldListDef 
     * @return short
     */
    public short getType()
    {
        return 266;
    }

    /**
     * Creates an Iterator over the collection of fields.
     * @param predicate filters iteration over collection of fields.
     * @return Iterator over collection of fields
     */
    public Iterator iterator(OMMEntryPredicate predicate) {
        return new RwfPredicateIterator(this.iterator(),predicate);
    }

	public byte getMajorVersion() {
		return _majorVersion;
	}

	public byte getMinorVersion() {
		return _minorVersion;
	}

	public void setAssociatedMetaInfo(byte majorVersion, byte minorVersion) {
		this._majorVersion = majorVersion;
		this._minorVersion = minorVersion;
	}

    public RwfPoolableInt decodeTypedBuffer2MyFormat(RwfDecoder decoder,
            RwfTypedBuffer typedBuffer) throws OutOfBoundsException {
        return null;
    }
}
