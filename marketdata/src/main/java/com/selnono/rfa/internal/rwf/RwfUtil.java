/*
 * Supplies shared helpers for encoding and decoding RWF messages against the OMM interfaces: RBCS
 * and RMTES string conversion, bit-flag tests, data type and length rules, QoS packing and
 * unpacking, message overrides and diagnostic dumps. A static initializer decides once, at class
 * load, how strings are encoded, and every string helper follows that choice. Much of the class is
 * precomputed int and byte tables, filled by static blocks. Each table turns a whole RWF flag word
 * into OMM hint, indication or message-type values, or back, with one array index. The message
 * override helpers share one private routine that reuses or pool-acquires an override wrapper, so
 * overrides applied in a row land on the same object.
 */
package com.selnono.rfa.internal.rwf;

import com.selnono.io.DataWriter;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMElementList;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMFieldList;
import com.selnono.rfa.omm.OMMFilterEntry;
import com.selnono.rfa.omm.OMMFilterList;
import com.selnono.rfa.omm.OMMItemGroup;
import com.selnono.rfa.omm.OMMMap;
import com.selnono.rfa.omm.OMMMapEntry;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMNumeric;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMQos;
import com.selnono.rfa.omm.OMMQosReq;
import com.selnono.rfa.omm.OMMSeries;
import com.selnono.rfa.omm.OMMState;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.omm.OMMVector;
import com.selnono.rfa.omm.OMMVectorEntry;
import com.selnono.rmtes.RmtesCharsetProvider;

import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class for RWF implementation of OMM.
 */
public final class RwfUtil {

	/**
	 * Encoding names passed to the name-based String and DataWriter calls. They are "RBCS" and
	 * "RMTES" when the runtime knows those names; otherwise both are "ISO-8859-1".
	 */
	private static String RBCS, RMTES;
	/**
	 * Charset objects used only on the reflective path. They stay null whenever the runtime
	 * decodes "RBCS" by name or the reflective lookups fail.
	 */
	private static Charset RBCS_charset;
	private static Charset RMTES_charset;
	/**
	 * Reflective handle to String(byte[], int, int, Charset). It is non-null only when the
	 * encoding name is unknown and the lookup succeeded, and each create method tests it for null
	 * to pick its path.
	 */
	private static Constructor<String> StringConstCS;
	/**
	 * Reflective handle to String.getBytes(Charset). It is set and cleared together with
	 * StringConstCS, so the write helpers and the create helpers always take the same path.
	 */
	private static Method StringGetBytes;

	static {
        // Probes the runtime once with a one-byte array. If decoding it under the name "RBCS"
        // throws no UnsupportedEncodingException, the name-based path is used everywhere.
        boolean supported = false;
        byte[] test = { (byte) 'a' };
           
        try {
        	new String(test, "RBCS");
        	supported=true;
        } catch (UnsupportedEncodingException ex) {
        }
           
        // Name-based path: every reflective member is null, so each helper goes straight to new
        // String(..., name) or writeBytes(s, name).
        if (supported) {
        	RBCS = "RBCS";
        	RMTES = "RMTES";
        	RBCS_charset = null;
        	RMTES_charset = null;
        	StringConstCS = null;
        	StringGetBytes = null;
        } else {
        	// The names fall back to ISO-8859-1 before the reflective lookup, so even when the
        	// charset path is chosen, every catch branch in the helpers decodes or writes
        	// ISO-8859-1.
        	RBCS = RMTES = "ISO-8859-1";
        	boolean accessible = false;
        	Constructor<String> stringConstCS;
        	Method stringGetBytes;
        	
        	// The parameter lists match String(byte[], int, int, Charset) and getBytes(Charset);
        	// test.getClass() is simply byte[].class.
        	Class<?>[] constructorParamClasses = new Class<?>[]{test.getClass(), int.class, int.class, Charset.class};
        	Class<?>[] getBytesParamClasses = new Class<?>[]{Charset.class};
        	
        	// Both lookups sit in one try, so if either one is missing, neither handle is kept and
        	// the class stays on the name-based ISO-8859-1 path.
        	try {
        		stringConstCS = String.class.getConstructor(constructorParamClasses);
        		stringGetBytes = String.class.getMethod("getBytes", getBytesParamClasses);
        		accessible = true;
        	} catch (NoSuchMethodException e) {
        		stringConstCS = null;
        		stringGetBytes = null;
        	}
        	
        	if (accessible) {
                 // The charsets are taken from the provider's map by name, and the reflective
                 // calls pass whatever the map returns for "RBCS" and "RMTES".
                 RBCS_charset = RmtesCharsetProvider.charsets.get("RBCS");
                 RMTES_charset = RmtesCharsetProvider.charsets.get("RMTES");
                 StringConstCS = stringConstCS;
                 StringGetBytes = stringGetBytes;
        	} else {
        		RBCS_charset = null;
        		RMTES_charset = null;
        		StringConstCS = null;
        		StringGetBytes = null;
        	}
        }
	}
	
	/**
	 * Creates a String by decoding an RBCS encoded byte array.
	 * 
	 * @param bytes the input byte array 
	 * @return the string containing the characters from the given bytes array
	 * @throws UnsupportedEncodingException
	 */
	public static String createRBCS(byte bytes[]) throws UnsupportedEncodingException {
		// With no constructor handle, decodes by encoding name, which is "RBCS" when the runtime
		// supports it and ISO-8859-1 otherwise.
		if (StringConstCS == null) {
			return new String(bytes, RBCS);
		} else {
			try {
				// Decodes the whole array; the offset and length are boxed to fit the
				// constructor's Object[] argument list.
				Object[] args = new Object[]{bytes, 0, bytes.length, RBCS_charset};
				return StringConstCS.newInstance(args);
			} catch (Exception ex) {
				return new String(bytes, RBCS);
			}
		}
	}
	
	/**
	 * Creates a String by decoding a range of an RBCS encoded byte array.
	 * 
	 * @param bytes the input byte array
	 * @param offset
	 * @param length
	 * @return the string containing the characters from the given bytes array
	 * @throws UnsupportedEncodingException
	 */
	public static String createRBCS(byte bytes[], int offset, int length) throws UnsupportedEncodingException {
		// Makes the same path choice as the whole-array overload and passes offset and length
		// through unchanged. An out-of-range slice throws IndexOutOfBoundsException on the name
		// path; on the reflective path it is caught once and then thrown by the fallback call.
		if (StringConstCS == null) {
			return new String(bytes, offset, length, RBCS);
		} else {
			try {
				Object[] args = new Object[]{bytes, offset, length, RBCS_charset};
				return StringConstCS.newInstance(args);
			} catch (Exception ex) {
				return new String(bytes, offset, length, RBCS);
			}
		}
	}
	
	/**
	 * Creates a String by decoding a range of an RMTES encoded byte array.
	 * 
	 * @param bytes the input byte array
	 * @param offset
	 * @param length
	 * @return the string containing this RMTES byte array
	 * @throws UnsupportedEncodingException
	 */
	public static String createRMTES(byte bytes[], int offset, int length) throws UnsupportedEncodingException {
		// Mirrors the ranged createRBCS with the RMTES name and charset. When the runtime lacks
		// both names, both decoders use ISO-8859-1, so RBCS and RMTES bytes decode to the same
		// text.
		if (StringConstCS == null) {
			return new String(bytes, offset, length, RMTES);
		} else {
			try {
				Object[] args = new Object[]{bytes, offset, length, RMTES_charset};
				return StringConstCS.newInstance(args);
			} catch (Exception ex) {
				return new String(bytes, offset, length, RMTES);
			}
		}
	}
	
	/**
	 * Creates a String by decoding an RMTES encoded byte array.
	 * 
	 * @param bytes the input byte array
	 * @return the string containing this RMTES byte array
	 * @throws UnsupportedEncodingException
	 */
	public static String createRMTES(byte bytes[]) throws UnsupportedEncodingException {
		if (StringConstCS == null) {
			return new String(bytes, RMTES);
		} else {
			try {
				// Supplies offset 0 and bytes.length so the one four-argument constructor handle
				// serves the whole-array case too.
				Object[] args = new Object[]{bytes, 0, bytes.length, RMTES_charset};
				return StringConstCS.newInstance(args);
			} catch (Exception ex) {
				return new String(bytes, RMTES);
			}
		}
	}
	
	/**
	 * Writes a String to a DataWriter in RBCS encoding.
	 * 
	 * @param w the DataWriter
	 * @param s the string
	 */
	public static void writeRBCS(DataWriter w, String s) throws UnsupportedEncodingException {
		// With no getBytes handle, the writer's own name-based method encodes the string.
		if (StringGetBytes == null) {
			w.writeBytes(s, RBCS);
		} else {
			try {
				// The invoke result is cast to byte[] and written as one block. An exception in
				// either step re-encodes the string by name.
				Object[] args = new Object[]{RBCS_charset};
				w.write((byte[])StringGetBytes.invoke(s, args));
			} catch (Exception ex) {
				w.writeBytes(s, RBCS);
			}
		}
	}
	
	/**
	 * Writes a String to a DataWriter in RMTES encoding.
	 * 
	 * @param w the DataWriter
	 * @param s the string
	 */
	public static void writeRMTES(DataWriter w, String s) throws UnsupportedEncodingException {
		// RMTES counterpart of writeRBCS, with the same path choice and the same ISO-8859-1
		// fallback when the reflective call fails.
		if (StringGetBytes == null) {
			w.writeBytes(s, RMTES);
		} else {
			try {
				Object[] args = new Object[]{RMTES_charset};
				w.write((byte[])StringGetBytes.invoke(s, args));
			} catch (Exception ex) {
				w.writeBytes(s, RMTES);
			}
		}
	}
	

    /**
     * Tests whether any bit of flagBitValue is set in flags. Argument order matters only for the
     * widening step, because the final test is a symmetric AND.
     */
    public static final boolean isFlagSet(byte flags, int flagBitValue)
    {
        // Negative bytes are lifted into 0..255 before widening, so high mask bits cannot match
        // falsely. (byte)0x80 becomes 128 and a test against 0x100 gives false; plain widening to
        // 0xFFFFFF80 would give true.
        return isFlagSet((flags<0)?(flags+256):flags, flagBitValue);
    }

    public static final boolean isFlagSet(short flags, int flagBitValue)
    {
        // The same lift for shorts into 0..65535: (short)0x8000 becomes 32768, so masks above bit
        // 15 never match.
        return isFlagSet((flags<0)?(flags+65536):flags, flagBitValue);
    }

    public static final boolean isFlagSet(int flags, int flagBitValue)
    {
        // True when the two values share at least one set bit, so a mask with several bits passes
        // if any one is set. Zero as either argument always gives false.
        return (flags & flagBitValue) != 0;
    }

    /**
     * Returns the name of the first byte field of OMMNumeric, in reflection order, whose value
     * equals the hint. Inaccessible fields are skipped by the empty catch.
     */
    public static final String realHintToString(byte realHint) {
    	Field[] fields = OMMNumeric.class.getDeclaredFields();
    	for (int i = 0; i < fields.length; i++) {
    		Field field = fields[i];
    		try {
    			// getShort widens the byte field's value, so it is compared with the hint as a
    			// signed number.
    			if (field.getType() == byte.class && field.getShort(null) == realHint) {
    				return field.getName();
    			}
    		} catch (IllegalAccessException ex) {
    		}
    	}
    	
    	// When no field matches, the result is a message holding the raw hint, not an exception.
    	return new StringBuilder()
    				.append("Invalid real hint: ")
    				.append(realHint)
    				.toString();				
    }
    
	/**
	 * Filter ids are 1-based bit positions: id 1 gives 0x1, id 3 gives 0x4 and id 32 gives
	 * 0x80000000. Id 0 shifts by -1, which Java masks to 31, so it also gives 0x80000000.
	 */
	public static int filterIdToFlag(int id) {
        return 1<<(id-1);
	}
	public static int flagToFilterId(int flag) {
        // Scans ids 1 to 32 and returns the lowest id whose bit is in flag. Flag 0b1100 yields 3,
        // a flag with several bits reports only its lowest id, and 0 yields 0.
        for (int i = 1; i <= 32; i++) {
        	if (isFlagSet(filterIdToFlag(i), flag)) {
        		return i;
        	}
        }
        
        return 0;
	}
	
    /**
     * Gives the byte width of a fixed-size type code in the 64..127 range. Codes outside that
     * range give 0.
     */
    static final int typeLength(int type) {
    	if (type < 64 || type >= 128) {
    		return 0;
    	}
    	
    	switch (type) {
    	case 64:
    	case 65:
    		return 1;
    	case 66:
    	case 67:
    		return 2;
    	case 68:
    	case 69:
    		return 4;
    	case 70:
    	case 71:
    		return 8;
    	case 72:
    		return 4;
    	case 73:
    		return 8;
    	case 74:
    	case 75:
    		// Codes 74 and 75 give -1, and validateArrayTypeAndLength accepts only length 0 for
    		// them.
    		return -1;
    	case 76:
    		return 4;
    	case 77:
    		return 3;
    	case 78:
    		return 5;
    	case 79:
    		return 7;
    	case 80:
    		return 9;
    	case 81:
    		return 11;
    	case 82:
    		return 12;
    	case 83:
    		return 7;
    	case 84:
    		return 8;
    	// Codes inside the range but not listed return the code itself, not 0, so the result is a
    	// width only for the listed codes.
    	default:
    		return type;
    	}
    }
                     
    /**
     * Maps status flag 64 to indication flag 8 and drops every other status bit.
     */
    public static final int RwfStatusFlagsToOmmIndicationFlags(int statusFlags)
    {
        int indicationFlags = 0;
        indicationFlags |= isFlagSet(statusFlags, 64)? 8:0;
        return indicationFlags;
    }
    public static final int OmmIndicationFlagsToRwfStatusFlags(int indicationFlags)
    {
        int rwfFlags = 0;
        // Maps indication 8 back to status 64. isFlagSet is symmetric, so the swapped argument
        // order gives the same answer.
        rwfFlags |= isFlagSet(8, indicationFlags)? 64:0;
        return rwfFlags;
    }

    /**
     * Checks that an array element type allows the declared per-entry length. A known type with an
     * unlisted nonzero length throws INVALID_ARRAY_DATA_LENGTH; an unknown type throws
     * INVALID_ARRAY_DATA_TYPE whatever the length.
     */
    static final void validateArrayTypeAndLength(short type64, int length)
    {
        switch (type64)
        {
            case 1 :
            case 2 :
                // Type 1 or 2 rejects length 8, which types 3 and 4 accept: (1, 8) breaks here and
                // then throws the length error.
                if (length == 4 || length == 2 || length == 1) 
                    return;
                break;
            case 3 :
            case 4 :
                if (length == 8 || length == 4 || length == 2 || length == 1) 
                    return;
                break;
            case 5 : 
                if (length == 4)
                    return;
                break;
            case 6 : 
                if (length == 8) 
                    return;
                break;             
            // only a length of 0 is valid
            case 7 :
            case 8 :
            case 12 :
            case 13 :
            case 15 :
            case 74 :
            case 75 :
                break;
            case 9 : 
                if (length == 4) 
                    return;
                break;
            case 10 : 
                if (length == 2 || length == 3 || length == 5 || length == 7 || length == 8) 
                    return;
                break;
            case 11 : 
                if (length == 6 || length == 7 || length == 9 || length == 11 || length == 12) 
                    return;
                break;
            case 14 : 
                if (length == 1 || length == 2) return; 
                break;
            // any number up to 65535 is valid
            case 16 : 
            case 17 : 
            case 18 : 
            case 19 : 
                if (length <= 65535)
                     return;
                break;                  
            // valid length is the exact size of the type
            case 64 :
            case 65 :
            case 66 :
            case 67 :
            case 68 :
            case 69 :
            case 70 :
            case 71 :
            case 72 :
            case 73 :
                // Exact-width check through typeLength: (64, 1) passes, while (64, 2) breaks and,
                // being nonzero, throws.
                if (length == typeLength(type64)) 
                    return;
                break;
            case 76 :
            case 77 :
            case 78 :
            case 79 :
            case 80 :
            case 81 :
            case 82 :
            case 83 :
            case 84 :
                // Codes 76 to 84 follow the same exact-width rule: 77 needs length 3 and 82 needs
                // length 12.
                if (length == typeLength(type64)) 
                    return;
                break;
            default :
                // An unknown type code throws before the length-0 rule is reached, so a zero
                // length cannot save it.
                throw new OMMException(OMMKeys.INVALID_ARRAY_DATA_TYPE.format(OMMTypes.toString(type64)));
        }
        // a length of 0 is always valid for a known type
        if (length == 0) return;        
        // Reached only after a known type's case breaks: (5, 8) breaks and throws with 8 in the
        // message.
        throw new OMMException(OMMKeys.INVALID_ARRAY_DATA_LENGTH.format(length));        
    }    
 
    /**
     * Container format codes sit 128 above the data format: format 4 gives type 132, and
     * dataTypeToDataFormat(132) gives 4 back. No range check is made.
     */
    static final short dataFormatToDataType(short format)
    {
        return (short)(128+format);
    }
    static final short dataTypeToDataFormat(short type64)
    {
        return (short)(type64-128);
    }   
    
    /**
     * Collapses the sized type codes in 64..127 to base type codes, so 66 gives 1 and 71 gives 4.
     * Codes outside the range, and unlisted codes inside it, pass through unchanged.
     */
    static final short specificDataTypeToDataType(short type64) 
    {
        if (type64 >= 64 && type64 < 128) {
	    switch (type64) {
	    case 64:
	    case 66:
	    case 68:
	        return 1;
	    case 65:
	    case 67:
	    case 69:
	        return 2;
	    case 70: 
	        return 3;
	    case 71:
	        return 4;
	    case 72:
	        return 5;
	    case 73:
	        return 6;
	    case 74:
	        return 7;
	    case 75:
	        return 8;
	    case 76:
	        return 9;
	    case 77:
	    case 78:
	    case 83:
	    case 84:
	        return 10;
	    case 79:
	    case 80:
	    case 81:
	    case 82:
	        return 11;
	    default:
	        return type64;
	    }
        } else {
            return type64;
        }
    }
    /**
     * Like specificDataTypeToDataType, but widens to the 64-bit base codes. Every sized integer
     * code collapses to 3 or 4, so 64 gives 3 here where the other method gives 1.
     */
    static final short specificDataTypeToDataType64(short type64) 
    {
    	// Before the range test, 7 becomes 8, 2 becomes 4 and 1 becomes 3; 8 matches what codes 74
    	// and 75 map to below.
    	if (type64 == 7) { 
    		return 8;
    	} else if (type64 == 2) {
    		return 4;
    	} else if (type64 == 1) {
    		return 3;
    	}
        if (type64 >= 64 && type64 < 128) {
	    switch (type64) {
	    case 64:
	    case 66:
	    case 68:
	    case 70:
	        return 3;
	    case 65:
	    case 67:
	    case 69:
	    case 71:
	        return 4;
	    case 72:
	        return 5;
	    case 73:
	        return 6;
	    case 74:
	    case 75:
	        return 8;
	    case 76:
	        return 9;
	    case 77:
	    case 78:
	    case 83:
	    case 84:
	        return 10;
	    case 79:
	    case 80:
	    case 81:
	    case 82:
	        return 11;
	    default:
	        return type64;
	    }
        } else {
            return type64;
        }
    }
    
    /**
     * Each getFlags overload downcasts to the RWF implementation and reads its flag word. Passing
     * any other implementation of the interface throws ClassCastException.
     */
    public static final int getFlags(OMMMap map)
    {
        return ((RwfMap)map).getFlags();
    }
    public static final int getFlags(OMMSeries series)
    {
        return ((RwfSeries)series).getFlags();
    }
    public static final int getFlags(OMMVector vector)
    {
        return ((RwfVector)vector).getFlags();
    }
    public static final int getFlags(OMMFilterList filterList)
    {
        return ((RwfFilterList)filterList).getFlags();
    }
    public static final int getFlags(OMMElementList elementList)
    {
        return ((RwfElementList)elementList).getFlags();
    }    
    public static final int getFlags(OMMFieldList fieldList)
    {
        return ((RwfFieldList)fieldList).getFlags();
    }
    public static final int getFlags(OMMMapEntry mapEntry)
    {
        return ((RwfMapEntry)mapEntry).getFlags();
    }        
    public static final int getFlags(OMMVectorEntry vectorEntry)
    {
        return ((RwfVectorEntry)vectorEntry).getFlags();
    }            
    public static final int getFlags(OMMFilterEntry filterEntry)
    {
        return ((RwfFilterEntry)filterEntry).getFlags();
    }    
    /**
     * Reads the dynamic field directly from the RWF request implementation.
     */
    public static final boolean getDynamic(OMMQosReq qosReq)
    {
        return ((RwfQosReq)qosReq)._dynamic;
    }
    /**
     * Each QoS request getter fetches one packed value with getValue(checkInfo), and an RwfQos
     * static helper extracts one component from it.
     */
    public static final int getTimeliness(OMMQosReq qosReq, boolean checkInfo)
    {
        return RwfQos.timeliness(((RwfQosReq)qosReq).getValue(checkInfo));
    } 
    public static final int getTimeInfo(OMMQosReq qosReq, boolean checkInfo)
    {
        return RwfQos.timeInfo(((RwfQosReq)qosReq).getValue(checkInfo));
    }     
    public static final int getRate(OMMQosReq qosReq, boolean checkInfo)
    {
        return RwfQos.rate(((RwfQosReq)qosReq).getValue(checkInfo));
    }     
    public static final int getRateInfo(OMMQosReq qosReq, boolean checkInfo)
    {
        return RwfQos.rateInfo(((RwfQosReq)qosReq).getValue(checkInfo));
    }
    /**
     * The plain QoS getters decode the same components from the _qosValue field with the same
     * helpers.
     */
    public static final int getTimeliness(OMMQos qos)
    {
        return RwfQos.timeliness(((RwfQos)qos)._qosValue);
    } 
    public static final int getTimeInfo(OMMQos qos)
    {
        return RwfQos.timeInfo(((RwfQos)qos)._qosValue);
    }     
    public static final int getRate(OMMQos qos)
    {
        return RwfQos.rate(((RwfQos)qos)._qosValue);
    }     
    public static final int getRateInfo(OMMQos qos)
    {
        return RwfQos.rateInfo(((RwfQos)qos)._qosValue);
    }
    /**
     * Data counts as large when the length is 254 or more, or when the length is 0 and the type
     * may be large. So (1, 300) is true, (1, 10) false, (13, 0) true and (1, 0) false.
     */
    public static final boolean isLargeData(short type, int length) {
        return length >= 254 || (length == 0 && RwfUtil.mayBeLarge(type));
    }
    /**
     * Large-capable types are the container codes above 128, type 13, and types 15 through 63.
     */
    static final boolean mayBeLarge(short type64) {
        return type64 > 128 ||
           type64 == 13 || 
           (type64 >= 15 && type64 <= 63);
     }

    /**
     * Fills a pooled QoS request from the packed values of both QoS arguments. Both arguments must
     * be RWF implementations and the pool must implement OMMPoolInt, or a ClassCastException
     * results.
     */
    public static final OMMQosReq createQosReq(OMMPool pool, boolean dynamic, OMMQos qos, OMMQos worstQos)
    {
        RwfQosReq qosReq = (RwfQosReq)((OMMPoolInt)pool).acquire(OMMTypes.QOS_REQ);
        qosReq.set(dynamic, ((RwfQos)qos)._qosValue, ((RwfQos)worstQos)._qosValue);
        return qosReq;
    }
    
    public static final OMMQos createQos(OMMPool pool, byte timeliness, byte rate, int timeInfo, int rateInfo)
    {
        // Packs the four components into one long, then stores it on a pooled QoS object acquired
        // with type 12.
        long qosValue = RwfQos.convertRwfValuesToLongValue(timeliness, rate, timeInfo, rateInfo);
        RwfQos qos = (RwfQos)((OMMPoolInt)pool).acquire((short)12);
        qos._qosValue = qosValue;
        return qos;
    }
    
    public static final OMMQos createCopy(OMMQos qos) {
        // The copy is acquired from the source's own pool, so it shares the pool but is a separate
        // object; only the packed value is carried over.
        RwfQos copyQos = (RwfQos)((RwfQos)qos)._pool.acquire((short)12);
        copyQos._qosValue = ((RwfQos)qos)._qosValue;
        return copyQos;
    }

    // Overwrites the stream id of an already encoded message and restores the writer position
    public static final void writeStreamId(DataWriter destination, int posMsgInit, int streamId) {
        // Saves the current position so that later writes continue after the message body.
        int posCurrent = destination.position();
        // The stream id is rewritten as a four-byte int at offset 4 from the message start.
        destination.position(posMsgInit+4);
        destination.writeInt(streamId);
        destination.position(posCurrent);
    }

    /**
     * Builds a one-line description listing only the members present, in a fixed order. An attrib
     * info with just a service name and a name gives "AttribInfo serviceName: X name: Y".
     */
    static final String toString(OMMAttribInfo attribInfo) {
        StringBuilder sb = new StringBuilder(60);
        sb.append("AttribInfo");

        if (attribInfo.has(OMMAttribInfo.HAS_SERVICE_NAME)) {
            sb.append(" serviceName: ")
                .append(attribInfo.getServiceName());
        }
        if (attribInfo.has(OMMAttribInfo.HAS_SERVICE_ID)) {
            sb.append(" serviceID: ")
                .append(attribInfo.getServiceID());
        }
        if (attribInfo.has(OMMAttribInfo.HAS_NAME)) {
            sb.append(" name: ")
                .append(attribInfo.getName());
        }
        if (attribInfo.has(OMMAttribInfo.HAS_NAME_TYPE)) {
            sb.append(" nameType: ")
                .append(attribInfo.getNameType());
        }
        if (attribInfo.has(OMMAttribInfo.HAS_ID)) {
            sb.append(" id: ")
                .append(attribInfo.getId());
        }
        if (attribInfo.has(OMMAttribInfo.HAS_FILTER)) {
            sb.append(" filter: ")
                .append(attribInfo.getFilter());
        }        
        if (attribInfo.has(OMMAttribInfo.HAS_ATTRIB)) {
            // Only the attrib's type is shown, as OMMTypes text, not its content.
            sb.append(" attrib: ")
                .append(OMMTypes.toString(attribInfo.getAttrib().getType()));
        }         
 
        return sb.toString();
    }    
    /**
     * Maps RWF timeliness to one long: code 1 gives 0, code 2 gives 2147483645, code 3 gives
     * timeInfo, and any other code gives 2147483646.
     */
    public static final long rwfToRFATimeliness(byte timeliness, int timeInfo) {
    	switch (timeliness) {
    	case 1:
   			return 0;
    	case 2:
    		return 2147483645L;
    	case 3:
    		// A timeInfo above 0xFFFF is replaced by 2147483646, so 500 stays 500 and 70000
    		// becomes 2147483646.
    		return ((timeInfo > 0xFFFF) ? 2147483646L : timeInfo);
       	default:
       		return 2147483646L;
    	}  
    }
    
    /**
     * Uses the same scheme for rate: 1 gives 0, 2 gives 2147483645, 3 gives rateInfo capped the
     * same way at 0xFFFF, and other codes give 2147483646.
     */
    public static final long rwfToRFARate(byte rate, int rateInfo) {
    	switch (rate) {
    	case 1:
    		return 0;
    	case 2:
    		return 2147483645L;
    	case 3:
    		return ((rateInfo > 0xFFFF) ? 2147483646L : rateInfo);
    	default:
    		return 2147483646L;
    	}  
    }


    /**
     * Returns the message unchanged, with no pool acquisition, when both states already match.
     * Otherwise it applies both states to an override and returns that, so callers must use the
     * returned object.
     */
    public static final OMMMsgInt overrideState(OMMMsgInt msg, byte streamState, byte dataState)    
    {
        OMMState state = msg.getState();
        if (state.getStreamState()==streamState && state.getDataState()==dataState)
             return msg;
        RwfMsgOverride msgOverride = getOverrideMsg(msg);
        msgOverride.overrideState(streamState, dataState);
        
        return msgOverride;
    }
    
    /**
     * The single-argument form compares and overrides only the stream state.
     */
    public static final OMMMsgInt overrideState(OMMMsgInt msg, byte streamState)    
    {
        OMMState state = msg.getState();
        if (state.getStreamState()==streamState)
             return msg;
        RwfMsgOverride msgOverride = getOverrideMsg(msg);
        msgOverride.overrideState(streamState);
        
        return msgOverride;
    }
    
    public static final OMMMsgInt overrideItemGroup(OMMMsgInt msg, OMMItemGroup itemGroup)    
    {
        // A message without an item group is returned as it is; otherwise the group is set on the
        // override.
        if (!msg.has(OMMMsg.HAS_ITEM_GROUP)) return msg;
        RwfMsgOverride msgOverride = getOverrideMsg(msg);
        
        msgOverride.overrideItemGroup(itemGroup);
        return msgOverride;
    }
    
    public static final OMMMsgInt overrideServiceName(OMMMsgInt msg, String serviceName)
    {
        // Without attrib info nothing changes and the original message is returned.
        if (!msg.has(OMMMsg.HAS_ATTRIB_INFO)) return msg;
        RwfMsgOverride msgOverride = getOverrideMsg(msg);
        OMMAttribInfo attribInfo = msgOverride.getAttribInfo();
        // The service name is replaced only when the attrib info already identifies a service by
        // name or by id.
        if (attribInfo.has(OMMAttribInfo.HAS_SERVICE_NAME) || attribInfo.has(OMMAttribInfo.HAS_SERVICE_ID))
        {
            msgOverride.overrideServiceName(serviceName, attribInfo);
        }
        // Carries the original message's item group onto the override when it has one.
        OMMItemGroup itemGroup = msg.getItemGroup();
        if (itemGroup != null) msgOverride.overrideItemGroup(itemGroup);
        
        return msgOverride;
    }
    
    public static final OMMMsgInt overrideAttribInfoFlags(OMMMsgInt msg)
    {
        if (!msg.has(OMMMsg.HAS_ATTRIB_INFO)) return msg;
        // The item group is read from the original message before the override is acquired.
        OMMItemGroup itemGroup = msg.getItemGroup();
        RwfMsgOverride msgOverride = getOverrideMsg(msg);
        // Passes the message's service name and its attrib info's service id, so the override can
        // reset both.
        msgOverride.overrideServiceNameAndStreamId(msg.getServiceName(), msg.getAttribInfo().getServiceID());
        if (itemGroup != null) msgOverride.overrideItemGroup(itemGroup);
        
        return msgOverride;
    }

    public static final OMMMsgInt overrideSolicited(OMMMsgInt msg, boolean solicited)
    {
        // Always returns an override, even when the solicited value would not change.
        RwfMsgOverride msgOverride = getOverrideMsg(msg);
        
        msgOverride.overrideSolicited(solicited);
        
        return msgOverride;
    }

    /**
     * An exact RwfMsgOverride is reused, so repeated overrides stack on one wrapper. Any other
     * message, subclasses included, gets a new override from its own pool, built around it.
     */
    private static RwfMsgOverride getOverrideMsg(OMMMsgInt msg) {
        RwfMsgOverride msgOverride = null;
        if (msg.getClass() == RwfMsgOverride.class)
        {
             msgOverride = (RwfMsgOverride)msg;
        }
        else
        {
             msgOverride = ((OMMPoolInt)msg.getPool()).acquireMsgOverride(msg);
        }
        return msgOverride;
    }
    
    /**
     * Decides from the message type and stream state codes alone whether a message ends its
     * stream.
     */
    static boolean isFinalMsg(OMMMsg msg) {
        switch (msg.getMsgType()) {
        // Type 5 is final in every case.
        case 5: return true;
        case 6: 
            {  
                byte streamState = msg.getState().getStreamState();
                // Type 6 is final for stream states 3, 4 and 5, and for state 2 only when flag 4
                // is also set.
                return streamState == 3 ||
                        streamState == 4 ||
                        streamState == 5 ||
                        (streamState == 2 && msg.isSet(4));
            }
        case 7:
            {
                // Type 7 without a state is never final; with a state, each of states 2 through 5
                // ends the stream.
                if (!msg.has(OMMMsg.HAS_STATE)) return false;
                byte streamState = msg.getState().getStreamState();
                return streamState == 4 || 
                       streamState == 3 ||
                       streamState == 5 ||
                       streamState == 2;
            }
        // Every other message type returns false.
        default: return false;
        }
        
    }
    
    // ============ dump fields ===============
    /** 
     * Takes in a class name and prints out the data members and values
     * for the static fields in that class along with its public inner classes.
     * usage: dumpFields("com.selnono.rfa.omm.OMMMsg");
     */
    public static void dumpFields(String className) { 
	try { 
	    // Loads the named class and prints its fields, then lists each public member class and
	    // prints its fields two tabs deeper. An unknown class name only prints a stack trace.
	    Class<?> c = Class.forName(className);
	    dumpFields(c, "");
	    Class<?>[] cs = c.getClasses();
	    if (cs.length > 0) {
		System.out.println("Name of Inner Classes");
		for(int j = 0; j < cs.length; j++) {
		    Class<?> cl = cs[j];
		    System.out.println("\t" + cl.getName());
		    dumpFields(cl, "\t\t");
		} 
	    }
	} catch (ClassNotFoundException ex) {
	    ex.printStackTrace();
	} 
    } // end of dumpFields();
        
    /** 
     * Dumps fields of class
     */
    static void dumpFields(Class<?> c, String prefix) {
	// Prints each declared field as name, decimal value and hex, reading static values with a null
	// target.
	Field[] fvs = c.getDeclaredFields();
	if (fvs.length == 0) return;
	// val is declared outside the loop, so a field that is not int, short or byte prints the value
	// last read.
	int val = 0;
	
	// The catch encloses the whole loop, so one inaccessible field ends the dump for that class.
	try {
	    for (int i = 0; i < fvs.length; i++) {
		Field fv = fvs[i];                    
		if (fv.getType() == int.class) {
		    val = fv.getInt(null);		    
		} else if (fv.getType() == short.class) {
		    val = fv.getShort(null);	      
		} else if (fv.getType() == byte.class) {
		    val = fv.getByte(null);		    
		}
				
		// Only the low 24 bits go into the hex text, so -1 prints as ffffff.
		String hex = Integer.toHexString(val & 0xFFFFFF);
		System.out.println(prefix + fv.getName() + ": " + val + " (0x" + hex + ")");		    
		
	    }
	} 
	catch (IllegalAccessException ex) {
	    ex.printStackTrace();
	}
    } // end of dumpFields();


	public static void dumpPublisherInfo(OMMMsg ommMsgRWF) {

		if (ommMsgRWF.getMsgType() != OMMMsg.MsgType.POST)
			return;

	} // end of dumpPublisherInfo


	/**
	 * Masks the top three bit (MSB) of a byte and preserves the remaining
	 * @param value the byte value to be masked
	 * @return the byte with the 3 most significant bits zero
	 */
	static byte maskTopThreeBits(byte value) {
		// The mask 0b000011111 keeps only the low five bits, so 0xE5 gives 0x05.
		return ((byte) (value & 0b000011111));
	}


	/**
	 * Retrieves the IP address(es) of local host
	 * 
	 * @return HashMap of NIC name keys and List values containing IP addresses
	 */
	static Map<String, List<String>> getIPAddresses() {
		// Maps each network interface's display name to its addresses in text form. It returns
		// null if the interface list cannot be read, and an interface with no addresses maps to an
		// empty list.
		Enumeration<NetworkInterface> e;
		try {
			e = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e1) {
			System.out.println("Socket Exception, Cannot Determine IP Addresses");
			e1.printStackTrace();
			return null;
		}
		NetworkInterface ni;
		Enumeration<InetAddress> addrs;
		Map<String, List<String>> ips = new HashMap<String, List<String>>();
		while(e.hasMoreElements())
		{
			ni = e.nextElement();
			List<String> nics = new ArrayList<String>();
			addrs = ni.getInetAddresses();
			// The list is stored before it is filled, and a repeated display name replaces the
			// earlier entry.
			ips.put(ni.getDisplayName(), nics);
			while(addrs.hasMoreElements())
			{
				nics.add(addrs.nextElement().getHostAddress());
			}
		}
		return ips;
	}


	/**
	 * Prints all IP addresses of local host
	 */
	static void printAllIPAddresses() {

		// Prints each interface name, then its addresses on one line. Because the map is a
		// HashMap, the interface order is not fixed.
		Map<String, List<String>> addrs = getIPAddresses();
		
		List<String> strs;
		if(addrs != null)
		{
			for(String str : addrs.keySet()) {
				strs = addrs.get(str);
				System.out.println("NIC: " + str);
				System.out.print(" ");
				for(int i = 0; i < strs.size(); i++)
					System.out.print((i > 0) ? (", " + strs.get(i)) : strs.get(i));
				System.out.println();
			}
		}
	}


	/**
	 * IP address is represented internally as a long 32 bit integer
	 * @return 32-bit IP address as a long
	 */
	public static long getIPAddressAsLong()
	{
	        long ipaddr = 0;
	        try
	        {
                	InetAddress localhost = InetAddress.getLocalHost();
	                byte[] binaryIP = localhost.getAddress();
	                // Each byte is masked with 0xFF because Java bytes are signed: 192 is stored
	                // as -64 and would otherwise fill the higher bits with ones.
	                ipaddr = ((0xFF & (long)binaryIP[0]) << 24 |
	                         (0xFF & (long)binaryIP[1]) << 16 |
 	                	 (0xFF & (long)binaryIP[2]) << 8 |
	                         (0xFF & (long)binaryIP[3])) & 0xFFFFFFFFL;
        	} 
		catch (UnknownHostException e) {e.printStackTrace();}
		return ipaddr;
      }

	public static long getProcessID()
	{
	    // Parses the runtime name's text before the first '@' as a long; text that is not numeric
	    // throws NumberFormatException.
	    RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
	    return Long.valueOf(runtime.getName().split("@")[0]);
	}
	
	/**
	 * True only for type codes 4 and 2.
	 */
	public static boolean isExtendedUIntValid(short type) {
		if(type == 4)
			return true;
		else if(type == 2)
			return true;
		else
			return false;
	}
	
	//Returns the Post message part type --(Single, Middle part, First Part, Last Part)
	public static int getPostPartType(OMMMsg post)
	{
		// The part type comes from flags 16384 and 4. Both give SINGLE_PART, 16384 alone gives
		// MULTI_PART_FIRST, 4 alone gives MULTI_PART_LAST, and neither gives MULTI_PART_MIDDLE;
		// UNKNOWN_PART is never returned.
		int postPartType;
		
		// The single & evaluates both isSet calls but gives the same result as &&.
		if(post.isSet(16384) & post.isSet(4))
			postPartType = SINGLE_PART;
		else if(post.isSet(16384) && !post.isSet(4))
			postPartType = MULTI_PART_FIRST;
		else if(!post.isSet(16384) && post.isSet(4))
			postPartType = MULTI_PART_LAST;
		else
			postPartType = MULTI_PART_MIDDLE;
		
		return postPartType;
	}

	/**
	 * Translates a numeric constant to its String member.
	 *
	 * @param clazz	The class which contains the static final int constants 
	 * @param value	An integer constant defined as part of the class
	 * @return		A String representation of the integer constant
	 */
	public static String convertNumericMember2Str(Class<?> clazz, int value)
	{
		// Strips the package prefix from the canonical name: com.selnono.rfa.omm.OMMMsg gives
		// "OMMMsg", and a nested class keeps its outer name, e.g. "OMMMsg.Inner".
		int pos = clazz.getPackage().getName().length();
		String canonicalName = clazz.getCanonicalName();
		String className = canonicalName.substring(pos + 1, canonicalName.length());

		// Returns the first int, byte or short field whose value equals value, named as
		// ClassName.field, with fields taken in reflection order.
		Field[] fvs = clazz.getDeclaredFields();
		boolean found = false;
		try
		{
			for (int i = 0; i < fvs.length; i++)
			{
				Field fv = fvs[i];                    
				// Byte and short fields are compared after widening, so value 200 can never match
				// a byte field, whose values lie in -128..127.
				if (fv.getType() == int.class && fv.getInt(null) == value)
					found = true;
				else if (fv.getType() == byte.class && fv.getByte(null) == value)
					found = true;
				else if (fv.getType() == short.class && fv.getShort(null) == value)
					found = true;

				if (found == true)
				{
					return className + "." + fv.getName();
				}

			}
		} 
		catch (IllegalAccessException iae)
		{
			// Do nothing
		}

		// No match, or an inaccessible field reached before a match, gives "Unknown : " followed
		// by the number.
		return "Unknown : " + value;
	}


    /**
     * Index n holds a mask of the low n bits, and _rwf_denominator[n] holds the matching "/2^n"
     * text: index 3 gives 0x7 and "/8".
     */
    static final int[] _rwf_numeratorMask  = { 0x0, 0x1, 0x3, 0x7, 0xF, 0x1F, 0x3F, 0x7F, 0xFF  };
    static final String[] _rwf_denominator = { "/1", "/2", "/4", "/8", "/16", "/32", "/64", "/128", "/256" };
    /**
     * Decimal digit characters, indexed by digit value.
     */
    static final char[] digits =     {'0' , '1' , '2' , '3' , '4' , '5' ,
                                          '6' , '7' , '8' , '9' };
    
    /**
     * Multipliers indexed by real hint: indexes 0 to 21 give 1E-14 to 1E7, index 22 gives 1, and
     * indexes 23 to 30 give 1/2 to 1/256.
     */
    static final double[] ExpFromHint = {1E-14,1E-13,1E-12,1E-11,1E-10,1E-9,1E-8,1E-7,1E-6,1E-5,1E-4,1E-3,1E-2,1E-1,1E0,1E1,1E2,1E3,1E4,1E5,1E6,1E7,1E0,0.5,0.25,0.125,0.0625,0.03125,0.015625,0.0078125,0.00390625};
    /**
     * Reciprocals of ExpFromHint at the same index: index 12 gives 1E2 against 1E-2, and index 25
     * gives 8 against 0.125.
     */
    public static final double[] ExpToHint = {1E+14,1E+13,1E+12,1E+11,1E+10,1E+9,1E+8,1E+7,1E+6,1E+5,1E+4,1E+3,1E+2,1E+1,1E+0, 1E-1,1E-2,1E-3,1E-4,1E-5,1E-6,1E-7,1E+0,2E+0,4E+0,8E+0,16E+0,32E+0,64E+0,128E+0,256E+0};
    /**
     * Powers of ten from 10^0 to 10^8, indexed by the number of fractional digits.
     */
    static final long[] fractionalMultiplier = { 1 , 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};
    
    /**
     * Indexed by OMM message types 1 to 4. Index 0 stays 0, and type 3 gets 4|32 = 36.
     */
    public static final int[] OmmMsgTypeToRwfRequestFlags = new int[5];
    static {
        OmmMsgTypeToRwfRequestFlags[1] = 4;
        OmmMsgTypeToRwfRequestFlags[2] = 0;
        OmmMsgTypeToRwfRequestFlags[3] = 4|32;
        OmmMsgTypeToRwfRequestFlags[4] = 4;
    }
    
    
    /**
     * Every entry includes hint 4, and request bits 0, 1 and 6 add 1, 2 and 0x10, so index 0x41
     * holds 0x15. Indexes must stay below 4096.
     */
    public static final int[] RwfRequestFlagsToOmmHintFlags = new int[4096];
    static {
        for (int i = 0; i < RwfRequestFlagsToOmmHintFlags.length; i++) 
        {
            int hintFlags = 4;
            hintFlags |= RwfUtil.isFlagSet((short)1, i)?1:0;            // bit 0 
            hintFlags |= RwfUtil.isFlagSet((short)2, i)?2:0;            // bit 1 
            hintFlags |= RwfUtil.isFlagSet((short)64, i)?0x10:0;        // bit 6
            RwfRequestFlagsToOmmHintFlags[i]=hintFlags;
        }
    }
    
    /**
     * Sized for 17-bit hint words. Hints 1, 2 and 16 give request bits 0x1, 0x2 and 0x40; hint 4
     * has no request bit, so 0x15 maps back to 0x41.
     */
    public static final int[] OmmHintFlagsToRwfRequestFlags = new int[131072];
    static {
        for (int i = 0; i < OmmHintFlagsToRwfRequestFlags.length; i++) 
        {
            int rwfFlags = 0;
            rwfFlags |= RwfUtil.isFlagSet(1, i)?1:0;          // bit 0 
            rwfFlags |= RwfUtil.isFlagSet(2, i)?2:0;          // bit 1 
            rwfFlags |= RwfUtil.isFlagSet(16, i)?0x40:0;      // bit 6
            OmmHintFlagsToRwfRequestFlags[i]=rwfFlags;
        }
        
    }
    
    /**
     * Older indication mapping: request bits 3, 4, 8, 9, 10 and 11 map one to one. Bit 5 without
     * bit 2 adds 0x100, so 0x20 gives 0x100 and 0x24 gives 0.
     */
    public static final int[] RwfRequestFlagsToOldOmmIndicationFlags = new int[4096];
    static {
        for (int i = 0; i < RwfRequestFlagsToOldOmmIndicationFlags.length; i++) 
        {
            int indicationFlags = 0;
            indicationFlags |= RwfUtil.isFlagSet((short)8, i)?1:0;                 // bit 3
            indicationFlags |= RwfUtil.isFlagSet((short)16, i)?2:0;                // bit 4
            indicationFlags |= RwfUtil.isFlagSet((short)256, i)?0x80:0;            // bit 8
            indicationFlags |= RwfUtil.isFlagSet((short)512, i)?0x100 : 0;         // bit 9
            if (RwfUtil.isFlagSet((short)32, i))                                   // bit 5
            {
                if (RwfUtil.isFlagSet(i, 4))
                    indicationFlags &= ~0x200;
                else
                    indicationFlags |= 0x100;
            }
            indicationFlags |= RwfUtil.isFlagSet((short)1024, i)?0x800:0;          // bit 10
            indicationFlags |= RwfUtil.isFlagSet((short)2048, i)?0x2000:0;         // bit 11
            RwfRequestFlagsToOldOmmIndicationFlags[i]=indicationFlags;
        }
    }

    /**
     * Entries start with 0x200 and 0x400. Bit 2 clears 0x200; bit 5 clears 0x400 and, without bit
     * 2, swaps 0x200 for 0x100. So 0 gives 0x600, 0x4 gives 0x400, 0x20 gives 0x100 and 0x24 gives
     * 0.
     */
    public static final int[] RwfRequestFlagsToOmmIndicationFlags = new int[4096];
    static {
        for (int i = 0; i < RwfRequestFlagsToOmmIndicationFlags.length; i++) 
        {
            int indicationFlags = 0x200 | 0x400;
            indicationFlags &= RwfUtil.isFlagSet(i, 4)?~0x200:0xFFFFFFFF;          // bit 2
            indicationFlags |= RwfUtil.isFlagSet((short)8, i)?1:0;                 // bit 3
            indicationFlags |= RwfUtil.isFlagSet((short)16, i)?2:0;                // bit 4
            indicationFlags |= RwfUtil.isFlagSet((short)256, i)?0x80:0;            // bit 8
            indicationFlags |= RwfUtil.isFlagSet((short)512, i)?0x100 : 0;         // bit 9
            if (RwfUtil.isFlagSet((short)32, i))                                   // bit 5
            {
                indicationFlags &= ~0x400;
                if (!RwfUtil.isFlagSet(i, 4))
                    indicationFlags = (indicationFlags | 0x100) & ~0x200;
            }
            indicationFlags |= RwfUtil.isFlagSet((short)1024, i)?0x800:0;          // bit 10
            indicationFlags |= RwfUtil.isFlagSet((short)2048, i)?0x2000:0;         // bit 11
            RwfRequestFlagsToOmmIndicationFlags[i]=indicationFlags;
        }
    }

    /**
     * Entries start with request bits 2 and 5; indication 0x200 removes bit 2 and 0x400 removes
     * bit 5. So 0x600 gives 0 and 0 gives 0x24, which undoes the 0 and 0x24 cases of the table
     * above.
     */
    public static final int[] OmmIndicationFlagsToRwfRequestFlags = new int[65536];
    static {
        for (int i = 0; i < OmmIndicationFlagsToRwfRequestFlags.length; i++) 
        {
            int rwfFlags = 0x24; // bits 2 and 5 set by default
            rwfFlags &= RwfUtil.isFlagSet(512, i)?~0x4:0xFFFFFFFF;      // clears bit 2
            rwfFlags &= RwfUtil.isFlagSet(1024, i)?~0x20:0xFFFFFFFF;    // clears bit 5
            rwfFlags |= RwfUtil.isFlagSet(1, i)?0x8:0;                  // bit 3
            rwfFlags |= RwfUtil.isFlagSet(2, i)?0x10:0;                 // bit 4
            rwfFlags |= RwfUtil.isFlagSet(128, i)?0x100:0;              // bit 8
            rwfFlags |= RwfUtil.isFlagSet(256, i)?0x200:0;              // bit 9
            rwfFlags |= RwfUtil.isFlagSet(2048, i)?0x400:0;             // bit 10
            rwfFlags |= RwfUtil.isFlagSet(8192, i)?0x800:0;             // bit 11
            OmmIndicationFlagsToRwfRequestFlags[i]=rwfFlags;
        }
    }
    
    /**
     * Older message type from request bits 2 and 5: both give 3, either one alone gives 1, and
     * neither gives 2.
     */
    public static final byte[] RwfRequestFlagsToOldOmmMsgType = new byte[4096];
    static {
        for (int i = 0; i < RwfRequestFlagsToOldOmmMsgType.length; i++) 
        {
            int msgType;
            if (RwfUtil.isFlagSet(i, 4)) 
                msgType = RwfUtil.isFlagSet(i, 32)?3:1;
            else
                msgType = RwfUtil.isFlagSet(i, 32)?1:2;
            RwfRequestFlagsToOldOmmMsgType[i]=(byte)msgType;
        }
    }

    /**
     * Every request flag word maps to message type 4.
     */
    public static final byte[] RwfRequestFlagsToOmmMsgType = new byte[4096];
    static {
        for (int i = 0; i < RwfRequestFlagsToOmmMsgType.length; i++) 
            RwfRequestFlagsToOmmMsgType[i] = 4;
    }
    
    /**
     * Every entry starts with 0x460. Refresh bits 0, 3, 1, 7, 4, 11 and 12 add 1, 4, 0x80, 8,
     * 0x100, 0x2000 and 0x8000. Indexes must stay below 16384.
     */
    public static final int[] RwfRefreshFlagsToOmmHintFlags = new int[16384]; 
    static {
        for (int i = 0; i < RwfRefreshFlagsToOmmHintFlags.length; i++) 
        {
            int hintFlags = 0x400 | 0x40 | 0x20;
            hintFlags |= RwfUtil.isFlagSet((short)1, i)?1:0;
            hintFlags |= RwfUtil.isFlagSet((short)8, i)?4:0;
            hintFlags |= RwfUtil.isFlagSet((short)2, i)?0x80:0;
            hintFlags |= RwfUtil.isFlagSet((short)128, i)?8:0;
            hintFlags |= RwfUtil.isFlagSet((short)16, i)?0x100:0;
            hintFlags |= RwfUtil.isFlagSet((short)2048, i)?0x2000:0;
            hintFlags |= RwfUtil.isFlagSet((short)4096, i)?0x8000:0;
            RwfRefreshFlagsToOmmHintFlags[i]=hintFlags;
        }
    }
    
    /**
     * Reverses the per-bit part of the table above; the base hint bits 0x460 have no refresh bit
     * and are ignored.
     */
    public static final int[] OmmHintFlagsToRwfRefreshFlags = new int[131072];
    static {
        for (int i = 0; i < OmmHintFlagsToRwfRefreshFlags.length; i++) 
        {
            int rwfFlags = 0;
            rwfFlags |= RwfUtil.isFlagSet(1, i)?1:0;            // bit 0
            rwfFlags |= RwfUtil.isFlagSet(4, i)?8:0;            // bit 3
            rwfFlags |= RwfUtil.isFlagSet(128, i)?2:0;          // bit 1
            rwfFlags |= RwfUtil.isFlagSet(8, i)?0x80:0;         // bit 7
            rwfFlags |= RwfUtil.isFlagSet(256, i)?0x10:0;       // bit 4
            rwfFlags |= RwfUtil.isFlagSet(8192, i)?0x800:0;     // bit 11
            rwfFlags |= RwfUtil.isFlagSet(32768, i)?0x1000:0;   // bit 12
            OmmHintFlagsToRwfRefreshFlags[i]=rwfFlags;
        }
    }

    /**
     * Refresh bits 9, 6, 8 and 10 become indications 0x10, 4, 8 and 0x80, and all other bits are
     * dropped.
     */
    public static final int[] RwfRefreshFlagsToOmmIndicationFlags = new int[16384];
    static {
        for (int i = 0; i < RwfRefreshFlagsToOmmIndicationFlags.length; i++) 
        {
            int indicationFlags = 0;
            indicationFlags |= RwfUtil.isFlagSet((short)512, i)?0x10:0;
            indicationFlags |= RwfUtil.isFlagSet((short)64, i)?4:0;
            indicationFlags |= RwfUtil.isFlagSet((short)256, i)?8:0;
            indicationFlags |= RwfUtil.isFlagSet((short)1024, i)?0x80:0;
            RwfRefreshFlagsToOmmIndicationFlags[i]=indicationFlags;
        }
    }

    /**
     * Exact reverse of the four-bit refresh-to-indication mapping above.
     */
    public static final int[] OmmIndicationFlagsToRwfRefreshFlags = new int[65536];
    static {
        for (int i = 0; i < OmmIndicationFlagsToRwfRefreshFlags.length; i++) 
        {
            int rwfFlags = 0;
            rwfFlags |= RwfUtil.isFlagSet(16, i)?0x200:0;       // bit 9
            rwfFlags |= RwfUtil.isFlagSet(4, i)?0x40:0;         // bit 6
            rwfFlags |= RwfUtil.isFlagSet(8, i)?0x100:0;        // bit 8
            rwfFlags |= RwfUtil.isFlagSet(128, i)?0x400:0;      // bit 10
            OmmIndicationFlagsToRwfRefreshFlags[i]=rwfFlags;
        }
    }
    /**
     * Indication 8 becomes status 0x40, as in OmmIndicationFlagsToRwfStatusFlags(int), and this
     * table also maps indication 128 to status 0x80.
     */
    public static final int[] OmmIndicationFlagsToRwfStatusFlags = new int[65536];
    static {
        for (int i = 0; i < OmmIndicationFlagsToRwfStatusFlags.length; i++) 
        {
            int rwfFlags = 0;
            rwfFlags |= RwfUtil.isFlagSet(8, i)?0x40:0;         // bit 6
            rwfFlags |= RwfUtil.isFlagSet(128, i)?0x80:0;       // bit 7
            OmmIndicationFlagsToRwfStatusFlags[i]=rwfFlags;
        }
    }
    
    /**
     * Entries start with 0x400. Update bits 0, 3, 1, 5, 4 and 9 add 1, 4, 0x80, 0x200, 0x100 and
     * 0x2000. Indexes must stay below 1024.
     */
    public static final int[] RwfUpdateFlagsToOmmHintFlags = new int[1024]; 
    static {
        for (int i = 0; i < RwfUpdateFlagsToOmmHintFlags.length; i++) 
        {
            int hintFlags = 0x400;
            hintFlags |= RwfUtil.isFlagSet((short)1, i)?1:0;
            hintFlags |= RwfUtil.isFlagSet((short)8, i)?4:0;
            hintFlags |= RwfUtil.isFlagSet((short)2, i)?0x80:0;
            hintFlags |= RwfUtil.isFlagSet((short)32, i)?0x200:0;
            hintFlags |= RwfUtil.isFlagSet((short)16, i)?0x100:0;
            hintFlags |= RwfUtil.isFlagSet((short)512, i)?0x2000:0;
            RwfUpdateFlagsToOmmHintFlags[i]=hintFlags;
        }
    }
    
    /**
     * Reverses those six update bits; hint 0x400 has no update bit.
     */
    public static final int[] OmmHintFlagsToRwfUpdateFlags = new int[131072];
    static {
        for (int i = 0; i < OmmHintFlagsToRwfUpdateFlags.length; i++) 
        {
            int rwfFlags = 0;
            rwfFlags |= RwfUtil.isFlagSet(1, i)?1:0;            // bit 0
            rwfFlags |= RwfUtil.isFlagSet(4, i)?8:0;            // bit 3
            rwfFlags |= RwfUtil.isFlagSet(128, i)?2:0;          // bit 1
            rwfFlags |= RwfUtil.isFlagSet(512, i)?0x20:0;       // bit 5
            rwfFlags |= RwfUtil.isFlagSet(256, i)?0x10:0;       // bit 4
            rwfFlags |= RwfUtil.isFlagSet(8192, i)?0x200:0;     // bit 9
            OmmHintFlagsToRwfUpdateFlags[i]=rwfFlags;
        }
    }

    /**
     * Update bits 6, 7 and 8 become indications 0x10, 0x20 and 0x40.
     */
    public static final int[] RwfUpdateFlagsToOmmIndicationFlags = new int[1024];
    static {
        for (int i = 0; i < RwfUpdateFlagsToOmmIndicationFlags.length; i++) 
        {
            int indicationFlags = 0;
            indicationFlags |= RwfUtil.isFlagSet((short)64, i)?0x10:0;           // bit 6
            indicationFlags |= RwfUtil.isFlagSet((short)128, i)?0x20:0;          // bit 7 
            indicationFlags |= RwfUtil.isFlagSet((short)256, i)?0x40:0;          // bit 8
            RwfUpdateFlagsToOmmIndicationFlags[i]=indicationFlags;
        }
    }
    
    /**
     * Exact reverse of the three-bit update-to-indication mapping above.
     */
    public static final int[] OmmIndicationFlagsToRwfUpdateFlags = new int[65536];
    static {
        for (int i = 0; i < OmmIndicationFlagsToRwfUpdateFlags.length; i++) 
        {
            int rwfFlags = 0;
            rwfFlags |= RwfUtil.isFlagSet(16, i)?0x40:0;        // bit 6
            rwfFlags |= RwfUtil.isFlagSet(32, i)?0x80:0;        // bit 7
            rwfFlags |= RwfUtil.isFlagSet(64, i)?0x100:0;       // bit 8
            OmmIndicationFlagsToRwfUpdateFlags[i]=rwfFlags;
        }
    }

    
    /**
     * There are no base bits; status bits 0, 3, 1, 4, 5 and 8 add 1, 4, 0x80, 0x20, 0x40 and
     * 0x2000.
     */
    public static final int[] RwfStatusFlagsToOmmHintFlags = new int[1024]; 
    static {
        for (int i = 0; i < RwfStatusFlagsToOmmHintFlags.length; i++) 
        {
            int hintFlags = 0;
            hintFlags |= RwfUtil.isFlagSet((short)1, i)?1:0;
            hintFlags |= RwfUtil.isFlagSet((short)8, i)?4:0;
            hintFlags |= RwfUtil.isFlagSet((short)2, i)?0x80:0;
            hintFlags |= RwfUtil.isFlagSet((short)16, i)?0x20:0;
            hintFlags |= RwfUtil.isFlagSet((short)32, i)?0x40:0;
            hintFlags |= RwfUtil.isFlagSet((short)256, i)?0x2000:0;
            RwfStatusFlagsToOmmHintFlags[i]=hintFlags;
        }
    }
    
    /**
     * Reverses those six status bits.
     */
    public static final int[] OmmHintFlagsToRwfStatusFlags = new int[131072];
    static {
        for (int i = 0; i < OmmHintFlagsToRwfStatusFlags.length; i++) 
        {
            int rwfFlags = 0;
            rwfFlags |= RwfUtil.isFlagSet(1, i)?1:0;            // bit 0 
            rwfFlags |= RwfUtil.isFlagSet(4, i)?8:0;            // bit 3 
            rwfFlags |= RwfUtil.isFlagSet(128, i)?2:0;          // bit 1
            rwfFlags |= RwfUtil.isFlagSet(32, i)?0x10:0;        // bit 4
            rwfFlags |= RwfUtil.isFlagSet(64, i)?0x20:0;        // bit 5  
            rwfFlags |= RwfUtil.isFlagSet(8192, i)?0x100:0;     // bit 8
            OmmHintFlagsToRwfStatusFlags[i]=rwfFlags;
        }
    }

    /**
     * Generic flags fit in one byte: bits 0, 1, 2, 3, 5 and 6 become hints 1, 0x80, 4, 0x100,
     * 0x800 and 0x8000.
     */
    static final int[] RwfGenericFlagsToOmmHintFlags = new int[256];
    static {
        for (int i = 0; i < RwfGenericFlagsToOmmHintFlags.length; i++) 
        {
            int hintFlags = 0;
            hintFlags |= RwfUtil.isFlagSet((short)1, i)?1:0;           
            hintFlags |= RwfUtil.isFlagSet((short)2, i)?0x80:0;
            hintFlags |= RwfUtil.isFlagSet((short)4, i)?4:0;
            hintFlags |= RwfUtil.isFlagSet((short)8, i)?0x100:0;
            hintFlags |= RwfUtil.isFlagSet((short)32, i)?0x800:0;
            hintFlags |= RwfUtil.isFlagSet((short)64, i)?0x8000:0;
            RwfGenericFlagsToOmmHintFlags[i]=hintFlags;
        }

    }
    /**
     * Reverses the generic-to-hint mapping above, one bit each.
     */
    public static final int[] OmmHintFlagsToRwfGenericFlags = new int[131072];
    static {
        for (int i = 0; i < OmmHintFlagsToRwfGenericFlags.length; i++) 
        {
            int rwfFlags = 0;
            rwfFlags |= RwfUtil.isFlagSet(1, i)?1:0;             // bit 0
            rwfFlags |= RwfUtil.isFlagSet(128, i)?2:0;           // bit 1
            rwfFlags |= RwfUtil.isFlagSet(4, i)?4:0;             // bit 2
            rwfFlags |= RwfUtil.isFlagSet(256, i)?8:0;           // bit 3 
            rwfFlags |= RwfUtil.isFlagSet(2048, i)?0x20: 0;      // bit 5
            rwfFlags |= RwfUtil.isFlagSet(32768, i)?0x40: 0;     // bit 6
            OmmHintFlagsToRwfGenericFlags[i]=rwfFlags;
        }
    }

    /**
     * Only indication 4 has a generic counterpart, bit 4 (0x10).
     */
    public static final int[] OmmIndicationFlagsToRwfGenericFlags = new int[65536];
    static {
        for (int i = 0; i < OmmIndicationFlagsToRwfGenericFlags.length; i++) 
        {
            int rwfFlags = 0;
            rwfFlags |= RwfUtil.isFlagSet(4, i)?0x10:0;     // bit 4
            OmmIndicationFlagsToRwfGenericFlags[i]=rwfFlags;
        }
    }

    /**
     * Generic bit 4 gives indication 4, reversing the table above.
     */
    static final int[] RwfGenericFlagsToOmmIndicationFlags = new int[256];
    static {
        for (int i = 0; i < RwfGenericFlagsToOmmIndicationFlags.length; i++) 
        {
            int indicationFlags = 0;
            indicationFlags |= RwfUtil.isFlagSet((short)16, i)?4:0;
            RwfGenericFlagsToOmmIndicationFlags[i]=indicationFlags;
        }
    }

    /**
     * Hints 1, 0x1000, 4, 0x100, 0x4000 and 0x80 become post bits 0, 1, 2, 3, 9 and 7.
     */
    public static final int[] OmmHintFlagsToRwfPostFlags = new int[131072];
    static {
        for (int i = 0; i < OmmHintFlagsToRwfPostFlags.length; i++) 
        {
            int rwfFlags = 0;
            rwfFlags |= RwfUtil.isFlagSet(1, i)?1:0;
            rwfFlags |= RwfUtil.isFlagSet(4096, i)?2:0;
            rwfFlags |= RwfUtil.isFlagSet(4, i)?4:0;
            rwfFlags |= RwfUtil.isFlagSet(256, i)?8:0;
            rwfFlags |= RwfUtil.isFlagSet(16384, i)?0x200:0;     // bit 9
            rwfFlags |= RwfUtil.isFlagSet(128, i)?0x80:0;        // bit 7
            OmmHintFlagsToRwfPostFlags[i]=rwfFlags;
        }
    }

    /**
     * Indications 4 and 0x1000 become post bits 0x20 and 0x40.
     */
    public static final int[] OmmIndicationFlagsToRwfPostFlags = new int[65536];
    static {
        for (int i = 0; i < OmmIndicationFlagsToRwfPostFlags.length; i++) 
        {
            int rwfFlags = 0;
            rwfFlags |= RwfUtil.isFlagSet(4, i)?0x20:0; 
            rwfFlags |= RwfUtil.isFlagSet(4096, i)?0x40:0; 
            OmmIndicationFlagsToRwfPostFlags[i]=rwfFlags;
        }
    }

    static final int[] RwfPostFlagsToOmmHintFlags = new int[1024];
    static {
        for (int i = 0; i < RwfPostFlagsToOmmHintFlags.length; i++) 
        {
            // Every entry starts with hint 0x2000, so post bit 11, which maps to the same hint,
            // never changes the result. The other bits reverse OmmHintFlagsToRwfPostFlags.
            int hintFlags = 0x2000;
            hintFlags |= RwfUtil.isFlagSet((short)1, i)?1:0;
            hintFlags |= RwfUtil.isFlagSet((short)2, i)?0x1000:0;
            hintFlags |= RwfUtil.isFlagSet((short)4, i)?4:0;
            hintFlags |= RwfUtil.isFlagSet((short)8, i)?0x100:0;
            hintFlags |= RwfUtil.isFlagSet((short)512, i)?0x4000:0;
            hintFlags |= RwfUtil.isFlagSet((short)128, i)?0x80:0;
            hintFlags |= RwfUtil.isFlagSet((short)2048, i)?0x2000:0;
            RwfPostFlagsToOmmHintFlags[i]=hintFlags;
        }
    }

    /**
     * Post bits 5 and 6 become indications 4 and 0x1000, reversing
     * OmmIndicationFlagsToRwfPostFlags.
     */
    static final int[] RwfPostFlagsToOmmIndicationFlags = new int[1024];
    static {
        for (int i = 0; i < RwfPostFlagsToOmmIndicationFlags.length; i++) 
        {
            int indicationFlags = 0;
            indicationFlags |= RwfUtil.isFlagSet((short)32, i)?4:0;
            indicationFlags |= RwfUtil.isFlagSet((short)64, i)?0x1000:0;
            RwfPostFlagsToOmmIndicationFlags[i]=indicationFlags;
        }
    }

    /**
     * Hints 1, 4 and 0x100 become ack bits 1, 0x10 and 8, and all other hints are dropped.
     */
    public static final int[] OmmHintFlagsToRwfAckFlags = new int[131072];
    static {
        for (int i = 0; i < OmmHintFlagsToRwfAckFlags.length; i++) 
        {
            int rwfFlags = 0;
            rwfFlags |= RwfUtil.isFlagSet(1, i)?1:0;
            rwfFlags |= RwfUtil.isFlagSet(4, i)?0x10:0;
            rwfFlags |= RwfUtil.isFlagSet(256, i)?8:0;
            OmmHintFlagsToRwfAckFlags[i]=rwfFlags;
        }
    }
    
    /**
     * Ack flags fit in six bits. Entries start with hint 0x1000, and bits 5 and 1 both map to
     * 0x40, so either one alone sets it.
     */
    static final int[] RwfAckFlagsToOmmHintFlags = new int[64];
    static {
        for (int i = 0; i < RwfAckFlagsToOmmHintFlags.length; i++) 
        {
            int hintFlags = 0x1000;
            hintFlags |= RwfUtil.isFlagSet((short)1, i)?1:0; 
            hintFlags |= RwfUtil.isFlagSet((short)16, i)?4:0; 
            hintFlags |= RwfUtil.isFlagSet((short)8, i)?0x100:0; 
            hintFlags |= RwfUtil.isFlagSet((short)32, i)?0x40:0;  
            hintFlags |= RwfUtil.isFlagSet((short)2, i)?0x40:0;  
            RwfAckFlagsToOmmHintFlags[i]=hintFlags;
        }
    }
    
    // Service id info states
    public static final byte SERVICE_ID_NOT_INITIALIZED = (byte)0;
    /**
     * These negative values, together with SERVICE_ID_NOT_INITIALIZED at 0, mark service info
     * states; all four values differ.
     */
    public static final byte SERVICE_INFO_NOT_SET = (byte)-3;
    public static final byte SERVICE_NAME_NOT_FOUND_IN_RFA = (byte)-1;
    public static final byte SERVICE_ID_NOT_FOUND_IN_RFA = (byte)-2;
    
    // Values returned from RwfUtil.getPostPartType(OMMMsg post) method
    public static final int UNKNOWN_PART = 0;
    /**
     * The values getPostPartType returns.
     */
    public static final int SINGLE_PART = 1;
    public static final int MULTI_PART_FIRST = 2;
    public static final int MULTI_PART_MIDDLE = 3;
    public static final int MULTI_PART_LAST = 4;
    
    /**
     * Integer.MAX_VALUE held both as a BigInteger and as a BigDecimal.
     */
    public static final BigInteger INTEGER_MAX_VALUE_AS_BIG_INTEGER = BigInteger.valueOf(Integer.MAX_VALUE);
    public static final BigDecimal INTEGER_MAX_VALUE_AS_BIG_DECIMAL = BigDecimal.valueOf(Integer.MAX_VALUE);
    /**
     * Built with the BigInteger(byte[]) constructor, which reads the bytes as big-endian two's
     * complement. Each BigDecimal below wraps the BigInteger just above it, with scale 0.
     */
    public static final BigInteger LONG_MAX_VALUE_AS_BIG_INTEGER = new BigInteger(new byte [] {127, -1, -1, -1, -1, -1,-1,-1});
    public static final BigDecimal LONG_MAX_VALUE_AS_BIG_DECIMAL = new BigDecimal(LONG_MAX_VALUE_AS_BIG_INTEGER);
    public static final BigInteger LONG_MIN_VALUE_AS_BIG_INTEGER = new BigInteger(new byte [] {-128, 0, 0, 0, 0, 0, 0, 0});
    public static final BigDecimal LONG_MIN_VALUE_AS_BIG_DECIMAL = new BigDecimal(LONG_MIN_VALUE_AS_BIG_INTEGER);
    
    /**
     * One and zero as BigDecimal values with scale 0.
     */
    public static final BigDecimal BIG_DECIMAL_ONE = BigDecimal.valueOf(1L);
    public static final BigDecimal BIG_DECIMAL_ZERO = BigDecimal.valueOf(0L);
    
}
