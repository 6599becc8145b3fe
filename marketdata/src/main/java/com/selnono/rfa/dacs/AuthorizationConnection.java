package com.selnono.rfa.dacs;

/**
 * State of the connection to the entitlement daemon; the constants are compared by identity.
 */
public class AuthorizationConnection
{
    private AuthorizationConnection()
    {
    }

    public static final AuthorizationConnection CONNECTION_DOWN = new AuthorizationConnection();

    public static final AuthorizationConnection CONNECTION_PENDING = new AuthorizationConnection();

    public static final AuthorizationConnection CONNECTION_UP = new AuthorizationConnection();
}
