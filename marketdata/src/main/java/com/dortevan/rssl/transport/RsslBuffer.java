package com.dortevan.rssl.transport;

import java.nio.ByteBuffer;

/**
 *A buffer a user can write data into for transport.
 *
 */
public class RsslBuffer {
	
    /** Position of the actual buffer */
    int position;
	
    /** Length of the actual buffer */
    int length;
    
    /** data (can be a raw buffer or a string only) */
    ByteBuffer data;
    
    public RsslBuffer()
    {
    }
    
    public RsslBuffer(ByteBuffer data, int length)
    {
        this.data = data;
        this.length = length;
    }
    
    public void setData(ByteBuffer data) {
        this.data = data;
    }
    
    public boolean isDataSet(){
    	return data != null;
    }

    public ByteBuffer getData() {
    	// A zero position returns the backing buffer itself. Otherwise the length bytes from
    	// position are copied into a fresh buffer, so writes to it do not reach this one.
    	if(position == 0){
    		return data;
    	} else {
    		return ByteBuffer.wrap(getDataBytes());		
    	}
    }
    
    /** Set length of the buffer.
	 * @param l RSSL buffer length
	 */
	public void setLength(int l) {
		this.length = l;
	}

	/** Get length of the buffer.
	 * @return RSSL buffer length
	 */
	public int getLength() {
        return length;
	}

    /** Set position of the buffer.
	 * @param l RSSL buffer position
	 */
	public void setPosition(int l) {
		this.position = l;
	}

	/** Get position of the buffer.
	 * @return RSSL buffer position
	 */
	public int getPosition() {
        return position;
	}
	
    /** Returns the string value.
	 * Note: Use of this method will generate a java heap object that
	 * might increase GC activity in the program.
	 * @return String
	 */
	public String getAsString(){		
        // Decodes with the platform default charset, as String(byte[]) does.
        return new String(getDataBytes());
	}
	
	/**
     * Setter for ByteBuffer.
     */
    public void setToString(String value){
    	// clear() sets position and length to 0; length is then set to the byte count of the new
    	// data.
    	clear();
        data = ByteBuffer.wrap(value.getBytes());
        length = data.limit();
    }
    
    /**	Puts a byte into the bytebuffer.
     * @param b
     */
    public void appendByte(byte b)
    {
    	// Writes at the ByteBuffer's own position, not at this object's position field; throws if
    	// data is null or full.
    	data.put(b);
    }

	/**	Puts a byte array into the bytebuffer.
     * @param b
     */
	public void appendBytes(byte b[])
	{
		data.put(b);
	}

    /**	Clears the bytebuffer. */
	public void clear()
    {
    	this.data = null;
    	this.length = 0;
    	this.position = 0;
    }
    
    /** Returns bytes from the bytebuffer. */
    public byte[] getDataBytes()
    {
    	// Copies bytes position through position+length-1 by absolute get, leaving the
    	// ByteBuffer's own position unchanged; e.g. position 2, length 3 copies indices 2, 3 and
    	// 4.
    	byte[] bytes = new byte[length];
    	
    	for(int i=0;i<length;i++) 
    	{
    		bytes[i] = data.get(i+position);
    	}
    	return bytes;
    }
    
    /** Returns a byte from the bytebuffer. */
    public byte getDataByte(int index)
    {
		return data.get(index);
    }
    
    /** Get the backing array holding this ByteBuffer's contents, or null if this is not allowed. */
    byte[] getBackingArray()
    {
    	byte[] backingBytes = null;
    	
    	if (data.hasArray())
    		backingBytes = data.array();
    	
    	return backingBytes;
    }
    
    /** Compares two bytebuffers. */
    public static int compareString(RsslBuffer str1, RsslBuffer str2)
    {
    	int ret = 0;

   	 	// Bytes past the shorter length count only when the first extra byte is non-zero, so "ab"
   	 	// and "ab" followed by a zero byte compare equal.
   	 	int minlen = ( str1.length < str2.length ) ? str1.length : str2.length;
    	
    	if ( str1.length > minlen )
    	{
    		if ( str1.data.get( minlen+str1.position ) != 0 )
    			return 1;
    	}
    	else if ( str2.length > minlen )
    	{
    		if ( str2.data.get( minlen+str2.position ) != 0 )
    			return -1;
    	}
    	
    	for( int i=0; i < minlen; i++ )
    	{
    		byte b1 = str1.data.get(i+str1.position);
    		byte b2 = str2.data.get(i+str2.position);
    		// Signed byte compare: values 0x80 and above sort before 0x00 to 0x7F.
    		if ( b1 != b2 )
    		{
    			ret = (b1 > b2) ? 1 : -1;
    			break;
    		}
    	}
    	
    	return ret;
    }

    /** Compares two bytebuffers as compareString does, but with ASCII letters folded to lower case. */
    public static int compareStringIgnoreCase(RsslBuffer str1, RsslBuffer str2)
    {
    	int ret = 0;
   	 	int minlen = ( str1.length < str2.length ) ? str1.length : str2.length;
    	
    	if ( str1.length > minlen )
    	{
    		if ( str1.data.get( minlen+str1.position ) != 0 )
    			return 1;
    	}
    	else if ( str2.length > minlen )
    	{
    		if ( str2.data.get( minlen+str2.position ) != 0 )
    			return -1;
    	}
    	
    	for( int i=0; i < minlen; i++ )
    	{
    		byte b1 = str1.data.get(i+str1.position);
    		byte b2 = str2.data.get(i+str2.position);
    		if ( b1 >= 'A' && b1 <= 'Z' )
    			b1 += 'a' - 'A';
    		if ( b2 >= 'A' && b2 <= 'Z' )
    			b2 += 'a' - 'A';
    		if ( b1 != b2 )
    		{
    			ret = (b1 > b2) ? 1 : -1;
    			break;
    		}
    	}
    	
    	return ret;
    }
 
}
