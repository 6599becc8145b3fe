package com.selnono.rfa.rdm;

import java.lang.reflect.Field;

/**
 * The RDMService is a class for defining constant fields that are
 * specific to RDM Service usage.
 * <dl>
 * <dt>Data</dt>
 * <dd>The RDMService Data class.</dd>
 * <dt>Filter</dt>
 * <dd>The RDMService Filter class.</dd>
 * <dt>FilterId</dt>
 * <dd>The RDMService FilterId class.</dd>
 * <dt>Group</dt>
 * <dd>The RDMService Group class.</dd>
 * <dt>Info</dt>
 * <dd>The RDMService Info class.</dd>
 * <dt>Link</dt>
 * <dd>The RDMService Link class.</dd>
 * <dt>Load</dt>
 * <dd>The RDMService Load class.</dd>
 * <dt>State</dt>
 * <dd>The RDMService State class.</dd>
 * <dt>SvcState</dt>
 * <dd>The RDMService SvcState class.</dd>
 * </dl>
 */
public final class RDMService
{
    /**
     * The Link class.
     */
    public final static class Link
    {
		public final static String Type			    = "Type";
		public final static String LinkState		= "LinkState";
		public final static String LinkCode			= "LinkCode";
		public final static String Text				= "Text";

        // Prevent instantiation.
        private Link() {}
    }


    /**
     * The Data class.
     */
    public final static class Data
    {
		/**
		 * Data.Data shares its name with the enclosing class; Java permits this, and outside the
		 * class it is written RDMService.Data.Data.
		 */
		public final static String Type			= "Type";
		public final static String Data			= "Data";

        // Prevent instantiation.
        private Data() {}
    }


    /**
     * The Load class.
     */
    public final static class Load
    {
		public final static String OpenLimit		= "OpenLimit";
		public final static String OpenWindow		= "OpenWindow";
		public final static String LoadFactor		= "LoadFactor";

        // Prevent instantiation.
        private Load() {}
    }


    /**
     * The Group class.
     */
    public final static class Group
    {
		/**
		 * Group.Status and SvcState.Status hold the same string, "Status".
		 */
		public final static String Group			  = "Group";
		public final static String MergedToGroup	  = "MergedToGroup";
		public final static String Status			  = "Status";

        // Prevent instantiation.
        private Group() {}
    }


    /**
     * The SvcState class.
     */
    public final static class SvcState
    {
		public final static String ServiceState		= "ServiceState";
		public final static String AcceptingRequests= "AcceptingRequests";
		public final static String Status			= "Status";

        // Prevent instantiation.
        private SvcState() {};
	}

  
    /**
     * The Info class.
     */
    public final static class Info
    {
		public final static String Name						= "Name";
		public final static String Vendor					= "Vendor";
		public final static String IsSource					= "IsSource";
		public final static String Capabilities				= "Capabilities";
		public final static String DictionariesProvided		= "DictionariesProvided";
		public final static String DictionariesUsed			= "DictionariesUsed";
		public final static String QoS						= "QoS";
        
        public final static String SupportsQoSRange             = "SupportsQoSRange";
        public final static String ItemList                     = "ItemList";
        public final static String SupportsOutOfBandSnapshots   = "SupportsOutOfBandSnapshots";
        public final static String AcceptingConsumerStatus      = "AcceptingConsumerStatus";
        public final static String ServiceID                    = "ServiceID";

        // Prevent instantiation.
        private Info() {}
    }
    
    
    /**
     * The RDMService Filter class.
     */
    public final static class Filter
    {
		/**
		 * Each flag is one distinct bit equal to 1 shifted left by its FilterId less one: INFO, id
		 * 1, gives 0x01, and LINK, id 6, gives 0x20.
		 */
		public final static int INFO				= 0x0001;
		public final static int STATE				= 0x0002;
		public final static int GROUP				= 0x0004;
		public final static int LOAD				= 0x0008;
		public final static int DATA				= 0x0010;
		public final static int LINK				= 0x0020;
    
		
        /**
         * Returns string representation for given Service Filter.
         */
        public static String toString( int filter )
    	{
            // The capacity is only an initial size; the builder grows if the names run longer.
            StringBuilder sbuf = new StringBuilder(50);
            Field fields[] = RDMService.Filter.class.getDeclaredFields();
            
			boolean first = true;
            for ( int i = 0; i < fields.length; i++ ) 
            {
                Field field = fields[i];
                try
                {
                    // Flags are reported in reflection order, joined by " | "; for example 0x23
                    // gives INFO, STATE and LINK.
                    if( field.getType() == int.class )
         			{
                        // Found field of type int, check to see field is in filter.
                    	int fieldVal = field.getInt(null);
                        // The subtraction below assumes each constant is a single bit not shared
                        // with another. A multi-bit or overlapping constant would remove bits the
                        // argument never had.
                        if( ( filter & fieldVal ) != 0 )
                        {
							if( first == false ) sbuf.append(" | ");
							
							first = false;
                    		sbuf.append(field.getName());

							// Remove field value from filter arg.                    
							filter -= fieldVal;                      			
                        }
                    }
                }
                catch ( IllegalAccessException e )
                {
                }
            }
            // Check to see if any flags still remain in filter field.
            if (filter !=0)
            {
    			// Any bits left after all known constants are removed are reported as one decimal
    			// number; for example, 0x40 alone leaves 64.
    			sbuf.append("Unknown Filter Flags: ");
    			sbuf.append(filter);
            }
            // A filter of 0 matches no flag and returns an empty string.
            return sbuf.toString();
    	}
    
    
         // Prevent instantiation.
         private Filter() {}
    }
    
 
    /**
     * The RDMService State class.
     */
    public final static class State
    {
		/**
		 * toString(0) returns "DOWN" and toString(1) returns "UP"; any other value returns the
		 * unknown text.
		 */
		public final static int DOWN				= 0x0000;
		public final static int UP					= 0x0001;

        
        /**
         * Returns string representation for given Service State.
         */
        public static String toString( int state )
    	{
            Field[] fields = State.class.getDeclaredFields();
            for ( int i = 0; i < fields.length; i++ ) 
            {
                Field field = fields[i];
                try
                {
                    if( field.getType() == int.class && 
                        field.getInt(null) == state ) 
                    {
						return field.getName();
                    }
                }
                catch ( IllegalAccessException e )
                {
                }
            }
            return "Unknown State: " + state;
    	}
    
    
        // Prevent instantiation.
        private State() {}
    }


    /**
     * The RDMService FilterId class.
     */
    public final static class FilterId
    {
		/**
		 * These are sequential ids, not bits, so they cannot be combined by OR the way Filter
		 * values are.
		 */
		public final static int INFO				= 0x0001;
		public final static int STATE				= 0x0002;
		public final static int GROUP				= 0x0003;
		public final static int LOAD				= 0x0004;
		public final static int DATA				= 0x0005;
		public final static int LINK				= 0x0006;

   
        /**
         * Returns string representation for given Service Filter Id.
         */
        public static String toString( int filterId )
    	{
            Field fields[] = RDMService.FilterId.class.getDeclaredFields();
            for ( int i = 0; i < fields.length; i++ ) 
            {
                Field field = fields[i];
                try
                {
                    // Exact match only, so 0 and values above 6 return the unknown text.
                    if( field.getType() == int.class )
         			{
                        // Found field of type int, check to see field matches filter id.
                    	if( field.getInt(null) == filterId ) return field.getName();
                    }
                }
                catch ( IllegalAccessException e )
                {
                }
            }
			return "Unknown Filter Id: " + filterId;
    	}
    
    
         // Prevent instantiation.
         private FilterId() {}
    }


}   // End of Class RDMService
