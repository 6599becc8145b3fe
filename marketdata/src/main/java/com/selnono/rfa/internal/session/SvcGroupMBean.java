/*
 * Declares the read-only attributes a service group exposes for management, such as readiness, up
 * state and counts.
 */
package com.selnono.rfa.internal.session;

public interface SvcGroupMBean
{
    String      getName();

    boolean     isGroupReady();
    boolean     isServiceGroupUp();
    int         getRecoveryListCount();
    int         getServiceCount();                              // Number of services within this group
    int         getItemCount();                                 

    int         getBatchReqs();
    int         getPrimedReqs();

}
