package com.selnono.rfa.dacs;

/**
 * When a permission check writes a usage record. The private constructor means only the four
 * constants exist, so they are compared by identity.
 */
public class AuthorizationUsageType
{
    /**
     * The library's log option bits: 1 logs denials, 2 logs grants.
     */
    final int _logOption;

    private AuthorizationUsageType(int logOption)
    {
        _logOption = logOption;
    }

    public static final AuthorizationUsageType DONT_PERFORM_USAGE_LOGGING = new AuthorizationUsageType(0);

    public static final AuthorizationUsageType ONLY_DENIAL_PERFORM_USAGE_LOGGING = new AuthorizationUsageType(1);

    public static final AuthorizationUsageType ONLY_SUCCESS_PERFORM_USAGE_LOGGING = new AuthorizationUsageType(2);

    public static final AuthorizationUsageType ALWAYS_PERFORM_USAGE_LOGGING = new AuthorizationUsageType(3);
}
