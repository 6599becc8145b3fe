/*
 * Declares the attributes a session exposes as a management bean: its name, principal identity,
 * several counts and name lists, and one writable flag that toggles tracing of item messages.
 */
package com.selnono.rfa.internal.session;

public interface SessionImplMBean
{
    String      getName();

    int         getEventSourceCount();
    
    boolean     getTraceItemMessages();
    void        setTraceItemMessages(boolean traceItemMessages);
    
    String      getPrincipalIdentity();
    
    String[]    getConnections();
    String[]    getEventSources();

    int         getSessionAcquiredCount();

    String[]    getSessions();

    int         getSGDump();
    int         getLoginDump();
    int         getItemDump();

}
