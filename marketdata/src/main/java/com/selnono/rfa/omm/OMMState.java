package com.selnono.rfa.omm;

import java.lang.reflect.Field;

/**
 * OMMState objectrepesents and handles OMM State data.
 * <p>
 * <b>Mutable:</b><br>
 * This is a mutable class.<br>
 * See {@link com.selnono.rfa.omm.OMMMutable}<br>
 * </p>
 * 
 */
public interface OMMState extends OMMData
{
	/**
	 * Gets the stream state.
	 * <pre>
	 * Stream constants:
	 * UNSPECIFIED - Unspecified stream state. Meaningful only when interaction mode of item view is streaming.
	 * OPEN - Open and available to receive data.
	 * NONSTREAMING - Means this is a non-streaming item.
	 * CLOSED_RECOVER - Closed but appplication will automatically try to recover and send request.
	 * CLOSED - Stream is closed, application should not attempt to recover. 
	 * REDIRECT - Stream is redirected.
	 */
	public byte getStreamState();

	/**
	 * Sets the stream state.
	 * The component is prefixed with ":Stream" in string form. For example: <b>:NONSTREAMING</b>.
	 * <p>
	 * <b>Note:</b><br>
	 * This is a mutable class.<br>
	 * See {@link com.selnono.rfa.omm.OMMMutable}<br>
	 * </p>
	 * 
	 * <pre>
	 * Stream constants:
	 * UNSPECIFIED - Unspecified stream state. Meaningful only when interaction mode of item view is streaming.
	 * OPEN - Open and available to receive data.
	 * NONSTREAMING - Means this is a non-streaming item.
	 * CLOSED_RECOVER - Closed but appplication will automatically try to recover and send request.
	 * CLOSED - Stream is closed, application should not attempt to recover. 
	 * REDIRECT - Stream is redirected.
	 */
	public void setStreamState(byte streamState);

	/**
	 * Gets the data state.
	 * <pre>
	 * Data constants:
	 * UNSPECIFIED - (deprecated) same value as NO_CHANGE
	 * NO_CHANGE - Unspecified data state. Data is present but either there is no change from previous state or you do not keep initial data. 
	 * OK - Data is valid and up to date. 
	 * SUSPECT - Some data may not be up-to-date.
	 */
	public byte getDataState();

	/**
	 * Sets the data state.
	 * The component is prefixed with ":Data" in string form. For example: <b>:SUSPECT</b>.
	 * <p>
	 * <b>Note:</b><br>
	 * This is a mutable class.<br>
	 * See {@link com.selnono.rfa.omm.OMMMutable}<br>
	 * </p>
	 * 
	 * <pre>
	 * Data constants:
	 * UNSPECIFIED - (deprecated) same value as NO_CHANGE
	 * NO_CHANGE - Unspecified data state. Data is present but either there is no change from previous state or you do not keep initial data. 
	 * OK - Data is valid and up to date. 
	 * SUSPECT - Some data may not be up-to-date.
	 */
	public void setDataState(byte dataState);

	/**
	 * Gets state code.
	 */
	public short getCode();

	/**
	 * Sets state code. 
	 * The component is prefixed with ":" in string form. For example: <b>:NONE</b>.
	 * <p>
	 * <b>Note:</b><br>
	 * This is a mutable class.<br>
	 * See {@link com.selnono.rfa.omm.OMMMutable}<br>
	 * </p>
	 * 
	 * <pre>
	 * State codes - non-final, aka warning state codes:
	 * NONE - No further data available.
	 * TIMEOUT - Too slow to respond.
	 * INVALID_ARGUMENT (DEPRECATED)
	 * PREEMPTED - Preempted from Real-time to recorded service,
	 * JIT_CONFLATION_STARTED -
	 * REALTIME_RESUMED -
	 * FAILOVER_STARTED -
	 * FAILOVER_COMPLETED -
	 * GAP_DETECTED -
	 * NON_UPDATING_ITEM - Request cannot be streamed because item is non-updating.
	 * ALREADY_OPEN - Request for a stream cannot be serviced because item is already opened.
	 * SOURCE_UNKNOWN - Source is not known. Check source name and retry.
	 * EXCEEDED_MAX_MOUNTS_PER_USER - Allowable number of requests exceeded for the user. 

	 * State codes - final, aka error state codes:
	 * NOT_FOUND - No results or match.
	 * NOT_ENTITLED - FID is not entitled for the session.
	 * USAGE_ERROR - Error involving sequence or value.
	 * NO_RESOURCES - No resources available.
	 * TOO_MANY_ITEMS - Request exceeds limit of concurrent requests.
	 * NOT_OPEN - Request to close stream ingnored because item is not currently open.
	 * UNSUPPORTED_VIEW_TYPE - Unsupported view type.
	 * INVALID_VIEW - Invalid view specification.
	 * FULL_VIEW_PROVIDED - Unable to support view request, provided full view instead.
	 * UNABLE_TO_REQUEST_AS_BATCH - Some but not all items requested in batch request could be serviced, revert to single item requests.
	 * NO_BATCH_VIEW_SUPPORT_IN_REQ - Batch request is not supported for the interactive provider, revert to single item request.
	 * ERROR - General error when no other error code is applicable.
	 * DACS_DOWN - Dacs is down.
	 * USER_UNKNOWN_TO_PERM_SYS - Permissioning user name is unknown, verify login credential and re-login if neccesary.
	 * DACS_MAX_LOGINS_REACHED - Number of logins has reached user limit.
	 * DACS_USER_ACCESS_TO_APP_DENIED - User does not have permission to the application.
	 */
	public void setCode(short code);

	/**
	 * Returns <code>true</code> if state code is an error.
	 */
	public boolean isNackCode();

	/**
	 * Gets string text.
	 */
	public String getText();

	/**
	 * Clears this OMMState.
	 */
	public void clear();

	/**
	 * Sets string text.
	 * <p>
	 * <b>Note:</b><br>
	 * This is a mutable class.<br>
	 * See {@link com.selnono.rfa.omm.OMMMutable}<br>
	 * </p>
	 */
	public void setText(String text);

	/**
	 * Returns true if application should not attempt to recover from this state.
	 */
	public boolean isFinal();

	/**
	 * Returns a string representation of the OMMState.
	 */
	public String toString();

	/**
	 * State code values returned by getCode(). The numbers are not contiguous. 17, 18, 24, 25 and
	 * 33 are unassigned, and 35 through 126 have no name, so toString reports those values as
	 * unknown.
	 */
	public final static class Code
	{
		public static final short NONE = 0;
		public static final short NOT_FOUND = 1;
		public static final short TIMEOUT = 2;
		public static final short NOT_ENTITLED = 3;
        
        //-- non-final state codes
        public static final short INVALID_ARGUMENT = 4;
        
		public static final short USAGE_ERROR = 5;
        
		public static final short PREEMPTED = 6;
        public static final short JIT_CONFLATION_STARTED = 7;
        public static final short REALTIME_RESUMED = 8;
        public static final short FAILOVER_STARTED = 9;
        public static final short FAILOVER_COMPLETED = 10;
        public static final short GAP_DETECTED = 11;        
        
        public static final short NO_RESOURCES = 12;
        public static final short TOO_MANY_ITEMS = 13;        
        public static final short ALREADY_OPEN = 14;        
        public static final short SOURCE_UNKNOWN = 15;
        public static final short NOT_OPEN = 16;
        public static final short NON_UPDATING_ITEM = 19;
        
        //-- To support Batch Requests and Views --//
        public static final short UNSUPPORTED_VIEW_TYPE = 20;
        public static final short INVALID_VIEW = 21;
        public static final short FULL_VIEW_PROVIDED = 22;
        public static final short UNABLE_TO_REQUEST_AS_BATCH = 23;
        public static final short NO_BATCH_VIEW_SUPPORT_IN_REQ = 26;
        public static final short EXCEEDED_MAX_MOUNTS_PER_USER = 27;        
        public static final short ERROR = 28;
		public static final short DACS_DOWN = 29;
		public static final short USER_UNKNOWN_TO_PERM_SYS = 30;
		public static final short DACS_MAX_LOGINS_REACHED = 31;
		public static final short DACS_USER_ACCESS_TO_APP_DENIED = 32;

		public static final short GAP_FILL = 34;
		public static final short MAX_RESERVED = 127;

		/**
		 * Maps a code back to the name of a short field in Code that holds that value. It searches
		 * by reflection on every call. MAX_RESERVED is also a short field, so toString((short)127)
		 * returns "MAX_RESERVED". A value with no field, e.g. 17, gives "State Code Unknown(17)".
		 */
		public static String toString(short code)
		{
			Class<?> cls = Code.class;
			// getDeclaredFields returns fields in no particular order. If two constants here ever
			// share a value, the name returned is not fixed.
			Field[] fields = cls.getDeclaredFields();
			for (int i = 0; i < fields.length; ++i)
			{
				Field f = fields[i];
				try
				{
					// Only short fields are read. getShort on a non-numeric field would throw
					// IllegalArgumentException, which the catch below does not handle.
					if (f.getType() == short.class)
					{
						// The null instance argument works because every field here is static.
						short value = f.getShort(null);
						if (value == code)
						{
							String name  = f.getName();
							return name;
						}
					}
				}
				catch (IllegalAccessException e){}
			}
			return "State Code Unknown("+ code + ")";
		}
	}

	public static class Data
	{
		public static final byte NO_CHANGE = 0;
	    public static final byte UNSPECIFIED = 0;	// deprecated, same value as NO_CHANGE
        public static final byte OK = 1;                
        public static final byte SUSPECT = 2;
        
		/**
		 * NO_CHANGE and UNSPECIFIED are both 0. toString((byte)0) returns whichever of the two
		 * getDeclaredFields lists first, and the Java API does not fix that order. A value with no
		 * field, e.g. 3, gives "Data State Invalid(3)".
		 */
		public static String toString(byte dataState)
		{
			Class<?> cls = Data.class;
			Field[] fields = cls.getDeclaredFields();
			for (int i = 0; i < fields.length; ++i)
			{
				Field f = fields[i];
				try
				{
					// Data and Stream hold byte constants, so the match is on byte fields rather
					// than short as in Code and NackCode.
					if (f.getType() == byte.class)
					{
						byte value = f.getByte(null);
						if (value == dataState)
						{
							String name = f.getName();
							return name;
						}
					}
				}
				catch (IllegalAccessException e){}
			}
			return "Data State Invalid("+ dataState + ")";
		}
	}

	/**
	 * Stream values 0 through 5 are unique, so each maps to one stable name. Any other value, e.g.
	 * 6, gives "Stream State Invalid(6)".
	 */
	public static class Stream
	{
		public static final byte UNSPECIFIED = 0;
		public static final byte OPEN = 1;
		public static final byte NONSTREAMING = 2;
		public static final byte CLOSED_RECOVER = 3;
		public static final byte CLOSED = 4;
		public static final byte REDIRECT = 5;
        
		public static String toString(byte streamState)
		{
			Class<?> cls = Stream.class;
			Field[] fields = cls.getDeclaredFields();
			for (int i = 0; i < fields.length; ++i)
			{
				Field f = fields[i];
				try
				{
					if (f.getType() == byte.class)
					{
						byte value = f.getByte(null);
						if (value == streamState)
						{
							String name = f.getName();
							return name;
						}
					}
				}
				catch (IllegalAccessException e){}
			}
			return "Stream State Invalid("+ streamState + ")";
		}
	}

	/**
	 * This is a separate numbering from Code, and the same short means different things in each.
	 * For example, 3 is NACK_SOURCE_DOWN here but NOT_ENTITLED in Code. Pass each value to the
	 * toString of its own class.
	 */
	public final static class NackCode
	{
		public static final short NONE = 0;
		public static final short NACK_ACCESS_DENIED = 1;
		public static final short NACK_DENIED_BY_SRC = 2;
		public static final short NACK_SOURCE_DOWN = 3;
		public static final short NACK_SOURCE_UNKNOWN = 4;
		public static final short NACK_NO_RESOURCES = 5;
		public static final short NACK_NO_RESPONSE = 6;
		public static final short NACK_GATEWAY_DOWN = 7;
		public static final short NACK_SYMBOL_UNKNOWN = 10;
		public static final short NACK_NOT_OPEN = 11;
		public static final short NACK_INVALID_CONTENT = 12;

		/**
		 * This is the same reflective lookup as Code.toString. Unassigned values such as 8 give
		 * "Nak Code Unknown(8)".
		 */
		public static String toString(short nakCode)
		{
			Class<?> cls = NackCode.class;
			Field[] fields = cls.getDeclaredFields();
			for (int i = 0; i < fields.length; ++i)
			{
				Field f = fields[i];
				try
				{
					if (f.getType() == short.class)
					{
						short value = f.getShort(null);
						if (value == nakCode)
						{
							String name  = f.getName();
							return name;
						}
					}
				}
				catch (IllegalAccessException e){}
			}
			return "Nak Code Unknown(" + nakCode + ")";
		}
	}
}
