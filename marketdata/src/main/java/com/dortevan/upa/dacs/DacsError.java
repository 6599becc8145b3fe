package com.dortevan.upa.dacs;

/**
 * It contains errorId and text associated with the error index returned from lib functions.
 */
public interface DacsError
{
    /**
     * The error Id associated with the error index returned from lib function.
     *
     * @return int
     */
    int errorId();

    /**
     * The readable string associated with the error text returned from lib function.
     *
     * @return String
     */
    String text();
}
