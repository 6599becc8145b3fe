package com.dortevan.rssl.transport;

/**
 * Flags used to indicate what the status of the return means.
 * 
 *
 * @see RsslInProgInfo 
 */
public class RsslInProgFlags
{
	/**
	 * NONE means no bits set; CHNL_CHANGE is a single bit.
	 */
	public static final int NONE = 0;
	/**
	 * The channel changed during initialization.
	 */
	public static final int CHNL_CHANGE = 0x01;
}
