package com.dortevan.rssl.transport;

import java.nio.ByteBuffer;

/**
 *A buffer a user can write data into for transport.
 *@see RsslBuffer
 */
public class CacheBuffer 
{
	public long _upaBufferCPtr = 0L;
    /** Size of the actual buffer */
    public int _length;
    
    ByteBuffer _data;
    
    /**
     * Sets buffer and length together; the length is stored as given, not read from the
     * ByteBuffer.
     */
    void data(ByteBuffer data, int length)
    {
        this._data = data;
        this._length = length;
    }
    
    void bufferSize(int size)
    {
        this._length = size;
    }

    void clear()
    {
    	// A null data buffer is allowed; only the length is then reset.
    	if (_data != null)
    		_data.clear();
    	this._length = 0;
    }

	public ByteBuffer getData() {
		return _data;
	}
}
