package com.selnono.rfa.omm;

/** An individual entry of an OMMMap. */
public interface OMMMapEntry extends OMMEntry
{
    /** A flag indicating that PermissionData is present on this entry */
    int HAS_PERMISSION_DATA = 0x01;
    
    /** @return the key as OMMData */
    OMMData getKey();
    
    /** @return the Action (i.e. ADD, DELETE, or UPDATE) assigned to this map entry */
    byte getAction(); // Action
    
    /** @return the raw byte[] representation of this map's permission data */
    byte[] getPermissionData();
    
    /** @return true if the flag is set false otherwise */
    boolean has(int flag);
    
    /**
     * Class representing the actions that can apply to an individual map entry.
     */
    final class Action
    {
        /** Updates the entry for this key. */
        public static final byte UPDATE = 0x01;
        
        /** Adds an entry for this key. */
        public static final byte ADD = 0x02;
        
        /** Deletes the entry for this key. */
        public static final byte DELETE = 0x03;
    
        /** Converts action type into one of action description values. 
         *
         * @param actionType the desired OMMEntry Action to be converted 
         *
         * @return the converted string
         */
        public static String toString(byte actionType)
        {
            // Codes 2 and 3 mean ADD and DELETE here but SET and CLEAR in OMMFilterEntry.Action,
            // so the two action sets must not be mixed. Other bytes give "Invalid Action: n" and
            // do not throw.
            switch (actionType) {
            case UPDATE:
                return "Action.UPDATE";
            case ADD:
                return "Action.ADD";
            case DELETE:
                return "Action.DELETE";
            default:
                return "Invalid Action: " + actionType;
            }
        }
    }
}
