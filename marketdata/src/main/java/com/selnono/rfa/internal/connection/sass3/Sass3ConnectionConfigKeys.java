/*
 * Declares the configuration keys of a sass3 connection, each with the name used in configuration,
 * its default and, for integers, its bounds. Sass3Connection reads several of them under its own
 * component, and reads service, network and daemon under the session components that the three
 * connection-name keys point to. Some Java field names differ from their configuration names, so
 * configuration files must use the quoted string.
 */
package com.selnono.rfa.internal.connection.sass3;

import com.selnono.rfa.internal.config.BooleanConfigKey;
import com.selnono.rfa.internal.config.IntegerConfigKey;
import com.selnono.rfa.internal.config.StringConfigKey;

public class Sass3ConnectionConfigKeys {

	public static final BooleanConfigKey	useSass3Java 			= new BooleanConfigKey  ( "useSass3Java",			false	);
	/**
	 * The three connection keys hold the name of another component, not a value; their null
	 * default means the session is not used.
	 */
	public static final StringConfigKey 	subscriberRVConnection	= new StringConfigKey   ( "subscriberRV_Connection",null	);
	public static final StringConfigKey 	listenerRVConnection	= new StringConfigKey   ( "listenerRV_Connection",	null	);
	public static final StringConfigKey 	publisherRVConnection	= new StringConfigKey   ( "publisherRV_Connection",	null	);
	/**
	 * Read under the session component, not under the connection itself.
	 */
	public static final StringConfigKey 	service 				= new StringConfigKey   ( "service",				null	);
	public static final StringConfigKey 	network 				= new StringConfigKey   ( "network",				null	);
	public static final StringConfigKey 	daemon 					= new StringConfigKey   ( "daemon",					null	);

	public static final IntegerConfigKey 	marketDataItemSubTimeout 	= new IntegerConfigKey 	( "marketDataItemSubTimeout", 	15000, 1000, Integer.MAX_VALUE );
	public static final IntegerConfigKey 	marketDataItemContTimeout 	= new IntegerConfigKey 	( "marketDataItemContTimeout", 	15000, 1000, Integer.MAX_VALUE );
	/**
	 * The group id accepts 0 through 65535 and defaults to 0.
	 */
	public static final IntegerConfigKey 	groupId 				= new IntegerConfigKey 	( "groupId", 					0, 0, 65535		);
	public static final StringConfigKey 	permFID 				= new StringConfigKey   ( "permFID", 					"PROD_CATG"		);
	public static final StringConfigKey 	newsPrefix 				= new StringConfigKey   ( "newsPrefix", 				"NEWS2K_"		);
	/**
	 * The default sector list is the comma-separated text "REC,PAGE,LINK" and is passed to the
	 * subject mapping setup.
	 */
	public static final StringConfigKey 	defaultSectorList 		= new StringConfigKey   ( "defaultSectorList", 			"REC,PAGE,LINK"	);
	public static final StringConfigKey 	defaultExchange 		= new StringConfigKey   ( "defaultExchange", 			null			);
	public static final StringConfigKey 	subjectCustomizer 		= new StringConfigKey   ( "subjectCustomizer", 			null			);
	public static final StringConfigKey 	throttleType 			= new StringConfigKey   ( "throttleType", 				"timer"			);
	public static final IntegerConfigKey 	throttleTimerInterval 	= new IntegerConfigKey 	( "throttleTimerInterval", 		50, 1, Integer.MAX_VALUE );
	public static final IntegerConfigKey 	throttleRequestsPerInterval = new IntegerConfigKey 	( "throttleRequestsPerInterval",50, 1, Integer.MAX_VALUE );
	public static final IntegerConfigKey 	throttleMaxCount 			= new IntegerConfigKey 	( "throttleMaxCount",			100, 2, Integer.MAX_VALUE );
	public static final IntegerConfigKey 	throttleBatchCount 			= new IntegerConfigKey 	( "throttleBatchCount",			50, 1, Integer.MAX_VALUE );
	public static final BooleanConfigKey 	downloadDataDict 			= new BooleanConfigKey  ( "downloadDataDict",			true	);
	public static final BooleanConfigKey 	notFoundAsStale 			= new BooleanConfigKey  ( "notFoundAsStale",			false	);
	public static final BooleanConfigKey 	sectorRetryForNotFound 		= new BooleanConfigKey  ( "sectorRetryForNotFound",		false	);
	public static final BooleanConfigKey 	allowUpdatesToChangeStaleToOk = new BooleanConfigKey  ( "allowUpdatesToChangeStaleToOk", true );
	/**
	 * Read as a comma-separated list of service names; each trimmed entry is registered as a
	 * connection service.
	 */
	public static final StringConfigKey 	rvrdStaticServiceList 		= new StringConfigKey   ( "rvrdStaticServiceList", 		null	);
	/**
	 * These are the same bounds Sass3Connection checks after reading the value; a value outside
	 * them is logged and replaced by -1.
	 */
	public static final IntegerConfigKey 	maxRetryCount 				= new IntegerConfigKey 	( "maxRetryCount", 				-1, -1, Integer.MAX_VALUE - 1 );

	public static final BooleanConfigKey 	doDot2CaretConversion 		= new BooleanConfigKey  ( "doDot2CaretConversion", 		false	);
	/**
	 * The Java field doSubjectConversion is configured under the name "subjectConversion".
	 */
	public static final BooleanConfigKey 	doSubjectConversion 		= new BooleanConfigKey  ( "subjectConversion", 			true	);
}
