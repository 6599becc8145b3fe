package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.dictionary.FieldEntryDef;
import com.selnono.rfa.internal.common.RfaConstants;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMPool;

/**
 * Definition of a single field entry (field id and data type) in a field list definition.
 */
public class RwfFieldEntryDef implements RwfPoolableInt, FieldEntryDef {
    
    /**
     * Instances are pooled and reused. The iterators hand back one instance each and overwrite
     * these fields on every next(), so callers must copy any values they want to keep.
     */
    short   _fieldId;
    short   _dataType;
    OMMPoolInt      _pool;
    byte    _majorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;
    byte    _minorVersion = RfaConstants.DEFAULT_MINOR_VERSION;

    RwfFieldEntryDef(OMMPoolInt pool)
    {
        this._pool = pool;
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
        // Pool ownership toggles: a null pool means released and a non-null pool means acquired.
        // Releasing twice or acquiring twice throws instead of silently replacing the pool.
        if ((this._pool == null) && (pool == null))
            throw (new OMMException(OMMKeys.ALREADY_RELEASED.format()));

        if ((this._pool != null) && (pool != null))
            throw (new OMMException(OMMKeys.ALREADY_ACQUIRED.format()));

        this._pool = pool;
    }
    
    /**
     * Get the field id of this field entry definition
     * @return short the field id
     */
    public short getFieldId()
    {
        return _fieldId;
    }

    public short getType()
    {
        // Pool type code. The definition iterators acquire entry definitions with this same value,
        // 267.
        return 267;
    }

    /**
     * Get the data type of this field entry definition
     * @return short the data type
     */
    public short getDataType()
    {
        return _dataType;
    }

    /* (非 Javadoc)
     * @see com.selnono.rfa.internal.rwf.RwfPoolableInt#clear()
     */
    public void clear()
    {        
        this._fieldId = 0;
        this._dataType = 0;
        // Versions go back to the defaults, not zero, so a reused instance reports the same
        // versions as a new one.
        this._majorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;
        this._minorVersion = RfaConstants.DEFAULT_MINOR_VERSION;
    }

    /**
     * Set the data type of this field entry definition
     */
    public void setDataType(short dataType)
    {
        this._dataType = dataType;
    }

    /**
     * Set the field id of this field entry definition
     */
    public void setFieldId(short fieldId)
    {
        this._fieldId = fieldId;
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
