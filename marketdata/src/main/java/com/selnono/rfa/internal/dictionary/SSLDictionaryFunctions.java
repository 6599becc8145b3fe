/*
 * Parses two binary dictionary formats into a FieldDictionaryImpl. processAppendixA reads field
 * definitions. processEnumtypeDef reads enumeration tables and sets each listed field's enum
 * index, so it only links fields already loaded. Both read big-endian values through a
 * DataInputStream and rethrow DictionaryException unchanged. Any other failure inside the try,
 * such as a truncated buffer raising EOFException, is wrapped in a parsing-failure
 * DictionaryException, and the streams are closed with close errors ignored. Both also add byte
 * totals (_nameLen, _longNameLen, _expTextLen) that toTibMsg writes out as FNAME_BYTES, LONG_BYTES
 * and NUM_ENUM_TEXT.
 */
package com.selnono.rfa.internal.dictionary;

import com.selnono.io.ByteRoutines;
import com.selnono.rfa.dictionary.DictionaryException;
import com.selnono.rfa.dictionary.EnumTable;
import com.selnono.rfa.dictionary.FidDef;
import com.selnono.rfa.dictionary.FieldDictionary;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;

public class SSLDictionaryFunctions
{
	private SSLDictionaryFunctions() { }
	
	// Load the field definitions from their binary Marketfeed (Appendix A) form
	
	public static void processAppendixA( FieldDictionary dictionary, byte[] input, boolean loadLongNames ) throws DictionaryException
	{
		// The cast sits outside the try, so a dictionary of another class fails with
		// ClassCastException rather than DictionaryException.
		FieldDictionaryImpl dict = (FieldDictionaryImpl) dictionary;
		
		ByteArrayInputStream byteStream = new ByteArrayInputStream( input, 0, input.length );
		DataInputStream dataStream = new DataInputStream( byteStream );
		try
		{
			byte dictVersion = dataStream.readByte();
			// Versions 11 and 12 are both accepted; they differ only in the width of the two
			// length fields read per definition.
			if( dictVersion != 11 && 
			   dictVersion != 12 )
			{
				throw new DictionaryException( DictionaryKeys.SSL_WRONG_APPENDIX_A_VERSION.format( 11, dictVersion ) );
			}
			
			dict._numFids = dataStream.readShort();
			FidDef[] defs = new FidDef[ dict._numFids ];
			
			for( int x=0; x < dict._numFids; x++ )
			{
				final FidDefImpl fidDef = new FidDefImpl();
				defs[x] = fidDef;
				fidDef._fieldId = dataStream.readShort();
				// Every id passes through updateMaxMin before the map capacity below is derived
				// from _maxFid and _minNegFid, so the whole range is known first.
				dict.updateMaxMin( fidDef.getFieldId() );
				fidDef._rippleName = ByteRoutines.readString( dataStream );
				if( dictVersion < 12 )
				{
					// Version 11 stores each length as one byte; the mask keeps it unsigned, so
					// 0xC8 becomes 200 rather than -56.
					fidDef._maxMfeedLength = (short) (dataStream.readByte() & 0xFF);
					fidDef._expandedLength = (short) (dataStream.readByte() & 0xFF);
				}
				else
				{
					fidDef._maxMfeedLength = dataStream.readShort();
					fidDef._expandedLength = dataStream.readShort();
				}
				fidDef._mfeedType = (short) dataStream.readByte();
				fidDef._name = ByteRoutines.readString( dataStream );
				
				// +1 accounts for the 0x00 char that terminates each name
				
				short len = (short)(fidDef.getName().length()+1);
				// Running total of name bytes including terminators, e.g. names "BID" and "ASK"
				// add 4 + 4 = 8.
				dict._nameLen += len;
				// When the flag is false no long name is read, so the buffer must not contain one
				// per entry or every later field is misaligned.
				if( loadLongNames )
				{
					fidDef._longName = ByteRoutines.readString( dataStream );
					len = (short)(fidDef.getLongName().length()+1);
					dict._longNameLen += len;
				}
				else
				{
					// Without long names, the long name is the same as the name.
					
					fidDef._longName = fidDef.getName();
				}
			}
			
			
			// Storage is created only after every definition has been read, so it is built once
			// the full id range is known.
			dict.createFidStorage();
			// Capacity is 1.5 times the id span, e.g. ids up to 100 and down to -3 give (1 + 100 +
			// 3) * 1.5 = 156.
			dict._defsByName = new HashMap<String,FidDef>( (int)((1+ dict._maxFid - dict._minNegFid) * 1.5) );
			for( int x=0; x < defs.length; x++ )
				dict.addFidDef( defs[x] );
			
			
			// Match up rippleFidName to rippleFid
			java.util.Iterator<FidDefImpl> it = (java.util.Iterator<FidDefImpl>) dict._defs.iterator();
			while( it.hasNext() )
			{
				FidDefImpl f = it.next();
				// The literal "NULL" marks a field with no ripple target; it becomes a null name
				// and ripple id 0.
				if( f._rippleName.equals( "NULL" ) )
				{
					f._rippleName = null;
					f._rippleFieldId = 0;
				}
				else
				{
					// Linear search by name over all definitions; when nothing matches, the ripple
					// id is left as it was. Each field scans the whole set, so cost grows with the
					// square of the field count.
					java.util.Iterator<FidDefImpl> it2 = (java.util.Iterator<FidDefImpl>) dict._defs.iterator();
					while( it2.hasNext() )
					{
						FidDefImpl f2 = it2.next();
						if( f._rippleName.equals(f2._name) )
						{
							f._rippleFieldId = f2._fieldId;
							break;
						}
					}
				}
			}	
		}
		catch( DictionaryException e )
		{ throw e; }
		catch( Exception e)
		{ throw new DictionaryException( DictionaryKeys.SSL_APPENDIX_A_PARSING_FAILURE.format(),e); }
		finally
		{ try{ dataStream.close(); byteStream.close(); } catch( Exception ignored ){} }
	}
	
	public static void processEnumtypeDef( FieldDictionary dictionary, byte[] input ) throws DictionaryException
	{
		FieldDictionaryImpl dict = (FieldDictionaryImpl) dictionary;
		
		ByteArrayInputStream byteStream = new ByteArrayInputStream( input, 0, input.length );
		DataInputStream dataStream = new DataInputStream( byteStream );
		try
		{
			short numValues;
			short firstFid;
			short strLengths;
			short strLength;
			byte dictVersion;
			byte[] tmpBytes = new byte[1000];
			EnumTableImpl table;
			
			
			dictVersion = dataStream.readByte();
			if( dictVersion != 10 )
			{
				throw new DictionaryException( DictionaryKeys.SSL_WRONG_ENUM_VERSION.format( 10, dictVersion ) );
			}
			
			dict._numEnumFids = dataStream.readShort();
			EnumTable[] enums = new EnumTable[ dict._numEnumFids ];
			// index counts fids consumed rather than tables, so the loop ends once the groups' fid
			// counts add up to _numEnumFids.
			for( int index = 0; index < dict._numEnumFids; )
			{
				table = new EnumTableImpl();
				int x=0;
				table._numFidsInGroup = dataStream.readShort(); // numbers of fids in a group
				table._fids = new short[ table._numFidsInGroup ];
				enums[dict._numEnumTables++] = table;
				for( index += table._numFidsInGroup, x=0; x<table._numFidsInGroup; x++ )
				{
					firstFid = dataStream.readShort();
					table._fids[x] = firstFid;
					java.util.Iterator<FidDefImpl> it = (java.util.Iterator<FidDefImpl>) dict._defs.iterator();
					while( it.hasNext() )
					{
						FidDefImpl f = it.next();
						if( f._fieldId == firstFid )
						{
							// The count was incremented when the table was stored, so this is the
							// table's 1-based number, matching the shifted array built at the end.
							f._enumIndex = (short) dict._numEnumTables; // set idx
							break;
						}
					}
				}
				
				numValues = dataStream.readShort();
				// Every text in a group has the same fixed width, strLengths bytes, read for each
				// value.
				strLengths = dataStream.readShort();

				table._enumValues = new int[numValues];
				table._expandedValues = new String[numValues];
				// Starting min at Short.MAX_VALUE and max at 0 lets the values read below narrow
				// them to the real range.
				table._minEnum = Short.MAX_VALUE;
				table._maxEnum = 0;
	
				for( x=0; x<numValues; x++)
				{
					int enumVal = dataStream.readUnsignedShort();
					table._enumValues[x] = enumVal;
					if ( enumVal < table._minEnum) table._minEnum = enumVal;
					if (enumVal > table._maxEnum) table._maxEnum = enumVal;
	
					// strLength begins as the fixed width and shrinks only for hash-enclosed hex
					// text of even length over 2. Widths over the 1000-byte buffer make readFully
					// throw, which surfaces as a parsing failure.
					strLength = strLengths;
					
					// Read string into byte buffer
					dataStream.readFully( tmpBytes, 0, strLengths );

					// Test for binary media type definitions enclosed by two hash(#) characters			
					if(tmpBytes[0] == '#' && tmpBytes[strLengths-1] == '#' && strLengths > 2 && strLengths%2 == 0 )
					{
						// Walk thru the characters between the hashes in pairs.
						// Upper case letters count from 10 (A=10), other
						// characters from '0'.
						for( int l=1; l<strLength-2; l++)
						{
							// Each character pair becomes one byte written back at the buffer
							// start, e.g. "#0A1F#" (width 6) gives 0*16+10 = 10 and 1*16+15 = 31,
							// then strLength (6-2)/2 = 2. The write index (l-1)/2 stays below l,
							// so no unread pair is overwritten.
							int high = (tmpBytes[l] >= 0x41 ? (tmpBytes[l] - 0x41 + 10):(tmpBytes[l] - 0x30)) *16;
							l++;
							int low = (tmpBytes[l] >= 0x41 ? (tmpBytes[l] - 0x41 + 10):(tmpBytes[l] - 0x30));
	
							tmpBytes[(l-1)/2] = (byte) (high + low);
						}
						
						// Reduce string length to correct size
						strLength = (short) ((strLength-2)/2);
					}
					
					// The String constructor with high byte 0 maps each byte to one char in
					// 0..255.
					table._expandedValues[x] = new String( tmpBytes, 0, 0, strLength);
					// The +1 counts the NUL that toTibMsg writes after each text.
					dict._expTextLen += ( strLength+1 );
				}
				// This adds the span of values, not their count: values 1, 3 and 7 add 7, one slot
				// per possible value in toTibMsg's ENUMS_VALS.
				dict._numEnumValues += (table._maxEnum - table._minEnum + 1);
				
			}
			
			// Make Enum tables go from 1-n
			dict._enumTables = new EnumTableImpl[dict._numEnumTables+1]; // add 1 to change zero based to 1 based
			// Slot 0 stays null so that table n sits at index n, as the _enumIndex values set
			// above expect.
			System.arraycopy( enums, 0, dict._enumTables, 1, dict._numEnumTables );
		}
		catch( DictionaryException e )
		{ throw e; }
		catch( Exception e)
		{ 
			throw new DictionaryException( DictionaryKeys.SSL_ENUM_PARSING_FAILURE.format(), e); }
		finally
		{
			try{ dataStream.close(); byteStream.close(); } catch( Exception ignored ) {}
		}
	}

}
