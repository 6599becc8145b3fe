/*
 * Describes one entry of an element list definition: its name, its data type code, and the major
 * and minor versions from associated metadata. The name is held as raw bytes and decoded lazily to
 * a String. The pool field serves as an ownership marker that setPool switches between acquired
 * and released. clear returns every field to its default so the object can be reused.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.dictionary.ElementEntryDef;
import com.selnono.rfa.internal.common.RfaConstants;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMPool;

public class RwfElementEntryDef
    implements RwfPoolableInt, ElementEntryDef
{
	String _nameStr;
	RwfTypedBuffer _nameBuffer;
	short _dataType;
	OMMPoolInt _pool;

   	byte _majorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;
	byte _minorVersion = RfaConstants.DEFAULT_MINOR_VERSION;

    RwfElementEntryDef(OMMPoolInt _pool)
    {
    	this._pool = _pool;
    	_nameBuffer = new RwfTypedBuffer();
    }

    public OMMPool getPool()
    {
        return _pool;
    }

    /**
     * Passing a pool while one is held throws ALREADY_ACQUIRED, and passing null while none is
     * held throws ALREADY_RELEASED, so acquire and release must alternate.
     */
    public void setPool(OMMPoolInt pool)
    {
        if (_pool == null && pool == null)
            throw new OMMException(OMMKeys.ALREADY_RELEASED.format());
        else if (_pool != null && pool != null)
            throw new OMMException(OMMKeys.ALREADY_ACQUIRED.format());
        this._pool = pool;
    }

	public String getName()
	{
		// Decodes the name bytes one byte per char and caches the String; setName replaces this
		// cache without touching the buffer.
		if (_nameStr == null)
			_nameStr = new String(_nameBuffer.getReferenceToByteArrayData(), 0, _nameBuffer.startPosition, _nameBuffer.length);
		return _nameStr;
	}

	public short getType()
	{
		return 265;
	}

	public short getDataType()
	{
		return _dataType;
	}

    public void clear()
    {
		// Reset members
    	_nameStr = null;
    	_nameBuffer.clear();
    	_dataType = 0;

    	// The versions go back to the RfaConstants defaults, not zero, so a reused definition
    	// reports the default versions until setAssociatedMetaInfo is called.
    	_majorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;
        _minorVersion = RfaConstants.DEFAULT_MINOR_VERSION;
  
    }

    public void setDataType(short val) {
		_dataType = val;
    }

	public void setName(String value) {
		_nameStr = value;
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
