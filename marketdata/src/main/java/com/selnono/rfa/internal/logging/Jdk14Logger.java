/*
 * Sends formatted log messages to java.util.logging under the given logger name and maps each
 * severity to a JDK level. The shared default-level map acts as a filter: once it exists, a
 * severity is logged only if it is a key in that map.
 */
package com.selnono.rfa.internal.logging;

import java.util.logging.Level;

/** JDK 1.4 logging implementation */
public class Jdk14Logger extends Logger
{
	public void logImpl(String loggerName, SeverityLevel level, String sourceClass, String sourceMethod, String message) {
		SeverityLevel defaultSeverity = null;
		if (_defaultLevelMap != null)
			defaultSeverity = _defaultLevelMap.get(level);
		
		// Once setLevel has created the map, a missing level is dropped, even after clearLevel has
		// emptied the map, because the map is never set back to null.
		if (_defaultLevelMap == null || defaultSeverity != null)
			java.util.logging.Logger.getLogger(loggerName).logp(convertSeverity(level), sourceClass, sourceMethod, message);
	}
	
	/**
	 * Matching is by reference to the shared constants, so DEBUG and any other SeverityLevel
	 * instance fall through to FINE.
	 */
	protected Level convertSeverity(SeverityLevel level) {
		Level logLevel = Level.FINE;
		if (level == INFO)
			logLevel = Level.INFO;
		if (level == WARNING)
			logLevel = Level.WARNING;
		if (level == ERROR)
			logLevel = Level.SEVERE;
		return logLevel;
	}
}
