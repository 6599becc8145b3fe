package com.selnono.io;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * An abstract DataReader implementation for ByteBuffers.
 */
public abstract class BufferReader extends DataReaderImpl
{
    /** The internal storage for the reader. */
    ByteBuffer _buffer;
    /** The internal buffer for storing Strings (to avoid frequent reallocation). */
    protected byte[] _stringByteBuffer = null;
    
    /**
     * Stays 127 until setAssociatedMetaInfo supplies a version.
     */
    protected byte _majorVersion = 127;
    
    protected byte _minorVersion = 127;
    
    @Override
    public int getDataReaderType() {
    	return 2;
    }
    
    /** Creates a new instance of BufferReader. */
    public BufferReader()
    {
    }
    
    /** Gets the underlying Buffer. */
    public ByteBuffer getBuffer()
    {
        return this._buffer;
    }
    
    /** Sets the underlying Buffer. */
    public void setData(ByteBuffer buffer)
    {
        _buffer = buffer;
    }
    
    
    /** Gets the limit. */
    public int limit()
    {
        return _buffer.limit();
    }
    
    /** Sets the limit. */
    public void limit(int limit)
    {
        _buffer.limit(limit);
    }
    
    /** Gets the position. */
    public int position()
    {
        return _buffer.position();
    }
    
    /**
     * Sets the current position.
     * @param position the new position
     * @exception OutOfBoundsException if the parameter supplied exceeds tge current limit
     */
    public void position(int position) throws OutOfBoundsException
    {
        // A position above the limit throws OutOfBoundsException here. A negative position reaches
        // ByteBuffer, which throws IllegalArgumentException.
        if (_buffer.limit() < position)
        {
            throw new OutOfBoundsException(IOMessageKey.OUT_OF_RANGE.format(position, _buffer.limit()));
        }
        else
        {
            _buffer.position(position);
        }
    }
    
    /** Rewinds the position to 0 and discards the mark. */
    public void rewind()
    {
        _buffer.rewind();
    }
    
    /** Gets the number of available bytes. */
    public int available()
    {
        return _buffer.remaining();
    }
    
    /** Gets the data. */
    public byte[] getData()
    {
        // Unlike ArrayReader, this returns a copy of the remaining bytes and advances the position
        // to the limit.
        byte[] data = new byte[limit() - position()];
        _buffer.get(data);
        return data;
    }
    
    /**
     * Skips the following <code>numBytes</code> bytes.
     * If there are fewer than <code>numBytes</code> bytes
     * available, the position is moved to the limit.
     *
     * @param      numBytes   The number of bytes which shall be skipped.
     * @return     the number of bytes actually skipped.
     */
    public int skipBytes(int numBytes) throws OutOfBoundsException
    {
        int pos = _buffer.position();
        int limit = _buffer.limit();
        
        // Clamped, so the buffer never throws here; position 8, limit 10 and a skip of 5 move to
        // 10 and return 2.
        int min = Math.min(pos + numBytes, limit);
        
        _buffer.position(min);
        
        return min - pos;
    }
    
    /**
     * Sets the mark to the current position.
     */
    public void mark()
    {
        _buffer.mark();
    }

    /**
     * Resets the position, to the last position set with
     * <code>mark()</code>.
     */
    public void reset()
    {
        // ByteBuffer.reset throws InvalidMarkException when no mark is set, for example after
        // rewind.
        _buffer.reset();
    }

    /** Ensures the buffer is large enough.
     * @param len The length to ensure this field's buffer has.
     */
    protected void ensureBuffer(int len)
    {
        if ((_stringByteBuffer == null) || (_stringByteBuffer.length < len))
        {
            int buflen = len <= 256 ? 256 : len;
            _stringByteBuffer = new byte[len];
        }
    }
    
    public void copyTo(ArrayWriter writer, int offset, int length)
    {
        // Space is checked before any position moves, so a failed check leaves both reader and
        // writer unchanged.
        writer.checkRemaining(length);
        _buffer.position(offset);
        // The target index is the writer's position plus its offset, and this reader's position
        // ends at offset plus length.
        _buffer.get(writer._data,writer._position + writer._offset,length);
        writer._position += length;
    }
    
    public void copyTo(BufferWriter writer, int offset, int length)
    {
        // Checked first, so put() is never entered with too little space.
        if (!writer.hasRemaining(length))
            throw new BufferOverflowException();
        _buffer.position(offset);
        int limit = _buffer.limit();
        // The limit is narrowed so put() copies exactly length bytes, then the old limit is
        // restored; the position ends at offset plus length.
        _buffer.limit(offset + length);
        writer._buffer.put(_buffer);
        _buffer.limit(limit);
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
