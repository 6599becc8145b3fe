package com.selnono.rfa.rdm;

import java.lang.reflect.Field;

/**
 * The RDMMsgTypes is a class for defining constant fields that are
 * specific to RDM Message Types usage.
 */
public final class RDMMsgTypes
{
	public final static short			LOGIN						= 0x0001;
 	public final static short       	DIRECTORY					= 0x0004;
	public final static short	        DICTIONARY					= 0x0005;
  	public final static short	        MARKET_PRICE					= 0x0006;
	public final static short	        MARKET_BY_ORDER				= 0x0007;
	public final static short	        MARKET_BY_PRICE				= 0x0008;
    public final static short			MARKET_MAKER				= 0x0009;
    public final static short			SYMBOL_LIST					= 0x000A;
    public final static short          SERVICE_PROVIDER_STATUS     = 0x000B;
    public final static short           HISTORY                     = 0x000C;
    public final static short          NEWS_HEADLINE               = 0x000D;
    public final static short          NEWS_STORY                  = 0x000E;
    public final static short          NEWS_HEADLINE_REPLAY        = 0x000F;
    public final static short          NEWS_STORY_REPLAY           = 0x0010;
		public final static short			TRANSACTION				= 0x0011;
		/**
		 * Numbers 0x12 to 0x15, 0x17 to 0x1A, 0x1C and 0x20 have no constant here and come back
		 * from toString as unknown.
		 */
		public final static short			YIELD_CURVE					= 0x0016;
        public final static short          CONTRIBUTION                = 0x001B; 
        /**
         * Shares 0x1B with CONTRIBUTION, as SYSTEM shares 0x7F with MAX_RESERVED. toString then
         * returns whichever of the pair appears first in reflection order, which Java does not
         * fix.
         */
        public final static short          MAX_DEFINED                 = 0x001B;
        
        // Reserved RDM Message Types
        public final static short          PROVIDER_ADMIN              = 0x001D;
        public final static short          ANALYTICS                   = 0x001E;
        public final static short          REFERENCE					= 0x001F;
        
        // Implementation Specific
        public final static short			NEWS_TEXT_ANALYTICS			= 0x0021;	
        public final static short			SYSTEM						= 0x007F;		
		public final static short			MAX_RESERVED				= 0x007F;
        public final static short			MAX_VALUE					= 0x00FF;
			
    	    	
    /**
     * Returns string representation for given Msg Model Type.
     */
	public static String toString( short msgModelType )
    {
        
        // Retrieve array containing class short fields.
        retrieveClassShortFields();

        // Loop through array checking value of each field.
        for (int i = 0; i < _msgTypeClassShortFields.length; i++) 
        {
            Field field = _msgTypeClassShortFields[i];
            try
            {
        		if( field != null && 
			        field.getShort(null) == msgModelType ) 
        		{
    				return field.getName();
        		}
    		}
            catch ( IllegalAccessException e )
            {
    		}
        }
        return "Unknown Msg Model Type: " + msgModelType;
    }
    

    /**
     * Returns MsgModelType for given string.
     */
	public static short msgModelType( String msgModelTypeStr )
    {
        // Retrieve array containing class short fields.
        retrieveClassShortFields();

        // Loop through array checking value of each field.
        for (int i = 0; i < _msgTypeClassShortFields.length; i++) 
        {
            Field field = _msgTypeClassShortFields[i];
            try
            {
        		// Name matching is exact and case-sensitive, so "MARKET_PRICE" yields 6 but
        		// "market_price" falls through to numeric parsing.
        		if( field != null && 
        		    field.getName().equals(msgModelTypeStr) ) 
        		{
    				return field.getShort(null);
        		}
    		}
            catch ( IllegalAccessException e )
            {
    		}
        }

        // Could not find string in known MsgModel types, try to create integer
        // from string.
        try
        {
			// A decimal string such as "6" is accepted as is. Null, text, or a value outside the
			// short range throws NumberFormatException and yields -1.
			return Short.parseShort( msgModelTypeStr );
        }
        catch( NumberFormatException ex )
        {
			// The string "-1" also parses to -1, so this result cannot tell an unparseable string
			// from that input.
			return -1;					
        }			
    }
       
 
    // Msg Type Class Short Fields array.
    private static Field _msgTypeClassShortFields[] = null;

    
    // Prevent instantiation.
    private RDMMsgTypes() {}


    private static synchronized void retrieveClassShortFields()
    {
        // Retrieve array containing Msg Type class short fields.
        if (_msgTypeClassShortFields == null)
        {
        	// Sized to 255 slots; unused ones stay null and are skipped by both lookups.
        	_msgTypeClassShortFields = new Field[RDMMsgTypes.MAX_VALUE];

        	short numIdx = 0;
            Field[] fields = RDMMsgTypes.class.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) 
            {
                Field field = fields[i];
                if( field.getType() == short.class )
					_msgTypeClassShortFields[numIdx++] = field;
            }
        }
    };

}
