package com.selnono.io;

import java.nio.ByteBuffer;

/**
   An abstract class DataWriter implementation for ByteBuffers.
  */
public abstract class BufferWriter implements DataWriter
{
    /** The internal storage for the writer. */
    ByteBuffer _buffer;
    
    int _offset;
    
    int _begin;
	
	/**
	 * Stays 127 until setAssociatedMetaInfo supplies a version.
	 */
	protected byte _majorVersion = 127;
    
	protected byte _minorVersion = 127;
    
    /**
     * Gets the begin of the writer's buffer.
     * The default is 0.
     *
     * @return An integer, which represents the position.
     * @see #begin(int)
     */
    public int begin()
    {
        return _begin;
    }
    
    /**
     * Sets the begin of the writer's buffer.
     * The default is 0.
     *
     * @param begin An integer, which represents the position.
     * @see #begin()
     */
    public void begin(int begin)
    {
        _begin = begin;
    }
    
    /**
     * Gets the maximum number of bytes that the writer can hold.
     * @return An integer, which represents the capacity.  
     */
    public int capacity() 
    {
        return _buffer.capacity();
    }
    
    /** Clears this writer so that it can be used again for writing.
     * Afterwards <code>position</code>, <code>offset</code> and <code>begin</code>
     * are 0 and limit is set to capacity.
     */
    public void clear() 
    {
        // Resets position, limit and mark of the buffer; the stored bytes are not erased.
        _buffer.clear();
        _offset = 0;
        _begin = 0;
    }
 
    /**
     * Sets the <code>limit</code> to the current <code>position</code> and
     * then sets the <code>position</code> to the beginning of the buffer.
     */
    public void flip() 
    {
        // ByteBuffer.flip moves the position to 0, so it is then moved to begin; begin 3 and
        // position 10 leave 7 readable bytes.
        _buffer.flip();
        _buffer.position(_begin);
    }
    
    /**
     * Returns the underlying buffer.
     */
    public ByteBuffer getBuffer() 
    {
        return this._buffer;
    }
    
    /**
     * Return all bytes between the current position and the limit.
     * The position is advanced to the limit.
     */
    public byte[] getBytes() 
    {
        // Consumes the bytes: the position ends at the limit, so an immediate second call returns
        // an empty array.
        byte[] result = new byte[limit() - position()];
        _buffer.get(result);
        return result;
    }
    
    /**
     * Copies the bytes from the current position to the limit to 
     * the dest array, beginning at positionParam.  The position
     * is advanced to the limit.
     */
    public int getBytes(byte[] dest, int positionParam) 
    {
        // The space check runs before get, so dest is never partly written.
        int length = limit() - position();
        // throw exception if the array may not hold the necessary length
        if (dest.length - positionParam < length)
        {
            throw new IndexOutOfBoundsException();
        }
        _buffer.get(dest, positionParam, length);
        return length;
    }
    
    public byte[] getData()
    {
        // Flips first, so afterwards the limit is the old position and the position equals that
        // limit; calling again flips from begin and returns the same bytes.
        flip();
        return getBytes();
    }
  
    /**
     * Reset the position and limit to the specified values.
     */
    public void resetFlip(int newPosition, int newLimit)
    {
        // The position is set before the limit, so newPosition must not exceed the current limit
        // or ByteBuffer throws IllegalArgumentException. A newLimit below newPosition pulls the
        // position back to newLimit.
        position(newPosition);
        limit(newLimit);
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
     * Returns <code>true</code> if any bytes remain.
     */
    public boolean hasRemaining()
    {
        return hasRemaining(1);
    }
  
    /**
     * Returns whether <code>numBytes</code> remain.
     */
    public boolean hasRemaining(int numBytes)
    {
        return _buffer.remaining() >= numBytes;
    }
    
    /**
     * Returns whether the underlying buffer is read-only.
     */
    public boolean isReadOnly() 
    {
        return _buffer.isReadOnly();
    }
    
    public int limit() 
    {
        return _buffer.limit();
    }
    
    /**
     * Sets the limit of this writer.
     */
    public void limit(int limit) 
    {
        _buffer.limit(limit);
    }
 
    /** 
     * Gets the negotized offset of this byte array.
     * The default is 0.
     */
    public int offset()
    {
        return _offset;
    }
    
    public void offset(int offset)
    {
        _offset = offset;
    }

    public int position() 
    {
        return _buffer.position();
    }

    public void position(int newPosition) 
    {
        _buffer.position(newPosition);
    }
    
    /** Get the remaining bytes remaining for writing.
     */
    public int remaining() 
    {
        return _buffer.remaining();
    }

    /**
     * Returns the bytes between the current position and the limit,
     * then clears the buffer.
     */
    public byte[] removeData() 
    {
        // Returns the unread bytes, then clears position and limit; offset and begin are kept.
        byte[] data = getBytes();
        _buffer.clear();
        return data;
    }

    /*
     * Not supported by this writer; does nothing.
     */
    public void setData(byte[] data, int dataMark) 
    {
        // noop
    }
    
    /**
     * Rewinds this writer so that the <code>limit</code> stays unchanged, 
     * but the <code>position</code> is set to the informal writer begin.
     */
    public void rewind() 
    {
        // ByteBuffer.rewind also discards the mark before the position moves to begin.
        _buffer.rewind();
        _buffer.position(_begin);
    }
    
    /** 
     * Sets the buffer of this class and clears it.
     */
	public void setData(ByteBuffer buffer) 
	{
		_buffer = buffer;
		// clear() also resets offset and begin to 0.
		clear();
	}
	
	/**
     * Proceeds the writer position, so the next writeX positions are 
     * <code>count</code> later.  
     */
	public void skipBytes(int count) 
	{
        // There is no check here; ByteBuffer throws IllegalArgumentException if the new position
        // is negative or beyond the limit.
        int newPosition = _buffer.position() + count;
        _buffer.position(newPosition);
	}
	
	/**
	 * Gets the number of used bytes. This is the current position minus 
	 * the marked offset.
	 */
	public int used() 
	{
		// Measured from the offset, not from begin.
		return _buffer.position() - _offset;
	}
	
    public int getDataWriterType() 
    {
    	return 2;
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
