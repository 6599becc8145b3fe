package com.selnono.rfa.session.event;

import com.selnono.rfa.common.Status;

/**
 * Status describing the state of a market data service.
 * <p>
 * The State constants below, together with Status.UNKNOWN and Status.NONE, are compared by
 * identity.
 */
public class MarketDataSvcStatus extends Status
{
    /**
     * The service is up.
     */
    public static final State UP = new State("UP") {};

    /**
     * The service is down.
     */
    public static final State DOWN = new State("DOWN") {};

    /**
     * The state of the service stays as it was.
     */
    public static final State NO_CHANGE = new State("NO_CHANGE") {};

    /**
     * Creates a MarketDataSvcStatus.
     * @param state The State Object
     * @param statusCode The StatusCode Object
     * @param statusText The StatusText String
     */
    public MarketDataSvcStatus(State state, StatusCode statusCode, String statusText)
    {
        super(state, statusCode, statusText);
    }
}
