/*
 * Defines a closed set of logging event kinds as fifteen singleton instances, and getIntType turns
 * an instance into a number from 1 to 15 by comparing references. A separate set of int bit flags
 * describes login, logout and item open or close outcomes as a mask.
 */
package com.selnono.rfa.dacs;

public class DACS_LOGGING_TYPE
{

    /**
     * Private, so the fifteen public constants below are the only instances and the identity tests
     * in getIntType can match them.
     */
    private DACS_LOGGING_TYPE ()
    {
        super ();
    }
    
    /**
     * Compares the argument by reference against each constant in turn, so ITEM_SNAPSHOT gives 12.
     * A null argument, or any reference that is not one of the constants, falls through to 0.
     */
    public static int
    getIntType (DACS_LOGGING_TYPE type)
    {
        if ( type == ITEM_STARTWATCH )
            return 1;
        else if ( type == ITEM_STOPWATCH )
            return 2;
        else if ( type == ITEM_ACCESS_DENIED )
            return 3;
        else if ( type == LOGIN_SUCCESS )
            return 4;
        else if ( type == LOGIN_DENIED )
            return 5;
        else if ( type == LOGOUT_SUCCESS )
            return 6;
        else if ( type == CLIENT_START )
            return 7;
        else if ( type == CLIENT_STOP )
            return 8;
        else if ( type == ITEM_CONTWATCH )
            return 9;
        else if ( type == INSERT_STARTWATCH )
            return 10;
        else if ( type == INSERT_ACCESS_DENIED )
            return 11;
        else if ( type == ITEM_SNAPSHOT )
            return 12;
        else if ( type == ONDEMAND_EVENT )
            return 13;
        else if ( type == ONDEMAND_LOGIN_EVENT )
            return 14;
        else if ( type == ONDEMAND_VS_EVENT )
            return 15;
        else
            return 0;
    }

    /**
     * These hold the same numbers that getIntType returns for the matching instances. getIntType
     * uses its own literals, so changing a value here does not change its result.
     */
    private static final int _ITEM_STARTWATCH = 1;
    private static final int _ITEM_STOPWATCH = 2;
    private static final int _ITEM_ACCESS_DENIED = 3;
    private static final int _LOGIN_SUCCESS = 4;
    private static final int _LOGIN_DENIED = 5;
    private static final int _LOGOUT_SUCCESS = 6;
    private static final int _CLIENT_START = 7;
    private static final int _CLIENT_STOP = 8;
    private static final int _ITEM_CONTWATCH = 9;
    private static final int _INSERT_STARTWATCH = 10;
    private static final int _INSERT_ACCESS_DENIED = 11;
    private static final int _ITEM_SNAPSHOT = 12;
    private static final int _ONDEMAND_EVENT = 13;
    private static final int _ONDEMAND_LOGIN_EVENT = 14;
    private static final int _ONDEMAND_VS_EVENT = 15;

    /**
     * Each constant is a separate object, and getIntType tests its identity rather than any field.
     */
    public static final DACS_LOGGING_TYPE ITEM_STARTWATCH = new DACS_LOGGING_TYPE ();
    public static final DACS_LOGGING_TYPE ITEM_STOPWATCH = new DACS_LOGGING_TYPE ();
    public static final DACS_LOGGING_TYPE ITEM_ACCESS_DENIED = new DACS_LOGGING_TYPE ();
    public static final DACS_LOGGING_TYPE LOGIN_SUCCESS = new DACS_LOGGING_TYPE ();
    public static final DACS_LOGGING_TYPE LOGIN_DENIED = new DACS_LOGGING_TYPE ();
    public static final DACS_LOGGING_TYPE LOGOUT_SUCCESS = new DACS_LOGGING_TYPE ();
    public static final DACS_LOGGING_TYPE CLIENT_START = new DACS_LOGGING_TYPE ();
    public static final DACS_LOGGING_TYPE CLIENT_STOP = new DACS_LOGGING_TYPE ();
    public static final DACS_LOGGING_TYPE ITEM_CONTWATCH = new DACS_LOGGING_TYPE ();
    public static final DACS_LOGGING_TYPE INSERT_STARTWATCH = new DACS_LOGGING_TYPE ();
    public static final DACS_LOGGING_TYPE INSERT_ACCESS_DENIED = new DACS_LOGGING_TYPE ();
    public static final DACS_LOGGING_TYPE ITEM_SNAPSHOT = new DACS_LOGGING_TYPE ();
    public static final DACS_LOGGING_TYPE ONDEMAND_EVENT = new DACS_LOGGING_TYPE ();
    public static final DACS_LOGGING_TYPE ONDEMAND_LOGIN_EVENT = new DACS_LOGGING_TYPE ();
    public static final DACS_LOGGING_TYPE ONDEMAND_VS_EVENT = new DACS_LOGGING_TYPE ();
    
    /**
     * Each flag is a separate power of two, so flags combine with bitwise OR and are tested with
     * AND. For example, USER_LOGIN_SUCCESS | ITEM_CLOSE is 0x21, and 0x21 & ITEM_OPEN_DENIED is 0.
     */
    public static final int USER_LOGIN_SUCCESS		= 0x00000001;
    public static final int USER_LOGIN_DENIED		= 0x00000002;
    public static final int USER_LOGOUT				= 0x00000004;
    public static final int ITEM_OPEN_SUCCESS		= 0x00000008;
    public static final int ITEM_OPEN_DENIED		= 0x00000010;
    public static final int ITEM_CLOSE				= 0x00000020;
}
