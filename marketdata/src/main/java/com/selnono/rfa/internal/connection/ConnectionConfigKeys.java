/*
 * Declares the connection configuration keys as static constants, each pairing a key name with a
 * typed key class and, for most of them, a default. Values are looked up per connection name under
 * the connections path, as getConnectionType does for the connection type and
 * entitlementCapability does for the entitlement flags.
 */
package com.selnono.rfa.internal.connection;

import com.selnono.rfa.internal.config.BooleanConfigKey;
import com.selnono.rfa.internal.config.IntegerConfigKey;
import com.selnono.rfa.internal.config.StringConfigKey;
import com.selnono.rfa.internal.config.StringConfigKeyNoDefault;

/**
 * Container grouping for Connection Configuration Keys.
 * 
 */
public class ConnectionConfigKeys {
	
    public static final IntegerConfigKey   threadPriority           = new IntegerConfigKey ( "threadPriority", -1, -1, 10000 );
    /**
     * Has no default: when it is absent, getConnectionType rethrows the lookup's
     * NoSuchFieldException with the connection name added, and acquire turns that into an
     * InstantiationException; a value that is present is lower-cased and must match a registered
     * type such as rssl.
     */
    public static final StringConfigKeyNoDefault	connectionType 	= new StringConfigKeyNoDefault ( "connectionType"  );
	public static final IntegerConfigKey   connectRetryInterval		= new IntegerConfigKey ( "connectRetryInterval", 15000, 1000, Integer.MAX_VALUE );
	public static final BooleanConfigKey   throttleEnabled 			= new BooleanConfigKey ( "throttleEnabled", true);
	public static final BooleanConfigKey   traceItemMessages 		= new BooleanConfigKey ( "traceItemMessages", false);
	
    // DACS parameters
	public static final BooleanConfigKey   dacs_CbeEnabled          = new BooleanConfigKey ( "dacs_CbeEnabled", true );
	/**
	 * Together with dacs_CbeEnabled, drives entitlementCapability: for ssl or sass3, CBE adds 1
	 * and this key adds 2, so both true gives 3; for rv only this key counts, giving 2 or 0; any
	 * other type gives 0.
	 */
	public static final BooleanConfigKey   dacs_SbeSubEnabled 		= new BooleanConfigKey ( "dacs_SbeSubEnabled", true );
	public static final BooleanConfigKey   dacs_SbePubEnabled 		= new BooleanConfigKey ( "dacs_SbePubEnabled", true );
	public static final BooleanConfigKey   dacs_GenerateLocks 		= new BooleanConfigKey ( "dacs_GenerateLocks", true );
	public static final BooleanConfigKey   dacs_LogNewsFailures		= new BooleanConfigKey ( "dacs_LogNewsFailures", false );
	public static final BooleanConfigKey   dacs_LogAllFailures 		= new BooleanConfigKey ( "dacs_LogAllFailures", true );
	public static final BooleanConfigKey   dacs_NewsCbeLogEnabled	= new BooleanConfigKey ( "dacs_NewsCbeLogEnabled", true );
	public static final BooleanConfigKey   dacs_NewsCbeEnabled	= new BooleanConfigKey ( "dacs_NewsCbeEnabled", false );

	public static final IntegerConfigKey   mainLoopTrace 			= new IntegerConfigKey ( "mainLoopTrace", 0);

	public static final StringConfigKey	   serviceList 				= new StringConfigKey ( "serviceList", null );
	public static final StringConfigKey	   masterFidFile			= new StringConfigKey ( "masterFidFile", "/var/triarch/appendix_a" );
	
	public static final StringConfigKey	   enumTypeFile 			= new StringConfigKey ( "enumTypeFile", "/var/triarch/enumtype.def" );
	
	public static final IntegerConfigKey   initialWatchlistSize 	= new IntegerConfigKey ( "initialWatchlistSize", 16384, 2, Integer.MAX_VALUE);
	
	public static final IntegerConfigKey   logInterval 				= new IntegerConfigKey ( "logInterval", 15);

	public static final BooleanConfigKey   turnOffSOandASDProvRestrictions		= new BooleanConfigKey ("turnOffSOandASDProvRestrictions", false);
}
