/*
 * Defines the numeric type codes used to tag OMM data, split into ranges: primitives from 1,
 * defined types 64 to 127, data formats 128 to 255, entry types from 257, and further codes from
 * 264 up to 301. Several names share one value, as INT and INT64 do. The is-methods classify a
 * code by checking which range it falls in. toString turns a code back into a constant name by
 * reflection, using a field list built once by retrieveClassShortFields and kept for every later
 * call.
 */
package com.selnono.rfa.omm;

import java.lang.reflect.Field;

/**
 * Returns data types for {@link com.selnono.rfa.omm.OMMData} and {@link com.selnono.rfa.omm.OMMEntry}.
 * Includes base and defined data types.
 * 
 * <pre>
 * Example:
 * if (d.getType() == OMMTypes.INT)
 * 	OMMInt oint = d.getMappedObject(ommInt);
 * 	...
 * if (arr.getItemData().getType() == OMMTypes.UINT)
 * 	OMMUInt ouint = arr.getItemData().getUintValue 
 * 	...
 * </pre>
 *
 */
public class OMMTypes
{
	//-- constants not belonging to any category
	public static final short ANY = -1;

	//-- unknown data type
	public static final short UNKNOWN = 0;

	//-- primitive data types
	// Integer
	public static final short INT32 = 1;
	public static final short UINT32 = 2;
	/**
	 * INT and INT64 are both 3, and UINT and UINT64 are both 4, so toString returns whichever of
	 * the pair comes first in the array from getDeclaredFields, an order Java does not specify.
	 */
	public static final short INT = 3;
	public static final short INT64 = 3;
	public static final short UINT = 4;
	public static final short UINT64 = 4;

	// Floating Point	
	public static final short FLOAT = 5;
	public static final short DOUBLE = 6;
    public static final short REAL32 = 7;
    public static final short REAL = 8;
    public static final short REAL64 = 8;

	// Date and Time Types
	public static final short DATE = 9;
	public static final short TIME = 10;
	public static final short DATETIME = 11;
	public static final short QOS = 12;

	// Miscellaneous
	public static final short STATE = 13;
	public static final short ENUM = 14;
	public static final short ARRAY = 15;
	public static final short BUFFER = 16;

	// String Types
	public static final short ASCII_STRING = 17;
	public static final short UTF8_STRING = 18;
	public static final short RMTES_STRING = 19;

	// Maximum length-specified primitive data type (value: 0-63)
	public static final short MAX_LENSPEC_DATA = 63;
	
	//-- defined data types
	public static final short BASE_DEF_DATA = 64;

	// 64-75
	public static final short INT_1 = BASE_DEF_DATA;
    /**
     * Each suffixed alias equals the plain name above it, so INT32_1 and INT_1 are both 64.
     */
    public static final short INT32_1 = INT_1;	
	public static final short UINT_1	= INT_1 + 1;
    public static final short UINT32_1 = UINT_1;
	public static final short INT_2 = INT_1 + 2;
    public static final short INT32_2 = INT_2;
	public static final short UINT_2	= INT_1 + 3;
    public static final short UINT32_2 = UINT_2;
	public static final short INT_4 = INT_1 + 4;
    public static final short INT32_4 = INT_4;
	public static final short UINT_4 = INT_1 + 5;
    public static final short UINT32_4 = UINT_4;
	public static final short INT_8 = INT_1 + 6;
    public static final short INT64_8 = INT_8;
	public static final short UINT_8 = INT_1 + 7;
    public static final short UINT64_8 = UINT_8;
	public static final short FLOAT_4 = INT_1 + 8;
	public static final short DOUBLE_8 = INT_1 + 9;
    public static final short REAL_4RB = INT_1 + 10;
    public static final short REAL32_RB = REAL_4RB;
	public static final short REAL_8RB = INT_1 + 11;
    public static final short REAL64_RB = REAL_8RB;
    public static final short REAL_RB = REAL_8RB;
	/**
	 * 64 + 12 gives 76, and TIME_3 through TIME_8 continue at 77 to 84.
	 */
	public static final short DATE_4 = INT_1 + 12;

    // 77-84
	public static final short TIME_3 = INT_1 + 13;
	public static final short TIME_5 = INT_1 + 14;
	public static final short DATETIME_7 = INT_1 + 15;
	public static final short DATETIME_9 = INT_1 + 16;
	public static final short DATETIME_11 = INT_1 + 17;
	public static final short DATETIME_12 = INT_1 + 18;
	public static final short TIME_7 = INT_1 + 19;
	public static final short TIME_8 = INT_1 + 20;
	
	/**
	 * isDefinedType accepts 64 up to and including this 127, so the unnamed codes 85 to 126 still
	 * count as defined types.
	 */
	public static final short MAX_DEF_DATA = 127;
	
	//-- data formats
	public static final short BASE_FORMAT = 128;

	// 128-138
	public static final short NO_DATA = BASE_FORMAT;
	/**
	 * NO_DATA equals BASE_FORMAT (128); toString skips BASE_ names, so toString(128) returns
	 * "NO_DATA".
	 */
	public static final short NOT_PROVIDED = BASE_FORMAT + 1;
	public static final short OPAQUE_BUFFER	= BASE_FORMAT + 2;
	public static final short XML = BASE_FORMAT + 3;
    public static final short FIELD_LIST = BASE_FORMAT + 4;
    public static final short ELEMENT_LIST = BASE_FORMAT + 5;
	public static final short ANSI_PAGE = BASE_FORMAT + 6;
	public static final short FILTER_LIST = BASE_FORMAT + 7;
	public static final short VECTOR = BASE_FORMAT + 8;
	public static final short MAP = BASE_FORMAT + 9;
	public static final short SERIES = BASE_FORMAT + 10;
    
	public static final short MAX_RESERVED_DATA_TYPE = 224;
	/**
	 * isDataFormat uses 255 as its inclusive upper bound, so 224 and everything up to 255 count as
	 * formats.
	 */
	public static final short MAX_DATA_TYPE = 255;
	/**
	 * 256 has no name except BASE_ENTRY, which toString skips, so toString(256) returns "Unknown
	 * Type: 256".
	 */
	public static final short BASE_ENTRY = 256;
	
    //-- entry data types
	//-- should map to data formats of same names
	public static final short FIELD_ENTRY = BASE_ENTRY+1;
	public static final short ELEMENT_ENTRY	= FIELD_ENTRY+1;
	public static final short FILTER_ENTRY = FIELD_ENTRY+2;
	public static final short VECTOR_ENTRY = FIELD_ENTRY+3;
	public static final short SERIES_ENTRY = FIELD_ENTRY+4;
	public static final short MAP_ENTRY	= FIELD_ENTRY+5;
	public static final short ARRAY_ENTRY = FIELD_ENTRY+6;

	/**
	 * MAX_ENTRY is 263, the same as ARRAY_ENTRY, which is why BASE_OTHER_TYPES lands on 264.
	 */
	public static final short MAX_ENTRY = FIELD_ENTRY+6;
	
	//-- other data types
	public static final short BASE_OTHER_TYPES = MAX_ENTRY+1;//264
	
	public static final short ELEMENT_LIST_DEF	= BASE_OTHER_TYPES;
	public static final short ELEMENT_ENTRY_DEF	= BASE_OTHER_TYPES+1;
	public static final short FIELD_LIST_DEF = BASE_OTHER_TYPES+2;
	public static final short FIELD_ENTRY_DEF = BASE_OTHER_TYPES+3;
	public static final short ELEMENT_LIST_DEF_DB = BASE_OTHER_TYPES+4;
	public static final short FIELD_LIST_DEF_DB = BASE_OTHER_TYPES+5;
	public static final short MSG = BASE_OTHER_TYPES+6;
	public static final short ATTRIB_INFO = BASE_OTHER_TYPES+7;

	public static final short QOS_REQ = BASE_OTHER_TYPES+8;
	/**
	 * Equals QOS_REQ (272); because MAX_ names are skipped, toString(272) returns "QOS_REQ".
	 */
	public static final short MAX_OMM_TYPE = BASE_OTHER_TYPES+8;

	/**
	 * Like BASE_ENTRY, 273 carries only this skipped name, so toString reports it as unknown.
	 */
	public static final short BASE_OTHER_ENC_STATE = MAX_OMM_TYPE + 1;	//273

	public static final short ITEM_GROUP = BASE_OTHER_ENC_STATE + 1;	//274
	public static final short CONFLATION_INFO = BASE_OTHER_ENC_STATE + 2;	//275
	public static final short SEQ_NUM = BASE_OTHER_ENC_STATE + 3;	//276
	public static final short DATA = BASE_OTHER_ENC_STATE + 4;		//277
	public static final short DEFINED_DATA = BASE_OTHER_ENC_STATE + 5;		//278
	public static final short DATA_DEF = BASE_OTHER_ENC_STATE + 6;		//279
	public static final short DATA_DEFS	= BASE_OTHER_ENC_STATE + 7;		// 280
	public static final short SUMMARY_DATA = BASE_OTHER_ENC_STATE + 8;	// 281
	public static final short FIELD_ENTRIES = BASE_OTHER_ENC_STATE + 9;	// 282
	public static final short ELEMENT_ENTRIES = BASE_OTHER_ENC_STATE + 10;	// 283
	public static final short FILTER_ENTRIES = BASE_OTHER_ENC_STATE + 11;	// 284
	public static final short VECTOR_ENTRIES = BASE_OTHER_ENC_STATE + 12;	// 285
	public static final short SERIES_ENTRIES = BASE_OTHER_ENC_STATE + 13;	// 286
	public static final short MAP_ENTRIES = BASE_OTHER_ENC_STATE + 14;		// 287
	public static final short ARRAY_ENTRIES = BASE_OTHER_ENC_STATE + 15;	// 288
	public static final short EXTENDED_HEADER = BASE_OTHER_ENC_STATE + 16;	// 289
	public static final short PRIORITY = BASE_OTHER_ENC_STATE + 17;			// 290
	public static final short PERMISSION_DATA = BASE_OTHER_ENC_STATE + 18;	// 291
	public static final short MESSAGE_HEADER = BASE_OTHER_ENC_STATE + 19;	// 292
	public static final short TOTAL_COUNT_HINT = BASE_OTHER_ENC_STATE + 20;	// 293
	public static final short ELEMENT_ENTRY_DEFS = BASE_OTHER_ENC_STATE + 21;	// 294
	public static final short FIELD_ENTRY_DEFS = BASE_OTHER_ENC_STATE + 22;	// 295

	public static final short QOS_REQ_RANGE	= BASE_OTHER_ENC_STATE + 23;	// 296
	/**
	 * Shares 296 with QOS_REQ_RANGE, so toString returns only one of the two names.
	 */
	public static final short SECONDARY_SEQ_NUM = QOS_REQ_RANGE;
	
	public static final short PUBLISHER_INFO = BASE_OTHER_ENC_STATE + 24;	// 297
	public static final short PART_NUMBER = BASE_OTHER_ENC_STATE + 25;	// 298
	public static final short USER_RIGHTS = BASE_OTHER_ENC_STATE + 26;	// 299

	public static final short MAX_STATE_VALUE = BASE_OTHER_ENC_STATE + 28;	// 301
	
	/**
	 * Stays null until the first toString call fills it through retrieveClassShortFields.
	 */
	private static Field[] _dataTypeClassShortFields = null;
	
	/**
	 * The private constructor blocks instances, so the class is only used through its static
	 * members.
	 */
	private OMMTypes(){}

	public static String toString(short type)
	{
		// This runs on every call, but after the first one it only finds the cache already set.
		retrieveClassShortFields();
		for (int i = 0; i < _dataTypeClassShortFields.length; ++i)
		{
			Field f = _dataTypeClassShortFields[i];
			try
			{
				// Slots past the last stored field stay null and are passed over.
				if (f != null)
				{
					short value = f.getShort(null);
					if (value == type)
					{
						String name  = f.getName();
						return name;
					}
				}
			}
			catch (IllegalAccessException e){}
		}
		// Reached for any code with no name that remains after filtering, such as 300.
		return "Unknown Type: " + type;
	}

	public static boolean isPrimitive(short type)
	{
		// Anything below 128 counts, including ANY (-1), UNKNOWN (0) and the defined types 64 to
		// 127.
		return (type < BASE_FORMAT);
	}

    public static boolean isDefinedType(short type) 
    {
        return (type <= MAX_DEF_DATA && type >= BASE_DEF_DATA);
    }
    public static boolean isDataFormat(short type) 
    {
        return (type >= BASE_FORMAT && type <= MAX_DATA_TYPE);
    }
	public static boolean isAggregate(short type)
	{
		// Matches FIELD_LIST (132), ELEMENT_LIST (133), FILTER_LIST through SERIES (135 to 138)
		// and ARRAY (15), but not ANSI_PAGE (134). ARRAY is also below 128, so isPrimitive(ARRAY)
		// returns true as well.
		if(   type == FIELD_LIST || type == ELEMENT_LIST
           || (type >= FILTER_LIST && type <= SERIES)
           || type == ARRAY)
			return true;
		return false;
	}
    // Caches the type-name fields, skipping the BASE_ and MAX_ range markers
    private static synchronized void retrieveClassShortFields()
    {    
    	// The method is synchronized on the class, so only the first caller builds the array and
    	// later callers return at once.
    	if (_dataTypeClassShortFields == null)
    	{
    		// The array has a fixed 303 slots, and it is filled from index 0 with the fields that
    		// pass the filter.
    		_dataTypeClassShortFields = new Field[303];

			Class<?> cls = OMMTypes.class;
    		Field[] fields = cls.getDeclaredFields();
    		int j = 0;
    		for (int i = 0; i < fields.length; ++i)
    		{
    			Field f = fields[i];
    			// BASE_ and MAX_ names are dropped because they duplicate real type values.
    			// Without this filter, toString(128) could return "BASE_FORMAT" instead of
    			// "NO_DATA". The type check also leaves out the Field[] cache itself.
    			if (f.getType() == Short.TYPE && !f.getName().startsWith("BASE_") 
    										  && ! f.getName().startsWith("MAX_"))
    			{
    				_dataTypeClassShortFields[j++] = f;
    			}
    		}
    	}
    }

}
