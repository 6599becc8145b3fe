package com.dortevan.rssl.transport;

/**
 * Bit values meant to be combined with bitwise OR. NO_FLAGS (0) means no bit is set.
 */
public class RsslWriteFlags
{
	/**
	 * No special handling
	 */
	public static final int NO_FLAGS 			= 0x00;
	/**
	 * During a compression enabled connection, used to skip
	 * compression on a given write because the buffer contains
	 * pre-compressed content.
	 */
	public static final int DO_NOT_COMPRESS = 0x01;
	/**
	 * For use with a buffer returned previously by getBuffer().
	 * Requests that the buffer be written right away
	 * to the socket, possibly by blocking.
	 */
	public static final int DIRECT_SOCKET_WRITE = 0x02;
}
