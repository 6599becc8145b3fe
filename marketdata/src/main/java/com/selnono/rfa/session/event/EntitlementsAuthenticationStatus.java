package com.selnono.rfa.session.event;

import com.selnono.rfa.common.Status;

/**
 * Status describing the entitlement login state of a user.
 * <p>
 * The State and StatusCode constants below, together with Status.NONE, are compared by
 * identity.
 */
public class EntitlementsAuthenticationStatus extends Status
{
    /**
     * The user is logged in to the entitlement system.
     */
    public static final State LOGGED_IN = new State("LOGGED_IN") {};

    /**
     * The user is logged out of the entitlement system.
     */
    public static final State LOGGED_OUT = new State("LOGGED_OUT") {};

    /**
     * The login was denied.
     */
    public static final StatusCode LOGIN_DENIED = new StatusCode("LOGIN_DENIED") {};

    /**
     * The entitlement system logged the user out.
     */
    public static final StatusCode LOGOUT_FORCED = new StatusCode("LOGOUT_FORCED") {};

    /**
     * The entitlement system is not available.
     */
    public static final StatusCode ENTITLEMENTS_SYSTEM_NOT_AVAILABLE = new StatusCode("ENTITLEMENTS_SYSTEM_NOT_AVAILABLE") {};

    /**
     * Creates a EntitlementsAuthenticationStatus.
     * @param state The State Object
     * @param statusCode The StatusCode Object
     * @param statusText The StatusText String
     */
    public EntitlementsAuthenticationStatus(State state, StatusCode statusCode, String statusText)
    {
        super(state, statusCode, statusText);
    }
}
