/*
 * Holds major and minor version bytes; the private constructor prevents instances.
 */
package com.selnono.common;

public class RwfDataConstants
{
	private RwfDataConstants () 
	{
		
	}
	public static final byte MAJOR_VERSION_1 = 14;
	public static final byte MINOR_VERSION_1 = 1;
	public static final byte MINOR_VERSION_0 = 0;
	/**
	 * These defaults start at the version 1 values but are not final, so they can be reassigned.
	 */
	public static byte DEFAULT_MAJOR_VERSION = MAJOR_VERSION_1;
	public static byte DEFAULT_MINOR_VERSION = MINOR_VERSION_1;
	
	public static byte MAJOR_VERSION_2 = 20;
	public static byte MINOR_VERSION_2 = 0;
}
