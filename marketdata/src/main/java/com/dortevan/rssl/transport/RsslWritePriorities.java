package com.dortevan.rssl.transport;

/**
 * A lower value means a higher priority: HIGH is 0 and LOW is 2.
 */
public class RsslWritePriorities
{
	/**
	 * Specifies highest priority level.
	 */
	public static final int HIGH	 	= 0x00;
	/**
	 * Specifies normal priority level.
	 */
	public static final int MEDIUM 		= 0x01;
	/**
	 * Specifies lowest priority level.
	 * */
	public static final int LOW 		= 0x02;

}
