/*
 * Moves a field dictionary to and from TibMsg's process-wide Marketfeed dictionary.
 * initializeFromTibMfeedDict reads TibMsg's installed tables into a FieldDictionaryImpl, toTibMsg
 * packs a dictionary into a TibMsg byte buffer, and toTibMsgMfeedDict installs a dictionary by
 * removing the current one and unpacking converted bytes. Both directions share one layout:
 * positive ids are stored at their own index and negative ids above the positive range. Both also
 * describe each field with the same seven-short array and each enum table with an offset, minimum
 * and span triple.
 */
package com.selnono.rfa.internal.dictionary;

import com.selnono.rfa.dictionary.DictionaryConverter;
import com.selnono.rfa.dictionary.FidDef;
import com.selnono.rfa.dictionary.FieldDictionary;
import com.selnono.tibmsg.TibArray;
import com.selnono.tibmsg.TibException;
import com.selnono.tibmsg.TibField;
import com.selnono.tibmsg.TibMfeedDict;
import com.selnono.tibmsg.TibMfeedExtra;
import com.selnono.tibmsg.TibMsg;
import com.selnono.tibmsg.TibOpaque;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class TibMsgDictionaryFunctions
{
	private TibMsgDictionaryFunctions() { }
	
	public static void initializeFromTibMfeedDict( FieldDictionary dictionary ) throws TibException
	{
		FieldDictionaryImpl dict = (FieldDictionaryImpl) dictionary;
		
		TibMfeedDict[] mdict = TibMsg.GetMfeedDictionary();
		TibMfeedExtra[] extras = TibMsg.GetMfeedExtra();
		if( mdict == null || extras == null )
			return;
		TibMfeedDict t;
		
		int numFids = TibMsg.GetMfeedDictNumFids();
		int posFids = TibMsg.GetMfeedDictPosFids();
		
		List<FidDef> list = new ArrayList<FidDef>( mdict.length );
		FidDef fid;
		
		// Array positions run from 0 through numFids inclusive.
		for( int x=0; x <= numFids; x++ )
		{
			t = mdict[x];
			TibMfeedExtra extra = null;
			if( extras != null )
				extra = extras[x];
			
			if( t != null && extra == null )
			{
				throw new TibException( DictionaryKeys.TIB_MFEED_EXTRA_MISSING.format(),  
						1, "" );
			}
			
			if( t != null )
			{
				// adjust from array index to fid value
				int idx = x;
				// Positions above posFids hold negative ids, e.g. posFids 100 and position 103
				// give -3.
				if( idx > posFids ) 
					idx = posFids - x;
				
				fid = createMfeedFidDef( idx, t, extra, posFids );
				if( fid != null )
				{
					list.add( fid );
					dict.updateMaxMin( (short) idx );
				}
			}
		}	
		// All fields are added before ripple names are resolved, because a ripple id can point at
		// a field that comes later in the list.
		dict.addFids( list );
		
		// Fill in missing ripple names
		for( int r=0; r < list.size(); r++ )
		{
			final FidDefImpl f = (FidDefImpl) list.get( r );
			// Ripple id 0 means no ripple field; otherwise the target's name is copied.
			if( f._rippleFieldId != 0 )
				f._rippleName = dictionary.getFidDef( f._rippleFieldId ).getName();
		}		
		
		// Now do enums
		TibMsg output = new TibMsg();
		// TibMsg's installed dictionary is packed again so its enum data can be read in the layout
		// toTibMsg writes.
		TibMsg.PackMfeedDictionary2( output );
		TibMsg fids = (TibMsg) output.Get( "FIDS" ).Data();
		TibField field = new TibField();
		// count all the enumerated fids
	
		int enumCount=0;
		// Walks every FIDS entry with First/Next until status is 11. Each vec follows
		// createInfoArray's layout: [0] id, [2] enum index, [4] hint, where 261 marks an
		// enumerated field.
		field.First( fids );
		while( field.status != 11 )
		{
			short vec[] = (short[])(((TibArray) field.Data()).contents);
			switch( vec[4] )
			{
				case 261:
					enumCount++;
					// The mask reads the stored id as unsigned before the same negative mapping as
					// above.
					int idx = vec[0] & 0xFFFF;
					if(idx > posFids) idx = posFids - idx;
					((FidDefImpl)dictionary.getFidDef( (short) idx  ))._enumIndex = vec[2];
			}
			
			field.Next();
		}
		dict._numEnumFids += enumCount;
		
		int nEnums = output.Get( "NUM_ENUMS" ).IntData();
		int nTotalEnumValues = output.Get( "NUM_ENUM_VALS" ).IntData();
		byte[] enumTexts = ( (TibOpaque) output.Get( "ENUMS_TEXT" ).Data() ).contents;
		
		TibMsg enums = (TibMsg) output.Get( "ENUMS" ).Data();
		
		int[] indexes = (int[] )((( (TibArray) output.Get( "ENUMS_VALS" ).Data()).contents )); 
		
		// Tables are 1-based; slot 0 is left empty.
		dict._enumTables = new EnumTableImpl[nEnums+1];		
		TibField e = new TibField();
		e.First( enums );
		int enumTextIndex=0, enumValuesCount=0;
		
		// outer loop walks thru each of the fields defining enums, terminates after nEnums tables or at the end of the fields
		for(int i=1; i<= nEnums && e.status != 11; i++)
		{
			EnumTableImpl etable = new EnumTableImpl();
			int[] groupRef = (int[] )(( (TibArray) e.Data()).contents);
			// groupRef is encodeEnums' triple [first ENUMS_VALS slot, minimum, span], e.g. [5, 2,
			// 4] gives min 2, max 5 and slots 5 to 8.
			etable._minEnum = (short) groupRef[1];
			etable._maxEnum = (short)(groupRef[2]-1) + etable._minEnum;
			// inner loop walks through the individual enum values in a field
			int startValue = groupRef[0];
			int endValue = groupRef[0] + groupRef[2] - 1;
			for( int vi=0; vi <= (endValue - startValue); vi++ )
			{
				// enumValuesCount runs across all tables, so each group's slots must follow the
				// previous group's, as encodeEnums lays them out. A slot of -1 means that value
				// has no text.
				int offset = indexes[ enumValuesCount++ ];
				if( offset == -1 ) 
					continue;

				// Texts must be packed back to back in slot order; a gap or reordering aborts with
				// an unchecked RuntimeException rather than TibException.
				if( offset != enumTextIndex )
					throw new RuntimeException(); // texts must follow each other

				int val = vi + etable._minEnum; // the enum value at this position
				// get the value
				EnumTableImpl.addTmpEnumValues( etable, val );
				// get the text
				while( enumTexts[ enumTextIndex++ ] != 0) 
					continue;
				// E.g. offset 10 with "UP" then NUL: the scan leaves enumTextIndex at 13, so the
				// length is 13 - 10 - 1 = 2.
				String exp = new String( enumTexts, 0, offset, (enumTextIndex - offset -1) );
				EnumTableImpl.addTmpExpandedValues( etable, exp );

				// count it
				etable._numEnumsInGroup++;
			}
						
			etable._fids = new short[0];
			etable._numFidsInGroup=0;
			// Collects the fields whose enum index is this table, positives ascending and then
			// negatives from -1 down. The whole id range is scanned once per table.
			for( int idx=0; idx <= dict._maxFid; idx++ )
			{
				fid = dict.getFidDef( (short) idx );
				if( fid != null && fid.getEnumIndex() == i )					
					EnumTableImpl.addTmpFid( etable, fid.getFieldId() );
			}
			
			for( int idx=-1; idx >= dict._minNegFid; idx-- )
			{
				fid = dict.getFidDef( (short) idx );
				if( fid != null && fid.getEnumIndex() == i )					
					EnumTableImpl.addTmpFid( etable, fid.getFieldId() );
			}
			
			etable.loadFromTmp();
			dict._enumTables[i] = etable;
			
			e.Next();
		}
		
		dict._numEnumValues += nTotalEnumValues;
	}
		
	/**
	 * Hints are tested first, so hints 258 to 261 decide the type whatever ftype says. Otherwise
	 * ftype 2 is alphanumeric, 5 or 6 integer, and 7 integer or price. For 7, isInteger 2 means
	 * integer and 1 means price; any other value gives price only when stringSize is 17. All
	 * remaining ftypes are binary. These cases invert toTibHint and toTibType.
	 */
	private static FidDef createMfeedFidDef( final int idx, TibMfeedDict t, TibMfeedExtra extra, int posFids )
	{
		FidDefImpl fid = new FidDefImpl();
		fid._fieldId = (short) idx;
		fid._name = t.fname;
		fid._maxMfeedLength = (short) extra.stringSize;
		fid._longName = extra.longFname;

		// Ripple ids above posFids are negative, mapped like array positions.
		if( t.rippleInd > posFids )
			fid._rippleFieldId = ((short) (posFids - t.rippleInd));
		else
			fid._rippleFieldId = ((short) t.rippleInd);
		fid._rippleName = null;
		if( t.fhint == 258 )
			fid._mfeedType = FidDef.MfeedType.DATE;
		else if( t.fhint == 259 )
		{
			fid._mfeedType = FidDef.MfeedType.TIME;
		}
		else if( t.fhint == 260 )
			fid._mfeedType = FidDef.MfeedType.TIME_SECONDS;
		else if( t.fhint == 261 )
			fid._mfeedType = FidDef.MfeedType.ENUMERATED;
		else if( t.ftype == 2 )
			fid._mfeedType = FidDef.MfeedType.ALPHANUMERIC;
		else if( t.ftype == 6 || t.ftype == 5 )
			fid._mfeedType = FidDef.MfeedType.INTEGER;
		else if( t.ftype == 7 )
		{
			if( extra.isInteger == 2 )
				fid._mfeedType = FidDef.MfeedType.INTEGER;
			else if( extra.isInteger == 1 )					
				fid._mfeedType = FidDef.MfeedType.PRICE;
			else if( extra.stringSize == 17 )
				fid._mfeedType = FidDef.MfeedType.PRICE;
			else
				fid._mfeedType = FidDef.MfeedType.INTEGER;
		}
		else            
			fid._mfeedType = FidDef.MfeedType.BINARY;

		// ENUMERATED also takes its lengths from the extra info
		if( fid._mfeedType == FidDef.MfeedType.ENUMERATED )
		{
			// Only enumerated fields take an expanded length here; other types keep the default.
			fid._maxMfeedLength = (short)extra.stringSize;
			fid._expandedLength = (short) extra.expandedSize;
		}
		
		return fid;
	}

	public static void toTibMsgMfeedDict( FieldDictionary dictionary ) throws TibException
	{
		// Any installed dictionary is removed before the converted bytes are unpacked and
		// installed in its place.
		if( TibMsg.GetMfeedDictionary() != null )
			TibMsg.RemoveMfeedDictionary();
		
		byte[] data = DictionaryConverter.toTibMsg( dictionary, true );
		TibMsg msg = new TibMsg();
		msg.UnPack( data );
		TibMsg.UnPackMfeedDictionary2( msg );
	}

	
	// Convert a dictionary into a TibMsg format which can then be serialized 
	// to a buffer which can be transmitted.  The result can be unpacked by
	// TibMsg into MarketFeed compatible dictionaries.

	public static byte[] toTibMsg( FieldDictionary dictionary, boolean withLongNames) throws TibException
	{		
		FieldDictionaryImpl dict = (FieldDictionaryImpl) dictionary;
		
		TibMsg msg = new TibMsg();
		// FNAME_BYTES is the summed name bytes plus one. NUM_FIDS is the id span, e.g. ids up to
		// 100 and down to -3 give 104. POS_FIDS is the highest id.
		msg.Append( "FNAME_BYTES", 4, dict._nameLen + 1, true );
		msg.Append( "NUM_FIDS", 2, (dict._maxFid - dict._minNegFid + 1), true );
		msg.Append( "POS_FIDS", 2, dict._maxFid , true );
		msg.Append( "FIDS", new TibMsg() );
		
		
		// Write the positive fields in array position order first,
		// followed by the negative fields from -1 downwards.
		
		msg.Activate( "FIDS" );
		// Positives go first, then negatives from -1 down, giving the position layout
		// initializeFromTibMfeedDict maps back to ids.
		for( int x=0; x <= dict._maxFid; x++ )
		{
			FidDef def = dict.getFidDef( (short) x );
			if( def != null )
				encodeFid( dict, msg, def );
		}
		
		for( int x=-1; x >= dict._minNegFid; x-- )
		{
			FidDef def = dict.getFidDef( (short) x );
			if( def != null )
				encodeFid( dict, msg, def );
		}
		msg.Activate( null );
		
		// Number of total enums is 1 based.
		msg.Append( "NUM_ENUMS", 4, dict._numEnumTables + 1, true );
		msg.Append( "NUM_ENUM_VALS", 4, dict._numEnumValues, true );
		msg.Append( "NUM_ENUM_TEXT", 4, dict._expTextLen, true );	
		
		// Encode enum text
		ByteArrayOutputStream baos = new ByteArrayOutputStream( dict._expTextLen);
		final byte seperator[] = new byte[1];
		seperator[0] = 0;
		// Each text is written as ISO-8859-1 bytes plus a NUL, table by table in index order. An
		// encoding failure is reported as TibException.
		for( int i=1; i< dict._enumTables.length; i++ )
		{
			EnumTableImpl etable = dict._enumTables[i];
			if( etable == null )
				continue;
			for( int x=0; x< etable._expandedValues.length; x++ )
			{
				try
				{
					baos.write( etable._expandedValues[x].getBytes( "ISO-8859-1" ) );
					baos.write( seperator );
				}
				catch( IOException e )
				{ 
					throw new TibException( DictionaryKeys.INVALID_ARG.format(), 1, DictionaryKeys.ENCODE_ENUM_FAIL.format() );
				}
			}
		}
		msg.Append( "ENUMS_TEXT", baos.toByteArray() );
		
		
		// Encode enum index and lengths
		msg.Append( "ENUMS", new TibMsg() );
		msg.Activate( "ENUMS" );
		int[] values = new int[3];
		int enumStart=0;
		// enumStart accumulates spans, so each triple's first slot follows the previous table's.
		for( int i=1; i< dict._enumTables.length; i++ )
		{
			EnumTableImpl etable = dict._enumTables[i];
			if( etable == null )
				continue;
			enumStart = encodeEnums( msg, values, enumStart, etable );
		}
		msg.Activate( null );
		
		// Encode expanded value indexes	
		int[] indexes = new int[dict._numEnumValues];
		for( int x=0; x < indexes.length; x++ )
			indexes[x] = -1;
		int offset = 0;
		int enumOffset = 0;
		for( int i=0; i< dict._enumTables.length; i++ )
		{
			EnumTableImpl etable = dict._enumTables[i];
			if( etable == null )
				continue;
			for( int x=0; x< etable._enumValues.length; x++ )
			{
				indexes[ enumOffset + etable._enumValues[x] - etable._minEnum] = offset;
				try
				{
					// The offset advances by the same bytes plus NUL written to ENUMS_TEXT, so
					// each slot points at the start of its text.
					offset += ( etable._expandedValues[x].getBytes( "ISO-8859-1" ).length + 1 );
				}
				catch( UnsupportedEncodingException e )
				{
					// do nothing
				}
			}
			enumOffset += (etable._maxEnum - etable._minEnum + 1);
		}
		
		msg.Append( "ENUMS_VALS", indexes );
		
		if( withLongNames )
		{
			msg.Append( "LONG_BYTES", 4, dict._longNameLen + 1, true );
			msg.Append( "EFIDS", new TibMsg() );
			msg.Activate( "EFIDS" );
			
			// each entry: field id, max length, expanded length, type
			short[] efidInfo = new short[4];
			for( int x=0; x <= dict._maxFid; x++ )
			{
				FidDefImpl fid = (FidDefImpl) dict.getFidDef( (short) x );
				if( fid != null )
				{
					efidInfo[0] = fid._fieldId;
					efidInfo[1] = (short) fid._maxMfeedLength;
					// The expanded length falls back to the maximum length when it is 0; the last
					// entry is 2 for integer fields and 1 otherwise.
					efidInfo[2] = fid._expandedLength != 0? (short) fid._expandedLength : (short) fid._maxMfeedLength;
					efidInfo[3] = (fid._mfeedType == FidDef.MfeedType.INTEGER ? (short) 2 : (short) 1);
					TibArray tibarray = new TibArray( efidInfo );
					TibField tibfield = new TibField( fid._longName, tibarray );
					tibfield.SetUnsignedHint();
					msg.Append( tibfield );
				}
			}
			
			for( int x=-1; x >= dict._minNegFid; x-- )
			{
				FidDefImpl fid = (FidDefImpl) dict.getFidDef( (short) x );
				if( fid != null )
				{
					// Negative ids use the same maxFid minus id mapping as createInfoArray.
					efidInfo[0] = (short) (dict._maxFid - fid._fieldId);
					efidInfo[1] = (short) fid._maxMfeedLength;
					efidInfo[2] = fid._expandedLength != 0? (short) fid._expandedLength : (short) fid._maxMfeedLength;
					efidInfo[3] = (fid._mfeedType == FidDef.MfeedType.INTEGER ? (short) 2 : (short) 1);
					TibArray tibarray = new TibArray( efidInfo );
					TibField tibfield = new TibField( fid._longName, tibarray );
					tibfield.SetUnsignedHint();
					msg.Append( tibfield );
				}
			}
			msg.Activate( null );
		}
		
		
		// The buffer is sized exactly by PackSize before packing.
		byte data[] = new byte[msg.PackSize()];
		msg.Pack( data );
		
		return data;
	}
	
	
	/**
	 * Appends [offset, min, span] and returns offset plus span, e.g. offset 5 with min 2 and max 5
	 * writes [5, 2, 4] and returns 9.
	 */
	private static int encodeEnums( TibMsg msg, int[] values, int offset, EnumTableImpl etable ) throws TibException
	{
		values[0] = offset;
		values[1] = etable._minEnum;
		values[2] = etable._maxEnum - etable._minEnum + 1;

		offset += values[2];
		
		TibArray tibarray = new TibArray( values );
		TibField tibfield = new TibField( null, tibarray );
		tibfield.SetUnsignedHint();
		msg.Append( tibfield );
		return offset;
	}
	
	static private void encodeFid( FieldDictionaryImpl dict, TibMsg msg, FidDef fid ) throws TibException
	{
		TibArray tibarray = new TibArray( createInfoArray( fid, dict._maxFid ) );
		TibField tibfield = new TibField( fid.getName(), tibarray );
		tibfield.SetUnsignedHint();
		msg.Append( tibfield );
	}
	
	private static short[] createInfoArray( FidDef fid, int maxFid )
	{		
		short[] series = new short[7];
		series[0] = fid.getFieldId();
		// Negative ids move above the positive range, e.g. maxFid 100 and id -3 give 103.
		if( series[0] < 0 )
			series[0] = (short)(maxFid - series[0]);
		series[1] = fid.getRippleFieldId();
		// An enum index of -1, meaning not enumerated, is written as 0.
		series[2] = ( fid.getEnumIndex() != -1 ? fid.getEnumIndex() : 0 );
		series[3] = toTibLength( fid );
		series[4] = toTibHint( fid );
		series[5] = toTibType( fid );
		// The +1 counts the terminator, matching how _nameLen is summed.
		series[6] = (short)(fid.getName().length() + 1);
		return series;
	}
	
	private static short toTibHint( FidDef fidDef )
	{
		// Only time-with-seconds, date, time and enumerated fields get a nonzero hint;
		// createMfeedFidDef maps these hints back.
		switch( fidDef.getMfeedType() )
		{
			case FidDef.MfeedType.TIME_SECONDS:
				return 260;
			case FidDef.MfeedType.INTEGER:
				return 0;
			case FidDef.MfeedType.DATE:
				return 258;
			case FidDef.MfeedType.PRICE:
				return 0;
			case FidDef.MfeedType.ALPHANUMERIC:
				return 0;
			case FidDef.MfeedType.ENUMERATED:
				return 261;
			case FidDef.MfeedType.TIME:
				return 259;
			case FidDef.MfeedType.BINARY:
				return 0;
			default:
				return 0;
		}
	}
	
	private static short toTibLength( FidDef fidDef )
	{
		// Integers longer than 9 characters need 8 bytes, shorter ones 4. Prices use 8, and other
		// types their Marketfeed length.
		switch( fidDef.getMfeedType() )
		{
			case FidDef.MfeedType.INTEGER:
				if( fidDef.getMaxMfeedLengthAsInt() > 9 ) return 8; else return 4;
			case FidDef.MfeedType.PRICE:
				return 8;
			default:
				return (short)fidDef.getMaxMfeedLengthAsInt();
		}
	}
	
	private static short toTibType( FidDef fidDef )
	{
		// Text-like types map to 2. Integers map to 7 beyond 9 characters and to 5 otherwise,
		// prices to 7, and everything else to 3.
		switch( fidDef.getMfeedType() )
		{
			case FidDef.MfeedType.TIME_SECONDS:
			case FidDef.MfeedType.DATE:
			case FidDef.MfeedType.ALPHANUMERIC:
			case FidDef.MfeedType.ENUMERATED:
			case FidDef.MfeedType.TIME:
				return 2;
			case FidDef.MfeedType.INTEGER:
				if( fidDef.getMaxMfeedLengthAsInt() > 9 ) return 7; else return 5;
			case FidDef.MfeedType.PRICE:
				return 7;
			case FidDef.MfeedType.BINARY:
				return 3;
			default:
				return 3;
		}
	}
}
