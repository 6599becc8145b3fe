/*
 * Represents one named element of an element list. The name is held as raw bytes in _nameBuffer
 * and turned into a String on first request. The numeric getters read the payload returned by
 * getData and convert it through OMMNumeric. clear resets the name bytes and the cached string
 * before the base entry state.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMElementEntry;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMNumeric;

class RwfElementEntry
    extends RwfEntry
    implements OMMElementEntry
{
	/**
	 * Raw name bytes as decoded; getName reads the text starting at startPosition for length
	 * bytes.
	 */
	RwfTypedBuffer _nameBuffer = new RwfTypedBuffer();

	String _nameStr;
	
    public RwfElementEntry(OMMPoolInt pool)
    {
        super(pool);
        _entryBuffer = new RwfTypedBuffer();
        _entryPayloadBuffer = new RwfPrimitiveCacheTypedBuffer(pool);
    }

    public String getName() {
    	// The deprecated String constructor with high byte 0 maps each byte to one char, so the
    	// name is read one byte per character. The result is cached until clear.
    	if (_nameStr == null)
    		_nameStr = new String(_nameBuffer.getReferenceToByteArrayData(), 0, _nameBuffer.startPosition, _nameBuffer.length);
        return _nameStr;
    }

    public short getType() {
        return 258;
    }

    public void clear()
    {
    	_nameBuffer.clear();
    	_nameStr = null;

        super.clear();
    }
    
	/**
	 * Any payload that is not an OMMNumeric, including a null from getData, throws
	 * UNSUPPORTED_DATA_TYPE.
	 */
	public double getDouble()
	{
		OMMData data = getData();
		
		if (data instanceof OMMNumeric)
			return ((OMMNumeric) data).toDouble();
		else
			throw new OMMException(OMMKeys.UNSUPPORTED_DATA_TYPE.format());
	}

	public float getFloat()
	{
		OMMData data = getData();
		
		if (data instanceof OMMNumeric)
			return ((OMMNumeric) data).toFloat();
		else
			throw new OMMException(OMMKeys.UNSUPPORTED_DATA_TYPE.format());
	}

	/**
	 * Narrows the numeric long with a plain int cast, which keeps only the low 32 bits, so
	 * 4294967297 becomes 1.
	 */
	public int getInt()
	{
		OMMData data = getData();
		
		if (data instanceof OMMNumeric)
			return (int) ((OMMNumeric) data).toLong();
		else
			throw new OMMException(OMMKeys.UNSUPPORTED_DATA_TYPE.format());
	}

	public long getLong()
	{
		OMMData data = getData();
		
		if (data instanceof OMMNumeric)
			return ((OMMNumeric) data).toLong();
		else
			throw new OMMException(OMMKeys.UNSUPPORTED_DATA_TYPE.format());
	}

	/**
	 * Sets only the cached string and leaves _nameBuffer untouched, and clear discards the value.
	 */
	public void setName(String value) {
			_nameStr = value;

	}

    public boolean noDataAction()
    {
        return false;
    }

    public RwfPoolableInt decodeTypedBuffer2MyFormat(RwfDecoder decoder, RwfTypedBuffer tb) throws OutOfBoundsException
    {
    	return null;
    }

}
