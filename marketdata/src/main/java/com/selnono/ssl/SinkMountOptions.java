/*
 * Holds the sink-side mount options: a static table of per-option descriptors (type, Java and JNI
 * defaults, allowed range, support per platform, display name) indexed by the byte constants, plus
 * per-instance values that the inherited setters check against that table before storing them in
 * _args. getFlags() first requires the connection options to have been set explicitly, then folds
 * several boolean options and the presence of others into one int bit mask. The Triarch getters
 * turn the raw application key, position and user name into checked strings, falling back to
 * defaults and enforcing length limits; position and user name are cached after their first
 * successful call.
 */
package com.selnono.ssl;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Contains all sink-side mount options, plus the logic for validation, bulk
 * flag compilation and psuedo-argument acquisition. The class constants
 * provide the index values for the mount options.
 */
public final class SinkMountOptions extends SSLMountOptions {

	/**
	 * Raw key from setApplicationKey; getTriarchApplicationKey() overwrites it with "256" when
	 * null or empty, and with null when it rejects it, so a rejected key falls back to "256" on
	 * the next call.
	 */
	String _applicationKey = null;
	/**
	 * Raw position from setPosition; getTriarchPosition() replaces null or empty with "net".
	 */
	String _position = null;
	/**
	 * Cache for getTriarchUserName(); null means not yet derived or the last attempt was rejected.
	 */
	String _triarchUserName = null;
	/**
	 * Cache for getTriarchPosition(), built once as the local host address, a slash, then the
	 * position.
	 */
	String _triarchPosition = null;
	byte _latencyMeasure = 0;

	/**
	 * Descriptor table shared by all instances; its 36 slots must match maxMountOption() and the
	 * size of _args, and slot 0 is never filled.
	 */
	static SSLMountArgSpec[] ArgCheck = new SSLMountArgSpec[36];
	/**
	 * Each constant indexes both ArgCheck and _args; they run from 1 to 35 with no gaps, which the
	 * static block and the inherited toString() loop rely on.
	 */
	static final byte IPC_ROUTE_NAME = 1;
	static final byte WATCHLIST = 2;
	static final byte SESSION_QUALITY = 3;
	static final byte SESSION_RESUME = 4;
	static final byte APPLICATION_NAME = 5;
	static final byte APPLICATION_INSTANCE_ID = 6;
	static final byte USE_ENTITLEMENTS = 7;
	static final byte USE_SINGLE_OPEN = 8;
	static final byte USE_SRC_LOAD = 9;
	static final byte USE_RENAME_RECALL = 10;
	static final byte USE_MOUNT_VERSION = 11;
	static final byte PORT_NUMBER = 12;
	static final byte HOST_INFO = 13;
	static final byte MOUNT_TRACE = 14;
	static final byte CONNECTION_TIMEOUT = 15;
	static final byte USE_RECONNECT_TIMER_MAX = 16;
	static final byte USE_RECONNECT_TIMER_MIN = 17;
	static final byte NUM_IPC_IN_BUF = 18;
	static final byte NUM_IPC_OUT_BUF = 19;
	static final byte PING_INTERVAL = 20;
	static final byte USE_IPC_CONFIRM_QUEUE_SIZE = 21;
	static final byte RESPONSE_THROTTLE = 22;
	static final byte BANDWIDTH_ENHANCEMENT = 23;
	static final byte URL = 24;
	static final byte COMPRESSION_TYPE = 25;
	static final byte ENABLE_TUNNELING = 26;
	static final byte TUNNEL_HOST_NAME = 27; 
	static final byte IPC_TRACE_FLAGS = 28; 
	static final byte IPC_EXT_TRACE_FLAGS = 29;
	static final byte IPC_INBUF_SIZE = 30;
	static final byte IPC_OUTBUF_SIZE = 31;
	static final byte LATENCY_MEASURE = 32;
	static final byte IPC_KEEP_ALIVE_INTERVAL = 33;
	static final byte IPC_MAX_RETRY_LIMIT = 34;
	static final byte IPC_SERVER_LIST_COUNT = 35;

	static {
		// Starts at 1, so ArgCheck[0] stays null; fields not assigned below keep whatever a new
		// SSLMountArgSpec holds.
		for (int i = 1; i < 36; i++)
			ArgCheck[i] = new SSLMountArgSpec();
		// JNI only: under Java, setString on this option throws MOUNT_OPT_NOT_SUPPORTED, so it
		// cannot be set there.
		ArgCheck[IPC_ROUTE_NAME].type = String.class;
		ArgCheck[IPC_ROUTE_NAME].javasupported = false;
		ArgCheck[IPC_ROUTE_NAME].jnisupported = true;
		ArgCheck[IPC_ROUTE_NAME].name = "IpcRouteName";
		ArgCheck[WATCHLIST].type = Boolean.class;
		ArgCheck[WATCHLIST].defaultbool = true;
		ArgCheck[WATCHLIST].javasupported = true;
		ArgCheck[WATCHLIST].jnisupported = true;
		ArgCheck[WATCHLIST].name = "Watchlist";
		// Unsupported on both platforms, so setInt always throws and the inherited toString()
		// leaves it out.
		ArgCheck[SESSION_QUALITY].type = Integer.class;
		ArgCheck[SESSION_QUALITY].defaultjavaint = 1;
		ArgCheck[SESSION_QUALITY].defaultjniint = 1;
		ArgCheck[SESSION_QUALITY].minimumvalue = 1;
		ArgCheck[SESSION_QUALITY].maximumvalue = 3;
		ArgCheck[SESSION_QUALITY].javasupported = false;
		ArgCheck[SESSION_QUALITY].jnisupported = false;
		ArgCheck[SESSION_QUALITY].name = "SessionQuality";
		ArgCheck[SESSION_RESUME].type = Boolean.class;
		ArgCheck[SESSION_RESUME].defaultbool = false;
		ArgCheck[SESSION_RESUME].javasupported = false;
		ArgCheck[SESSION_RESUME].jnisupported = false;
		ArgCheck[SESSION_RESUME].name = "SessionResume";
		ArgCheck[APPLICATION_NAME].type = String.class;
		ArgCheck[APPLICATION_NAME].defaultstring = "";
		ArgCheck[APPLICATION_NAME].javasupported = true;
		ArgCheck[APPLICATION_NAME].jnisupported = true;
		ArgCheck[APPLICATION_NAME].name = "ApplicationName";
		ArgCheck[APPLICATION_INSTANCE_ID].type = String.class;
		ArgCheck[APPLICATION_INSTANCE_ID].defaultstring = "";
		ArgCheck[APPLICATION_INSTANCE_ID].javasupported = true;
		ArgCheck[APPLICATION_INSTANCE_ID].jnisupported = true;
		ArgCheck[APPLICATION_INSTANCE_ID].name = "ApplicationInstanceId";
		ArgCheck[USE_ENTITLEMENTS].type = Boolean.class;
		ArgCheck[USE_ENTITLEMENTS].defaultbool = true;
		ArgCheck[USE_ENTITLEMENTS].javasupported = true;
		ArgCheck[USE_ENTITLEMENTS].jnisupported = true;
		ArgCheck[USE_ENTITLEMENTS].name = "Entitlements";
		ArgCheck[USE_SINGLE_OPEN].type = Boolean.class;
		ArgCheck[USE_SINGLE_OPEN].defaultbool = true;
		ArgCheck[USE_SINGLE_OPEN].javasupported = true;
		ArgCheck[USE_SINGLE_OPEN].jnisupported = true;
		ArgCheck[USE_SINGLE_OPEN].name = "SingleOpen";
		ArgCheck[USE_SRC_LOAD].type = Boolean.class;
		ArgCheck[USE_SRC_LOAD].defaultbool = false;
		ArgCheck[USE_SRC_LOAD].javasupported = true;
		ArgCheck[USE_SRC_LOAD].jnisupported = true;
		ArgCheck[USE_SRC_LOAD].name = "SrcLoad";
		ArgCheck[USE_RENAME_RECALL].type = Boolean.class;
		ArgCheck[USE_RENAME_RECALL].defaultbool = false;
		ArgCheck[USE_RENAME_RECALL].javasupported = true;
		ArgCheck[USE_RENAME_RECALL].jnisupported = true;
		ArgCheck[USE_RENAME_RECALL].name = "RenameRecall";
		ArgCheck[USE_MOUNT_VERSION].type = Integer.class;
		ArgCheck[USE_MOUNT_VERSION].defaultjavaint = 1;
		ArgCheck[USE_MOUNT_VERSION].defaultjniint = 1;
		ArgCheck[USE_MOUNT_VERSION].minimumvalue = 1;
		ArgCheck[USE_MOUNT_VERSION].maximumvalue = 4;
		ArgCheck[USE_MOUNT_VERSION].javasupported = true;
		ArgCheck[USE_MOUNT_VERSION].jnisupported = true;
		ArgCheck[USE_MOUNT_VERSION].name = "MountVersion";
		// Range 0 to 65535; setInt(PORT_NUMBER, 70000) throws MOUNT_OPT_OUT_OF_RANGE. The default
		// 8101 is only returned by getInt and does not satisfy validate(), which needs the option
		// set explicitly.
		ArgCheck[PORT_NUMBER].type = Integer.class;
		ArgCheck[PORT_NUMBER].defaultjavaint = 8101;
		ArgCheck[PORT_NUMBER].defaultjniint = 8101;
		ArgCheck[PORT_NUMBER].minimumvalue = 0x0000;
		ArgCheck[PORT_NUMBER].maximumvalue = 0xffff;
		ArgCheck[PORT_NUMBER].javasupported = true;
		ArgCheck[PORT_NUMBER].jnisupported = true;
		ArgCheck[PORT_NUMBER].name = "PortNumber";
		ArgCheck[HOST_INFO].type = String.class;
		ArgCheck[HOST_INFO].defaultstring = "localhost";
		ArgCheck[HOST_INFO].javasupported = true;
		ArgCheck[HOST_INFO].jnisupported = true;
		ArgCheck[HOST_INFO].name = "HostList";
		ArgCheck[MOUNT_TRACE].type = Boolean.class;
		ArgCheck[MOUNT_TRACE].defaultbool = false;
		ArgCheck[MOUNT_TRACE].javasupported = true;
		ArgCheck[MOUNT_TRACE].jnisupported = true;
		ArgCheck[MOUNT_TRACE].name = "MountTrace";
		ArgCheck[CONNECTION_TIMEOUT].type = Integer.class;
		ArgCheck[CONNECTION_TIMEOUT].defaultjavaint = 10;
		ArgCheck[CONNECTION_TIMEOUT].defaultjniint = 10;
		ArgCheck[CONNECTION_TIMEOUT].minimumvalue = 1;
		ArgCheck[CONNECTION_TIMEOUT].maximumvalue = Integer.MAX_VALUE;
		ArgCheck[CONNECTION_TIMEOUT].javasupported = true;
		ArgCheck[CONNECTION_TIMEOUT].jnisupported = true;
		ArgCheck[CONNECTION_TIMEOUT].name = "ConnectionTimeout";
		ArgCheck[USE_RECONNECT_TIMER_MAX].type = Integer.class;
		ArgCheck[USE_RECONNECT_TIMER_MAX].defaultjavaint = 30;
		ArgCheck[USE_RECONNECT_TIMER_MAX].defaultjniint = 30;
		ArgCheck[USE_RECONNECT_TIMER_MAX].minimumvalue = 1;
		ArgCheck[USE_RECONNECT_TIMER_MAX].maximumvalue = Integer.MAX_VALUE;
		ArgCheck[USE_RECONNECT_TIMER_MAX].javasupported = true;
		ArgCheck[USE_RECONNECT_TIMER_MAX].jnisupported = true;
		ArgCheck[USE_RECONNECT_TIMER_MAX].name = "MaxRemountDelay";
		ArgCheck[USE_RECONNECT_TIMER_MIN].type = Integer.class;
		ArgCheck[USE_RECONNECT_TIMER_MIN].defaultjavaint = 1;
		ArgCheck[USE_RECONNECT_TIMER_MIN].defaultjniint = 1;
		ArgCheck[USE_RECONNECT_TIMER_MIN].minimumvalue = 1;
		ArgCheck[USE_RECONNECT_TIMER_MIN].maximumvalue = Integer.MAX_VALUE;
		ArgCheck[USE_RECONNECT_TIMER_MIN].javasupported = true;
		ArgCheck[USE_RECONNECT_TIMER_MIN].jnisupported = true;
		ArgCheck[USE_RECONNECT_TIMER_MIN].name = "MinRemountDelay";
		ArgCheck[NUM_IPC_IN_BUF].type = Integer.class;
		ArgCheck[NUM_IPC_IN_BUF].defaultjavaint = 2;
		ArgCheck[NUM_IPC_IN_BUF].defaultjniint = 2;
		ArgCheck[NUM_IPC_IN_BUF].minimumvalue = 2;
		ArgCheck[NUM_IPC_IN_BUF].maximumvalue = Integer.MAX_VALUE;
		ArgCheck[NUM_IPC_IN_BUF].javasupported = true;
		ArgCheck[NUM_IPC_IN_BUF].jnisupported = true;
		ArgCheck[NUM_IPC_IN_BUF].name = "NumIpcInBuf";
		// Defaults differ by platform: with the option unset, getInt returns 2 under Java and 3000
		// under JNI.
		ArgCheck[NUM_IPC_OUT_BUF].type = Integer.class;
		ArgCheck[NUM_IPC_OUT_BUF].defaultjavaint = 2;
		ArgCheck[NUM_IPC_OUT_BUF].defaultjniint = 3000;
		ArgCheck[NUM_IPC_OUT_BUF].minimumvalue = 2;
		ArgCheck[NUM_IPC_OUT_BUF].maximumvalue = Integer.MAX_VALUE;
		ArgCheck[NUM_IPC_OUT_BUF].javasupported = true;
		ArgCheck[NUM_IPC_OUT_BUF].jnisupported = true;
		ArgCheck[NUM_IPC_OUT_BUF].name = "NumIpcOutBuf";
		// Allowed range is 3 to 0x7fff, that is 32767; setting it at all, even to the default 20,
		// turns on bit 4 in getFlags().
		ArgCheck[PING_INTERVAL].type = Integer.class;
		ArgCheck[PING_INTERVAL].defaultjavaint = 20;
		ArgCheck[PING_INTERVAL].defaultjniint = 20;
		ArgCheck[PING_INTERVAL].minimumvalue = 3;
		ArgCheck[PING_INTERVAL].maximumvalue = 0x7fff;
		ArgCheck[PING_INTERVAL].javasupported = true;
		ArgCheck[PING_INTERVAL].jnisupported = true;
		ArgCheck[PING_INTERVAL].name = "PingInterval";
		ArgCheck[USE_IPC_CONFIRM_QUEUE_SIZE].type = Integer.class;
		ArgCheck[USE_IPC_CONFIRM_QUEUE_SIZE].defaultjavaint = 10;
		ArgCheck[USE_IPC_CONFIRM_QUEUE_SIZE].defaultjniint = 10;
		ArgCheck[USE_IPC_CONFIRM_QUEUE_SIZE].minimumvalue = 0;
		ArgCheck[USE_IPC_CONFIRM_QUEUE_SIZE].maximumvalue = Integer.MAX_VALUE;
		ArgCheck[USE_IPC_CONFIRM_QUEUE_SIZE].javasupported = false;
		ArgCheck[USE_IPC_CONFIRM_QUEUE_SIZE].jnisupported = false;
		ArgCheck[USE_IPC_CONFIRM_QUEUE_SIZE].name = "UnconfirmedMsg";
		// JNI only; under Java both setInt and the inherited toString() skip or reject it.
		ArgCheck[RESPONSE_THROTTLE].type = Integer.class;
		ArgCheck[RESPONSE_THROTTLE].defaultjavaint = 10;
		ArgCheck[RESPONSE_THROTTLE].defaultjniint = 10;
		ArgCheck[RESPONSE_THROTTLE].minimumvalue = 1;
		ArgCheck[RESPONSE_THROTTLE].maximumvalue = Integer.MAX_VALUE;
		ArgCheck[RESPONSE_THROTTLE].javasupported = false;
		ArgCheck[RESPONSE_THROTTLE].jnisupported = true;
		ArgCheck[RESPONSE_THROTTLE].name = "SnkResponseThrottle";
		ArgCheck[BANDWIDTH_ENHANCEMENT].type = Boolean.class;
		ArgCheck[BANDWIDTH_ENHANCEMENT].defaultbool = true;
		ArgCheck[BANDWIDTH_ENHANCEMENT].javasupported = true;
		ArgCheck[BANDWIDTH_ENHANCEMENT].jnisupported = true;
		ArgCheck[BANDWIDTH_ENHANCEMENT].name = "BandwidthEnhancement";
		ArgCheck[URL].type = String.class;
		ArgCheck[URL].defaultstring = "tcp";
		ArgCheck[URL].javasupported = true;
		ArgCheck[URL].jnisupported = true;
		ArgCheck[URL].name = "Url";
		// Only 0 and 1 pass the range check.
		ArgCheck[COMPRESSION_TYPE].type = Integer.class;
		ArgCheck[COMPRESSION_TYPE].defaultjavaint = 0;
		ArgCheck[COMPRESSION_TYPE].defaultjniint = 0;
		ArgCheck[COMPRESSION_TYPE].minimumvalue = 0;
		ArgCheck[COMPRESSION_TYPE].maximumvalue = 1;
		ArgCheck[COMPRESSION_TYPE].javasupported = true;
		ArgCheck[COMPRESSION_TYPE].jnisupported = true;
		ArgCheck[COMPRESSION_TYPE].name = "CompressionType";
		// COMPRESSION_TYPE + 1 is 26, the ENABLE_TUNNELING slot, and + 2 is 27, the
		// TUNNEL_HOST_NAME slot. Both are unsupported on both platforms, so their setters always
		// throw.
		ArgCheck[COMPRESSION_TYPE + 1].type = Boolean.class;
		ArgCheck[COMPRESSION_TYPE + 1].defaultbool = false;
		ArgCheck[COMPRESSION_TYPE + 1].javasupported = false;
		ArgCheck[COMPRESSION_TYPE + 1].jnisupported = false;
		ArgCheck[COMPRESSION_TYPE + 1].name = "TunnelControl";
		ArgCheck[COMPRESSION_TYPE + 2].type = String.class;
		ArgCheck[COMPRESSION_TYPE + 2].defaultstring = "";
		ArgCheck[COMPRESSION_TYPE + 2].javasupported = false;
		ArgCheck[COMPRESSION_TYPE + 2].jnisupported = false;
		ArgCheck[COMPRESSION_TYPE + 2].name = "HostName";
		// The range spans every int, so only the support flag can reject a value. The next three
		// entries use IPC_TRACE_FLAGS + 1 to + 3, which are the IPC_EXT_TRACE_FLAGS,
		// IPC_INBUF_SIZE and IPC_OUTBUF_SIZE slots; all three are Java only.
		ArgCheck[IPC_TRACE_FLAGS].type=Integer.class;
		ArgCheck[IPC_TRACE_FLAGS].defaultjavaint=0;
		ArgCheck[IPC_TRACE_FLAGS].defaultjniint=0;
		ArgCheck[IPC_TRACE_FLAGS].minimumvalue=Integer.MIN_VALUE;
		ArgCheck[IPC_TRACE_FLAGS].maximumvalue=Integer.MAX_VALUE;
		ArgCheck[IPC_TRACE_FLAGS].javasupported=true;
		ArgCheck[IPC_TRACE_FLAGS].jnisupported=true;
		ArgCheck[IPC_TRACE_FLAGS].name="IpcTraceFlags";
		ArgCheck[IPC_TRACE_FLAGS+1].type=Integer.class;
		ArgCheck[IPC_TRACE_FLAGS+1].defaultjavaint=0;
		ArgCheck[IPC_TRACE_FLAGS+1].defaultjniint=0;
		ArgCheck[IPC_TRACE_FLAGS+1].minimumvalue=Integer.MIN_VALUE;
		ArgCheck[IPC_TRACE_FLAGS+1].maximumvalue=Integer.MAX_VALUE;
		ArgCheck[IPC_TRACE_FLAGS+1].javasupported=true;
		ArgCheck[IPC_TRACE_FLAGS+1].jnisupported=false;		
		ArgCheck[IPC_TRACE_FLAGS+1].name="IpcExtTraceFlags";	
		// Buffer sizes must be at least 1000; since setters reject these under JNI, the JNI
		// default 3300 is reachable only through getInt.
		ArgCheck[IPC_TRACE_FLAGS+2].type=Integer.class;
		ArgCheck[IPC_TRACE_FLAGS+2].defaultjniint=3300;
		ArgCheck[IPC_TRACE_FLAGS+2].defaultjavaint=65535;
		ArgCheck[IPC_TRACE_FLAGS+2].minimumvalue=1000;
		ArgCheck[IPC_TRACE_FLAGS+2].maximumvalue=Integer.MAX_VALUE;
		ArgCheck[IPC_TRACE_FLAGS+2].javasupported=true;
		ArgCheck[IPC_TRACE_FLAGS+2].jnisupported=false;		
		ArgCheck[IPC_TRACE_FLAGS+2].name="IpcInBufSize";			
		ArgCheck[IPC_TRACE_FLAGS+3].type=Integer.class;
		ArgCheck[IPC_TRACE_FLAGS+3].defaultjavaint=65535;
		ArgCheck[IPC_TRACE_FLAGS+3].defaultjniint=3300;
		ArgCheck[IPC_TRACE_FLAGS+3].minimumvalue=1000;
		ArgCheck[IPC_TRACE_FLAGS+3].maximumvalue=Integer.MAX_VALUE;
		ArgCheck[IPC_TRACE_FLAGS+3].javasupported=true;
		ArgCheck[IPC_TRACE_FLAGS+3].jnisupported=false;
		ArgCheck[IPC_TRACE_FLAGS+3].name="IpcOutBufSize";			
		// Java only, range 0 to 3.
		ArgCheck[LATENCY_MEASURE].type=Integer.class;
		ArgCheck[LATENCY_MEASURE].defaultjniint=0;
		ArgCheck[LATENCY_MEASURE].defaultjavaint=0;
		ArgCheck[LATENCY_MEASURE].minimumvalue=0;
		ArgCheck[LATENCY_MEASURE].maximumvalue=3; 
		ArgCheck[LATENCY_MEASURE].javasupported=true;
		ArgCheck[LATENCY_MEASURE].jnisupported=false;		
		ArgCheck[LATENCY_MEASURE].name="LatencyMeasure";	
		// Upper bound is 2147483646, one below Integer.MAX_VALUE, and -1 is allowed as the lower
		// bound.
		ArgCheck[IPC_MAX_RETRY_LIMIT].type=Integer.class;
		ArgCheck[IPC_MAX_RETRY_LIMIT].defaultjniint=3300;
		ArgCheck[IPC_MAX_RETRY_LIMIT].defaultjavaint=65535;
		ArgCheck[IPC_MAX_RETRY_LIMIT].minimumvalue=-1;
		ArgCheck[IPC_MAX_RETRY_LIMIT].maximumvalue=2147483646;
		ArgCheck[IPC_MAX_RETRY_LIMIT].javasupported=true;
		ArgCheck[IPC_MAX_RETRY_LIMIT].jnisupported=false;		
		ArgCheck[IPC_MAX_RETRY_LIMIT].name="MaxRetryLimit";			
		ArgCheck[IPC_SERVER_LIST_COUNT].type=Integer.class;
		ArgCheck[IPC_SERVER_LIST_COUNT].defaultjniint=3300;
		ArgCheck[IPC_SERVER_LIST_COUNT].defaultjavaint=65535;
		ArgCheck[IPC_SERVER_LIST_COUNT].minimumvalue=0;
		ArgCheck[IPC_SERVER_LIST_COUNT].maximumvalue=Integer.MAX_VALUE;
		ArgCheck[IPC_SERVER_LIST_COUNT].javasupported=true;
		ArgCheck[IPC_SERVER_LIST_COUNT].jnisupported=false;		
		ArgCheck[IPC_SERVER_LIST_COUNT].name="ServerListCount";			
	}

	/**
	 * Constructor
	 * @param isJni
	 */
	public SinkMountOptions(boolean isJni) {
		super(isJni);
		// Sized here, not in the base constructor, because the size comes from this class's
		// maxMountOption(); every inherited get and set indexes _args, so it must exist before any
		// of them run.
		_args = new Object[maxMountOption()];
	}

	/**
	 * Compile the bitmapped psuedo-option from other sink mount options.
	 * @return bitmapped flags to be passed into the mount operation.
	 * @throws SapiException in case of missing/conflicting options.
	 */
	public int getFlags() throws SapiException {
		// Throws MISSING_REQ_MOUNT_OPT before any bit is computed if the required connection
		// options were not set explicitly.
		validate();
		// Worked example with only HOST_INFO and PORT_NUMBER set: entitlements default true gives
		// 0x2081, rename recall default false adds 0x400, single open default true adds 0x100,
		// watchlist default true adds nothing, and the unset ping interval and application name
		// add nothing, giving 0x2581.
		int flags = 0;
		// entitlement related bits
		if (getBoolean(USE_ENTITLEMENTS))
			flags |= 0x2000 | 0x80 | 1;
		// Inverted sense: bit 0x400 is set when rename recall is false, which is the default.
		if (!getBoolean(USE_RENAME_RECALL))
			flags |= 0x400;
		if (getBoolean(USE_SRC_LOAD))
			flags |= 0x200;
		// Tests presence, not value, so any explicit ping interval sets the bit while the default
		// never does.
		if (isSet(PING_INTERVAL))
			flags |= 4;
		if (getBoolean(USE_SINGLE_OPEN))
			flags |= 0x100;
		// Inverted sense: bit 0x10 is set only when the watchlist is switched off.
		if (!getBoolean(WATCHLIST))
			flags |= 0x10;
		// Presence test as well; setting an empty name still sets bit 0x800.
		if (isSet(APPLICATION_NAME))
			flags |= 0x800;
		return flags;
	}

	/**
	 * Not cached, so a new key takes effect on the next getTriarchApplicationKey() call.
	 */
	public void setApplicationKey(String applicationKey) {
		_applicationKey = applicationKey;
	}

	/**
	 * Has no effect on getTriarchPosition() once that call has succeeded, because its result is
	 * cached.
	 */
	public void setPosition(String position) {
		_position = position;
	}

	/**
	 * Public, and also run first by getFlags().
	 */
	public void validate() throws SapiException {
		// Passes only when ENABLE_TUNNELING and URL are both set, or when HOST_INFO is set
		// together with PORT_NUMBER or IPC_ROUTE_NAME. Defaults do not count; the
		// options must be set explicitly.
		if ((isSet(ENABLE_TUNNELING) && isSet(URL))||(isSet(HOST_INFO) && (isSet(PORT_NUMBER)||(isSet(IPC_ROUTE_NAME))) ))
			return;
		// The message carries no arguments, so it does not say which option is missing.
		throw new SapiException(SSLMessageKey.MISSING_REQ_MOUNT_OPT.format());
	}

	/**
	 * Checks run in this order: default, length, numeric range; the key is returned as a string,
	 * not the parsed int.
	 */
	public String getTriarchApplicationKey() throws SapiException {
		if ((_applicationKey == null) || (_applicationKey.equals("")))
			_applicationKey = "256";
		// A rejected key is reset to null before throwing, so the next call falls back to "256"
		// instead of failing again.
		if (_applicationKey.length() > 255) {
			Object[] args = { "ApplicationKey",
					Integer.toString(_applicationKey.length()),
					Integer.toString(255) };
			_applicationKey = null;
			throw new SapiException(SSLMessageKey.PARAM_TOO_LONG.format(args));
		}
		// A non-numeric key makes Integer.parseInt throw NumberFormatException, which is unchecked
		// and not wrapped in SapiException.
		int value = Integer.parseInt(_applicationKey);
		// Accepted range is 1 to 65535; for example "70000" or "0" throws APPL_KEY_OUT_OF_RANGE
		// and clears the key.
		if ((value > 65535)
				|| (value < 1)) {
			_applicationKey = null;
			throw new SapiException(SSLMessageKey.APPL_KEY_OUT_OF_RANGE.format());
		}
		return _applicationKey;
	}

	public String getTriarchPosition() throws SapiException {
		// Computed once; after success, later setPosition calls or a changed host address do not
		// alter the result, but a failure leaves the cache null so the next call retries.
		if (_triarchPosition == null) {
			if ((_position == null) || (_position.length() == 0))
				_position = "net";
			// 239 leaves room for the address and slash within the 255 total checked below.
			if (_position.length() > 239) {
				Object[] args = {
						"Position",
						Integer.toString(_position.length()),
						Integer.toString(239) };
				throw new SapiException(SSLMessageKey.PARAM_TOO_LONG.format(args));
			}
			StringBuilder s = new StringBuilder();
			getIPAddr(s);
			// The +1 is the slash. Example: a 239-character position with a 15-character dotted
			// IPv4 address gives 239 + 15 + 1 = 255, which passes; any longer address with that
			// position fails.
			int tempLen = _position.length() + s.length() + 1;
			if (tempLen > 255) {
				Object[] args = { "Position", Integer.toString(tempLen),
						Integer.toString(255) };
				throw new SapiException(SSLMessageKey.PARAM_TOO_LONG.format(args));
			}
			// Address first, then the slash, then the position.
			_triarchPosition = s.toString();
			_triarchPosition += "/";
			_triarchPosition += _position;
		}
		return _triarchPosition;
	}

	public String getTriarchUserName() throws SapiException {
		// Computed once; a setUserName call after a successful result is ignored.
		if (_triarchUserName == null) {
			if ((_userName == null) || (_userName.length() == 0)) {
				try {
					// Falls back to the JVM's user.name property when no user name was set; a
					// SecurityException from that lookup yields "UnknownUser".
					_triarchUserName = System.getProperty("user.name");
				} catch (SecurityException se) {
					_triarchUserName = "UnknownUser";
				}
			} else
				_triarchUserName = _userName;
			// Cleared before throwing so the next call derives the name again rather than
			// returning the rejected value.
			if (_triarchUserName.length() > 255) {
				Object[] args = { "UserName",
						Integer.toString(_triarchUserName.length()),
						Integer.toString(255) };
				_triarchUserName = null;
				throw new SapiException(SSLMessageKey.PARAM_TOO_LONG.format(args));
			}
		}
		return _triarchUserName;
	}

	/**
	 * Appends the local host's textual IP address; both lookup failures become SapiException with
	 * UNKNOWN_POSITION and keep the cause.
	 */
	private void getIPAddr(StringBuilder addr) throws SapiException {
		try {
			addr.append(InetAddress.getLocalHost().getHostAddress());
		} catch (UnknownHostException uhe) {
			throw new SapiException(SSLMessageKey.UNKNOWN_POSITION.format(), uhe);
		} catch (SecurityException se) {
			throw new SapiException(SSLMessageKey.UNKNOWN_POSITION.format(), se);
		}
	}

	/**
	 * Indexes the table directly with no range check, so callers check isOutOfRange first; index 0
	 * returns null and 36 or above throws ArrayIndexOutOfBoundsException.
	 */
	protected SSLMountArgSpec getArgSpec(byte mountOption) {
		return ArgCheck[mountOption];
	}

	/**
	 * Must equal the length of ArgCheck; isOutOfRange and the size of _args both depend on it.
	 */
	protected byte maxMountOption() {
		return 36;
	}
}
