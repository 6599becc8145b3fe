package com.selnono.rfa.internal.rssl;

/**
 * Constants for the rssl module.
 */


public final class Rssl {

    //
    // constants for tracing
    //

    public static final int TRACE_IN   = 0x01;
    /**
     * These are bit flags combined with OR; for example, TRACE_IN | TRACE_OUT gives 0x03.
     */
    public static final int TRACE_OUT  = 0x02;
    public static final int TRACE_DATA = 0x04;
    public static final int TRACE_HEX  = 0x08;
    public static final int TRACE_XML  = 0x10;

    private Rssl() {
    }

}
