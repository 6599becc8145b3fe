package com.selnono.rfa.dacs;

import com.selnono.rfa.common.Status;

/**
 * The state and code an AuthorizationAgentEventMsg carries about a login.
 */
public class AuthorizationAgentEventStatus extends Status
{
    public static final State LOGGED_IN = new State("LOGGED_IN") {};

    public static final State LOGGED_OUT = new State("LOGGED_OUT") {};

    /**
     * The user's permissions changed; checks made earlier should be made again.
     */
    public static final StatusCode DO_REPERMISSION = new StatusCode("DO_REPERMISSION") {};

    public static final StatusCode LOGIN_DENIED = new StatusCode("LOGIN_DENIED") {};

    public static final StatusCode LOGOUT_FORCED = new StatusCode("LOGOUT_FORCED") {};

    public static final StatusCode AUTHORIZATION_SYSTEM_NOT_AVAILABLE = new StatusCode("AUTHORIZATION_SYSTEM_NOT_AVAILABLE") {};

    public AuthorizationAgentEventStatus(State state, StatusCode statusCode, String statusText)
    {
        super(state, statusCode, statusText);
    }
}
