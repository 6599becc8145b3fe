package com.dortevan.rssl.transport;

/**
 * Locking Types
 */
public class RsslLockingTypes
{
	// DO NOT CHANGE ORDER
	public static final int NONE = 0x00;
	/**
	 * The numbers do not follow lock scope: GLOBAL_AND_CHANNEL is 1, GLOBAL is 2.
	 */
	public static final int GLOBAL_AND_CHANNEL = 0x01;
	public static final int GLOBAL = 0x02;
}
