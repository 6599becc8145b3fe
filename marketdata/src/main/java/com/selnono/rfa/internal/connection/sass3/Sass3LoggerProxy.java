package com.selnono.rfa.internal.connection.sass3;

import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.logging.LoggerInstances;
import com.selnono.rfa.res.ConnectionKeys;

/**
 * Passes the log messages of sass3j and its native adapter to the logger of the Sass3
 * connections. Levels: 0 error, 1 warning, 2 info, any other debug.
 */
public class Sass3LoggerProxy implements com.selnono.sass3j.Logger
{
	public void log( String prefix, int level, String msg )
	{
		Logger.MessageKey key;
		switch( level ) {
			case 0:
				key = ConnectionKeys.SASS3JNI_ERROR;
				break;
			case 1:
				key = ConnectionKeys.SASS3JNI_WARNING;
				break;
			case 2:
				key = ConnectionKeys.SASS3JNI_INFO;
				break;
			default:
				key = ConnectionKeys.SASS3JNI_DEBUG;
		}
		Logger.log( LoggerInstances.SASS3CONNECTION, key, prefix + ": " + msg );
	}
}
