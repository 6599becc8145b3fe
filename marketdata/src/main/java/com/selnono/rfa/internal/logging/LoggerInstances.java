/*
 * Fixed, shared logger instances whose names go to logImpl as logger names. Under
 * java.util.logging, each dotted name becomes a node in the logger hierarchy.
 */
package com.selnono.rfa.internal.logging;

/** Predefined instances of LoggerInstance.
 *
 */
public class LoggerInstances {
	/**
	 * None of these is derived, so each can be a base for LoggerInstance.create. For example,
	 * SESSION plus an instance gives a name under com.selnono.rfa.session.
	 */
	public static final Logger.LoggerInstance SESSION = new Logger.LoggerInstance("com.selnono.rfa.session");
	public static final Logger.LoggerInstance ENTITLEMENTS = new Logger.LoggerInstance("com.selnono.rfa.entitlements");
	public static final Logger.LoggerInstance CONNECTION = new Logger.LoggerInstance("com.selnono.rfa.connection");
	public static final Logger.LoggerInstance CONFIG = new Logger.LoggerInstance("com.selnono.rfa.config");
	/**
	 * Under java.util.logging these dotted names are children of "com.selnono.rfa.connection" and
	 * inherit its level and handlers.
	 */
	public static final Logger.LoggerInstance SASS3CONNECTION = new Logger.LoggerInstance("com.selnono.rfa.connection.sass3");
	public static final Logger.LoggerInstance TIBRV = new Logger.LoggerInstance("com.selnono.rfa.connection.tibrv");
	public static final Logger.LoggerInstance SSLCONNECTION = new Logger.LoggerInstance("com.selnono.rfa.connection.ssl");
	public static final Logger.LoggerInstance RSSLCONNECTION = new Logger.LoggerInstance("com.selnono.rfa.connection.rssl");
	public static final Logger.LoggerInstance RSSLPROVCONNECTION = new Logger.LoggerInstance("com.selnono.rfa.connection.rsslp");
	/**
	 * OMM is a sibling of connection, not a child, so it does not inherit the connection logger's
	 * level or handlers.
	 */
	public static final Logger.LoggerInstance OMM = new Logger.LoggerInstance("com.selnono.rfa.omm");
}
