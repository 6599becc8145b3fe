/*
 * Wraps a path string that sits below the namespace and instance levels, with the known paths
 * fixed as shared constants. hasComponentInstanceChildren marks which of these paths nest a named
 * component instance. That flag decides whether makeAllPaths adds instance fallbacks.
 */
package com.selnono.rfa.internal.config;

/**
 * ComponentPath objects represent file-system like path below the namespace and component instance level.
 * The predefined paths are available as constants (e.g. ComponentPath.SESSIONS).
 */
public class ComponentPath {
        protected String _str;

        public ComponentPath(String str) {
           _str = str;
        }
        public String toString() { return _str; }
        public boolean hasComponentInstanceChildren() {
            // The check is by identity, so only the constants CONNECTIONS, SESSIONS and
            // VALUEADD_CACHE qualify; a new ComponentPath("Sessions") returns false.
            if ((this==CONNECTIONS)||(this==SESSIONS)||(this==VALUEADD_CACHE))
                return true;
            else
                return false;
        }

        public static final ComponentPath CONNECTIONS = new ComponentPath("Connections");
        public static final ComponentPath SESSIONS = new ComponentPath("Sessions");
        public static final ComponentPath SERVICEGROUPS= new ComponentPath("ServiceGroups");
        public static final ComponentPath DATADICTIONARIES = new ComponentPath("DataDictionaries"); 
        public static final ComponentPath SERVICES = new ComponentPath("Services");
        public static final ComponentPath STANDBYLISTS = new ComponentPath("StandbyLists");
        public static final ComponentPath EVENTQUEUE = new ComponentPath("EventQueue");
        public static final ComponentPath EMPTY = new ComponentPath("");
        public static final ComponentPath VALUEADD_CACHE = new ComponentPath("ValueAdd/Cache");
}
