package com.selnono.rfa.rdm;

import java.lang.reflect.Field;

/**
 * The RDMUser is a class for defining constant fields that are
 * specific to RDM User usage.
 * <dl>
 * <dt>Attrib</dt>
 * <dd>The RDMUser Attrib class.</dd>
 * <dt>Batch</dt>
 * <dd>The RDMUser Batch class.</dd>
 * <dt>EnhancedSymbolList</dt>
 * <dd>The RDMUser EnhancedSymbolList class.</dd>
 * <dt>Feature</dt>
 * <dd>The RDMUser Feature class.</dd>
 * <dt>NameType</dt>
 * <dd>The RDMUser NameType class.</dd>
 * <dt>Role</dt>
 * <dd>The RDMUser Role class.</dd>
 * <dt>SymbolList</dt>
 * <dd>The RDMUser SymbolList class.</dd>
 * <dt>View</dt>
 * <dd>The RDMUser View class.</dd>
 * </dl>
 */
public final class RDMUser
{
    /**
     * The Attrib class.
     */
    public static final class Attrib
    {
		public final static String ApplicationId					= "ApplicationId";
		public final static String ApplicationName					= "ApplicationName";
		public final static String Position                         = "Position";
		public final static String Password							= "Password";
		public final static String ProvidePermissionProfile			= "ProvidePermissionProfile";
		public final static String ProvidePermissionExpressions		= "ProvidePermissionExpressions";
		public final static String SingleOpen						= "SingleOpen";
		public final static String AllowSuspectData					= "AllowSuspectData";
		public final static String SupportPauseResume				= "SupportPauseResume";
		public final static String SupportOptimizedPauseResume		= "SupportOptimizedPauseResume";
		public final static String SupportOMMPost					= "SupportOMMPost";
		public final static String Role								= "Role";
        public final static String InstanceId                       = "InstanceId";
        public final static String DownloadConnectionConfig			= "DownloadConnectionConfig";
        public final static String SupportStandby                   = "SupportStandby";
        public final static String SupportViewRequests              = "SupportViewRequests";
        public final static String SupportBatchRequests             = "SupportBatchRequests";
        public final static String SupportEnhancedSymbolList        = "SupportEnhancedSymbolList";
        public final static String SupportProviderDictionaryDownload    = "SupportProviderDictionaryDownload";
        
        public final static String ApplicationAuthorizationToken    = "ApplicationAuthorizationToken";

        // Prevent instantiation.
        private Attrib() {}
    }
    
    
    /**
     * The User Batch class.
     */
    public static final class Batch
    {
		/**
		 * Each value is a separate bit, so they can be combined; REQUEST | CLOSE gives 0x5.
		 */
		public final static int REQUEST							= 0x0001;
		public final static int REISSUE							= 0x0002;
		public final static int CLOSE							= 0x0004;
    }


    /**
     * The User EnhancedSymbolList class.
     */
    public static final class EnhancedSymbolList
    {
		/**
		 * These equal SymbolList.SYMBOL_LIST_NAMES_ONLY and SYMBOL_LIST_DATA_STREAMS numerically,
		 * 0 and 1.
		 */
		public final static int SUPPORT_SYMBOL_LIST_NAMES_ONLY	= 0x0000;
		public final static int SUPPORT_SYMBOL_LIST_DATA_STREAMS= 0x0001;
    }
  

    /**
     * The User Feature class.
     */
    public static final class Feature
    {
		/**
		 * The leading colon is part of the value, unlike the Attrib names.
		 */
		public final static String ItemList             		= ":ItemList";
        public final static String StreamIdList                 = ":StreamIdList";        
        
        // Prevent instantiation.
        private Feature() {}
    }


    /**
     * The User NameType class.
     */
    public final static class NameType
    {
		/**
		 * Numbering starts at 1, so toString(0) returns the unknown text because no constant holds
		 * 0.
		 */
		public final static short USER_NAME					= 0x0001;
		public final static short EMAIL_ADDRESS				= 0x0002;
		public final static short USER_TOKEN				= 0x0003;

  		
        /**
         * Returns string representation for given User NameType.
         */
        public static String toString( short rdmUserNameType )
    	{
            Field[] fields = RDMUser.NameType.class.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) 
            {
                Field field = fields[i];
                try
                {
                    // Only short fields match, so an int argument must be cast to short before
                    // calling; values 1 to 3 return a name.
                    if( field.getType() == short.class && field.getShort(null) == rdmUserNameType ) return field.getName();
                }
                catch ( IllegalAccessException e )
                {
                }
            }
            return "Unknown User NameType: " + rdmUserNameType;
    	}
    
        // Prevent instantiation.
        private NameType() {}
    }

    
    /**
     * The Role class.
     */
    public static final class Role
    {
		/**
		 * CONSUMER is 0, so toString(0) returns "CONSUMER" rather than the unknown text.
		 */
		public final static int CONSUMER = 0;
		public final static int PROVIDER = 1;


        /**
         * Returns string representation for given  User Role.
         */
        public static String toString( int rdmUserRole )
    	{
            Field[] fields = RDMUser.Role.class.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) 
            {
                Field field = fields[i];
                try
                {
                    // Only int fields are compared, and with two constants any value other than 0
                    // and 1 returns the unknown text.
                    if( field.getType() == int.class && field.getInt(null) == rdmUserRole ) return field.getName();
                }
                catch ( IllegalAccessException e )
                {
                }
            }
            return "Unknown User Role: " + rdmUserRole;
    	}
    }


    /**
     * The SymbolList class.
     */
    public static final class SymbolList
    {
        /**
         * Like the Feature keys, these carry a leading colon as part of the value.
         */
        public final static String SymbolListBehaviors = ":SymbolListBehaviors";
        public final static String DataStreams = ":DataStreams";

        /**
         * DATA_STREAMS and DATA_SNAPSHOTS use separate bits, 0x1 and 0x2, while NAMES_ONLY is 0
         * and sets none.
         */
        public final static int SYMBOL_LIST_NAMES_ONLY          = 0x0000;
        public final static int SYMBOL_LIST_DATA_STREAMS        = 0x0001;
        public final static int SYMBOL_LIST_DATA_SNAPSHOTS      = 0x0002;
    }


    /**
     * The View class.
     */
    public static final class View
    {
        public final static String ViewData = ":ViewData";
        public final static String ViewType = ":ViewType";

        /**
         * Numbering starts at 1, so 0 matches neither view type.
         */
        public final static int FIELD_ID_LIST         = 0x0001;
        public final static int ELEMENT_NAME_LIST     = 0x0002;
    }

    // Private constructor prevents instantiation.
    private RDMUser() {}

 
}    // End of Class RDMUser

// EOF
