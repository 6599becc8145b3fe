package com.selnono.rfa.internal.session;

import java.util.Set;

/**
 * The configured service groups (_System/ServiceGroups): which groups exist, the services each
 * holds and the groups each service is in.
 */
public interface CfgSvcGroup
{
    /** True if svcName is a configured group. */
    public boolean isGroup(String svcName);

    /** Names of all configured groups. */
    public Set<String> getAllGroups();

    /** The groups that list the service, or null if none does. */
    public String[] getGroupsForConcreteService(String svcName);

    /** True if the group lists the service. */
    public boolean groupContainsService(String grpName, String svcName);
}
