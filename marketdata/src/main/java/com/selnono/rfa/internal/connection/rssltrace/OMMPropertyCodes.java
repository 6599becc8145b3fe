/*
 * Defines the int ids that label each property shown when an OMM message is traced, one group per
 * message part: header, map, series, vector, field, filter and element lists and their entries,
 * arrays, keys and set definitions, plus string labels for flag properties. Ids restart at zero in
 * every group, so one number has several meanings: 1 is MAP_KEY_DATA_TYPE, SERIES_DATAFORMAT and
 * KEY_NAME at once, and an id can only be read alongside its group. Each group's START equals its
 * first id and its END is one past its last, so END minus START is the width of the range. Only
 * constants are defined; there is no state.
 */
package com.selnono.rfa.internal.connection.rssltrace;

/**
 * Property ids used to trace OMM messages, together with the names of the
 * flag properties.
 */
public class OMMPropertyCodes {
    // flag property names
    public static final String _HINT_FLAGS                 = "Hint Flags";
    /**
     * These are text labels rather than int ids, one for hint flags, attrib info flags and several
     * container and entry kinds; being strings, they are kept apart from the numbered groups that
     * follow.
     */
    public static final String _ATTRIBINFO_FLAGS          	= "AttribInfo Flags";
    public static final String _ELEMENTLIST_FLAGS          = "ElementList Flags";
    public static final String _FIELDLIST_FLAGS            = "FieldList Flags";
    public static final String _FILTERENTRY_FLAGS          = "FilterEntry Flags";
    public static final String _FILTERLIST_FLAGS           = "FilterList Flags";
    public static final String _MAP_FLAGS                  = "Map Flags";
    public static final String _MAPENTRY_FLAGS             = "MapEntry Flags";
    public static final String _SERIES_FLAGS               = "Series Flags";
    public static final String _VECTOR_FLAGS               = "Vector Flags";
    public static final String _VECTORENTRY_FLAGS          = "VectorEntry Flags";
    
    // message header property ids
    public static final int mhSTART                     = 0;
    /**
     * mhSTART is not a property of its own, because it shares 0 with the message type; the header
     * ids then run without gaps from 0 to 31, so mhEND at 32 gives exactly 32 header properties.
     */
    public static final int mhMESSAGE_TYPE              = 0;
    public static final int mhFLAGS                     = 1;
    public static final int mhMESSAGE_MODEL_TYPE        = 2;
    public static final int mhDATAFORMAT                = 3;
    public static final int mhDATA_STATE                = 4;
    public static final int mhSTREAM_STATE              = 5;
    public static final int mhSTATUS_CODE               = 6;
    public static final int mhSTATUS_TEXT               = 7;
    public static final int mhQOS_DYNAMIC               = 8;
    public static final int mhQOS_RATE                  = 9;
    public static final int mhQOS_RATEINFO              = 10;
    public static final int mhQOS_TIMEINFO              = 11;
    public static final int mhQOS_TIMELINESS            = 12;
    public static final int mhWORST_QOS_RATE            = 13;
    public static final int mhWORST_QOS_RATEINFO        = 14;
    public static final int mhWORST_QOS_TIMEINFO        = 15;
    public static final int mhWORST_QOS_TIMELINESS      = 16;
    public static final int mhPRIORITY_CLASS            = 17;
    public static final int mhPRIORITY_COUNT            = 18;
    public static final int mhCONFLATION_COUNT          = 19;
    public static final int mhCONFLATION_TIME           = 20;
    public static final int mhPERMISSION_EXPRESSION     = 21;
    public static final int mhRESP_TYPE                 = 22;
    public static final int mhSEQUENCE_NO               = 23;
    public static final int mhSTREAM_ID                 = 24;
    public static final int mhGROUP_ID                  = 25;
    public static final int mhSECONDARY_SEQUENCE_NO     = 26;
    public static final int mhID                        = 27;
    public static final int mhPUBLISHER_ADDRESS         = 28;
    public static final int mhPUBLISHER_ID              = 29;
    public static final int mhUserRights                = 30;
    public static final int mhPartNum                   = 31;
    public static final int mhEND                       = 32;
    
    // general property ids
    public static final int GENERAL_START                = 0;
    /**
     * The general group covers only the two ids 0 and 1, so GENERAL_END is 2.
     */
    public static final int GENERAL_SET_DEFINITION_COUNT = 0;
    public static final int GENERAL_DATA_AS_STRING       = 1;
    public static final int GENERAL_END                  = 2;

    // map property ids
    public static final int MAP_START                   = 0;
    /**
     * MAP_START and MAP_FLAGS are both 0, the same START-equals-first pattern every group below
     * follows; the map has five ids, 0 to 4.
     */
    public static final int MAP_FLAGS                   = 0;
    public static final int MAP_KEY_DATA_TYPE           = 1;
    public static final int MAP_DATAFORMAT              = 2;
    public static final int MAP_TOTAL_COUNT_HINT        = 3;
    public static final int MAP_KEY_FIELD_ID            = 4;
    public static final int MAP_END                     = 5;

    // map entry property ids
    public static final int MAP_ENTRY_START                     = 0;
    /**
     * Map entries keep their own numbering, so MAP_ENTRY_ACTION is a different property from
     * MAP_KEY_DATA_TYPE even though both are 1.
     */
    public static final int MAP_ENTRY_FLAGS                     = 0;
    public static final int MAP_ENTRY_ACTION                    = 1;
    public static final int MAP_ENTRY_KEY                       = 2;
    public static final int MAP_ENTRY_PERMISSION_EXPRESSION     = 3;
    public static final int MAP_ENTRY_END                       = 4;

    // series property ids
    public static final int SERIES_START                = 0;
    /**
     * The series and vector groups use the same three ids, flags 0, data format 1 and count hint
     * 2, with END at 3.
     */
    public static final int SERIES_FLAGS                = 0;
    public static final int SERIES_DATAFORMAT           = 1;
    public static final int SERIES_COUNT_HINT           = 2;
    public static final int SERIES_END                  = 3;

    // vector property ids
    public static final int VECTOR_START                = 0;
    public static final int VECTOR_FLAGS                = 0;
    public static final int VECTOR_DATAFORMAT           = 1;
    public static final int VECTOR_COUNT_HINT           = 2;
    public static final int VECTOR_END                  = 3;

    // vector entry property ids
    public static final int VECTOR_ENTRY_START                  = 0;
    /**
     * Vector entries put the index at 1 and shift action to 2, while map entries keep action at 1;
     * permission expression is 3 in both.
     */
    public static final int VECTOR_ENTRY_FLAGS                  = 0;
    public static final int VECTOR_ENTRY_INDEX                  = 1;
    public static final int VECTOR_ENTRY_ACTION                 = 2;
    public static final int VECTOR_ENTRY_PERMISSION_EXPRESSION  = 3;
    public static final int VECTOR_ENTRY_END                    = 4;

    // field list property ids
    public static final int FIELD_LIST_START               = 0;
    public static final int FIELD_LIST_FLAGS               = 0;
    /**
     * Field list ids run 0 to 3 with no count hint, unlike the element list, which puts its set id
     * at 2 and its count hint at 3.
     */
    public static final int FIELD_LIST_NUMBER              = 1;
    public static final int FIELD_LIST_DICTIONARY_ID       = 2;
    public static final int FIELD_LIST_SET_ID			   = 3;
    public static final int FIELD_LIST_END                 = 4;

    // field entry property ids
    public final static int  FIELD_ENTRY_START              = 0;
    /**
     * Field entries have no flags id, so FIELD_ENTRY_START shares 0 with the field id instead.
     */
    public final static int FIELD_ENTRY_FIELD_ID           = 0;
    public final static int FIELD_ENTRY_DATATYPE           = 1;
    public final static int FIELD_ENTRY_DATA               = 2;
    public final static int FIELD_ENTRY_END                = 3;
    
    // field item property ids
    public static final int  FIELD_ITEM_START               		= 0;
    /**
     * Field items and filter items share one layout: flags 0, id 1, action 2, data format 3,
     * permission expression 4, END 5.
     */
    public static final int FIELD_ITEM_FLAGS               		= 0;
    public static final int FIELD_ITEM_ID                  		= 1;
    public static final int FIELD_ITEM_ACTION              		= 2;
    public static final int FIELD_ITEM_DATAFORMAT           	= 3;
    public static final int FIELD_ITEM_PERMISSION_EXPRESSION    = 4;
    public static final int FIELD_ITEM_END                 		= 5;

    // filter list property ids
    public static final int FILTER_LIST_START               = 0;
    public static final int FILTER_LIST_FLAGS               = 0;
    public static final int FILTER_LIST_DATAFORMAT          = 1;
    public static final int FILTER_LIST_COUNT_HINT          = 2;
    public static final int FILTER_LIST_END                 = 3;

    // filter item property ids
    public static final int  FILTER_ITEM_START  			= 0;
    /**
     * Numbered exactly like the field item group above.
     */
    public static final int FILTER_ITEM_FLAGS               = 0;
    public static final int FILTER_ITEM_ID                  = 1;
    public static final int FILTER_ITEM_ACTION              = 2;
    public static final int FILTER_ITEM_DATAFORMAT          = 3;
    public static final int FILTER_ITEM_PERMISSION_EXPRESSION  = 4;
    public static final int FILTER_ITEM_END                 = 5;

    // element list property ids
    public final static int  ELEMENT_LIST_START              = 0;
    public final static int ELEMENT_LIST_FLAGS               = 0;
    public final static int ELEMENT_LIST_ELEMENT_LIST_NUMBER = 1;
    public final static int ELEMENT_LIST_SET_ID              = 2;
    public final static int ELEMENT_LIST_COUNT_HINT          = 3;
    public final static int ELEMENT_LIST_END                 = 4;

    // element entry property ids
    public final static int  ELEMENT_ENTRY_START              = 0;
    /**
     * The element entry ids leave 3 undefined: after name, data type and data at 0 to 2, the
     * numbering resumes at 4.
     */
    public final static int ELEMENT_ENTRY_NAME               = 0; 
    public final static int ELEMENT_ENTRY_DATATYPE           = 1;
    public final static int ELEMENT_ENTRY_DATA               = 2;
    /**
     * Ids 4 to 12 carry the same numbers as mhDATA_STATE through mhQOS_TIMELINESS in the header
     * group, so ELEMENT_ENTRY_END at 13 spans 13 values, of which 12 are defined.
     */
    public static final int ELEMENT_ENTRY_DATA_STATE         = 4;
    public static final int ELEMENT_ENTRY_STREAM_STATE       = 5;
    public static final int ELEMENT_ENTRY_STATUS_CODE        = 6;
    public static final int ELEMENT_ENTRY_STATUS_TEXT        = 7;
    public static final int ELEMENT_ENTRY_QOS_DYNAMIC        = 8;
    public static final int ELEMENT_ENTRY_QOS_RATE           = 9;
    public static final int ELEMENT_ENTRY_QOS_RATEINFO       = 10;
    public static final int ELEMENT_ENTRY_QOS_TIMEINFO       = 11;
    public static final int ELEMENT_ENTRY_QOS_TIMELINESS     = 12;
    public final static int ELEMENT_ENTRY_END                = 13; 
    
    // array property ids
    public static final int ARRAY_START                  	= 0;
    /**
     * The array group has two ids, so ARRAY_END is 2.
     */
    public static final int ARRAY_ITEM_LENGTH              	= 0;
    public static final int ARRAY_DATA_TYPE                	= 1;
    public static final int ARRAY_END                  		= 2;

    // array entry property ids
    public static final int  ARRAY_ENTRY_START  			= 0;
    public static final int ARRAY_ENTRY_DATA                = 0; 
    /**
     * Array entries define only 0, 8, 9 and 12; the last three reuse the header and element entry
     * numbers for QoS dynamic, rate and timeliness, and END is 13, as for element entries.
     */
    public static final int ARRAY_ENTRY_QOS_DYNAMIC         = 8;
    public static final int ARRAY_ENTRY_QOS_RATE            = 9;
    public static final int ARRAY_ENTRY_QOS_TIMELINESS      = 12;
    public final static int ARRAY_ENTRY_END                	= 13;
    
    // key property ids
    public static final int KEY_START                  		= 0;
    /**
     * Key ids run without gaps from flags at 0 to opaque data format at 6, giving seven key
     * properties.
     */
    public static final int KEY_FLAGS               		= 0;
    public static final int KEY_NAME               			= 1;
    public static final int KEY_NAME_TYPE               	= 2;
    public static final int KEY_SERVICE_NAME               	= 3;
    public static final int KEY_FILTER               		= 4;
    public static final int KEY_IDENTIFIER               	= 5;
    public static final int KEY_OPAQUE_DATAFORMAT           = 6;
    public static final int KEY_END                  		= 7;

    /**
     * Set definitions follow the same START-equals-first pattern, with two ids: count 0 and id 1.
     */
    public static final int DEFINITION_START            = 0;
    public static final int DEFINITION_COUNT            = 0;
    public static final int DEFINITION_ID               = 1;
    public static final int DEFINITION_END              = 2;

    public static final int DEFINITION_ENTRY_START      = 0;
    /**
     * Definition entries use three ids: field id 0, name 1 and data type 2.
     */
    public static final int DEFINITION_ENTRY_FIELD_ID   = 0;
    public static final int DEFINITION_ENTRY_NAME       = 1;
    public static final int DEFINITION_ENTRY_DATATYPE   = 2;
    public static final int DEFINITION_ENTRY_END        = 3;
}
