/*
 * Declares the fixed set of keys through which an RSSL connection's settings are looked up. Each
 * one is a public static final field built from a lookup name string and typed as a string,
 * boolean or integer key. Integer keys given four arguments carry a first number followed by two
 * more that enclose it. The fields fall into groups for the server link and its timers, tracing,
 * compression and buffers, throttling, tunneling through an HTTP proxy, and multicast transport.
 * They are created once at class load and never reassigned, so every reader shares the same key
 * objects.
 */
package com.selnono.rfa.internal.connection.rssl;

import com.selnono.rfa.internal.config.BooleanConfigKey;
import com.selnono.rfa.internal.config.IntegerConfigKey;
import com.selnono.rfa.internal.config.StringConfigKey;
import com.selnono.rfa.internal.config.StringConfigKeyNoDefault;

/**
 * Config Keys specific to RSSL Connection.
 */
public class RSSLConnectionConfigKeys 
{
	/**
	 * The name string passed first is what identifies the setting, so renaming a field leaves the
	 * setting unchanged while editing the string points the key at a different setting.
	 */
	public static final StringConfigKey serverList 					= new StringConfigKey("serverList", "");
	public static final BooleanConfigKey tcp_nodelay 				= new BooleanConfigKey("tcp_nodelay", true);
	/**
	 * pingInterval's first number, 20000, sits inside its 3000 to 85000 pair. The timing keys that
	 * follow share this shape but use Integer.MAX_VALUE as their upper number.
	 */
	public static final IntegerConfigKey pingInterval 				= new IntegerConfigKey("pingInterval", 20000, 3000, 85000);
	public static final IntegerConfigKey connectRetryInterval 		= new IntegerConfigKey("connectRetryInterval", 15000, 1000, Integer.MAX_VALUE);
	public static final IntegerConfigKey connectionTimeout		 	= new IntegerConfigKey("connectionTimeout", 10000, 1000, Integer.MAX_VALUE);
	public static final IntegerConfigKey dictionaryRequestTimeout 	= new IntegerConfigKey("dictionaryRequestTimeout", 45000, 5000, Integer.MAX_VALUE);
	/**
	 * itemRequestTimeout is the only timer in this group whose lower number is 0. Its neighbours
	 * start at 1000, or 5000 for dictionaryRequestTimeout.
	 */
	public static final IntegerConfigKey itemRequestTimeout 		= new IntegerConfigKey("itemRequestTimeout", 45000, 0, Integer.MAX_VALUE);
	public static final IntegerConfigKey postTimeout 				= new IntegerConfigKey("postTimeout", 10000, 1000, Integer.MAX_VALUE);
	/**
	 * ipcTraceFlags takes a name and a single number with no bounds pair. ipcTraceFlagStrings on
	 * the next line is built from its name alone.
	 */
	public static final IntegerConfigKey ipcTraceFlags				= new IntegerConfigKey("ipcTraceFlags", 0);
    public static final StringConfigKeyNoDefault ipcTraceFlagStrings= new StringConfigKeyNoDefault("ipcTraceFlagStrings");
    public static final BooleanConfigKey mountTrace             	= new BooleanConfigKey("mountTrace", false);
	public static final StringConfigKey traceMsgDomains 			= new StringConfigKey("traceMsgDomains", "NORMAL"); 
	public static final StringConfigKey traceMsgTypes 				= new StringConfigKey("traceMsgTypes", "ALL");
	public static final StringConfigKey compressionType 			= new StringConfigKey("compressionType", "None");
	/**
	 * compressionThreshold's first number equals its lower number, 30, so the starting value is
	 * already the smallest one in its range.
	 */
	public static final IntegerConfigKey compressionThreshold 		= new IntegerConfigKey("compressionThreshold", 30, 30, Integer.MAX_VALUE); 
	/**
	 * inBufSize, outBufSize and numIpcOutBuf each carry one number and no bounds pair, unlike most
	 * integer keys here.
	 */
	public static final IntegerConfigKey inBufSize 					= new IntegerConfigKey("inBufSize", 65535);
	public static final IntegerConfigKey outBufSize 				= new IntegerConfigKey("outBufSize", 65535);
	public static final IntegerConfigKey numIpcOutBuf 				= new IntegerConfigKey("numIpcOutBuf", 2);
	/**
	 * 0 to 65535 is the full range of a 16-bit TCP port number. tunnelingHTTPproxyPort below uses
	 * the same pair.
	 */
	public static final IntegerConfigKey portNumber 				= new IntegerConfigKey("portNumber", 14002, 0, 65535);
	public static final StringConfigKey logFileName 				= new StringConfigKey("logFileName", "RFA_RSSL%u.log");

	/**
	 * throttleType is a string, while the four throttle integers after it all have a lower number
	 * of at least 1, so none of them admits 0. For throttleMaxCount the lower number is 2.
	 */
	public static final StringConfigKey throttleType 				= new StringConfigKey("throttleType", "count");
	public static final IntegerConfigKey throttleTimerInterval 		= new IntegerConfigKey( "throttleTimerInterval", 50, 1, Integer.MAX_VALUE);
	public static final IntegerConfigKey throttleRequestsPerInterval= new IntegerConfigKey("throttleRequestsPerInterval", 50, 1, Integer.MAX_VALUE);
	public static final IntegerConfigKey throttleMaxCount 			= new IntegerConfigKey("throttleMaxCount", 200, 2, Integer.MAX_VALUE);
	public static final IntegerConfigKey throttleBatchCount 		= new IntegerConfigKey("throttleBatchCount", 10, 1, Integer.MAX_VALUE);
	public static final BooleanConfigKey latencyMeasure 			= new BooleanConfigKey("latencyMeasure", false);
	public static final IntegerConfigKey directoryFilter 			= new IntegerConfigKey("directoryFilter", 0, 0, Integer.MAX_VALUE);
	public static final BooleanConfigKey enableOMMEventAge 			= new BooleanConfigKey("enableOMMEventAge", false);
	public static final StringConfigKey  tunnelingType 				= new StringConfigKey("tunnelingType", "None");
	/**
	 * JKS is the standard Java KeyStore type name, and SunJSSE and TLS below name the platform's
	 * JSSE provider and a protocol it offers.
	 */
	public static final StringConfigKey  tunnelingKeystoreType 		= new StringConfigKey("tunnelingKeystoreType", "JKS");
	public static final StringConfigKey  tunnelingKeystoreFile 		= new StringConfigKey("tunnelingKeystoreFile", "");
	public static final StringConfigKey  tunnelingKeystorePasswd 	= new StringConfigKey("tunnelingKeystorePasswd", "");
	public static final StringConfigKey  tunnelingSecurityProtocol  = new StringConfigKey("tunnelingSecurityProtocol", "TLS");
	public static final StringConfigKey  tunnelingSecurityProvider 	= new StringConfigKey("tunnelingSecurityProvider", "SunJSSE");
	public static final StringConfigKey  tunnelingTrustManagerAlgorithm = new StringConfigKey("tunnelingTrustManagerAlgorithm", "");
	public static final StringConfigKey  tunnelingKeyManagerAlgorithm = new StringConfigKey("tunnelingKeyManagerAlgorithm", "");
	public static final BooleanConfigKey tunnelingHTTPproxy 		= new BooleanConfigKey("tunnelingHTTPproxy", false);
	public static final StringConfigKey  tunnelingHTTPproxyHostName = new StringConfigKey("tunnelingHTTPproxyHostName", "localhost");
	public static final IntegerConfigKey tunnelingHTTPproxyPort 	= new IntegerConfigKey("tunnelingHTTPproxyPort", 8080, 0, 65535);
	public static final IntegerConfigKey tunnelingReconnectionTime 	= new IntegerConfigKey("tunnelingReconnectionTime", 0, 0, Integer.MAX_VALUE);
	public static final StringConfigKey  tunnelingObjectName 		= new StringConfigKey("tunnelingObjectName", "");
	public static final StringConfigKey  tunnelingHTTPproxyDomain 	= new StringConfigKey("tunnelingHTTPproxyDomain", "");
	public static final StringConfigKey  tunnelingHTTPproxyUsername = new StringConfigKey("tunnelingHTTPproxyUsername", "");
	public static final StringConfigKey  tunnelingHTTPproxyPasswd 	= new StringConfigKey("tunnelingHTTPproxyPasswd", "");
	public static final StringConfigKey  tunnelingHTTPproxyLocalHostname = new StringConfigKey("tunnelingHTTPproxyLocalHostname", "");
	public static final StringConfigKey  tunnelingHTTPproxyKRB5configFile = new StringConfigKey("tunnelingHTTPproxyKRB5configFile", "");
	public static final IntegerConfigKey tunnelingHTTPntlmReconnectCount = new IntegerConfigKey("tunnelingHTTPntlmReconnectCount", 25, 5, 65535);
	
	/**
	 * maxIgnoredAuthenticationResponses starts at its lower number, 10, with 65535 as its upper
	 * number.
	 */
	public static final IntegerConfigKey maxIgnoredAuthenticationResponses = new IntegerConfigKey("maxIgnoredAuthenticationResponses", 10, 10, 65535);

	public static final BooleanConfigKey disableDownloadConnectionConfig = new BooleanConfigKey("disableDownloadConnectionConfig", false);

	/**
	 * Although the name reads like an ordering, this is a BooleanConfigKey and holds only true or
	 * false.
	 */
	public static final BooleanConfigKey serverSelectionOrder = new BooleanConfigKey("serverSelectionOrder", false);
	
	public static final IntegerConfigKey maxNumRedirection = new IntegerConfigKey("maxNumRedirection", 1, 0, Integer.MAX_VALUE);

	public static final IntegerConfigKey itemPostTimeoutInterval = new IntegerConfigKey("itemPostTimeoutInterval", 15000, 0, Integer.MAX_VALUE);

    /**
     * maxRetryCount is the only key whose numbers go below zero. -1 is both its first and lower
     * number, and its upper number is Integer.MAX_VALUE - 1, one less than the other keys use.
     */
    public static final IntegerConfigKey maxRetryCount = new IntegerConfigKey("maxRetryCount", -1, -1, Integer.MAX_VALUE-1);

	// Multicast
	public static final StringConfigKey unicastPortNumber = new StringConfigKey("unicastPortNumber", "14003");
	/**
	 * The multicast address, port and interface keys are string keys, so port numbers are given as
	 * text. The five keys built without a second argument take only their name.
	 */
	public static final StringConfigKeyNoDefault interfaceName = new StringConfigKeyNoDefault("interfaceName");
	public static final StringConfigKeyNoDefault sendAddress = new StringConfigKeyNoDefault("sendAddress");
	public static final StringConfigKeyNoDefault sendPortNumber = new StringConfigKeyNoDefault("sendPortNumber");
	public static final StringConfigKeyNoDefault receiveAddress = new StringConfigKeyNoDefault("receiveAddress");
	public static final StringConfigKeyNoDefault receivePortNumber = new StringConfigKeyNoDefault("receivePortNumber");
	
	public static final BooleanConfigKey disconnectOnGaps = new BooleanConfigKey("disconnectOnGaps", false);
	/**
	 * The 0 to 255 pair matches the range of the one-byte IP time-to-live field.
	 */
	public static final IntegerConfigKey packetTTL = new IntegerConfigKey("packetTTL", 5, 0, 255);
	public static final IntegerConfigKey sequenceRetryInterval = new IntegerConfigKey("sequenceRetryInterval", 5, 0, Integer.MAX_VALUE);
	public static final IntegerConfigKey updateBufferLimit = new IntegerConfigKey("updateBufferLimit", 500, 0, Integer.MAX_VALUE);
	public static final BooleanConfigKey sequenceNumberRecovery = new BooleanConfigKey("sequenceNumberRecovery", true);
	/**
	 * The lookup name passed here is hashFilterEnabled with a lower-case h, unlike the field name
	 * HashFilterEnabled.
	 */
	public static final BooleanConfigKey HashFilterEnabled = new BooleanConfigKey("hashFilterEnabled", true);
    /**
     * ndata through tpphold share a lower number of 0 and an upper number of Integer.MAX_VALUE.
     * They differ only in name and first number: 7, 3, 1, 4, 3, 3 and 3.
     */
    public static final IntegerConfigKey ndata = new IntegerConfigKey("ndata", 7, 0, Integer.MAX_VALUE);
    public static final IntegerConfigKey nrreq = new IntegerConfigKey("nrreq", 3, 0, Integer.MAX_VALUE);
    public static final IntegerConfigKey tdata = new IntegerConfigKey("tdata", 1, 0, Integer.MAX_VALUE);
    public static final IntegerConfigKey trreq = new IntegerConfigKey("trreq", 4, 0, Integer.MAX_VALUE);
    public static final IntegerConfigKey twait = new IntegerConfigKey("twait", 3, 0, Integer.MAX_VALUE);
    public static final IntegerConfigKey tbchold = new IntegerConfigKey("tbchold", 3, 0, Integer.MAX_VALUE);
    public static final IntegerConfigKey tpphold = new IntegerConfigKey("tpphold", 3, 0, Integer.MAX_VALUE);
    /**
     * userQLimit starts at its upper number, 65535, while nmissing starts at 128 within the same 0
     * to 65535 pair.
     */
    public static final IntegerConfigKey userQLimit = new IntegerConfigKey("userQLimit", 65535, 0, 65535);
    public static final IntegerConfigKey nmissing = new IntegerConfigKey("nmissing", 128, 0, 65535);
    /**
     * pktPoolLimitHigh's first number, 190000, is 10000 above pktPoolLimitLow's 180000. Nothing in
     * these declarations ties the two together, so changing one does not move the other.
     */
    public static final IntegerConfigKey pktPoolLimitHigh = new IntegerConfigKey("pktPoolLimitHigh", 190000, 0, Integer.MAX_VALUE);
	public static final IntegerConfigKey pktPoolLimitLow = new IntegerConfigKey("pktPoolLimitLow", 180000, 0, Integer.MAX_VALUE);
	public static final IntegerConfigKey sysSendBufSize = new IntegerConfigKey("sysSendBufSize", 65535, 0, Integer.MAX_VALUE);
	public static final IntegerConfigKey sysRecvBufSize = new IntegerConfigKey("sysRecvBufSize", 65535, 0, Integer.MAX_VALUE);
    public static final StringConfigKey hsmInterface = new StringConfigKey("hsmInterface", "");
    public static final StringConfigKey hsmMultAddress = new StringConfigKey("hsmMultAddress", "");
    public static final StringConfigKey hsmPort = new StringConfigKey("hsmPort", "");
    /**
     * hsmInterval and portRoamRange start at their lower number, 0, and are capped at 65535. The
     * hsm address and port values, by contrast, are text keys.
     */
    public static final IntegerConfigKey hsmInterval = new IntegerConfigKey("hsmInterval", 0, 0, 65535);
    public static final StringConfigKey tcpControlPort = new StringConfigKey("tcpControlPort", "");
    public static final IntegerConfigKey portRoamRange = new IntegerConfigKey("portRoamRange", 0, 0, 65535);
    public static final BooleanConfigKey traceMulticastCons = new BooleanConfigKey("traceMulticastCons", false);
}
