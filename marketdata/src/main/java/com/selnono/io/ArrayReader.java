package com.selnono.io;

import java.nio.ByteBuffer;

/**
 * An abstract {@link DataReader} implementation for byte arrays.
 */
public abstract class ArrayReader extends DataReaderImpl
{
    /** The internal storage for the reader. */
    public byte[] _data;
    /** The internal buffer for storing Strings (to avoid frequent reallocation). */
    protected byte[] _stringByteBuffer = null;
    
    int _position;
    int _mark;
    int _limit;
    
    /**
     * Stays 127 until setAssociatedMetaInfo supplies a version.
     */
    protected byte _majorVersion = 127;
    
    protected byte _minorVersion = 127;
    @Override
    public int getDataReaderType() 
    {
    	return 1;
    }
    /** Creates a new instance of ArrayReader. */
    public ArrayReader()
    {
    }
    
    /** Sets the data with a given limit.  Resets the position and mark.*/
    public void setData(byte[] data, int limit) throws OutOfBoundsException
    {
        // Fields are assigned before the length check, so after an OutOfBoundsException the reader
        // already refers to the new array and limit.
        _data = data;
        _limit = limit;
        _position = 0;
        _mark = 0;
        if (_limit > _data.length)
            throw new OutOfBoundsException(IOMessageKey.INSUFFICIENT_LENGTH.format(_data.length, _limit));
    }
    
    /** Sets the data with a given position and limit.  Resets the mark.*/
    public void setData(byte[] data, int position, int limit) throws OutOfBoundsException
    {
        _data = data;
        _limit = limit;
        _position = position;
        _mark = 0;
        // Only the limit is checked against the array; the position is taken as given.
        if (_limit > _data.length)
            throw new OutOfBoundsException(IOMessageKey.INSUFFICIENT_LENGTH.format(_data.length, _limit));
    }
    
    /** Sets the data.  Resets the position and mark. */
    public void setData(byte[] data) throws OutOfBoundsException
    {
        // data.length is read first, so a null array throws NullPointerException rather than
        // OutOfBoundsException.
        setData(data, data.length);
    }
    
    /**
     * Sets the data to be a subinterval of the supplied DataReader.
     */
    public void setData(DataReader reader, int size)
    {
        // Shares the other reader's array without copying and leaves the mark unchanged. The limit
        // is the other reader's position plus size, e.g. position 10 and size 5 give limit 15.
        _data = reader.getData();
        _position = reader.position();
        _limit = _position + size;
    }    
    
    /** Provides the limit of the reader. */
    public int limit()
    {
        return _limit;
    }
    
    /** Sets the limit of the reader. */
    public void limit(int limit)
    {
        _limit = limit;
    }
    
    /** Provides the position of the reader. */
    public int position()
    {
        return _position;
    }
    
    /**
     * Sets the current position.
     * @param pos        The position.
     *
     * @exception OutOfBoundsException position is greater than the limit
     */
    public void position(int pos) throws OutOfBoundsException
    {
        // A position equal to the limit is accepted and leaves zero bytes available.
        if (_limit < pos)
            throw new OutOfBoundsException(IOMessageKey.OUT_OF_RANGE.format(pos,_limit));
        else
            _position = pos;
    }
    
    /**
     * Rewinds the input stream.
     */
    public void rewind()
    {
        // The limit is kept, so everything from 0 to the limit becomes readable again.
        _position = 0;
        _mark = 0;
    }
    
    /** Gets the available number of bytes. */
    public int available()
    {
        return _limit - _position;
    }
    
    /** Gets the data. */
    public byte[] getData()
    {
        return _data;
    }
    
    /** Gets the data as a byte buffer. */
    public ByteBuffer getBuffer()
    {
        // Copies rather than wraps, so changes to the returned buffer do not reach _data; position
        // 4 and limit 10 give a 6-byte buffer.
        byte[] subData = new byte[_limit-_position];
        java.lang.System.arraycopy(_data,_position,subData,0,_limit-_position);
        return ByteBuffer.wrap(subData);
    }
        
    /**
     * Not supported by this reader; does nothing.
     */
    public void setData(ByteBuffer data)
    {
    }
    
    /**
     * Skips the following <code>numBytes</code> bytes.
     * The position is advanced without checking the limit.
     *
     * @param      numBytes   The number of bytes which shall be skipped.
     * @return     the number of bytes skipped.
     */
    public int skipBytes(int numBytes) throws OutOfBoundsException
    {
        // The position may pass the limit, after which available() is negative.
        _position += numBytes;
        return numBytes;
    }
    
    /**
     * Sets the mark to the current position.
     */
    public void mark()
    {
        _mark = _position;
    }
    
    /**
     * Resets the position, to the last position set with
     * <code>mark()</code> or to the beginning.
     */
    public void reset()
    {
        _position = _mark;
    }
    
    /** Ensures the internal buffer is of a sufficient length. */
    protected void ensureBuffer(int len)
    {
        // Reallocates only when too small, so the buffer kept from a longer string may be longer
        // than len.
        if ((_stringByteBuffer == null) || (_stringByteBuffer.length < len))
        {
            int buflen = len <= 256 ? 256 : len;
            _stringByteBuffer = new byte[len];
        }
    }

    public void copyTo(ArrayWriter writer, int offset, int length) throws OutOfBoundsException
    {
        // Copies from the absolute offset in _data, ignoring this reader's position and limit, and
        // leaves the position unchanged.
        writer.write(_data,offset,length);
    }
    
    public void copyTo(BufferWriter writer, int offset, int length) throws OutOfBoundsException
    {
        writer.write(_data,offset,length);
    }
	    
	public byte getMajorVersion()
	{
		return this._majorVersion;
	}
	    
	public byte getMinorVersion()
	{	
		return this._minorVersion;
	}
	
    /**
     * Sets the major and minor version of the associated meta information
     */
    public void setAssociatedMetaInfo(byte major, byte minor)
    {
    	_majorVersion = major;
    	_minorVersion = minor;
    }
}
