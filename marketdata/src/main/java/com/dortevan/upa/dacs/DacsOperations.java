package com.dortevan.upa.dacs;

/**
 * Defines the operations to be performed to combine locks.
 */
public class DacsOperations
{
    /**
     * Checks to see if all locks must be satisfied in order to access the data.
     *
     */
    public static final char AND_OPERATION = '&';
    /**
     * Checks to see if at least one of the locks must be satisfied in order to access the data.
     *
     */
    public static final char OR_OPERATION = '|';

    /**
     * Holds only the operator constants passed to createLock, so it has no instances.
     */
    private DacsOperations()
    {
    }
}
