package com.dortevan.rssl.transport;

/**
 * Return values from write.     
 * @see RsslChannel
 *
 */
public class RsslBytesWritten {

	/** Bytes actually written. */
	public int bytesWritten; 
	
	/** Number of uncompressed bytes that were written.
	 * */
	public int uncompressedBytesWritten; 
	
}
