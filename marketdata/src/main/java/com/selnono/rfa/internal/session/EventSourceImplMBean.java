package com.selnono.rfa.internal.session;

/**
 * Management view of an event source.
 */
public interface EventSourceImplMBean
{
    String      getName();
    String      getType();
    String      getPrincipalIdentity();
    boolean     isActive();
    int         getHandleCount();
}
