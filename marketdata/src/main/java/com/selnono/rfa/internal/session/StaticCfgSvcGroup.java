package com.selnono.rfa.internal.session;

import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.config.ComponentPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * See CfgSvcGroup
 */

public class StaticCfgSvcGroup implements CfgSvcGroup
{
    
    /*
     * Configuration has, for each service group, a list of constituent services. 
     * 
     * The maps _configSvcGrpToSvcs and _configSvcToSvcGrps define a two-way mapping
     * that can be used to generate the following information:
     * 
     * - Given a service name, which service groups include that service
     * - Given a service group name, which services does that group hold
     * - Given a service group name, does it include a specific service
     * - Given a service, is it a group        
     */
    private static Map<String,String[]> _configSvcGrpToSvcs = new HashMap<String,String[]>();
    /**
     * Inverse of the map above: service name to the groups whose lists include it.
     */
    private static Map<String,String[]> _configSvcToSvcGrps = new HashMap<String,String[]>();

    // singleton instance
    private static CfgSvcGroup Instance = null;

    // Builds the mappings from the service group configuration
    static void init() {
        // Each child of the service-groups path is a group name. Null means none are configured,
        // and both maps stay empty.
        String[] childrenNames = ContextImpl.configDb().childrenNames(ComponentName.CN_SYSTEM, ComponentPath.SERVICEGROUPS);
        
        HashMap<String,ArrayList<String>> svcGrp = new HashMap<String,ArrayList<String>>();
        HashMap<String,ArrayList<String>> svc = new HashMap<String,ArrayList<String>>();
        
        if (null != childrenNames) {
            for (int i = 0; i < childrenNames.length; ++i) {
                
                ComponentPath path = new ComponentPath(ComponentPath.SERVICEGROUPS + "/" + childrenNames[i]);
                    // A group without a service list is skipped, so isGroup is false for it, while
                    // getAllGroups still reports it.
                    String services = ContextImpl.configDb().variable(ComponentName.CN_SYSTEM, path, ServiceGroupConfigKeys.serviceList);
                    if (services == null)
                        continue;

                    // Comma-separated list with trimmed tokens. For example, "A, B,A" gives the
                    // group [A, B] and lists the group under both A and B.
                    if (services.indexOf(',') != (-1)) {
                        StringTokenizer tokenizer = new StringTokenizer(services, ",");
                        while(tokenizer.hasMoreTokens()) {
                            String tok1 = tokenizer.nextToken().trim();
                            populateHashMap(svcGrp, childrenNames[i], tok1);
                            populateHashMap(svc, tok1, childrenNames[i]);
                        }
                    } else {
                        // A single name with no comma, trimmed the same way.
                        String tok1 = services.trim();
                        populateHashMap(svcGrp, childrenNames[i], tok1);
                        populateHashMap(svc, tok1, childrenNames[i]);
                    }
                }
            
            // When we're all done, convert svcGrp and svc to the Map<String,String[]> representation.
            
            // For each service group in the system...
            for (String svcGrpName: svcGrp.keySet()) {
                // ...locate the list of included services from the svcGrp map...
                ArrayList alSvcs = svcGrp.get(svcGrpName);
                // ...and convert it to an array of strings.
                String[] saSvcs = new String[alSvcs.toArray().length];
                // Copies in list order, so the configured order is kept with duplicates dropped.
                for (int j = 0; j < saSvcs.length; j++)
                    saSvcs[j] = (String) alSvcs.toArray()[j]; 
                // ...and add it to the _configSvcGrpToSvcs map.
                _configSvcGrpToSvcs.put(svcGrpName, saSvcs); 
            }

            // For each service in the system...
            for (String svcName: svc.keySet()) {
                // ...locate the list of groups reporting that service from the svc map...
                ArrayList alGrps = svc.get(svcName);
                // ...and convert it to an array of strings.
                String[] saGrps = new String[alGrps.toArray().length];
                // Groups appear in the order they were met while reading the configuration.
                for (int j = 0; j < saGrps.length; j++)
                    saGrps[j] = (String) alGrps.toArray()[j]; 
                // ...and add it to the _configSvcToSvcGrps map.
                _configSvcToSvcGrps.put(svcName, saGrps);
            }
        }
    }

    // Adds tok to the list stored under key, unless it is already there.
    private static void populateHashMap(HashMap<String,ArrayList<String>> hm, String key, String tok) {
        // Keeps each list free of duplicates while preserving first-seen order.
        ArrayList<String> toks = hm.get(key);
        if (toks == null) {
            toks = new ArrayList<String>();
            toks.add(tok);
            hm.put(key, toks);
            return;
        }
        if (!toks.contains(tok)) {
            toks.add(tok);
        }
    }
    /**
     * Returns an array of strings representing service groups of a given service.
     * @param svcName
     * @return an array of strings representing service groups of a given service.
     */
     private static String[] GetGroupsForConcreteService(String svcName) {
        // Null when the service is in no group's list.
        return _configSvcToSvcGrps.get(svcName);
    }

    /**
     * Returns true only if grp has a service svcName
     * @param grp
     * @param svcName
     */
     public boolean GroupContainsService(String grp, String svcName) {
        // An unknown group contains nothing.
        String[] saSvcs = _configSvcGrpToSvcs.get(grp);
        if (saSvcs == null)
            return false;
        for (int i = 0; i < saSvcs.length; i++)
            if (saSvcs[i].equals(svcName))
                return true;
        return false;
    }

    /**
     * Returns true if svcName is a group, else false
     * @param svcName
     * @return true if svcName is a group, as defined in config data
     */
    private static boolean IsAGroup(String svcName) {
        // True only for groups that had a service list when the maps were built.
        return (_configSvcGrpToSvcs.containsKey(svcName));       
    }

   // Singleton stuff
    public static synchronized CfgSvcGroup getInstance() {
        // The maps are built once, on the first call after startup or after clear.
        if (Instance == null)
            Instance = new StaticCfgSvcGroup();  
        return Instance;
    }

    public static synchronized void clear() {
        // Drops the instance and empties both maps so the next getInstance rereads the
        // configuration. An instance returned earlier reads the same static maps and sees them
        // empty.
        Instance = null;
        _configSvcGrpToSvcs.clear();
        _configSvcToSvcGrps.clear();        
    }

    /**
     * init runs here, under the lock held by getInstance.
     */
    private StaticCfgSvcGroup() { init(); }

    public boolean groupContainsService(String grpName, String svcName) { return GroupContainsService(grpName, svcName); }

    public String[] getGroupsForConcreteService(String svcName) { return GetGroupsForConcreteService(svcName); };

    public boolean isGroup(String svcName) { return IsAGroup(svcName); }  

    /**
     * Read from the configuration on each call, unlike the maps built by init.
     */
    public Set<String> getAllGroups() {
        String[] names = ContextImpl.configDb().childrenNames(ComponentName.CN_SYSTEM, ComponentPath.SERVICEGROUPS);

        Set<String> set = new HashSet<String>();
        if (null != names)
            set.addAll(Arrays.asList(names));
        return set;
    }

    public void dump() {
    }
}
