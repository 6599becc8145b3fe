package com.selnono.rfa.dacs;

/**
 * Type-safe constant for the kind of client a DACS library start registers. The private
 * constructor means only the static instance exists, so comparing with == is enough.
 */
public class DACS_TYPE
{
    private DACS_TYPE()
    {
        super();
    }

    /**
     * A sink client: it checks its users' rights to subscribe to and publish items.
     */
    public static final DACS_TYPE DACS_SINK = new DACS_TYPE();
}
