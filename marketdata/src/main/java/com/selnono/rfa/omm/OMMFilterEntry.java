package com.selnono.rfa.omm;

/**
 * Individual entry of a FilterList
 */
public interface OMMFilterEntry extends OMMEntry
{
    /**
     * Flags are separate bits, so has() can test one or both at once (0x03).
     */
    int HAS_PERMISSION_DATA = 0x01;
    int HAS_DATA_FORMAT = 0x02;
    
    /** The FilterId. */
    int getFilterId();
    
    /** The Action for this filter. */
    byte getAction();
    
    /** Permission data for this filter. */
    byte[] getPermissionData();
    
    /** Returns true if this entry has any of the flags set.  */
    boolean has(int flags);
    
    /**
     * The Action of this OMMFilterEntry.
     */
    final class Action
    {
        public static final byte UPDATE = 0x01;
        public static final byte SET = 0x02;
        public static final byte CLEAR = 0x03;

        /** @return String representation of how this filter entry will be interpreted */
        public static String toString(byte action)
        {
            // An unknown action byte returns a readable string rather than throwing, e.g. 7 gives
            // "Invalid Action: 7".
            switch (action) {
            case UPDATE:
                return "Action.UPDATE";
            case SET:
                return "Action.SET";
            case CLEAR:
                return "Action.CLEAR";
            default:
                return "Invalid Action: " + action;
            }
        }
    }
}
