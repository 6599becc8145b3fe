package com.selnono.rfa.rdm;

import java.lang.reflect.Field;

/**
 * The RDMDictionary is a class for defining constant fields that are
 * specific to RDM Dictionary usage.
 * <dl>
 * <dt>Summary</dt>
 * <dd>The RDMDictionary Summary class.</dd>
 * <dt>Filter</dt>
 * <dd>The RDMDictionary Filter class.</dd>
 * <dt>Type</dt>
 * <dd>The RDMDictionary Type class.</dd>
 * </dl>
 */
public final class RDMDictionary
{
    /**
     * The Summary class.
     */
    public static final class Summary
    {
		public static final String Version = "Version";
		public static final String Type = "Type";
		public static final String DictionaryId = "DictionaryId";

        // Prevent instantiation.
        private Summary() {}
    }


    /**
     * The Filter class.
     */
    public static final class Filter
    {
		/**
		 * Each level keeps the bits of the one below it: MINIMAL 0x3 lies within NORMAL 0x7, which
		 * lies within VERBOSE 0xF.
		 */
		public final static int INFO				= 0x0000;
		public final static int MINIMAL				= 0x0003;
		public final static int NORMAL				= 0x0007;
		public final static int VERBOSE				= 0x000F;


        /**
         * Returns string representation for given dictionary filter.
         */
        public static String toString(int dictFilter)
        {
            // Only an exact match returns a name, so a combined value such as 0x5 comes back as
            // unknown, while 0 returns "INFO".
            Field[] fields = Filter.class.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) 
            {
                Field field = fields[i];
                try
                {
                    // getInt(null) reads the static value; a field that cannot be read is skipped
                    // rather than failing the lookup.
                    if( field.getType() == int.class && field.getInt(null) == dictFilter ) return field.getName();
                }
                catch ( IllegalAccessException e )
                {
                }
            }
            return "Unknown Dictionary Filter: " + dictFilter;
        }

        // Prevent instantiation.
        private Filter() {}
    }


    /**
     * The Type class.
     */
    public final static class Type
    {
		/**
		 * Values run without gaps from 0 to 7; anything outside that range returns the unknown
		 * text from toString.
		 */
		public final static int UNSPECIFIED			= 0x0000;
		public final static int FIELD_DEFINITIONS	= 0x0001;
		public final static int ENUM_TABLES			= 0x0002;
		public final static int RECORD_TEMPLATES	= 0x0003;
		public final static int DISPLAY_TEMPLATES   = 0x0004;
		public final static int DATA_DEFINITIONS    = 0x0005;
		public final static int STYLE_SHEET         = 0x0006;
		public final static int REFERENCE			= 0x0007;

        
    	/**
    	 * Returns string representation for given dictionary type.
    	 */
		public static String toString( int dictType )
    	{
            // Every int field declared here counts as a name, so a new constant with a duplicate
            // value makes the returned name depend on reflection order.
            Field[] fields = RDMDictionary.Type.class.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) 
            {
                Field field = fields[i];
                try
                {
                    if( field.getType() == int.class && field.getInt(null) == dictType ) return field.getName();
                }
                catch ( IllegalAccessException e )
                {
                }
            }
            return "Unknown Dictionary Type: " + dictType;
    	}
    
    
        // Prevent instantiation.
        private Type() {}
    }

    // Prevent instantiation.
    private RDMDictionary() {}

}
