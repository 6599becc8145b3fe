package com.selnono.rfa.internal.connection.sass3;

import com.selnono.rfa.internal.config.BooleanConfigKey;
import com.selnono.rfa.internal.config.IntegerConfigKey;

/**
 * Keys that sass3j reads through Sass3ConfigDbProxy under the CONNECTIONS path of the connection.
 * The proxy finds each key by its field name, so a field name must equal the name sass3j asks for.
 */
public class Sass3JniConfigKeys {

	/** seconds to wait for the sass3j library to initialize */
	public static final IntegerConfigKey 	sass3JniInitializeTimeout 	= new IntegerConfigKey 	( "sass3JniInitializeTimeout", 	10		);
	/** seconds to wait for the connection acknowledgement */
	public static final IntegerConfigKey 	sass3JniConnectTimeout 		= new IntegerConfigKey 	( "sass3JniConnectTimeout", 	60		);
	/** whether one sass3j adapter serves every connection of the application */
	public static final BooleanConfigKey 	singletonSass3Adapter 		= new BooleanConfigKey  ( "singletonSass3Adapter", 		true	);
	/** milliseconds to wait for a dictionary */
	public static final IntegerConfigKey 	dictionaryTimeout 			= new IntegerConfigKey 	( "dictionaryTimeout", 			15000	);
}
