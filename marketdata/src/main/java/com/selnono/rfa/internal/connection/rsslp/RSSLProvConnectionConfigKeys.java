/*
 * Declares the named configuration keys for an interactive provider connection as shared static
 * key objects, created when the class loads. Many keys share names and defaults with the
 * non-interactive provider set, but portNumber and logFileName differ. This set adds keys such as
 * interfaceName, maxSessions, autoAcceptConnections, minPingInterval and dictionaryRequestTimeout.
 */
package com.selnono.rfa.internal.connection.rsslp;

import com.selnono.rfa.internal.config.BooleanConfigKey;
import com.selnono.rfa.internal.config.IntegerConfigKey;
import com.selnono.rfa.internal.config.StringConfigKey;
import com.selnono.rfa.internal.config.StringConfigKeyNoDefault;

/** Object holding all RSSL Provider Connection configuration keys */
public class RSSLProvConnectionConfigKeys {
	
	
	public final static IntegerConfigKey portNumber = new IntegerConfigKey(
			"portNumber", 14002, 0, 65535);
	public final static StringConfigKey interfaceName = new StringConfigKey(
			"interfaceName", "");
	public final static IntegerConfigKey connectionTimeout = new IntegerConfigKey(
			"connectionTimeout", 10 * 1000, 1 * 1000, Integer.MAX_VALUE);
	/**
	 * The default of 45000 lies between the extra values 5000 and Integer.MAX_VALUE.
	 */
	public final static IntegerConfigKey dictionaryRequestTimeout = new IntegerConfigKey(
			"dictionaryRequestTimeout", 45 * 1000, 5 * 1000, Integer.MAX_VALUE);
	public final static IntegerConfigKey numIpcOutBuf  = new IntegerConfigKey(
			"numIpcOutBuf", 3000);	
	public final static IntegerConfigKey pingInterval = new IntegerConfigKey(
			"pingInterval", 20 * 1000, 3 * 1000, 85 * 1000);
	/**
	 * minPingInterval shares pingInterval's upper value of 85000, but its default of 3000 equals
	 * pingInterval's lower value.
	 */
	public final static IntegerConfigKey minPingInterval = new IntegerConfigKey(
			"minPingInterval", 3 * 1000, 1 * 1000, 85*1000);
	public final static StringConfigKey logFileName = new StringConfigKey(
			"logFileName", "RFA_RSSL_PROV%u.log");
	public final static IntegerConfigKey ipcTraceFlags = new IntegerConfigKey(
			"ipcTraceFlags", 0);
	public static final StringConfigKeyNoDefault ipcTraceFlagStrings = new StringConfigKeyNoDefault(
			"ipcTraceFlagStrings");
	public final static StringConfigKey traceMsgDomains = new StringConfigKey(
			"traceMsgDomains", "NORMAL");
	public final static StringConfigKey traceMsgTypes = new StringConfigKey(
			"traceMsgTypes", "ALL");
	public final static BooleanConfigKey mountTrace = new BooleanConfigKey(
			"mountTrace", false);
	public static final StringConfigKey compressionType = new StringConfigKey("compressionType", "None");
	public static final IntegerConfigKey compressionThreshold = new IntegerConfigKey("compressionThreshold", 30, 30, Integer.MAX_VALUE);
	/**
	 * maxSessions defaults to 16, with 1 and Integer.MAX_VALUE as its extra values.
	 */
	public static final IntegerConfigKey maxSessions = new IntegerConfigKey("maxSessions", 16, 1, Integer.MAX_VALUE);
	public static final BooleanConfigKey tcp_nodelay = new BooleanConfigKey(
			"tcp_nodelay", true);
	/**
	 * autoAcceptConnections defaults to false, while useDeprecatedRequestMsgs and
	 * enableOMMEventAge default to true.
	 */
	public static final BooleanConfigKey autoAcceptConnections = new BooleanConfigKey("autoAcceptConnections", false);
	
	public final static IntegerConfigKey inBufSize = new IntegerConfigKey(
			"inBufSize", 65535);
	public final static IntegerConfigKey outBufSize = new IntegerConfigKey(
			"outBufSize", 65535);
	
	/**
	 * maxUserMsgSize passes only a default of 6144 and no extra values, like the buffer size keys
	 * at 65535.
	 */
	public static final  IntegerConfigKey maxUserMsgSize = new IntegerConfigKey("maxUserMsgSize", 6144);
	public static final  BooleanConfigKey useDeprecatedRequestMsgs = new BooleanConfigKey("useDeprecatedRequestMsgs", true);

	public static final  StringConfigKey tunnelingType = new StringConfigKey("tunnelingType", "None");
	public static final BooleanConfigKey enableOMMEventAge 	= new BooleanConfigKey("enableOMMEventAge", true);
}
