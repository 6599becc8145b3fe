/*
 * Defines the message keys for configuration log messages, each pairing an entry name with a
 * severity level. All keys share one static logger context built from the name in PROPERTIES_FILE.
 * Callers pass these constants to the logger, which gets the context through the overridden
 * loggerContext method.
 */
package com.selnono.rfa.res;

import com.selnono.rfa.internal.logging.Logger;

public class ConfigKeys
{

	public final static String PROPERTIES_FILE = "com.selnono.rfa.res.ConfigMessages";
	
	/* create LoggerContext for the ConfigMessages.properties file */
	protected static final Logger.LoggerContext _loggerContext = new Logger.LoggerContext(PROPERTIES_FILE);


	/**
	 * Binds each key to this class's shared context rather than to a context of its own.
	 */
	protected static class ConfigKey 
	extends Logger.MessageKey
	{
		/**
		 * The entry string is the message's name in the properties file and matches the constant's
		 * name in every key below.
		 */
		public ConfigKey( String entry, Logger.SeverityLevel s) {
			super( entry, s );
		}
	
		/*
	 	 * @see com.selnono.rfa.internal.logging.Logger.MessageKey#loggerContext()
	 	 */
		public Logger.LoggerContext loggerContext() {
			// Read at call time, so every key returns the one context created when the class
			// loads.
			return _loggerContext;
		}
	}
	
	/* define each specific MessageKey in the ConfigMessages.properties file */
	public final static Logger.MessageKey INFINITE_LOOP = 	   new ConfigKey( "INFINITE_LOOP",Logger.ERROR);
	public final static Logger.MessageKey GET_LINK_TYPE_FAIL  = 	   new ConfigKey( "GET_LINK_TYPE_FAIL",Logger.ERROR);
	public final static Logger.MessageKey GET_LINK_TYPE_EMPTY  = 	   new ConfigKey( "GET_LINK_TYPE_EMPTY",Logger.ERROR);
	public final static Logger.MessageKey GET_LINK_TYPE_UNKNOWN  = 	   new ConfigKey( "GET_LINK_TYPE_UNKNOWN",Logger.ERROR);
	public final static Logger.MessageKey GET_LINK_PATH_FAIL  = 	   new ConfigKey( "GET_LINK_PATH_FAIL",Logger.ERROR);
	public final static Logger.MessageKey GET_LINK_PATH_EMPTY  = 	   new ConfigKey( "GET_LINK_PATH_EMPTY",Logger.ERROR);
	public final static Logger.MessageKey ILLEGAL_SOFT_LINK_PATH =    new ConfigKey( "ILLEGAL_SOFT_LINK_PATH",Logger.ERROR);
	public final static Logger.MessageKey ILLEGAL_HARD_LINK_PATH =  	new ConfigKey("ILLEGAL_HARD_LINK_PATH",Logger.ERROR);
	
	/**
	 * Range and scope problems log as WARNING, not ERROR like the link and namespace failures
	 * above.
	 */
	public final static Logger.MessageKey VALUE_OUT_OF_RANGE      =   new ConfigKey("VALUE_OUT_OF_RANGE",Logger.WARNING);

	public final static Logger.MessageKey VALUE_OUT_OF_SCOPE      =   new ConfigKey("VALUE_OUT_OF_SCOPE",Logger.WARNING);
	public final static Logger.MessageKey LINK_SUCCESS      =   new ConfigKey("LINK_SUCCESS",Logger.INFO);
	/**
	 * The two path-check keys log only at DEBUG, below LINK_SUCCESS at INFO.
	 */
	public final static Logger.MessageKey CHECK_INITIAL_PATH     =   new ConfigKey("CHECK_INITIAL_PATH",Logger.DEBUG);
	public final static Logger.MessageKey CHECK_NEW_PATH     =   new ConfigKey("CHECK_NEW_PATH",Logger.DEBUG);
	public final static Logger.MessageKey NULL_NAMESPACE     =   new ConfigKey("NULL_NAMESPACE",Logger.ERROR);
	public final static Logger.MessageKey UNABLE_TO_READ     =	new ConfigKey("UNABLE_TO_READ",Logger.ERROR);
}
