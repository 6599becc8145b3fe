package com.selnono.rfa.common;

/**
 * A Token identifies an item stream that a provider publishes on. A provider
 * obtains tokens from its event source and sets them on the commands it
 * submits.
 * 
 * @see com.selnono.rfa.session.omm.OMMProvider#generateToken
 */
public interface Token
{
}
