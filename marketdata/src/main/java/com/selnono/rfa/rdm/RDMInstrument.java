package com.selnono.rfa.rdm;

import java.lang.reflect.Field;

/**
 * The RDMInstrument is a class for defining constant fields that are
 * specific to RDM Instrument usage.
 * <dl>
 * <dt>NameType</dt>
 * <dd>The RDMInstrument NameType class.</dd>
 * <dt>Update</dt>
 * <dd>The RDMInstrument Update class.</dd>
 * </dl>
 */
public final class RDMInstrument
{
	/**
	 * Returns true if msgModelType indicates an Instrument Msg type.
	 */
	public static boolean isInstrumentMsgModelType( short msgModelType )
    {
		// The range is inclusive, covering 6 through 9, plus HISTORY at 12. SYMBOL_LIST (10) and
		// SERVICE_PROVIDER_STATUS (11) fall between them and are excluded. A type renumbered into
		// 6..9 would be counted as an instrument type.
		return (   (msgModelType >= RDMMsgTypes.MARKET_PRICE && msgModelType <= RDMMsgTypes.MARKET_MAKER)
            || msgModelType == RDMMsgTypes.HISTORY);
    }

    /**
     * The NameType class.
     */
    public final static class NameType
    {
		public final static short UNSPECIFIED					= 0x0000;
		public final static short RIC			        		= 0x0001;
		public final static short CONTRIBUTOR			        = 0x0002;

		/**
		 * MAX_RESERVED and MAX are matched by toString like any other constant, so 0x7F and 0xFF
		 * return those names.
		 */
		public final static short MAX_RESERVED			        = 0x007F;
  		public final static short MAX					        = 0x00FF;
    	  	
        /**
         * Returns string representation for given InstrumentNameType.
         */
        public static String toString( short rdmInstrumentNameType )
    	{
            Field[] fields = NameType.class.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) 
            {
                Field field = fields[i];
                try
                {
                    // Only short fields take part, and unlisted values such as 3 return the
                    // unknown text.
                    if( field.getType() == short.class && field.getShort(null) == rdmInstrumentNameType ) return field.getName();
                }
                catch ( IllegalAccessException e )
                {
                }
            }
            return "Unknown Instrument NameType: " + rdmInstrumentNameType;
    	}
    
        // Prevent instantiation.
        private NameType() {}
    }


    /**
     * The Update class.
     */
    public final static class Update
    {
		public final static short UNSPECIFIED					= 0x0000;
		public final static short QUOTE			        		= 0x0001;
		public final static short TRADE					        = 0x0002;
		public final static short NEWS_ALERT			        = 0x0003;
		public final static short VOLUME_ALERT			        = 0x0004;
		public final static short ORDER_INDICATION			    = 0x0005;
      	public final static short CLOSING_RUN			        = 0x0006;
     	public final static short CORRECTION			        = 0x0007;
      	public final static short MARKET_DIGEST			        = 0x0008;
		public final static short QUOTES_TRADE			        = 0x0009;
		public final static short MULTIPLE				        = 0x000A;
        public final static short VERIFY				        = 0x000B;
		public final static short MAX_RESERVED			        = 0x007F;
    	  	
        /**
         * Returns string representation for given instrument update.
         */
		public static String toString( short rdmInstrumentUpdate )
       	{
            // Retrieve array containing class short fields.
            retrieveClassShortFields();

            // Loop through array checking value of each field.
            for (int i = 0; i < _respTypeClassShortFields.length; i++) 
            {
                // Slots past the last cached field stay null and are skipped.
                Field field = _respTypeClassShortFields[i];
                try
                {
					if( field != null && 
						field.getShort(null) == rdmInstrumentUpdate ) 
					{
						return field.getName();
					}
				}
                catch ( IllegalAccessException e )
                {
				}
            }
            return "Unknown Instrument Update RespTypeNum: " + rdmInstrumentUpdate;
		}


       	// RespType Class Short Fields array.
        private static Field _respTypeClassShortFields[] = null;

        
        // Prevent instantiation.
        private Update() {}


        /**
         * Fills the cache on the first toString call; later calls reuse it.
         */
        private static synchronized void retrieveClassShortFields()
        {
            // Retrieve array containing RespType class short fields.
            if (_respTypeClassShortFields == null)
            {
            	// The cache holds at most 128 short fields; one more would throw
            	// ArrayIndexOutOfBoundsException while filling. Only short fields are kept, so the
            	// cache array itself is not included.
            	_respTypeClassShortFields = new Field[128];

            	short numIdx = 0;
                Field[] fields = Update.class.getDeclaredFields();
                for (int i = 0; i < fields.length; i++) 
                {
                    Field field = fields[i];
                    if( field.getType() == short.class )
						_respTypeClassShortFields[numIdx++] = field;
                }
            }
        };
   
    }

    // Prevent instantiation.
    private RDMInstrument() {}

}
