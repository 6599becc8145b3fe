/*
 * Declares the named configuration keys for a non-interactive provider connection as shared static
 * key objects, created once when the class loads, each with a name and mostly a default. Several
 * keys pass two more integers, and in each of them the default lies between the two with the lower
 * one first. For example, pingInterval has 3000, 20000 and 85000, and portNumber has 0, 14003 and
 * 65535.
 */
package com.selnono.rfa.internal.connection.rsslnip;

import com.selnono.rfa.internal.config.BooleanConfigKey;
import com.selnono.rfa.internal.config.IntegerConfigKey;
import com.selnono.rfa.internal.config.StringConfigKey;
import com.selnono.rfa.internal.config.StringConfigKeyNoDefault;

/** Object holding all RSSL NonInteractive Connection configuration keys */
public class RSSLNonInteractiveProvClientConnectionConfigKeys {
	
	/**
	 * serverList defaults to an empty string, unlike ipcTraceFlagStrings, which is a
	 * StringConfigKeyNoDefault and passes no default at all.
	 */
	public static final StringConfigKey serverList = new StringConfigKey(
 				"serverList","");
	public static final BooleanConfigKey tcp_nodelay = new BooleanConfigKey(
				"tcp_nodelay", true);
	
	public static final IntegerConfigKey pingInterval = new IntegerConfigKey(
			"pingInterval", 20 * 1000, 3 * 1000, 85 * 1000);
	public static final IntegerConfigKey connectRetryInterval = new IntegerConfigKey(
			"connectRetryInterval",15 * 1000, 1 * 1000,Integer.MAX_VALUE);
	public static final IntegerConfigKey connectionTimeout = new IntegerConfigKey(
			"connectionTimeout", 10 * 1000, 1 * 1000, Integer.MAX_VALUE);
	public static final IntegerConfigKey ipcTraceFlags = new IntegerConfigKey(
			"ipcTraceFlags", 0);
	public static final StringConfigKey traceMsgDomains = new StringConfigKey(
			"traceMsgDomains", "NORMAL");
	public static final StringConfigKey traceMsgTypes = new StringConfigKey(
			"traceMsgTypes", "ALL");
	public static final StringConfigKeyNoDefault ipcTraceFlagStrings = new StringConfigKeyNoDefault(
			"ipcTraceFlagStrings");
	public static final BooleanConfigKey mountTrace = new BooleanConfigKey(
			"mountTrace", false);
	public static final StringConfigKey compressionType = new StringConfigKey("compressionType", "None");
	/**
	 * compressionThreshold's default equals the lower of its two extra values, 30.
	 */
	public static final IntegerConfigKey compressionThreshold = new IntegerConfigKey("compressionThreshold", 30, 30, Integer.MAX_VALUE);
	public static final IntegerConfigKey inBufSize = new IntegerConfigKey("inBufSize", 65535);
	public static final IntegerConfigKey outBufSize= new IntegerConfigKey("outBufSize", 65535);
	public static final IntegerConfigKey propertyRetrieveInterval = new IntegerConfigKey(
			"propertyRetrieveInterval", 180 * 1000, 30 * 1000, Integer.MAX_VALUE);
	public static final IntegerConfigKey numIpcOutBuf  = new IntegerConfigKey(
			"numIpcOutBuf", 3000);	
	/**
	 * This key has the same name as the portNumber key in RSSLProvConnectionConfigKeys, but its
	 * default is 14003 instead of 14002.
	 */
	public static final IntegerConfigKey portNumber  = new IntegerConfigKey(
			"portNumber", 14003,0,65535);
	public static final StringConfigKey logFileName = new StringConfigKey(
			"logFileName", "RFA_RSSL_NIPROV%u.log");
}
