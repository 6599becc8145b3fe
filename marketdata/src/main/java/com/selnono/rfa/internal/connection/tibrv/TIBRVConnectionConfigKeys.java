package com.selnono.rfa.internal.connection.tibrv;

import com.selnono.rfa.internal.config.StringConfigKey;

/**
 * Keys a TIBRV connection reads under the CONNECTIONS path. A null default means not configured.
 */
public class TIBRVConnectionConfigKeys {

	/**
	 * Name of another connection component to read service, network and daemon from. A name
	 * without "::" is resolved in this connection's namespace.
	 */
	public static final StringConfigKey 	RV6Connection	= new StringConfigKey   ( "RV6Connection",	null	);
	public static final StringConfigKey 	service 		= new StringConfigKey   ( "service",		null	);
	public static final StringConfigKey 	network 		= new StringConfigKey   ( "network",		null	);
	public static final StringConfigKey 	daemon 			= new StringConfigKey   ( "daemon",			null	);
}
