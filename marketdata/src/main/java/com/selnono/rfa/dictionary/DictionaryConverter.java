package com.selnono.rfa.dictionary;

import com.selnono.rfa.internal.dictionary.SSLDictionaryFunctions;
import com.selnono.rfa.internal.dictionary.TibMsgDictionaryFunctions;
import com.selnono.tibmsg.TibException;

/**
 * DictionaryConverter is a utilities class that implements a set of utility
 * methods that convert RFA Java dictionary representations.
 *
 */
public final class DictionaryConverter {	 

	/**
	 * Initializes FieldDictionary data structures from Reuters :MFEEDs in 
	 * TIB dictionary format.
	 *
	 * @param RWFdict
	 * 			This is the dictionary that will be initialized.
	 * @throws TibException 
	 */
	static public void initializeFromTibMfeedDict( final FieldDictionary RWFdict) throws TibException
	{
		// Initialization holds the FieldDictionary class lock, the same lock the SSL loaders below
		// take, so no two loads into any dictionary run at once.
		synchronized(FieldDictionary.class){
		 TibMsgDictionaryFunctions.initializeFromTibMfeedDict( RWFdict );
		}
	}

	/**
	 * Converts RFA Field Dictionary to TIB MFEED Dictionary format.
	 * @param RWFdict  {@link FieldDictionary}
	 * @throws TibException
	 */
	static public void toTibMsgMfeedDict( final FieldDictionary RWFdict) throws TibException 
	{
		// Unlike the initialize methods, this conversion runs without taking the FieldDictionary
		// class lock.
		TibMsgDictionaryFunctions.toTibMsgMfeedDict( RWFdict );
	}

	
	/**
	 * Converts the dictionary to a TibMsg format by serializing it into a byte array.
	 * 
	 * @param fieldDictionary  {@link FieldDictionary} 
	 * @param withLongNames boolean - also writes the long names (LONG_BYTES and EFIDS)
	 * @return byte[] - Byte array buffer which contains the serialized data.
	 * @throws TibException TibException 
	 */
	static public byte[] toTibMsg( FieldDictionary fieldDictionary , boolean withLongNames ) throws TibException 
	{
		return TibMsgDictionaryFunctions.toTibMsg( fieldDictionary , withLongNames );
	}

	/**
	 * This method loads the definitions of enumerations from an SSL dictionary
	 * in enumtype.def format.
	 *
	 * @param rwfEnumDictionary the dictionary of enumerations to be loaded
	 * @param buffer the content of the SSL dictionary
	 *
	 * @throws DictionaryException	If required fields are missing or malformed.
	 */
	static public void initializeFromSSLEnums(FieldDictionary rwfEnumDictionary, byte[] buffer) throws DictionaryException {
		// Uses the same class-wide lock as the other loaders, so enum and field loads never
		// overlap.
		synchronized(FieldDictionary.class) {
			SSLDictionaryFunctions.processEnumtypeDef( rwfEnumDictionary, buffer );
		}
	}

	/**
	 * This method loads the definitions of fields from an SSL dictionary.
	 *
	 * @param dictionary  the dictionary of fields to be loaded
	 * @param buffer  the contents of the file appendixa.def
	 * @param loadLongNames  indicates a long name follows each field name in the buffer
	 *
	 * @throws DictionaryException	If required fields are missing or malformed.
	 */
	static public void initializeFromSSLFields(FieldDictionary dictionary, byte buffer[], boolean loadLongNames) throws DictionaryException {		
		synchronized(FieldDictionary.class){
			SSLDictionaryFunctions.processAppendixA( dictionary, buffer, loadLongNames );
		}
	}

	/**
	 * Only static methods are offered, so instances are never created.
	 */
	private DictionaryConverter() { }
}
