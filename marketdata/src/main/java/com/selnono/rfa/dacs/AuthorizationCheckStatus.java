package com.selnono.rfa.dacs;

import com.selnono.rfa.common.Status;

/**
 * Filled in by every AuthorizationAgent check: whether the handle is logged in, whether access
 * was allowed, the reason, and the rate and timeliness of the data.
 */
public class AuthorizationCheckStatus extends Status
{
    public static final State LOGGED_IN = new State("LOGGED_IN") {};

    public static final State LOGGED_OUT = new State("LOGGED_OUT") {};

    public static final StatusCode ACCESS_ALLOWED = new StatusCode("ACCESS_ALLOWED") {};

    public static final StatusCode ACCESS_DENIED = new StatusCode("ACCESS_DENIED") {};

    protected int _rate;
    protected int _timeliness;

    public AuthorizationCheckStatus()
    {
        super(LOGGED_OUT, NONE, "");
    }

    public void setRate(int rate)
    {
        _rate = rate;
    }

    public void setTimeliness(int timeliness)
    {
        _timeliness = timeliness;
    }
}
