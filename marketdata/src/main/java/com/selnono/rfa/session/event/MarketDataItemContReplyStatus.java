package com.selnono.rfa.session.event;

import com.selnono.rfa.common.Status;

/**
 * Status describing the reply to a market data contribution.
 * <p>
 * The State and StatusCode constants below, together with Status.NONE, are compared by
 * identity.
 */
public class MarketDataItemContReplyStatus extends Status
{
    /**
     * The contribution was accepted.
     */
    public static final State ACK = new State("ACK") {};

    /**
     * The contribution was refused.
     */
    public static final State NAK = new State("NAK") {};

    /**
     * No connection could take the contribution.
     */
    public static final StatusCode NO_RESOURCES = new StatusCode("NO_RESOURCES") {};

    /**
     * The service of the contribution is down.
     */
    public static final StatusCode SOURCE_DOWN = new StatusCode("SOURCE_DOWN") {};

    /**
     * The service of the contribution is unknown.
     */
    public static final StatusCode SOURCE_UNKNOWN = new StatusCode("SOURCE_UNKNOWN") {};

    /**
     * Creates a MarketDataItemContReplyStatus.
     * @param state The State Object
     * @param statusCode The StatusCode Object
     * @param statusText The StatusText String
     */
    public MarketDataItemContReplyStatus(State state, StatusCode statusCode, String statusText)
    {
        super(state, statusCode, statusText);
    }
}
