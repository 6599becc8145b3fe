/*
 * Extends RsslBuffer with a long pointer field and a separate bufferSize value that the two
 * bufferSize methods set and read, apart from the inherited length.
 */
package com.dortevan.rssl.transport;

import java.nio.ByteBuffer;

public class RsslBufferInternal extends RsslBuffer {
    
    public long rsslBufferCPtr;
    public int bufferSize;
    
    public RsslBufferInternal(ByteBuffer data, int length)
    {
        super(data, length);
    }
    
    public void bufferSize(int size)
    {
        bufferSize = size;
    }
    
    public int bufferSize()
    {
        return bufferSize;
    }
}
