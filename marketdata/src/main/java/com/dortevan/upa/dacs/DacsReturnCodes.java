/*
 * Integer result codes that the lock operations return and store in DacsError; callers treat
 * NO_ERROR (0) as success and any other value as failure.
 */
package com.dortevan.upa.dacs;

public class DacsReturnCodes
{
    public static final int NO_ERROR= 0;
    public static final int FAULT = 2;
    public static final int BAD_OPERATOR= 3;
    public static final int NO_LOCKS= 6;
    public static final int DACS_BAD_INPUT_LOCK= 10;
    public static final int INVALID_LOCK= 65;
    public static final int INVALID_ARGUMENT= 70;
    public static final int V4_COMBINE_NOT_ALLOWED= 72;
    public static final int BUFFER_TOO_SMALL= 73;
}
