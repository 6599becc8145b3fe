package com.selnono.rfa.session.event;

import com.selnono.rfa.common.Status;

/**
 * Status describing the state of a dictionary request.
 * <p>
 * The State and StatusCode constants below, together with Status.NONE, are compared by
 * identity.
 */
public class MarketDataDictStatus extends Status
{
    /**
     * The dictionary was retrieved.
     */
    public static final State OK = new State("OK") {};

    /**
     * The dictionary could not be retrieved.
     */
    public static final State FAILURE = new State("FAILURE") {};

    /**
     * The dictionary request is still in progress.
     */
    public static final State NO_CHANGE = new State("NO_CHANGE") {};

    /**
     * No source of the dictionary is available.
     */
    public static final StatusCode NOT_AVAILABLE = new StatusCode("NOT_AVAILABLE") {};

    /**
     * Creates a MarketDataDictStatus.
     * @param state The State Object
     * @param statusCode The StatusCode Object
     * @param statusText The StatusText String
     */
    public MarketDataDictStatus(State state, StatusCode statusCode, String statusText)
    {
        super(state, statusCode, statusText);
    }
}
