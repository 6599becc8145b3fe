package com.selnono.rfa.dacs;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.InterestSpec;
import com.selnono.rfa.common.PrincipalIdentity;

/**
 * What AuthorizationAgent.login logs in: the user, and when its checks write usage records.
 */
public class AuthorizationRequest implements InterestSpec
{
    protected PrincipalIdentity _principalIdentity;
    protected AuthorizationUsageType _usageType;

    public AuthorizationRequest(PrincipalIdentity principalIdentity, AuthorizationUsageType usageType)
    {
        _principalIdentity = principalIdentity;
        _usageType = usageType;
    }

    public PrincipalIdentity getPrincipalIdentity()
    {
        return _principalIdentity;
    }

    /**
     * The type of the events this interest brings.
     */
    public int getInterestSpecType()
    {
        return Event.AUTHORIZATION_EVENT;
    }

    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Not reached: this class is Cloneable.
            return null;
        }
    }
}
