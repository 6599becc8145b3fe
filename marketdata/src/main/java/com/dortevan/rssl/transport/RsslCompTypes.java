package com.dortevan.rssl.transport;

/**
 * Compression Types
 * 
 *
 * @see RsslConnectOptions#compressionType
 */
public class RsslCompTypes
{
	/** No compress. */
	public static final int NONE = 0x00;
	/** Zlib. */
	public static final int ZLIB = 0x01;
}
