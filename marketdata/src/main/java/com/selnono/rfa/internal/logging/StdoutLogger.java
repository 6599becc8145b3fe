package com.selnono.rfa.internal.logging;

/** Fallback logging implementation that writes to standard out */
class StdoutLogger extends Logger
{
	public void logImpl(String loggerName, SeverityLevel level, String sourceClass, String sourceMethod, String message){
		// Ignores the level map, so every message is printed, prefixed by its severity text.
		System.out.println(level.toString() + ": " + message);
	}
}
