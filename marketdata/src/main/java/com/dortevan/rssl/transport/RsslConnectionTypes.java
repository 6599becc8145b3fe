package com.dortevan.rssl.transport;

/**
 * Connection types for client and server handshaking
 * 
 *
 * @see RsslConnectOptions#connectionType
 */
public class RsslConnectionTypes
{
	/**
	 * INIT is -1, outside the 0x00 to 0x04 range of the types below.
	 */
	public static final int INIT = -1;
	
	/** Standard Socket connection type. */
	public static final int SOCKET = 0x00;

	/** SSL encrypted socket type. */
	public static final int ENCRYPTED = 0x01;

	/** Http connection type. */
	public static final int HTTP = 0x02;

	/** Defines a unidirectional shared memory transport. */
	public static final int UNIDIR_SHMEM = 0x03;

	/** RRCP connection type. */
	public static final int RRCP = 0x04;

}
