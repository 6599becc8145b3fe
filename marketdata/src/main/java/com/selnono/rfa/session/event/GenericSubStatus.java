package com.selnono.rfa.session.event;

import com.selnono.rfa.common.Status;

/**
 * Status describing the state of a generic subscription.
 * <p>
 * The State and StatusCode constants below, together with Status.NONE, are compared by
 * identity.
 */
public class GenericSubStatus extends Status
{
    /**
     * The subscription is open.
     */
    public static final State OK = new State("OK") {};

    /**
     * The subscription failed.
     */
    public static final State FAILURE = new State("FAILURE") {};

    /**
     * No connection can take the subscription.
     */
    public static final StatusCode NO_RESOURCES = new StatusCode("NO_RESOURCES") {};

    /**
     * The user is not permitted to the subject.
     */
    public static final StatusCode NO_PERMISSION = new StatusCode("NO_PERMISSION") {};

    /**
     * Creates a GenericSubStatus.
     * @param state The State Object
     * @param statusCode The StatusCode Object
     * @param statusText The StatusText String
     */
    public GenericSubStatus(State state, StatusCode statusCode, String statusText)
    {
        super(state, statusCode, statusText);
    }
}
