package com.selnono.io;

import java.nio.ByteBuffer;

/**
   An abstract class DataWriter implementation for byte arrays.
  */
public abstract class ArrayWriter implements DataWriter
{
    /** The internal storage for the writer. */
    byte[] _data;
    
    /** The negotized offset of this writer. */
    int _offset;
    /** The current position of the writer. */
    int _position;
    /** The beginning position of the writer. */
    int _begin;
    /** The current limit of the writer. */
    int _limit;
    
	/**
	 * Stays 127 until setAssociatedMetaInfo supplies a version.
	 */
	protected byte _majorVersion = 127;
    
	protected byte _minorVersion = 127;
    
    /**
     * Gets the begin of the writer's buffer.
     * The default is the beginning of the intern byte array.
     *
     * @return An integer, which represents the position.
     * @see #begin(int)
     */
    public int begin()
    {
        return _begin;
    }
    
    /**
     * Sets the beginning of the writer's buffer.
     * The default is the beginning of the intern byte array.
     *
     * @param begin An integer, which represents the position.
     * @see #begin()
     */
    public void begin(int begin)
    {
        _begin = begin;
    }
  
    /**
     * Gets the maximum number of values that the writer can hold.
     * @return An integer, which represents the capacity.
     */
    public int capacity()
    {
        return _data.length;
    }
    
    /** Clears the writer so that it can be used again for writing.
     * Afterwards <code>offset</code>, <code>position</code> and <code>begin</code>
     * are set to 0 and limit is set to the data length.
     */
    public void clear()
    {
        _offset = 0;
        _position = 0;
        _begin = 0;
        // A writer without data gets limit 0, so remaining() is 0 and any checkRemaining with a
        // positive count throws.
        _limit = _data != null ? _data.length : 0;
    }
    
    /**
     * Sets the <code>limit</code> to the current <code>position</code> and
     * then sets the <code>position</code> to the beginning of the buffer.
     */
    public void flip()
    {
        // Afterwards the range from position to limit is exactly what was written since begin;
        // begin 2 and position 9 leave 7 bytes.
        _limit = _position;
        _position = _begin;
    }
    
    /**
     * Returns a copy of the bytes starting at the current position and
     * ending at the limit of the buffer.
     *
     * @return The output stream as a NIO byte buffer.
     */
    public ByteBuffer getBuffer()
    {
        return ByteBuffer.wrap(getBytes());
    }

    /**
     * Return all bytes between the current position and the limit.
     * The method does not change the internal position and limit.
     *
     * @return The output stream as a byte array.
     */
    public byte[] getBytes()
    {
        // The result is a copy, so the caller may change it without touching _data.
        byte[] result = new byte[_limit - _position];
        java.lang.System.arraycopy(_data,_position, result, 0, _limit - _position);
        return result;
    }

    /**
     * Copies the bytes from the current position to the limit to
     * the result array, beginning at position.  Positions
     * are unchanged.
     * @param result The array, that will be the destination of these bytes.
     * It must be big enough to hold the copied bytes after position.
     * @param position The position within result
     * @return The number of bytes copied into result.
     * @see #getBuffer
     */
    public int getBytes(byte[] result, int position)
    {
        // The space check below runs before copying, so result is either filled completely or left
        // untouched.
        int length = _limit - _position;
        // throw exception if the array may not hold the necessary length
        if (result.length - position < length)
        {
            throw new IndexOutOfBoundsException();
        }
        java.lang.System.arraycopy(_data,_position,result,position,length);
        return length;
    }
    
    /**
     * Returns the underlying byte array of this writer.
     * <br/>
     * Do not modify or delete the returned data.
     *
     * @return A byte array.
     */
    public byte[] getData()
    {
        return _data;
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
     * Always returns false; this writer is writable.
     *
     * @return The writer's read-only status.
     */
    public boolean isReadOnly()
    {
        return false;
    }
    
    /**
     * Returns <code>true</code> if any bytes remain.
     *
     * @return A boolean, which indicates whether position is less than limit.
     */
    public boolean hasRemaining()
    {
        return hasRemaining(1);
    }
    
    /**
     * Returns <code>true</code> if the specified number of bytes remain.
     *
     * @param count   The number to test against.
     * @return A boolean, which indicates whether there is <code>count</code> bytes remaining.
     */
    public boolean hasRemaining(int count)
    {
        return remaining() >= count;
    }
    
    /**
     * Gets the limit of the writer.
     *
     * @return An integer, which represents the limit.
     */
    public int limit()
    {
        return _limit;
    }
    
    /**
     * Sets the limit of this writer.  New limit is the minimum of
     * specified limit and the length of the underlying byte array.
     * @param newLimit Set the limit of the writer to this value.
     */
    public void limit(int newLimit)
    {
        // Clamped to the array length, so a larger value can never let writes run past the end of
        // _data.
        _limit = Math.min(newLimit, _data.length);
    }
 
    /**
     * Gets the negotized offset of this byte array.
     * The default is 0.
     *
     * @return An integer, which represents the offset.
     */
    public int offset()
    {
        return _offset;
    }
    
    /**
     * Sets the negotized offset.
     * The default is 0.
     *
     * @param offset An integer, which represents the offset.
     */
    public void offset(int offset)
    {
        _offset = offset;
    }
    
    /**
     * Gets the position.
     *
     * @return An integer, which represents the position.
     */
    public int position()
    {
        return _position;
    }
    
    /**
     * Sets the current position.
     * The call sets the position to the begin if the parameter is less than begin.
     * The position is set to the current limit if the parameter is greater than the limit.
     * @param newPosition The new position.
     * @see #begin()
     * @see #begin(int)
     */
    public void position(int newPosition)
    {
        // Begin is applied first and limit second, so if begin exceeds limit the position ends at
        // the limit.
        if (newPosition < _begin)
            newPosition = _begin;
        
        if (newPosition > _limit)
            newPosition = _limit;
        
        _position = newPosition;
    }
    
    /**
     * Gets the number of bytes remaining.
     *
     * @return An integer, which represents the bytes remaining.
     */
    public int remaining()
    {
        return _limit - _position;
    }
    
    /**
     * Removes the data from the writer.  The behaviour of the writer
     * is not specified as long as it has not been initialized through
     * <code>setData</code> again.
     *
     * @return The stored data as byte array.
     */
    public byte[] removeData()
    {
        // The caller takes the array; afterwards capacity() and limit(int) throw
        // NullPointerException until setData is called again.
        byte[] result = _data;
        _data = null;
        return result;
    }
    
    /**
     * Rewinds this writer so that the <code>limit</code> stays unchanged,
     * but the <code>position</code> is set to the informal writer begin.
     */
    public void rewind()
    {
        _position = _begin;
    }
    
    /**
     * Sets the internal storage of this class and resets <code>limit</code>
     * to the data length.
     * <code>offset</code>, <code>position</code> and <code>begin</code> are set to the specified value.
     */
    public void setData(byte[] data, int offset)
    {
        _data = data;
        // clear() resets the state first, then offset, position and begin are overwritten; a null
        // array leaves the limit at 0.
        clear();
        _offset = offset;
        _position = offset;
        _begin = offset;
        _limit = data == null ? 0 : data.length;
    }
    
    /**
     * Not supported by this writer; does nothing.
     */
    public void setData(ByteBuffer data)
    {
       
    }
    
    /**
     * Not supported by this writer; does nothing.
     */
    public void resetFlip(int position, int limit)
    {
    }
    
    /**
     * Proceeds the writer position, so the next writeX positions are
     * <code>numBytes</code> later.
     * This method should be used with care.
     * An exception is thrown if there are not <code>numBytes</code> available.
     *
     * @param numBytes The number of bytes, to proceed with.
     */
    public void skipBytes(int numBytes)
    {
        // The check comes before the move, so on failure the position is unchanged.
        checkRemaining(numBytes);
        _position += numBytes;
    }
    
    /** 
     * Gets the number of used bytes. This method returns the
     * current <code>position</code> minus the marked offset.
     */
    public int used()
    {
        // Counts from the offset, not from begin; after setData(data, 4) and a position of 10,
        // used() is 6.
        return _position - _offset;
    }
    
    /**
     * Compares with limit minus position, so a zero or negative count always passes.
     */
    protected void checkRemaining(int remaining) throws IndexOutOfBoundsException
    {
        if (!hasRemaining(remaining))
            throw new IndexOutOfBoundsException();
    }
    @Override
    public int getDataWriterType() 
    {
    	return 1;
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
