package com.selnono.rfa.session.event;

import com.selnono.rfa.common.Status;

/**
 * Status describing the state of a connection.
 * <p>
 * The State and StatusCode constants below, together with Status.NONE, are compared by
 * identity.
 */
public class ConnectionStatus extends Status
{
    /**
     * The connection is up.
     */
    public static final State UP = new State("UP") {};

    /**
     * The connection is down.
     */
    public static final State DOWN = new State("DOWN") {};

    /**
     * The connection was closed.
     */
    public static final StatusCode CLOSED = new StatusCode("CLOSED") {};

    /**
     * The connection reports a problem without a change of state.
     */
    public static final StatusCode INTERMITTENT_PROBLEMS = new StatusCode("INTERMITTENT_PROBLEMS") {};

    /**
     * The login of the connection was denied.
     */
    public static final StatusCode ACCESS_DENIED = new StatusCode("ACCESS_DENIED") {};

    /**
     * The connection moved to another server.
     */
    public static final StatusCode SERVER_SWITCHED = new StatusCode("SERVER_SWITCHED") {};

    /**
     * Creates a ConnectionStatus.
     * @param state The State Object
     * @param statusCode The StatusCode Object
     * @param statusText The StatusText String
     */
    public ConnectionStatus(State state, StatusCode statusCode, String statusText)
    {
        super(state, statusCode, statusText);
    }
}
