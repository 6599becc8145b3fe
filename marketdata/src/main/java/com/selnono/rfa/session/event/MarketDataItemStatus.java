package com.selnono.rfa.session.event;

import com.selnono.rfa.common.Status;

/**
 * Status describing the state of a market data item stream.
 * <p>
 * The State and StatusCode constants below, together with Status.NONE, are compared by
 * identity.
 */
public class MarketDataItemStatus extends Status
{
    /**
     * The item data is good.
     */
    public static final State OK = new State("OK") {};

    /**
     * The item data may be out of date.
     */
    public static final State STALE = new State("STALE") {};

    /**
     * The item stream is closed.
     */
    public static final State CLOSED = new State("CLOSED") {};

    /**
     * The item stream is closed; it may be requested again later.
     */
    public static final State CLOSED_RECOVER = new State("CLOSED_RECOVER") {};

    /**
     * The state of the item stays as it was.
     */
    public static final State NO_CHANGE = new State("NO_CHANGE") {};

    /**
     * The user is not entitled to the item.
     */
    public static final StatusCode NO_PERMISSION = new StatusCode("NO_PERMISSION") {};

    /**
     * No resources are available for the item.
     */
    public static final StatusCode NO_RESOURCES = new StatusCode("NO_RESOURCES") {};

    /**
     * The item was preempted by another request.
     */
    public static final StatusCode PREEMPTED = new StatusCode("PREEMPTED") {};

    /**
     * The quality of service of the item changed.
     */
    public static final StatusCode QUALITY_OF_SERVICE_CHANGE = new StatusCode("QUALITY_OF_SERVICE_CHANGE") {};

    /**
     * A pause request was refused.
     */
    public static final StatusCode PauseNak = new StatusCode("PauseNak") {};

    /**
     * A resume request was refused.
     */
    public static final StatusCode ResumeNak = new StatusCode("ResumeNak") {};

    /**
     * Creates a MarketDataItemStatus.
     * @param state The State Object
     * @param statusCode The StatusCode Object
     * @param statusText The StatusText String
     */
    public MarketDataItemStatus(State state, StatusCode statusCode, String statusText)
    {
        super(state, statusCode, statusText);
    }
}
