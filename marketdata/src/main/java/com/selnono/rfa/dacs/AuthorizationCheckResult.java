package com.selnono.rfa.dacs;

/**
 * The answer of a permission check; the two constants are compared by identity.
 */
public class AuthorizationCheckResult
{
    private AuthorizationCheckResult()
    {
    }

    public static final AuthorizationCheckResult ACCESS_DENIED = new AuthorizationCheckResult();

    public static final AuthorizationCheckResult ACCESS_ALLOWED = new AuthorizationCheckResult();
}
