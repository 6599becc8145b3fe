/*
 * Declares the string, boolean and integer configuration keys, each a name plus a default value,
 * that a provider client connection reads. Integer keys may carry two further numbers, and in
 * every key here those numbers bracket the default. For example, pingInterval defaults to 20000
 * and sits between 3000 and 85000.
 */
package com.selnono.rfa.internal.connection.rsslcp;

import com.selnono.rfa.internal.config.BooleanConfigKey;
import com.selnono.rfa.internal.config.IntegerConfigKey;
import com.selnono.rfa.internal.config.StringConfigKey;
import com.selnono.rfa.internal.config.StringConfigKeyNoDefault;

public class RSSLProvClientConnectionConfigKeys {
	public static final StringConfigKey serverList			= new StringConfigKey("serverList", "");

	public static final BooleanConfigKey tcp_nodelay		= new BooleanConfigKey("tcp_nodelay", true);
	/**
	 * The two numbers after the default, 3000 and 85000, are narrower here than for the retry and
	 * timeout keys below, which run up to Integer.MAX_VALUE.
	 */
	public static final IntegerConfigKey pingInterval		= new IntegerConfigKey("pingInterval", 20000, 3000, 85000);
	public static final IntegerConfigKey connectRetryInterval= new IntegerConfigKey("connectRetryInterval", 15000, 1000, Integer.MAX_VALUE);
	public static final IntegerConfigKey connectionTimeout	= new IntegerConfigKey("connectionTimeout", 10000, 1000, Integer.MAX_VALUE);

	public static final IntegerConfigKey ipcTraceFlags		= new IntegerConfigKey("ipcTraceFlags", 0);
	public static final StringConfigKey traceMsgDomains		= new StringConfigKey("traceMsgDomains", "NORMAL");
	public static final StringConfigKey traceMsgTypes		= new StringConfigKey("traceMsgTypes", "ALL");
	/**
	 * Unlike every other key in this class, this one is built without a default value.
	 */
	public static final StringConfigKeyNoDefault ipcTraceFlagStrings = new StringConfigKeyNoDefault("ipcTraceFlagStrings");
	public static final BooleanConfigKey mountTrace			= new BooleanConfigKey("mountTrace", false);

	public static final StringConfigKey compressionType		= new StringConfigKey("compressionType", "None");
	public static final IntegerConfigKey inBufSize			= new IntegerConfigKey("inBufSize", 65535);
	public static final IntegerConfigKey outBufSize			= new IntegerConfigKey("outBufSize", 65535);
	public static final IntegerConfigKey numIpcOutBuf		= new IntegerConfigKey("numIpcOutBuf", 3000);

	/**
	 * The default 14003 lies inside 0 to 65535, the full TCP port range.
	 */
	public static final IntegerConfigKey portNumber			= new IntegerConfigKey("portNumber", 14003, 0, 65535);
	public static final StringConfigKey logFileName			= new StringConfigKey("logFileName", "RFA_RSSL_CPROV%u.log");
}
