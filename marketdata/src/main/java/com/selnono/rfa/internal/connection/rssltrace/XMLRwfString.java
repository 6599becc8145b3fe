/*
 * Static helpers that turn numeric codes into the names written in the XML trace. Data types and
 * message model types come from the library's toString with a prefix added. Stream state, data
 * state and state code are found by scanning the constant fields of the OMMState nested classes
 * with reflection. Message types and entry actions come from fixed tables. Unmatched values give
 * "Unknown", except msgTypeToXmlString, which gives "*UNKNOWN*".
 */
package com.selnono.rfa.internal.connection.rssltrace;

import com.selnono.rfa.omm.OMMState;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.rdm.RDMMsgTypes;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class XMLRwfString
{
    
    /**
     * Any name from OMMTypes.toString that starts with "Unknown Type" becomes just "Unknown".
     * Otherwise the prefix is RSSL_DT_ for codes below 128 and RSSL_DF_ for 128 and above, so a
     * dtype of 130 gets RSSL_DF_.
     */
    public static String dataTypeToXmlString(short dtype)
    {
        String result = OMMTypes.toString(dtype);
        if (result.startsWith("Unknown Type"))
            return "Unknown";
        else
            if (dtype < 128)
                return "RSSL_DT_" + result;
            else
                return "RSSL_DF_" + result;
    }
    
    /**
     * Adds RWF_MT_ unless the library name starts with "Unknown", in which case that name is
     * returned unchanged.
     */
    public static String msgModelTypeXmlString(short typeID)
    {
        String retStr = RDMMsgTypes.toString(typeID);
        if(!retStr.startsWith("Unknown"))
            return "RWF_MT_" + retStr;
        return retStr;
    }

    /**
     * Codes 1 to 4 all map to requestMsg, and any code outside 1 to 11 keeps the default.
     */
    public static String msgTypeToXmlString(int msgType)
    {
        String retStr = "*UNKNOWN*";
        switch (msgType)
        {
            // all request variants
            case 1:
	        case 2:
	        case 3:
	        case 4:
	            retStr = "requestMsg";
	            break;
	        case 5:
	            retStr =  "closeMsg";
	            break;
	        case 6:
	            retStr =  "refreshMsg";
	            break;
	        case 7:
	            retStr =  "statusMsg";
	            break;
	        case 8:
	            retStr =  "updateMsg";
	            break;
	        case 9:
	            retStr =  "ackMsg";
	            break;
	        case 10:
	            retStr =  "genericMsg";
	            break;
	        case 11:
	            retStr =  "postMsg";
	            break;
        }
        return retStr;
    }

    /**
     * Unlike msgModelTypeXmlString, this tests for exact equality with "Unknown" and uses the
     * RSSL_MT_ prefix.
     */
    public static String msgModelTypeToXmlString(short msgType)
    {
        String rtnStr = RDMMsgTypes.toString(msgType);
        if (!rtnStr.equals("Unknown"))
            return "RSSL_MT_" + rtnStr;
        return rtnStr;
    }

    /**
     * Reads each byte field's static value with getByte(null) and returns RSSL_STREAM_ plus the
     * upper-cased field name of the first match in getDeclaredFields order. A field that throws
     * IllegalAccessException is skipped and the scan goes on.
     */
    public static String streamStateToXmlString(byte state)
    {
        Field[] flds = OMMState.Stream.class.getDeclaredFields();
        for (int i = 0; i < flds.length; i++)
        {
            Field field = flds[i];
            try {
                if(field.getModifiers() > Modifier.STATIC)
                {
                    if(field.getType() == byte.class)
                    {
	                    if(field.getByte(null) == state)
	                    {
	                        return "RSSL_STREAM_" + field.getName().toUpperCase();
	                    }
                    }                
                }
            }
            catch (IllegalAccessException ex) {}
        }
        return "Unknown";
    }

    /**
     * Same field scan as streamStateToXmlString, run over OMMState.Data with the RSSL_DATA_
     * prefix.
     */
    public static String dataStateToXmlString(byte data)
    {
        Field[] flds = OMMState.Data.class.getDeclaredFields();
        for (int i = 0; i < flds.length; i++)
        {
            Field field = flds[i];
            try {
                if(field.getModifiers() > Modifier.STATIC)
                {
                    if(field.getType() == byte.class)
                    {
                        if(field.getByte(null) == data)
                        {
                            return "RSSL_DATA_" + field.getName().toUpperCase();
                        }
                    }                
                }
            }
            catch (IllegalAccessException ex) {}
        }
        return "Unknown";
    }

    /**
     * Same scan over OMMState.Code, but it matches short fields through getShort and uses the
     * RSSL_SC_ prefix.
     */
    public static String stateCodeToXmlString(short code)
    {        
        Field[] flds = OMMState.Code.class.getDeclaredFields();
        for (int i = 0; i < flds.length; i++)
        {
            Field field = flds[i];
            try {
                if(field.getModifiers() > Modifier.STATIC)
                {
                    if(field.getType() == short.class)
                    {
                        if(field.getShort(null) == code)
                        {
                            return "RSSL_SC_" + field.getName().toUpperCase();
                        }
                    }                
                }
            }
            catch (IllegalAccessException ex){}
        }
        return "Unknown";
    }

    /**
     * Action codes map to 1 update, 2 add and 3 delete; any other code gives "Unknown".
     */
    public static String mapEntryActionToXmlString(byte action)
    {
        if(action == 2)
        {
            return "RSSL_MAP_A_ADD_ENTRY";
        }
        else if(action == 3)
        {
            return "RSSL_MAP_A_DELETE_ENTRY";
        }
        else if(action == 1)
        {
            return "RSSL_MAP_A_UPDATE_ENTRY";
        }
        else
            return "Unknown";
    }
    
    /**
     * Uses the same codes as the map actions: 1 update, 2 set and 3 clear.
     */
    public static String filterEntryActionToXmlString(byte action)
    {
        if(action == 2)
        {
            return "RSSL_FILTER_A_SET_ITEM";
        }
        else if(action == 3)
        {
            return "RSSL_FILTER_A_CLEAR_ITEM";
        }
        else if(action == 1)
        {
            return "RSSL_FILTER_A_UPDATE_ITEM";
        }
        else
            return "Unknown";
    }

    /**
     * Covers codes 1 to 5: update, set, clear, insert and delete position.
     */
    public static String vectorEntryActionToXmlString(byte action)
    {
        if (action == 1)
            return "RSSL_VECTOR_A_UPDATE_POSITION";
        else if (action == 2)
            return "RSSL_VECTOR_A_SET_POSITION";
        else if (action == 3)
            return "RSSL_VECTOR_A_CLEAR_POSITION";
        else if (action == 4)
            return "RSSL_VECTOR_A_INSERT_POSITION";
        else if (action == 5)
            return "RSSL_VECTOR_A_DELETE_POSITION";
        else
            return "Unknown";
    }
}
