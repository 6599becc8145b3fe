package com.selnono.rfa.session.omm;

import com.selnono.rfa.common.Status;

/**
 * Status describing the error of a submitted command.
 * <p>
 * The State and StatusCode constants below, together with Status.NONE, are compared by
 * identity.
 */
public class OMMErrorStatus extends Status
{
    /**
     * The command failed.
     */
    public static final State FAILURE = new State("FAILURE") {};

    /**
     * No resources are available to carry out the command.
     */
    public static final StatusCode NO_RESOURCES = new StatusCode("NO_RESOURCES") {};

    /**
     * Creates an OMMErrorStatus.
     * @param state The State Object
     * @param statusCode The StatusCode Object
     * @param statusText The StatusText String
     */
    public OMMErrorStatus(State state, StatusCode statusCode, String statusText)
    {
        super(state, statusCode, statusText);
    }
}
