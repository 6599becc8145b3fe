package com.selnono.rfa.internal.connection.ssl;

import com.selnono.rfa.internal.config.BooleanConfigKey;
import com.selnono.rfa.internal.config.IntegerConfigKey;
import com.selnono.rfa.internal.config.StringConfigKey;
import com.selnono.rfa.internal.config.StringConfigKeyNoDefault;

/**
 * collection of possible connection configuration parameters.
 */
public class SSLConnectionConfigKeys
{
    /**
     * The queueType determines if the connection uses an event queue or not
     */
    public final static StringConfigKey queueType = new StringConfigKey(
            "queueType", "default");

    /**
     * The useJni configuration parameter determines if the jni sapi is used or
     * not.
     */
    public final static BooleanConfigKey useJni = new BooleanConfigKey("useJni",
            false);

    /**
     * defines whether the proxy and server entitlement capability is also
     * granted to connections whose principal identity is not a standard
     * principal.
     */
    public final static BooleanConfigKey allowProxyAndServerEntitlements = 
    		new BooleanConfigKey("allowProxyAndServerEntitlements", false);

    /**
     * userName -- login setting of the form userName+appName+position
     */
    public final static StringConfigKey userName = new StringConfigKey(
            "userName", "");

    /**
     * serverList -- comma or space separated list of the servers to connect
     * to.
     */
    public final static StringConfigKey serverList = new StringConfigKey(
            "serverList", "");

    /**
     * portNumber -- The portNumber configuration parameter determines the port
     * on which the connection attempts to connect to the servers.
     */
    public final static IntegerConfigKey portNumber = new IntegerConfigKey(
            "portNumber", 8101, 0, 65535);

    /**
     * convertSPI -- when set, a standard principal identity is translated into
     * the mount user name, application key and position.
     */
    public final static BooleanConfigKey convertSPI = new BooleanConfigKey(
            "convertSPI", false);

    /**
     * The pingInterval configuration parameter determines how often a ping
     * heartbeat message should be sent to the server.
     */
    public final static IntegerConfigKey pingInterval = new IntegerConfigKey(
            "pingInterval", 20000, 3000, Integer.MAX_VALUE);

    /**
     * The connectMaxRetryDelay configuration parameter determines the maximum
     * delay in milliseconds between connection retries. It is raised to
     * 'connectRetryInterval' if it is smaller.
     */
    public final static IntegerConfigKey connectMaxRetryDelay = new IntegerConfigKey(
            "connectMaxRetryDelay", 30000, 1000, Integer.MAX_VALUE);

    /**
     * The logFileSize configuration parameter determines the maximum size
     * logFile can become before it is rolled over in to a new file.
     */
    public final static IntegerConfigKey logFileSize = new IntegerConfigKey(
            "logFileSize", 100000, 8000, Integer.MAX_VALUE);

    /**
     * The logFileName configuration parameter determines the name of the log
     * file.
     */
    public final static StringConfigKey logFileName = new StringConfigKey(
            "logFileName", "RFA_SSL%u.log");

    /**
     * The sslMountVersion configuration parameter determines the version of the
     * SSL mount records to send.
     */
    public final static StringConfigKey sslMountVersion = new StringConfigKey(
            "sslMountVersion", "");

    /**
     * The transportProtocol configuration parameter determines the transport
     * protocol to use for the connection.
     */
    public final static StringConfigKey transportProtocol = new StringConfigKey(
            "transportProtocol", "tcp");

    /**
     * marketDataItemContTimeout ("MDItemContTimer") -- configurable timer that
     * triggers every so often based on configuration parameters to send out a
     * continuation request if one had not been sent for this item in a
     * while.
     */
    public final static IntegerConfigKey marketDataItemContTimeout = new IntegerConfigKey(
            "marketDataItemContTimeout", 15000, 1000, Integer.MAX_VALUE);

    /**
     * marketDataDictSubTimeout ("MDDictSubTimeout") -- The dictionary
     * subscription timeout value, in milliseconds. This occurs when the
     * Dictionary subscription has not generated a valid Response message for
     * too long, then the subscription will be terminated with a subscription
     * status event containing TimeoutException.
     */
    public final static IntegerConfigKey marketDataDictSubTimeout = new IntegerConfigKey(
            "marketDataDictSubTimeout", 30000, 1000, Integer.MAX_VALUE);

    /**
     * marketDataItemSubTimeout ("MDItemSubTimeout") -- The item subscription
     * timeout value, in milliseconds. This occurs when the item subscription
     * has not generated any valid Refresh or Status message for too long, then
     * the subscription will be terminated with a subscription status event
     * containing TimeoutException.
     */
    public final static IntegerConfigKey marketDataItemSubTimeout = new IntegerConfigKey(
            "marketDataItemSubTimeout", 15000, 1000, Integer.MAX_VALUE);

    /**
     * connectionTimeout -- Number of milliseconds to send a connect message but
     * have no reply before retrying. Default is 10 seconds.
     */
    public final static IntegerConfigKey connectionTimeout = new IntegerConfigKey(
            "connectionTimeout", 10000, 1000, Integer.MAX_VALUE);

    /**
     * useMarketfeedUpdateTypeEnum ("useMarketfeedUpdateType") -- Uses the
     * Marketfeed UPDATE_TYPE values rather than RWF updateTypeEnum values in
     * the UpdateEvent.
     */
    public final static BooleanConfigKey useMarketfeedUpdateType = new BooleanConfigKey(
            "useMarketfeedUpdateType", false);

    /**
     * The deprecated integer form of the IPC trace flags, used when
     * ipcTraceFlagStrings is not configured.
     */
    public final static IntegerConfigKey ipcTraceFlags = new IntegerConfigKey(
            "ipcTraceFlags", 0);

    /**
     * The ipcTraceFlagStrings configuration parameter determines the IPC trace
     * flags, given as a comma separated list of Connection.NAME or SSL.NAME
     * entries.
     */
    public final static StringConfigKeyNoDefault ipcTraceFlagStrings = new StringConfigKeyNoDefault(
            "ipcTraceFlagStrings");

    /**
     * The mountTrace configuration parameter determines whether the mount
     * messages are traced or not.
     */
    public final static BooleanConfigKey mountTrace = new BooleanConfigKey(
            "mountTrace", false);

    /**
     * This field determines the type of compression to be used on messages
     * sent and received by the connection. Valid values can be "None", "Zlib".
     * Defaults to "None".
     */
    public final static StringConfigKey compressionType = new StringConfigKey(
            "compressionType", "None");

    /**
     * The throttleType field is used to specify the type of throttling that you
     * would like to use.
     */
    public final static StringConfigKey throttleType = new StringConfigKey(
            "throttleType", "count");

    /**
     * The throttleTimerInterval field is used to specify what interval in
     * milliseconds to use when counting the number of requests RFA allows to
     * leave itself
     */
    public final static IntegerConfigKey throttleTimerInterval = new IntegerConfigKey(
            "throttleTimerInterval", 50, 1, Integer.MAX_VALUE);

    /**
     * The throttleRequestsPerInterval field is used to specify how many
     * messages are allowed to leave RFA in any throttleTimerInterval
     * milliseconds. This is only used when throttleType is set to "timer"
     */
    public final static IntegerConfigKey throttleRequestsPerInterval = new IntegerConfigKey(
            "throttleRequestsPerInterval", 50, 1, Integer.MAX_VALUE);

    /**
     * The throttleMaxCount field is used to specify how many messages that can
     * be outstanding. This is only used when throttleType is set to "count"
     */
    public final static IntegerConfigKey throttleMaxCount = new IntegerConfigKey(
            "throttleMaxCount", 200, 2, Integer.MAX_VALUE);

    /**
     * The throttleBatchCount field is used to specify how many messages
     * pass beyond throttleMaxCount in a bunch before the 'count' goes 
     * back to throttleMaxCount
     */
    public final static IntegerConfigKey throttleBatchCount = new IntegerConfigKey(
            "throttleBatchCount", 1, 1, Integer.MAX_VALUE);

    /**
     * flag indicating whether or not we want to download dictionary data.
     */
    public final static BooleanConfigKey downloadDataDict = new BooleanConfigKey(
            "downloadDataDict", false);

    /**
     * flag indicating whether or not we want to download a full Market feed
     * data dictionary. This dictionary is used when data is in Marketfeed
     * format.
     */
    public final static BooleanConfigKey downloadFullMarketFeedDataDict = new BooleanConfigKey(
            "downloadFullMarketFeedDataDict", true);

    /**
     * Name of the com.selnono.ssl.SSL constant that determines the latency
     * measure. Empty means no latency measure.
     */
    public final static StringConfigKey latencyMeasure = new StringConfigKey(
            "latencyMeasure", "");

    /**
     * maxRetryCount ("MaxRetryCount") -- The maximum number to retry to
     * establish connection to network. maxRetryCount=-1 means unlimited number
     * of connection retries. Default is -1
     */
    public final static IntegerConfigKey maxRetryCount = new IntegerConfigKey(
            "maxRetryCount", -1, -1, Integer.MAX_VALUE - 1);

    /**
     * The deprecated masterFidDumpFile field names a file to dump the master
     * field dictionary to.
     */
    public final static StringConfigKey masterFidDumpFile = new StringConfigKey(
            "masterFidDumpFile", null);

    /**
     * The deprecated enumTypeDumpFile field names a file to dump the enum type
     * dictionary to.
     */
    public final static StringConfigKey enumTypeDumpFile = new StringConfigKey(
            "enumTypeDumpFile", null);

}
