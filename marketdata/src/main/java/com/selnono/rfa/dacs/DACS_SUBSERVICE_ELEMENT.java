/*
 * Pairs a subservice name with a one-character type code. The exchange, product and specialist
 * kinds use uppercase letters, their PCBE forms use the matching lowercase letters, and 'U' marks
 * unknown.
 */
package com.selnono.rfa.dacs;

/**
 * DACS SubService
 */

public class DACS_SUBSERVICE_ELEMENT 
{
	public static final char DACS_SUBTYPE_UNKNOWN = 'U';
	public static final char DACS_SUBTYPE_EXCHANGE = 'E';
	public static final char DACS_SUBTYPE_PRODUCT = 'P';
	public static final char DACS_SUBTYPE_SPECIALIST = 'S';
	public static final char DACS_SUBTYPE_PCBE_EXCHANGE = 'e';
	public static final char DACS_SUBTYPE_PCBE_PRODUCT = 'p';
	public static final char DACS_SUBTYPE_PCBE_SPECIALIST = 's';	

	private char m_subServiceType = DACS_SUBTYPE_UNKNOWN;
	private String m_subServiceName = null;
	
	/**
	 * Stores both arguments as given, replacing the 'U' default. The type char is not checked
	 * against the constants above.
	 */
	public DACS_SUBSERVICE_ELEMENT(String subServiceName, char subServiceType)
	{
		m_subServiceName = subServiceName;
		m_subServiceType = subServiceType;
	}
	
	public char getSubServiceType()
	{
		return m_subServiceType;
	}	
	
	public String getSubServiceName()
	{
		return m_subServiceName;
	}	
	
}
