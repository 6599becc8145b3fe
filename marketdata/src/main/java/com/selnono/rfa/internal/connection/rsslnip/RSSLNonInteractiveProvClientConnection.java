/*
 * Acts as the client side of a non-interactive provider connection: application publish
 * submissions arrive through processRequestMessage, get a wire stream id tied to their request
 * token, and are written to the active transport connection, while dictionary registrations are
 * sent as requests and matched to their responses by stream id. Request tokens and stream ids are
 * tracked in two maps kept in step, and service names and ids in two more maps that are filled
 * when a directory submission is re-encoded with numeric service ids. Directory submissions are
 * also inspected for closed services, closed item groups and group merges, which mark matching
 * tokens inactive or move them to another group. Inbound transport data goes to the login handler
 * or to pending dictionary requests, and any request is answered with a status saying requests are
 * not supported. initImpl must run before any submission is handled, because it creates the
 * decoder and the attribute reader those paths use.
 */
package com.selnono.rfa.internal.connection.rsslnip;

import com.selnono.io.DataFactory;
import com.selnono.io.DataReader;
import com.selnono.io.DataWriter;
import com.selnono.ipc.TransportData;
import com.selnono.ipc.TransportException;
import com.selnono.mainloop.MainLoop;
import com.selnono.rfa.common.PrincipalIdentity;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.EventQueueImpl;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RFAVersionInfoManager;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.config.StringConfigKey;
import com.selnono.rfa.internal.connection.ConnectionCapabilities;
import com.selnono.rfa.internal.connection.ConnectionConfigKeys;
import com.selnono.rfa.internal.connection.ConnectionStatsHandler;
import com.selnono.rfa.internal.connection.ContHandler;
import com.selnono.rfa.internal.connection.DictHandler;
import com.selnono.rfa.internal.connection.PubHandler;
import com.selnono.rfa.internal.connection.ServiceInfo;
import com.selnono.rfa.internal.connection.SubHandler;
import com.selnono.rfa.internal.connection.rssl.RSSLClientConnection;
import com.selnono.rfa.internal.connection.rssl.RSSLConnectionConfigKeys;
import com.selnono.rfa.internal.connection.rsslp.RSSLRequestToken;
import com.selnono.rfa.internal.connection.rssltrace.RSSLTrace;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.rssl.RsslClientOptions;
import com.selnono.rfa.internal.rwf.OMMKeys;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.rwf.OMMPoolInt;
import com.selnono.rfa.internal.rwf.ReadArgs;
import com.selnono.rfa.internal.rwf.RwfAttribInfoReadOnly;
import com.selnono.rfa.internal.rwf.RwfDecoderInternal;
import com.selnono.rfa.internal.rwf.RwfMsgParsed;
import com.selnono.rfa.internal.rwf.RwfPool;
import com.selnono.rfa.internal.rwf.RwfUtil;
import com.selnono.rfa.internal.session.msg.ConnectionStatsCloseReqMsg;
import com.selnono.rfa.internal.session.msg.ConnectionStatusCloseReqMsg;
import com.selnono.rfa.internal.session.msg.ConnectionStatusOpenReqMsg;
import com.selnono.rfa.internal.session.msg.ShutdownReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseAllReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseReqMsg;
import com.selnono.rfa.internal.session.omm.OMMCmdErrorPubEventMsg;
import com.selnono.rfa.internal.session.omm.OMMItemEventMsg;
import com.selnono.rfa.internal.session.omm.OMMItemPubSubmitMsg;
import com.selnono.rfa.internal.session.omm.OMMSubCloseLoginReqMsg;
import com.selnono.rfa.internal.session.omm.OMMSubHandleImpl;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMDataBuffer;
import com.selnono.rfa.omm.OMMElementEntry;
import com.selnono.rfa.omm.OMMElementList;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMEntry;
import com.selnono.rfa.omm.OMMFilterEntry;
import com.selnono.rfa.omm.OMMFilterList;
import com.selnono.rfa.omm.OMMItemGroup;
import com.selnono.rfa.omm.OMMMap;
import com.selnono.rfa.omm.OMMMapEntry;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMNumeric;
import com.selnono.rfa.omm.OMMState;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.rfa.res.ConnectionKeys;
import com.selnono.rfa.session.event.ConnectionEvent;
import com.selnono.util.IntHashMap;
import com.selnono.util.SinglePool;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class RSSLNonInteractiveProvClientConnection extends RSSLClientConnection
{
	/**
	 * Parent logger; the constructor derives a per-connection child from it using getName(), and
	 * all logging in this class goes through that child.
	 */
	public static final Logger.LoggerInstance RSSLPROVCLIENTCONNECTION = new Logger.LoggerInstance("com.selnono.rfa.connection.rsslpc");
	
	/**
	 * Created in initImpl and set on each submitted RWF message before its type is read, so
	 * submissions that arrive before initImpl would have no decoder to work with.
	 */
	RwfDecoderInternal RWF_DECODER;
	
	/**
	 * Filled together with _serviceNameIdMap when a directory submission names a new service; the
	 * two maps always gain the same pair in the same step.
	 */
	private IntHashMap 						_serviceIdNameMap; // Key - ServiceId, Value - Service Name
	/**
	 * Consulted when saving attribute info on a new token and when building dictionary requests,
	 * so a service name resolves to an id only after a directory submission has introduced it.
	 */
	private HashMap<String, Integer> 			_serviceNameIdMap; // Key - Service Name, Value - ServiceId 
	/**
	 * Reusable attribute-info reader bound to the single-thread pool; each igetAttribInfo call
	 * overwrites it, so its contents hold only until the next message is read into it.
	 */
	RwfAttribInfoReadOnly AIRO;
	
	/**
	 * Supplies the id for each service name seen for the first time in a directory submission;
	 * known names reuse their stored id.
	 */
	NIServiceIdGenerator _niServiceIdGenerator;

	/**
	 * Pending dictionary requests keyed by the stream id taken from getStreamId; an entry leaves
	 * the map when the application closes the handle or a final response arrives.
	 */
	private HashMap<Integer, OMMSubReqMsg> 	_streamIdDictRequestMap;
	/**
	 * Stream id to token; kept in step with _tokenStreamId, so every add and every removal must
	 * touch both maps or later lookups will disagree.
	 */
	private IntHashMap _streamIdToken;
	/**
	 * Token to stream id; a token absent here is treated as new by the reply and generic-message
	 * paths and is given a stream id on its first message.
	 */
	private HashMap<RSSLRequestToken, Integer> _tokenStreamId;
	/**
	 * Suffix for pool and decoder names in initImpl; as an instance field it starts at 1 for every
	 * connection.
	 */
	int _id = 1;

	/**
	 * Set on the first unsupported request seen on the wire so that the log entry is written only
	 * once per connection, while each request still gets its status reply.
	 */
	private boolean _loggedReqError; // only log this once
	/**
	 * Last stream id handed out; it starts at 0 and getStreamId moves it downward, so generated
	 * ids are negative.
	 */
	private int _streamId;
	/**
	 * Two slots: the first starts at 0 and the second holds the configured log interval.
	 */
	private long[] _loggingInterval;
	/**
	 * Pool of up to ten command-error events used by processOMMCmdFailure.
	 */
	SinglePool _cmdErrorEventPool;
	
	/**************************************************************************
	 Interface: Constructor/Initialize 
	 **************************************************************************/
	public RSSLNonInteractiveProvClientConnection(ComponentName componentName, PrincipalIdentity pi, MainLoop mainLoop)
	{
		super(componentName, pi, mainLoop);
		// Read before the token maps are built so that both can be presized to the configured
		// watchlist size.
		int watchlistSize = ContextImpl.configDb().variable(componentName, ComponentPath.CONNECTIONS,
				ConnectionConfigKeys.initialWatchlistSize);
		_useMainLoop = true;
		// Per-connection child of RSSLPROVCLIENTCONNECTION named after this connection.
		_loggerInstance = Logger.LoggerInstance.create(RSSLPROVCLIENTCONNECTION, getName());

		// Both token maps get the same initial capacity because they always hold the same set of
		// token and stream-id pairs.
		_streamIdToken = new IntHashMap(watchlistSize);
		_tokenStreamId = new HashMap<RSSLRequestToken, Integer>(watchlistSize);
		_serviceIdNameMap = new IntHashMap();
		_serviceNameIdMap = new HashMap<String, Integer>();
		
		// Slot 0 starts at zero and slot 1 holds the interval read just below.
		_loggingInterval = new long[2];
		int logInterval = ContextImpl.configDb().variable(componentName,
				ComponentPath.CONNECTIONS, ConnectionConfigKeys.logInterval);
		_loggingInterval[0] = 0;
		_loggingInterval[1] = logInterval;
		
		// One generator per connection, so service ids are assigned independently on each
		// connection.
		_niServiceIdGenerator = new NIServiceIdGenerator();
		_streamIdDictRequestMap = new HashMap<Integer, OMMSubReqMsg>();
		// The pool name only labels it; ten is its capacity.
		_cmdErrorEventPool = new SinglePool(10, "NIProvConn");
	}

	/*****************************************************************************
	 * Release the main loop and clean up the connection.
	 *****************************************************************************/
	protected void cleanupImpl()
	{
		// The main-loop reference is cleared before the base class cleans up the rest of the
		// connection.
		_mainLoop = null;
		super.cleanupImpl();
	}

	/**************************************************************************
	    RSSL connection specific configuration 
	 **************************************************************************/
	protected void readConfigurationImpl() throws NoSuchFieldException
	{
		// A fresh options object on every call; each setting read below is stored into it, and
		// setConnectionTracker at the end relies on its server list and retry count.
		_options = new RsslClientOptions();

		//set the client component version info default.
		String rfaProductVersion = (RFAVersionInfoManager.getInstance().getProductVersionInfo().getProductVersion());

		// The product version may be missing; it is trimmed only when present and then forms the
		// default client component version text.
		if (rfaProductVersion != null)
		{
			rfaProductVersion = rfaProductVersion.trim();
		}
		// client component version info, defaulting to the RFA product version
		_options.clientComponentVersionInfo = ContextImpl.configDb()
		.variable(
				new ComponentName("_Default"),
		        new ComponentPath("Control.ClientComponentVersion"),
				new StringConfigKey(
		               "Info",
		                "RFA Java Edition "
		                        + rfaProductVersion));

		// Compression type is matched case-insensitively: "Zlib" becomes 1, "lz4" becomes 2, and
		// any other text, including an empty one, becomes 0.
		String stringValue = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
                                         RSSLNonInteractiveProvClientConnectionConfigKeys.compressionType);
		if (stringValue.equalsIgnoreCase("Zlib"))
			_options.compressionType = 1;
		else if (stringValue.equalsIgnoreCase("lz4"))
			_options.compressionType = 2;
		else
			_options.compressionType = 0;

		// The chosen compression type is passed along so the threshold lookup can depend on it,
		// which is why the type must be worked out first.
		_options.compressionThreshold = ContextImpl.configDb().variableCompression(_componentName,
				ComponentPath.CONNECTIONS,
				RSSLNonInteractiveProvClientConnectionConfigKeys.compressionThreshold, _options.compressionType);

		// The server list is split on commas and each piece trimmed, so "hostA, hostB" becomes two
		// entries "hostA" and "hostB"; its length later sizes the connection tracker.
		stringValue = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
				RSSLNonInteractiveProvClientConnectionConfigKeys.serverList);

		// chop up the comma separated list into an array of strings
		_options.serverList = stringValue.split("[,]");

		// Trimming in place keeps the array length, so empty pieces such as the one between two
		// adjacent commas stay in the list.
		for (int counter = 0; counter < _options.serverList.length; ++counter)
		{
			// remove the spaces
			_options.serverList[counter] = _options.serverList[counter].trim();
		}
		// ConnectionTimeout in seconds
		_connectionTimeout = (ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
				RSSLNonInteractiveProvClientConnectionConfigKeys.connectionTimeout)/1000);

		// Ping interval, like the connection timeout above, is configured in milliseconds and
		// converted to seconds by integer division, so 2500 becomes 2 and anything under 1000
		// becomes 0.
		_options.pingInterval = (ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
		                                          RSSLNonInteractiveProvClientConnectionConfigKeys.pingInterval)/1000);

		// The dictionary request timeout is kept unconverted both on the connection and in the
		// options.
		_dictionaryRequestTimeout = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
					RSSLConnectionConfigKeys.dictionaryRequestTimeout);
		_options.dictionaryRequestTimeout = _dictionaryRequestTimeout;
		
		// force cleaner time values
		int timeoutCleanup = _options.pingInterval * 3;
		_options.pingInterval = timeoutCleanup / 3;

		_options.defaultPort = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
				RSSLNonInteractiveProvClientConnectionConfigKeys.portNumber);

		_options.tcpNoDelay = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
				RSSLNonInteractiveProvClientConnectionConfigKeys.tcp_nodelay);
		_options.numOutBuf = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
				RSSLNonInteractiveProvClientConnectionConfigKeys.numIpcOutBuf);


		// Connection type decides which log-file key is read: the multicast NI type uses its own
		// key and default name, any other type uses the regular logFileName key.
		stringValue = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
				ConnectionConfigKeys.connectionType);
		
		// The comparison ignores case, so any capitalisation of the multicast type selects the
		// multicast log file.
		if (stringValue.toLowerCase().equalsIgnoreCase(_sConnectionType_NIProvMCAST))
		{
			StringConfigKey stringConfigKey = new StringConfigKey("logFileName",
					"RFA_RSSL_MCAST_NIPROV%u.log");
			_options.loggerFilename = ContextImpl.configDb().variable(
					_componentName, ComponentPath.CONNECTIONS, stringConfigKey);
		}
		else
			_options.loggerFilename = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
					RSSLNonInteractiveProvClientConnectionConfigKeys.logFileName);
		
		// connectionTimeout is configured in milliseconds
		_options.connectionTimeout = (ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
				RSSLNonInteractiveProvClientConnectionConfigKeys.connectionTimeout)/1000);
		
		// The retry interval stays in milliseconds on the connection, while the remount delay
		// below is the same value in whole seconds, so 15000 gives 15.
		_connectRetryInterval = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
				RSSLNonInteractiveProvClientConnectionConfigKeys.connectRetryInterval);
		//remountdelay in seconds
		_options.remountDelay = (_connectRetryInterval/1000);
		_options.trace = readIpcTraceConfig();
		_options.tracer = new RSSLTrace();
		
		_options.mountTrace = ContextImpl.configDb().variable(	_componentName, ComponentPath.CONNECTIONS,
				RSSLNonInteractiveProvClientConnectionConfigKeys.mountTrace);
		_options.traceMsgDomains = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
				RSSLNonInteractiveProvClientConnectionConfigKeys.traceMsgDomains);
		_options.traceMsgTypes = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
				RSSLNonInteractiveProvClientConnectionConfigKeys.traceMsgTypes);
		// The validated trace message types replace the raw configured value, so only what
		// validateOptions_traceMsgTypes returns is used.
		_options.traceMsgTypes = RSSLTrace.validateOptions_traceMsgTypes(_loggerInstance, _options.traceMsgTypes);
		_options.inBufSize = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
				RSSLNonInteractiveProvClientConnectionConfigKeys.inBufSize);
		_options.outBufSize = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
				RSSLNonInteractiveProvClientConnectionConfigKeys.outBufSize);

		// not supported
		_options.latencyMeasure = false;
		
		// Retry count read with variableDefault2; the check below limits it to the range -1
		// through Integer.MAX_VALUE - 1.
		_options.maxRetryCount = ContextImpl.configDb().variableDefault2(_componentName, 
				ComponentPath.CONNECTIONS,
				RSSLConnectionConfigKeys.maxRetryCount);
		
	
		
		// A count outside that range is logged with a key of the form
		// namespace/Connections/instance/ and replaced by -1; for example -5 is logged and stored
		// as -1, while -1 and 0 pass unchanged.
		if (_options.maxRetryCount < -1 || _options.maxRetryCount > Integer.MAX_VALUE - 1)
        {
            String key = _componentName.namespace()
                    + "/" + ComponentPath.CONNECTIONS + "/"
                    + _componentName.instance() + "/";
            String maxCountStr = new Integer(_options.maxRetryCount).toString();
            Object[] args = new Object[] { key, maxCountStr };
            Logger.log(_loggerInstance, ConnectionKeys.INVALID_MAX_RETRY_COUNT, args);
            
            _options.maxRetryCount = -1;
        }

		// Last connection-specific setting; the shared consumer settings are read next and may add
		// to the same options object.
		_options.propertyRetrieveInterval = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
				RSSLNonInteractiveProvClientConnectionConfigKeys.propertyRetrieveInterval);
		
		
		//read common client consumer configuration
		readUPAConsumerConfiguration();	

		// Done last because it needs both the final retry count and the number of servers in the
		// list.
		setConnectionTracker(_options.maxRetryCount, _options.serverList.length);
		
		return;

	}
	/**
	 * Builds the IPC trace mask from comma-separated tokens of the form Prefix.FIELD, OR-ing the
	 * value of each named public int field, so "Connection.A, Rssl.B" yields the bits of A
	 * combined with those of B.
	 */
	private int readIpcTraceConfig()
	{
		int traceIpcOptions = 0;
		try
		{
			// A NoSuchFieldException thrown by this read or by any token below ends the whole
			// parse, discards bits already gathered and falls back to the integer ipcTraceFlags
			// setting.
			String optionString = ContextImpl.configDb().variable(_componentName,
					ComponentPath.CONNECTIONS,
					RSSLNonInteractiveProvClientConnectionConfigKeys.ipcTraceFlagStrings);
			StringTokenizer st = new StringTokenizer(optionString, ",");
			while (st.hasMoreTokens())
			{
				String token = st.nextToken();
				token = token.trim();

				try
				{
					// The limit of 2 splits only at the first dot, so the prefix is str[0] and the
					// rest of the token, dots included, is the field name.
					String[] str = token.split("\\.", 2);

					// The "Connection" prefix must match exactly, while "Rssl" below is matched
					// ignoring case; tokens with any other prefix add nothing.
					if (str[0].equals("Connection"))
					{
						// The field is looked up by reflection on the named class, so a token
						// naming a missing field aborts the parse through the outer catch.
						Class c = Class.forName("com.selnono.ipc.Connection");
						Field f = c.getField(str[1]);
						int option = f.getInt(f.getClass());
						traceIpcOptions |= option;
					}
					else if (str[0].equalsIgnoreCase("Rssl"))
					{
						Class c = Class.forName("com.selnono.rfa.internal.rssl.Rssl");
						Field f = c.getField(str[1]);
						int option = f.getInt(f.getClass());
						traceIpcOptions |= option;
					}
				}
				catch (ClassNotFoundException cnf_ex)
				{
					// ignore
				}
				catch (IllegalAccessException ilg_ex)
				{
					// ignore
				}
			}
		}
		catch (NoSuchFieldException nsfe)
		{
			// Fallback when a named field does not exist: the whole mask comes from the numeric
			// trace-flags setting instead of the tokens.
			traceIpcOptions = ((Integer) ContextImpl.configDb().variable(_componentName,
					ComponentPath.CONNECTIONS,
					RSSLNonInteractiveProvClientConnectionConfigKeys.ipcTraceFlags)).intValue();
		}

		return traceIpcOptions;
	}
	/**
	 * None of the publish, dictionary, container or subscription handlers is built for this
	 * connection; processRequestMessage handles publishing and dictionary messages directly.
	 */
	@Override
	protected PubHandler createPubHandler()
	{
		return null;
	}
	@Override
	protected DictHandler createDictHandler()
	{
		return null;
	}
	@Override
	protected ContHandler createContHandler()
	{
		return null;
	}
	@Override
	protected SubHandler createSubHandler()
	{
		return null;
	}
	
	
	/**************************************************************************
	    Interface: Non-interactive provider specific methods
	 **************************************************************************/
	public ConnectionEvent.ConnectionType getConnectionType()
	{
		return ConnectionEvent.RSSL_PROV_CLIENT;
	}	
	/**************************************************************************
	    Interface: Connection specific
	 **************************************************************************/
	protected ConnectionCapabilities initCapabilities()
	{
		return new ConnectionCapabilities(145408L);
	}

	/**
	 * Before configuration has been read there are no options and an empty string is returned.
	 */
	public String getParameters() {
		if (_options != null)
		{
		    return _options.toString();
		}

		return "";
	}

	
	
	/**
	 * Service fanout, connection-down notice to services and service lookup do nothing here;
	 * services are tracked only as the name and id maps filled from directory submissions.
	 */
	protected void fanoutServiceStatus(ConnectionStatusOpenReqMsg msg) {
	}

	protected void fanoutConnectionDownToServices(String msg) {
	}
	
	protected boolean hasServices() {
		return false;
	}

	public ServiceInfo getService(String name) {
		return null;
	}
	/*************************************************************************************
	 * Methods from RequestListener interface
	 *************************************************************************************/
	public void processRequestMessage(RequestMessage msg)
	{
		// When item tracing is on, every incoming request message is logged before it is
		// dispatched by type.
		if (_traceItemMessages)
		{
			Logger.log(_loggerInstance, ConnectionKeys.RECEIVED_MESSAGE, msg);
		}

		// switch to how the message needs to be processed
		switch (msg.getMessageType())
		{
			// OMM or RWF messages should be processed directly
			case Message.OMM_ITEM_PUB_SUBMIT_MSG:
				processOMMItemPubSubmitMsg((OMMItemPubSubmitMsg) msg);
				break;
			// Every subscription close comes here, but processDictCloseReqMsg returns at once
			// unless the handle is for the dictionary model.
			case Message.SUB_CLOSE_REQ_MSG:
				processDictCloseReqMsg((SubCloseReqMsg) msg);
				break;
			case Message.OMM_DICTIONARY_REGISTER_REQ_MSG:
				processDictRegisterReqMsg((OMMSubReqMsg) msg);
				break;
			case Message.CONNECTION_STATUS_OPEN_REQ_MSG:
				processConnectionStatusOpenReqMsg((ConnectionStatusOpenReqMsg) msg);
				break;
			case Message.CONNECTION_STATUS_CLOSE_REQ_MSG:
				processConnectionStatusCloseReqMsg((ConnectionStatusCloseReqMsg) msg);
				break;
			// The login handle, when present, is tagged with this connection's RWF major and minor
			// version before the login handler sees the request.
			case Message.OMM_LOGIN_REGISTER_REQ_MSG:
				OMMSubReqMsg omReqMsg = (OMMSubReqMsg) msg;
				HandleInt handle = omReqMsg.getHandle();
				if (handle != null) {
					handle.setAssociatedMetaInfo(getRwfMajorVersion(), getRwfMinorVersion());
				}
				_loginHandler.processOMMLoginRegisterReqMsg((OMMSubReqMsg) msg);
				break;
			// Reissues get the same version tagging as the first login registration.
			case Message.OMM_LOGIN_REISSUE_REQ_MSG:
				OMMSubReqMsg omReissueMsg = (OMMSubReqMsg) msg;
				HandleInt reHandle = omReissueMsg.getHandle();
				if (reHandle != null) {
					reHandle.setAssociatedMetaInfo(getRwfMajorVersion(), getRwfMinorVersion());
				}
				_loginHandler.processOMMLoginReissueReqMsg((OMMSubReqMsg) msg);
				break;
			// A login close is turned into a close-all request built from the event source, which
			// the login handler uses to remove the login.
			case Message.OMM_SUB_CLOSE_LOGIN_REQ_MSG: {
				OMMSubCloseLoginReqMsg closeLoginMsg = (OMMSubCloseLoginReqMsg) msg;
				SubCloseAllReqMsg closeMsg = new SubCloseAllReqMsg(closeLoginMsg.getEventSource());
				_loginHandler.removeLogin(closeMsg);
				break;
			}
			// The statistics handler is created on the first open request and registered with the
			// transport; later opens reuse it.
			case Message.CONNECTION_STATS_OPEN_REQ_MSG:
				if (_connStatsHandler == null)
				{
					_connStatsHandler = new ConnectionStatsHandler(this);
					_transport.setConnStatsHandler(_connStatsHandler);
				}
					_connStatsHandler.processConnectionStatsOpenReqMsg(msg);
				break;
			// Close is handed to the statistics handler created by an earlier open request.
			case Message.CONNECTION_STATS_CLOSE_REQ_MSG:
				ConnectionStatsCloseReqMsg closeMsg = (ConnectionStatsCloseReqMsg) msg;
				_connStatsHandler.processConnectionStatsCloseReqMsg(closeMsg.getHandle());
				break;
			// Cleanup runs inside try so that the shutdown response in finally is sent even if
			// cleanup throws.
			case Message.SHUTDOWN_REQ_MSG:
				try
				{
					cleanup();
				}
				finally
				{
					sendShutdownRespMsg((ShutdownReqMsg) msg);
				}
				break;
			// Any other message type is logged as invalid and otherwise ignored.
			default:
				Logger.log(_loggerInstance, ConnectionKeys.INVALID_REQUEST_MESSAGE, EnumToString.toString(msg));
		}
	}

	/**
	 * Each dictionary registration gets a fresh stream id, is remembered under it so responses can
	 * be matched, and is sent as an open request.
	 */
	private void processDictRegisterReqMsg(OMMSubReqMsg msg)
	{
		int streamId = getStreamId();
		_streamIdDictRequestMap.put(new Integer(streamId), msg);
		sendOMMMsg(msg, streamId, false);
	}
	private void processDictCloseReqMsg(SubCloseReqMsg msg)
	{
		OMMSubHandleImpl item = (OMMSubHandleImpl) msg.getHandle();
		
		// only dictionary handles are closed here
		if (item.getMsgModelType() != RDMMsgTypes.DICTIONARY)
			return;
		
		// Linear search by handle identity over the pending dictionary requests.
		Iterator iter = _streamIdDictRequestMap.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry found = (Map.Entry) iter.next();
			if (found == null)
				continue;
			// The entry is removed through the map, not the iterator, so the break right after the
			// close is sent is what keeps the iterator from being advanced over a changed map.
			if (((OMMSubReqMsg) found.getValue()).getHandle() == item)
			{
				_streamIdDictRequestMap.remove(found.getKey());
				sendOMMMsg((OMMSubReqMsg) found.getValue(), ((Integer) found.getKey()).intValue(), true);
				break;
			}
		}
		
	}
	/**
	 * Responses on stream ids with no pending request are ignored.
	 */
	private void processDictRespMsg(OMMMsg respMsg)
	{
		int streamId = ((OMMMsgInt) respMsg).getStreamId();
		OMMSubReqMsg req = _streamIdDictRequestMap.get(streamId);
		
		if (req == null)
			return;
		
		// A response that is neither final nor has both flags 512 and 4 set is passed on with the
		// request kept pending; otherwise the request is removed before the closing event is
		// dispatched, so later responses on that stream are ignored.
		if(!(respMsg.isFinal() || (respMsg.isSet(512) && respMsg.isSet(4)))) {
			dispatch(OMMItemEventMsg.createOMMItemEventMsg(null, req, false, respMsg, false));
		} else {
			_streamIdDictRequestMap.remove(Integer.valueOf(streamId));
			dispatch(OMMItemEventMsg.createOMMItemEventMsg(null, req, true, respMsg, false));
		}
	}
	/**
	 * Entry point for published messages: directory messages, other item replies and generic
	 * messages each take their own path, and those paths release the submission when they finish.
	 */
	public void processOMMItemPubSubmitMsg(OMMItemPubSubmitMsg msg)
	{
		RwfMsgParsed theMessage = msg.getRWFMsg();
		// The decoder must be set before the type and model are read from the parsed message.
		theMessage.setDecoder(RWF_DECODER);
		byte msgType = theMessage.getMsgType();
		// Types below 9 are replies; model 4 goes through the directory path so service names can
		// be mapped to ids, and any other model goes straight to processItemReplyMsg.
		if (msgType < 9)
		{
			short modelType = theMessage.getMsgModelType();
			// directory messages get their service names mapped to ids
			if (modelType == 4)
			{
				processDirectoryPubSubmitMsg(msg);
			}
			else
			{
				processItemReplyMsg(msg);
			}
		}
		else if (msgType == 10) // pass through 
		{
			// Type 10 is forwarded as is after a stream id is assigned; types 9 and above 10 take
			// no action here.
			processGenMsg(msg);
		}
	}

	/**
	 * Hands out the next unused negative stream id, skipping any id already held by a token; for
	 * example from 0 it returns -1, then -2, and if -3 belongs to a token the next call returns
	 * -4.
	 */
	int getStreamId()
	{
		// When the counter has reached Integer.MIN_VALUE it restarts from 0, so the decrement
		// below cannot overflow into positive ids.
		if (_streamId == Integer.MIN_VALUE)
			_streamId = 0;
		_streamId--;
		// Only ids present in _streamIdToken are skipped; pending dictionary request ids are kept
		// in a different map.
		while (_streamIdToken.containsKey(_streamId))
			_streamId--;
		return _streamId;
	}
	/**
	 * Generic messages need an active token; the first message on a token fixes its stream id,
	 * later ones reuse it.
	 */
	void processGenMsg(OMMItemPubSubmitMsg msg)
	{
		RSSLRequestToken token = msg.getRequestToken();
		
		// A missing or inactive token produces a command-error event and the submission is
		// released here because it will not reach sendOMMMsg.
		if ((token == null) || (!token.isActive()))
		{
			processOMMCmdFailure(msg, ConnectionKeys.OMM_PUB_ERROR_INACTIVE_TOKEN.format());
			msg.release();
			return;
		}
		
		Integer tempInt = _tokenStreamId.get(token);
		// A token not yet mapped gets a stream id now and is added to both maps.
		if (tempInt == null)
		{
			int streamId;
			
			// stream id 1 is kept, any other gets a new one
			if (token.getStreamId() == 1)
			{
				// A token whose stream id is 1 keeps it, while every other token is given a
				// generated negative id, so generated ids cannot collide with 1.
				streamId = 1;
			}
			else
			{
				streamId = getStreamId();
			}
			_tokenStreamId.put(token, new Integer(streamId));
			_streamIdToken.put(streamId, token);
			
			// The id is written back to the token because sendOMMMsg reads the stream id from the
			// token.
			token.setStreamId(streamId);	
		}
		// sendOMMMsg writes the message and releases the submission on every path.
		sendOMMMsg(msg, token);
	}
	/**
	 * Assigns or reuses the token's stream id, fills attribute info, enforces the login's
	 * stream-state rules and then sends, updating token state by message type.
	 */
	void processItemReplyMsg(OMMItemPubSubmitMsg msg)
	{
		RSSLRequestToken token = msg.getRequestToken();
		// Looked up before the null check; a HashMap lookup with a null key just returns null, so
		// the order does no harm.
		Integer tempInt = _tokenStreamId.get(token);

		// An inactive token is still accepted if it is mapped, so messages for a stream that is
		// already mapped can pass; a null token or an inactive unmapped one is rejected.
		if ((token == null) || (!token.isActive() && tempInt == null))
		{
			processOMMCmdFailure(msg, ConnectionKeys.OMM_PUB_ERROR_INACTIVE_TOKEN.format());
			msg.release();
			return;
		}
		
		RwfMsgParsed theMessage = msg.getRWFMsg();
		byte msgType = theMessage.getMsgType();
		
		theMessage.setDecoder(RWF_DECODER);
		
		// First message on this token: a stream id is assigned as in processGenMsg and both maps
		// are updated.
		if (tempInt == null)
		{
			int streamId;
			
			// stream id 1 is kept, any other gets a new one
			if (token.getStreamId() == 1)
			{
				streamId = 1;
			}
			else
			{
				streamId = getStreamId();
			}
			_tokenStreamId.put(token, new Integer(streamId));
			_streamIdToken.put(streamId, token);
			
			// Only for type 6 on a new token is attribute info saved, so later messages can be
			// completed from it; messages on an existing stream take the overwrite branch instead.
			token.setStreamId(streamId);
			
			//We only want this to happen for new tokens.  Overwritten ones shouldn't change
			if(msgType == 6)
				saveAttribInfoInRequestToken(theMessage, token);
		}
		else
		{
			// For a token that already has a stream, fields left out of this message are refilled
			// from what the token saved on its first message.
			overwriteAttribInfo(theMessage, token);
		}
				
		// With single open set to 1, stream state 3 is rejected; otherwise, when suspect data is
		// not allowed, stream state 1 with data state 2 is rejected; the same pair of rules is
		// applied to Status entries in directory submissions.
		if(theMessage.has(OMMMsg.HAS_STATE))
		{	// reject closed streams under single open, and open suspect streams when suspect data is not allowed
			OMMState state = theMessage.getState();
			if (_loginHandler.getSingleOpen() == 1)
			{
				if (state.getStreamState() == 3)
				{
						processOMMCmdFailure(msg, ConnectionKeys.CR_WITH_SO.format());
						return;
				}
			}
			else
			{
				if(_loginHandler.getAllowSuspect() == 0)
				{
					if((state.getStreamState() == 1) &&
							(state.getDataState() == 2))
					{
						processOMMCmdFailure(msg, ConnectionKeys.SUSP_WITH_ASD.format());
						return;
					}
				}
			}
		}
		switch (msgType)
		{
			// Indication flag 4 marks the token open; a final message makes it inactive, drops it
			// from both maps and marks it closed, but its stream id stays on the token so the send
			// below still uses it.
			case 6:
				if (theMessage.isSet(4))
				{
					token.setIsOpen(true);					
				}
				if (theMessage.isFinal())
				{
					msg.getRequestToken().setInactive();
					_streamIdToken.remove(token.getStreamId());
					_tokenStreamId.remove(token);
					
					token.setIsOpen(false);
				}
				if(theMessage.has(OMMMsg.HAS_ITEM_GROUP))
				{
					// The item group carried by the message replaces the token's group, which
					// later directory group closes and merges compare against.
					token.setItemGroup(theMessage.igetItemGroup());
				}
				sendOMMMsg(msg, token);
				break;
			// When the token wants attribute info in updates, a message without it is rejected.
			case 7:
				if(token.getAttribInfoInUpdates()){
					if (!theMessage.has(OMMMsg.HAS_ATTRIB_INFO)){
						processOMMCmdFailure(msg, ConnectionKeys.OMM_PUB_MISSING_ATTRIB_INFO.format());
						return;
					}
				}
				if(theMessage.has(OMMMsg.HAS_ITEM_GROUP))
				{
					token.setItemGroup(theMessage.igetItemGroup());
				}
				// For a final message the token is made inactive and sent before it is removed
				// from the maps.
				if (theMessage.isFinal())
				{
					token.setInactive();
					sendOMMMsg(msg, token);
					_streamIdToken.remove(token.getStreamId());
					_tokenStreamId.remove(token);
				}
				else
				{
					sendOMMMsg(msg, token);
				}
				break;
			// Type 8 gets the same attribute-info check and is then sent with no change to token
			// state.
			case 8:
				if(token.getAttribInfoInUpdates()){
					if (!theMessage.has(OMMMsg.HAS_ATTRIB_INFO)){
						processOMMCmdFailure(msg, ConnectionKeys.OMM_PUB_MISSING_ATTRIB_INFO.format());
						return;
					}
				}
				sendOMMMsg(msg, token);
				break;
			// Any other type is rejected, with the type's name in the error text.
			default:
				processOMMCmdFailure(msg, ConnectionKeys.OMM_PUB_MSGTYPE_ERROR.format(OMMMsg.MsgType.toString(msgType)));
				return;
		}
	}

	/** This method is called when the AttribInfo set for the first refresh is
	 meant to persist throughout the life of the token.  if that is the
	 case then Updates (with no AttribInfo), and CloseStatus messages that do not have AttribInfo will
	 have the existing attribinfo applied to them.
	 @param theMessage current message we are retrieving AttribInfo from
	 @param token current token to set the AttribInfo to
	 */
	void saveAttribInfoInRequestToken(RwfMsgParsed theMessage, RSSLRequestToken token){
		// Nothing is saved when the message carries no attribute-info flags.
		if (theMessage._attribinfoFlags == 0) return;
		
	// AIRO is overwritten here and read at once, before anything else can reuse it.
	theMessage.igetAttribInfo(AIRO);
	if (AIRO.has(OMMAttribInfo.HAS_NAME)){		
		token.setItemName(AIRO.getName());
	}
	if (AIRO.has(OMMAttribInfo.HAS_NAME_TYPE)){
		token.setNameType(AIRO.getNameType());
	}
	
	//Now we have to do something with servicename
	//first check if we have a service name
	if (!theMessage._bServiceInfoAvailable) return;	
	
	//it could have an ID
	if (theMessage._attribInfoServiceId > 0){
		// A positive service id in the message is stored on the token as is, and the message is
		// left untouched.
		token.setServiceId(theMessage._attribInfoServiceId);
		return;
	}
	// A name-only service is resolved through the name map; an unknown name gives 0, and only a
	// positive id is written into the message, so for example a name mapped earlier to 3 rewrites
	// the message and stores 3 on the token, while an unknown name stores 0.
	Integer mappedId = getServiceNameIdMap().get(theMessage._attribInfoServiceName);
	int serviceId = (mappedId != null) ? mappedId.intValue() : 0;
	//check to see if you can find a service name associated with this
	if (serviceId > 0) theMessage.rewriteServiceId(serviceId);
	
	token.setServiceId(serviceId);
	}

	/**
	 * This method is called for messages on a token that already has a stream.
	 * If there are any ommitted fields in the message then they are replaced
	 * with the data we put in the token when the refresh was originally sent down. 
	 * @param theMessage curent message we are worrying about
	 * @param token the token that contains the old attribute data
	 */
	void overwriteAttribInfo(RwfMsgParsed theMessage, RSSLRequestToken token)
	{
		// No attribute-info flags means there is nothing to refill.
		if (theMessage._attribinfoFlags == 0) return;
		
		//NAME
		if(RwfUtil.isFlagSet(2, theMessage._attribinfoFlags))
		{
			// Name and name type are replaced with the values the token saved on its first
			// message, according to which flag bits are set.
			theMessage.overwriteItemName(token.getItemName());
		}
		
		//NAMETYPE
		if(RwfUtil.isFlagSet(4, theMessage._attribinfoFlags))
		{
			theMessage.overwriteNameType(token.getNameType());
		}
		
		// The service id is replaced whenever the message carries service information at all.
		if (theMessage._bServiceInfoAvailable){
			theMessage.overwriteServiceId(token.getServiceId());
		}
	}

	// map the token to the stream id, set the stream id to the message
	// and send it out  
	void sendOMMMsg(OMMItemPubSubmitMsg msg, RSSLRequestToken token)
	{
		// Writes the parsed message to the active connection under the token's stream id and
		// always releases the submission afterwards, whether the write succeeded or failed.
		RwfMsgParsed theMessage = msg.getRWFMsg();

		try
		{
			int length = theMessage.getDataLength();
			TransportData td;
			// The transport buffer is sized to the message's data length.
			td = _transport.getActiveConnection().getTransportData( length);
			DataWriter writer = td.getWriter();
			// The current writer position is passed as the offset at which the message is written.
			int iOffset = writer.position();
			// When the transport's RWF version differs from the message's, the writer is first
			// tagged with the transport's version so encoding follows it; otherwise the message is
			// written directly.
			if ((_transport.getRwfMajorVersion() == theMessage.getMajorVersion()) && (_transport.getRwfMinorVersion() == theMessage.getMinorVersion()))
				theMessage.write2WriterWithAttribEncoding(_transportMessageEncoder, writer, token.getStreamId(), iOffset);
			else
			{
				writer.setAssociatedMetaInfo(_transport.getRwfMajorVersion(), _transport.getRwfMinorVersion());
				theMessage.write2WriterWithAttribEncoding(_transportMessageEncoder, writer, token.getStreamId(), iOffset);
			}
			_transport.getActiveConnection().sendMessage(td);
		}
		catch (Exception e)
		{
			// Exceptions without a message, such as a connection that has gone away, are reported
			// with a default text instead.
			String exception = e.getMessage();
			if (exception == null)
				exception = "Connection may be disconnected";
			processOMMCmdFailure(msg, ConnectionKeys.OMM_PUB_ERROR.format(exception));
		}
		// Reached after both success and failure, so callers must not release the submission
		// again.
		msg.release();
	}
	
	
	/**
	 * Builds a request from a dictionary registration: the close form, message type 5, carries
	 * only the model type, while the open form, type 4, also carries indication flags, attribute
	 * info and, when the service name is known, its numeric id.
	 */
	void sendOMMMsg(OMMSubReqMsg msg, int streamId, boolean isClosed)
	{
		try
		{
			// The message comes from the single-thread pool and goes back to it once written.
			OMMMsg theMessage = getSingleThreadPool().acquireMsg();
			theMessage.setMsgModelType(msg.getMsgModelType());
			
			if (isClosed)
			{
				theMessage.setMsgType((byte) 5);
			}
			else
			{
				theMessage.setMsgType((byte) 4);
				theMessage.setIndicationFlags(msg.getIndicationFlags());
				OMMAttribInfo attribInfo = msg.getAttribInfo();
				theMessage.setAttribInfo(attribInfo);
				// An unknown service name leaves the service id unset on the request.
				if (attribInfo.has(OMMAttribInfo.HAS_SERVICE_NAME))
				{
					Integer SID = getServiceNameIdMap().get(attribInfo.getServiceName());
					if (SID != null)
						((OMMMsgInt) theMessage).setServiceId(SID.intValue());
				}
			}
			// send the message
			writeMsgToTransport(streamId, theMessage, (1024 * 6));
			getSingleThreadPool().releaseMsg(theMessage);
		}
		catch (Exception e)
		{
			// Any failure while building or writing is only logged and nothing is reported back to
			// the application.
			Logger.log(loggerInstance(), ConnectionKeys.DICTIONARY_PARSING_FAILURE, e.getMessage());
		}
	}

	/**
	 * Re-encodes a directory submission with each service name replaced by a numeric id, validates
	 * Status entries, updates tokens for closed services and groups, then sends the rebuilt
	 * message through processItemReplyMsg.
	 */
	void processDirectoryPubSubmitMsg(OMMItemPubSubmitMsg msg)
	{
		RwfMsgParsed theMessage = msg.getRWFMsg();

		
		// no payload: handled as a plain reply
		if (theMessage.getDataType() == OMMTypes.NO_DATA)
		{
			// A directory message without a payload needs no name mapping and is handled like any
			// other reply.
			processItemReplyMsg(msg);
			return;
		}
		
		// the payload must be a map
		if (theMessage.getDataType() != OMMTypes.MAP)
		{
			processOMMCmdFailure(msg, ConnectionKeys.OMM_PUB_SRCDIR_FORMAT_ERROR.format(OMMTypes.toString(theMessage.getDataType())));
			msg.release();
			return;
		}
		
		RSSLRequestToken token = msg.getRequestToken();
		
		if ((token == null) || (!token.isActive()))
		{
			processOMMCmdFailure(msg, ConnectionKeys.OMM_PUB_ERROR_INACTIVE_TOKEN.format());
			msg.release();
			return;
		}

		// The payload must be decoded before the map and its entries can be walked.
		RWF_DECODER.decodeRwfMessage(theMessage);
		OMMMsg newMsg = getSingleThreadPool().acquireMsg();
		OMMEncoder encoder = getSingleThreadPool().acquireEncoder();
		// The rebuilt message travels in a new submission bound to the same token;
		// processItemReplyMsg and sendOMMMsg release it.
		OMMItemPubSubmitMsg submitMsg = OMMItemPubSubmitMsg.createNewItemPubMsgWithoutRwfMsg((RwfPool) getSingleThreadPool());
		submitMsg.setToken(msg.getRequestToken());
		try
		{
			// Buffer estimate is the original encoded length plus 100 bytes per map entry, so 500
			// bytes with 3 services gives 800.
			encoder.initialize((short) 270, (theMessage.getEncodedLength() + 
					((OMMMap)theMessage.igetPayload()).getCount()*100));
			
			// Header fields present in the original are copied one by one, and only those that are
			// set.
			newMsg.setMsgType(theMessage.getMsgType());
			newMsg.setMsgModelType(theMessage.getMsgModelType());
			newMsg.setIndicationFlags(theMessage.indicationFlags());
			if (theMessage.has(OMMMsg.HAS_RESP_TYPE_NUM))
			{
				newMsg.setRespTypeNum(theMessage.getRespTypeNum());
			}
			if (theMessage.has(OMMMsg.HAS_STATE))
			{
				newMsg.setState(theMessage.getState());
			}
			if (theMessage.has(OMMMsg.HAS_SEQ_NUM))
			{
				newMsg.setSeqNum(theMessage.getSeqNum());
			}
			if (theMessage.has(OMMMsg.HAS_SECONDARY_SEQ_NUM))
			{
				newMsg.setSecondarySeqNum(theMessage.getSecondarySeqNum());
			}
			if (theMessage.has(OMMMsg.HAS_CONFLATION_INFO))
			{
				newMsg.setConflationInfo(theMessage.getConflationCount(), theMessage.getConflationTime());
			}
			if (theMessage.has(OMMMsg.HAS_ATTRIB_INFO))
			{
				theMessage.igetAttribInfo(AIRO);
				newMsg.setAttribInfo(AIRO);
				encoder.encodeMsgInit(newMsg, AIRO.getAttribType(), theMessage.getDataType());
			}
			else
			{
				// Without attribute info the message is started with attribute type 128.
				encoder.encodeMsgInit(newMsg, (short) 128, theMessage.getDataType());
			}
			OMMMap map = (OMMMap)theMessage.igetPayload();
			// Flag 8 of the original map is kept if set; all other map flags are dropped.
			encoder.encodeMapInit((map.has(8))?8:0, 
					(short) 4, map.getDataType(), map.getTotalCountHint(), map.getKeyFieldId());
			// re-encode the map with the service names replaced by service ids
			for (Iterator iter = map.iterator();iter.hasNext();)
			{
				OMMMapEntry mapEntry = (OMMMapEntry)((OMMEntry)iter.next());
				// In the submitted map each key is read as a service name.
				String serviceName = mapEntry.getKey().toString();
				short serviceId;
				// A name not seen before gets a new id stored in both maps; the id stays even if a
				// later entry in this same message is rejected.
				if (!getServiceNameIdMap().containsKey(serviceName))
				{
					serviceId = _niServiceIdGenerator.getNextId();
					getServiceNameIdMap().put(serviceName,Integer.valueOf(serviceId));
					getServiceIdNameMap().put(serviceId, serviceName);
				}
				else
				{
					// A stored id is narrowed to short to match the generator's type.
					serviceId = (short)(getServiceNameIdMap().get(serviceName)).intValue();
				}
				encoder.encodeMapEntryInit(RwfUtil.getFlags(mapEntry),mapEntry.getAction(),mapEntry.getPermissionData());
				// The key is written as an unsigned integer id in place of the service name.
				encoder.encodeUInt(serviceId);
				// Entries with action 3 carry no data, so only the entry header is written.
				if (mapEntry.getAction() != 3)
				{
					OMMFilterList filterList = (OMMFilterList)mapEntry.getData();
					// Flag 2 of the filter list is kept if set.
					encoder.encodeFilterListInit(filterList.has(2)?2:0,
							filterList.getDataType(), filterList.getTotalCountHint());
					for (Iterator iterator = filterList.iterator(); iterator.hasNext();) 
					{
						OMMFilterEntry filterEntry = (OMMFilterEntry) iterator.next();
						int filterId = filterEntry.getFilterId();
						int filterFlags = filterEntry.has(2)?2:0;
						switch (filterId)
						{
						// Element lists under filter ids 2 and 3 are re-encoded entry by entry so
						// each Status entry can be checked.
						case 2: // state filter: check the Status entry
							encoder.encodeFilterEntryInit(filterFlags, filterEntry.getAction(), filterId, filterEntry.getDataType(), null);
							if (filterEntry.getAction() != 3)
							{
								OMMElementList filterElemList = (OMMElementList)filterEntry.getData();
								//encode the element list.
								encoder.encodeElementListInit(8,(short)0,(short)0);
								for (Iterator iterator2 = filterElemList.iterator(); iterator2.hasNext();)
								{
									OMMElementEntry elemEntry = (OMMElementEntry) iterator2.next();
									encoder.encodeElementEntryInit(elemEntry.getName() , elemEntry.getDataType());
									if (elemEntry.getName().equals("Status"))
									{
										// Status must be a state value; any other type rejects the
										// whole submission and releases the original, the new
										// submission and the new message before returning.
										if (elemEntry.getDataType() != OMMTypes.STATE)
										{
											// The error text names the element and the type it
											// should have held.
											String [] arg = {"Status", OMMTypes.toString((short) 13)};
											processOMMCmdFailure(msg, ConnectionKeys.OMM_PUB_ERROR.format(OMMKeys.INVALID_CONTAINED_DATA.format(arg)));
											msg.release();
											submitMsg.release();
											getSingleThreadPool().releaseMsg(newMsg);
											return;
										}
										OMMState state = (OMMState) elemEntry.getData();
										// Same single-open and suspect-data rules as
										// processItemReplyMsg, applied to the service's status.
										if (_loginHandler.getSingleOpen() == 1)
										{
											if (state.getStreamState() == 3)
											{
												processOMMCmdFailure(msg, ConnectionKeys.OMM_PUB_ERROR.format(ConnectionKeys.CR_WITH_SO.format()));
												msg.release();
												submitMsg.release();
												getSingleThreadPool().releaseMsg(newMsg);
												return;
											}
										}
										else
										{
											if(_loginHandler.getAllowSuspect() == 0)
											{
												if((state.getStreamState() == 1) &&
														(state.getDataState() == 2))
												{
													processOMMCmdFailure(msg, ConnectionKeys.OMM_PUB_ERROR.format(ConnectionKeys.SUSP_WITH_ASD.format()));
													msg.release();
													submitMsg.release();
													getSingleThreadPool().releaseMsg(newMsg);
													return;
												}
											}
										}
									}
									// Every element, Status included once it passes the checks, is
									// copied unchanged.
									encoder.encodeData(elemEntry.getData());
								}
								encoder.encodeAggregateComplete();
							}
							break;
						// Group filters get the same element-by-element copy and Status check as
						// state filters.
						case 3: // group filter: check the Status entry
							encoder.encodeFilterEntryInit(filterFlags, filterEntry.getAction(), filterId, filterEntry.getDataType(), null);
							if (filterEntry.getAction() != 3)
							{
								OMMElementList filterElemList = (OMMElementList)filterEntry.getData();
								encoder.encodeElementListInit(8,(short)0,(short)0);
								for (Iterator iterator2 = filterElemList.iterator(); iterator2.hasNext();)
								{
									OMMElementEntry elemEntry = (OMMElementEntry) iterator2.next();
									encoder.encodeElementEntryInit(elemEntry.getName() , elemEntry.getDataType());
									if (elemEntry.getName().equals("Status"))
									{
										if (elemEntry.getDataType() != OMMTypes.STATE)
										{
											String [] arg = {"Status", OMMTypes.toString((short) 13)};
											processOMMCmdFailure(msg, ConnectionKeys.OMM_PUB_ERROR.format(OMMKeys.INVALID_CONTAINED_DATA.format(arg)));
											msg.release();
											submitMsg.release();
											getSingleThreadPool().releaseMsg(newMsg);
											return;
										}
										OMMState state = (OMMState) elemEntry.getData();

										if (_loginHandler.getSingleOpen() == 1)
										{
											if (state.getStreamState() == 3)
											{
												processOMMCmdFailure(msg, ConnectionKeys.OMM_PUB_ERROR.format(ConnectionKeys.CR_WITH_SO.format()));
												msg.release();
												submitMsg.release();
												getSingleThreadPool().releaseMsg(newMsg);
												return;
											}
										}
										else
										{
											if(_loginHandler.getAllowSuspect() == 0)
											{
												if((state.getStreamState() == 1) &&
														(state.getDataState() == 2))
												{
													processOMMCmdFailure(msg, ConnectionKeys.OMM_PUB_ERROR.format(ConnectionKeys.SUSP_WITH_ASD.format()));
													msg.release();
													submitMsg.release();
													getSingleThreadPool().releaseMsg(newMsg);
													return;
												}
											}
										}
									}
									encoder.encodeData(elemEntry.getData());
								}
								encoder.encodeAggregateComplete();
							}
							break;
						// Filters other than 2 and 3 are copied whole; those with action 3 get
						// only an entry header.
						default:
							encoder.encodeFilterEntryInit(filterFlags, filterEntry.getAction(), filterId, filterEntry.getDataType(), null);
							if (filterEntry.getAction() != 3)
							{
								encoder.encodeData(filterEntry.getData());
							}
						}
					}
					encoder.encodeAggregateComplete();
				}
			}
			encoder.encodeAggregateComplete();
			// The encoded result is the rebuilt directory message with numeric keys.
			OMMMsg updateRWF = (OMMMsg)encoder.getEncodedObject();								
			submitMsg.setMsg(updateRWF);
			// Token updates read the rebuilt map, whose keys are numeric ids, before the message
			// is sent.
			updateItemsStateOrGroupForAllServices((OMMMap)updateRWF.getPayload());
			processItemReplyMsg(submitMsg);
		} catch (Exception e)
		{
			// Any exception during rebuilding is reported as a directory error against the
			// original submission.
			processOMMCmdFailure(msg, ConnectionKeys.OMM_PUB_SRCDIR_ERROR.format(e.getMessage()));
		}
		// Runs after both success and exception; paths that returned earlier did this release
		// themselves.
		getSingleThreadPool().releaseMsg(newMsg);
		msg.release();
	}
	
	
	/**
	 * Updates the state and item group of the tokens based on each service entry of the map.
	 * @param map Map of service ids and group id.
	 */
	private void updateItemsStateOrGroupForAllServices(OMMMap map)
	{
		for(Iterator iter = map.iterator(); iter.hasNext(); )
		{
			OMMMapEntry entry = (OMMMapEntry)iter.next();
			// Keys are numeric here because the map was re-encoded with service ids.
			int serviceId = (int) ((OMMNumeric)entry.getKey()).toLong();
			// Action 3 removes the service, so every token of that service is made inactive and
			// unmapped.
			if(entry.getAction() == 3)
			{
				updateTokensFromDirectoryClose(serviceId);
			} // end of delete action.
			else  // add/update action
			{
				// An entry whose data is not a filter list is logged and skipped.
				if(!ensureEntryDataType(entry, OMMTypes.FILTER_LIST))
					continue;
				updateItemsStateOrGroupForSingleService(serviceId, entry);
			}// end of add/update action for serviceId
		} // end of loop on Entry.
	} // updateItemsStateOrGroupForAllServices
	
	/*
	 * This method sets inactive and removes all tokens of the service id argument.
	 */
	private void updateTokensFromDirectoryClose(int serviceId)
	{
		// Removal goes through this iterator so the walk over _streamIdToken stays valid while
		// tokens are dropped.
		for(Iterator tokenIter = _streamIdToken.iterator();tokenIter.hasNext();) {
			RSSLRequestToken curToken = (RSSLRequestToken) tokenIter.next();
			setTokenInactiveAndRemoveIfServiceIDMatch(serviceId, curToken, tokenIter);
		}
	}
	
	/*
	 * This method checks the argument's service id to determine if action is required.
	 * If action is required, the method will set the token inactive and remove it from this object's token maps.
	 * @param serviceId Id of the service the token must match.
	 * @param token RSSLRequestToken to write the information to.
	 * @param tokenIter Iterator to remove the token from the appropriate HashMap.
	 */
	private void setTokenInactiveAndRemoveIfServiceIDMatch(int serviceId, RSSLRequestToken token, Iterator<?> tokenIter)
	{
		// Tokens of other services are left alone.
		if(token.getServiceId() != serviceId)
			return; 
		token.setInactive();
		// The iterator removes the token from _streamIdToken, and the next line removes it from
		// _tokenStreamId, keeping both maps in step.
		tokenIter.remove();
		_tokenStreamId.remove(token);
	}
	
	/*
	 * Ensure that the argument has the correct datatype.
	 */
	private boolean ensureEntryDataType(OMMEntry entry, short dataType)
	{
		if (entry.getDataType() != dataType) 
        {
        	// The whole entry is logged as skipped so the caller can move on to the next one.
        	Logger.log(loggerInstance(), ConnectionKeys.SOURCE_MAP_ENTRY_SKIPPED, entry);
            return false;
        }
		return true;
	}
	
	/*
	 * For a given service id, search filter type and write state and group.
	 */
	private void updateItemsStateOrGroupForSingleService(int serviceId, OMMMapEntry entry)
	{
		OMMFilterList filterList = (OMMFilterList)entry.getData();
		for (Iterator iter = filterList.iterator();iter.hasNext(); ) {
			OMMFilterEntry filterEntry = (OMMFilterEntry)iter.next();
			// Under filter id 2, a final Status closes every token of the service; a missing or
			// mistyped Status is skipped.
			if(filterEntry.getFilterId() == 2) {
				if(!ensureEntryDataType(filterEntry, OMMTypes.ELEMENT_LIST))
					continue;
				OMMElementList elemList = (OMMElementList) filterEntry.getData();
				OMMElementEntry stateElement = elemList.find("Status");
				if (stateElement == null)
					continue;
				if(!ensureEntryDataType(stateElement, OMMTypes.STATE)) // Error
					continue; 
				OMMState state = (OMMState) stateElement.getData();
				if(state.isFinal())
				{
					// Passing no group elements selects closing all tokens of the service.
					updateTokensFromDirectoryClose(serviceId, null, null);
				}
			} // end of state filter
			else if(filterEntry.getFilterId() == 3) {
				if(!ensureEntryDataType(filterEntry, OMMTypes.ELEMENT_LIST))
					continue;
				OMMElementList elemList = (OMMElementList) filterEntry.getData();
				OMMElementEntry groupElement = elemList.find("Group");  //unbounded entry
				OMMElementEntry mergedToGroupElement = elemList.find("MergedToGroup");

				// Tokens in Group are moved to MergedToGroup; if Group is absent, isItemGroupEqual
				// compares against the default group.
				if(mergedToGroupElement != null) { // We need to update the tokens with new group
					updateTokensFromDirectoryClose(serviceId, groupElement, mergedToGroupElement);
				}
				OMMElementEntry statusElement = elemList.find("Status");
				if(statusElement == null) 
					continue;
				if(!ensureEntryDataType(statusElement, OMMTypes.STATE)) // Error
					continue; 
				OMMState state = (OMMState) statusElement.getData();
				if(state.isFinal())
				{
					// A final group status closes only the tokens of that service whose group
					// matches Group.
					updateTokensFromDirectoryClose(serviceId, groupElement, null);
				}
			} // end of group filter
		}  // end of loop on Entry.
	}
	
	private void updateTokensFromDirectoryClose(int serviceId, OMMElementEntry groupElement, OMMElementEntry mergedToGroupElement)
	{
		// the elements passed in select whether tokens are closed for the whole service,
		// moved to a merged group, or closed for a single group.
		for(Iterator tokenIter = _streamIdToken.iterator();tokenIter.hasNext();) {
			RSSLRequestToken curToken = (RSSLRequestToken) tokenIter.next();
			// Neither element given: close all tokens of the service.
			if((groupElement == null) && (mergedToGroupElement == null)) // No Group, refer to all tokens with ServiceId
			{
				setTokenInactiveAndRemoveIfServiceIDMatch(serviceId, curToken, tokenIter);
			} // end of groupElement IS NULL && mergedToGroupElement IS NULL
			else if((groupElement != null) && (mergedToGroupElement != null)) // We don't place a close on these tokens, but we do change their group. 
			{
				// Both given: retag matching tokens without closing them or changing the maps.
				setTokensNewGroupIfCurrentGroupMatch(serviceId, curToken, groupElement, mergedToGroupElement);
			} // end of groupElement NOT NULL && mergedToGroupElement NOT NULL
			else if((groupElement != null) && (mergedToGroupElement == null)) // We place close on tokens which are in the Group only.
			{
				// Only Group given: close and unmap tokens of the service in that group.
				setTokensInactiveIfServiceIDAndGroupMatch(serviceId, curToken, groupElement, tokenIter);
			} // end of groupElement NOT NULL && mergedToGroupElement IS NULL
		} // end of iterating over all Tokens
	}
	
	/*
	 * See if an Item Group matches.
	 * @param elemEntry Item Group from Directory Update
	 * @param itemGroup the Item Group of the token
	 * @return true if the Item Group matches. false, otherwise
	 */
	private boolean isItemGroupEqual(OMMElementEntry elemEntry, OMMItemGroup itemGroup)
	{
		OMMItemGroup groupToMatch = null;
		
		// No element means the default item group is compared.
		if(elemEntry == null)
			groupToMatch = OMMItemGroup.DEFAULT;
		else
			groupToMatch = OMMItemGroup.create(((OMMDataBuffer)elemEntry.getData()).getBytes());
		
		return groupToMatch.equals(itemGroup);	
	}
	
	/*
	 * Sets the Item Group on a Token given token/group match.
	 * @param serviceid Match serviceid with token.getServiceId(), before comparing group. 
	 * @param token the token whose item group will be updated.
	 * @param groupElem old group name to match.
	 * @param mergedElem new group name.
	 */
	private void setTokensNewGroupIfCurrentGroupMatch(int serviceId, RSSLRequestToken token, OMMElementEntry groupElem, OMMElementEntry mergedElem)
	{
		// Both service id and current group must match before a token is moved.
		if(token.getServiceId() != serviceId)
			return;
		if(!isItemGroupEqual(groupElem, token.getItemGroup()))
			return;
		// The token stays active and mapped; only its group changes to the merged one.
		token.setItemGroup(OMMItemGroup.create(((OMMDataBuffer)mergedElem.getData()).getBytes()));
	}
	
	/*
	 * Sets a token inactive and removes it given a match of serviceid and group.
	 * @param serviceid Match serviceid with token.getServiceId(), before comparing group. 
	 * @param token the token to set inactive.
	 * @param groupElem old group name to match.
	 */
	private void setTokensInactiveIfServiceIDAndGroupMatch(int serviceId, RSSLRequestToken token, OMMElementEntry groupElem, Iterator<?> tokenIter)
	{
		// Both service id and group must match before a token is closed.
		if(token.getServiceId() != serviceId)
			return;
		if(!isItemGroupEqual(groupElem, token.getItemGroup()))
			return;
		
		// Made inactive, then removed from both maps as in
		// setTokenInactiveAndRemoveIfServiceIDMatch.
		token.setInactive();
		tokenIter.remove();
		_tokenStreamId.remove(token);
	}

	/**
	 * Reports a rejected submission back to the application as a command-error event.
	 */
	public void processOMMCmdFailure(OMMItemPubSubmitMsg msg, String errorText)
	{
		// set the payload
		RWF_DECODER.decodeRwfMessage(msg.getRWFMsg());
		Object previousTempObject = null;
		// The event comes from the ten-slot pool and is built from the submission and the error
		// text.
		OMMCmdErrorPubEventMsg cmderrorMsg = OMMCmdErrorPubEventMsg.createConsCmdErrorEventFromSubmitMsg(_cmdErrorEventPool, msg, errorText, msg, 0, true);
		// transfer call stack
		if (cmderrorMsg.getCallStack() == null)
		{
			// Without a call stack of its own, the event is given one holding the submission's
			// event queue, client and closure so it reaches the submitter.
			cmderrorMsg.createCallStack();
			cmderrorMsg.getCallStack().push((EventQueueImpl) msg.getEventQueue(), msg.getClient(),
					msg.getClosure());
		}
		dispatch(cmderrorMsg);
	}
	
	/**
	 * Handles one inbound message: login traffic goes to the login handler, dictionary responses
	 * go to their pending request, and any request is answered with a not-supported status.
	 */
	public void processTransportData(TransportData transportData)
	throws TransportException
	{
		// An empty buffer is ignored.
		if (transportData.getReader().available() == 0)
			return;
		
		// The message is read from a copy of the remaining bytes, not from the transport buffer
		// itself.
		DataReader reader = DataFactory
		.createCopyOfRemaining(transportData.getReader());
		
		OMMMsg msg = ((OMMPoolInt)getPool()).acquireReadOnlyMsg(reader, true);
		
		// login messages go to the login handler
		if (msg.getMsgModelType() == RDMMsgTypes.LOGIN)
		{
			// Login messages end here; no other check applies to them.
			_loginHandler.processMsg(msg);
			return;
		}
		
		// dictionary responses are matched to their request by stream id
		if (msg.getMsgModelType() == RDMMsgTypes.DICTIONARY)
		{
			// After the dictionary response is handled the message still goes through the request
			// check below.
			processDictRespMsg(msg);
		}
		
		// requests are not supported on a non-interactive connection
		if (msg.getMsgType() == OMMMsg.MsgType.REQUEST || msg.getMsgType() == OMMMsg.MsgType.STREAMING_REQ || msg.getMsgType() == OMMMsg.MsgType.NONSTREAMING_REQ)
		{
			// return not supported to the item
			OMMMsg msgStatus = getSingleThreadPool().acquireMsg();
			msgStatus.setMsgModelType(msg.getMsgModelType());
			// The reply is type 7 with a fixed state and the not-supported text, sent back on the
			// request's stream id.
			msgStatus.setMsgType((byte) 7);
			msgStatus.setState((byte) 4, (byte) 2,
					(short) 5,
					ConnectionKeys.REQ_NOT_SUPPORTED.format());
			writeMsgToTransport(((OMMMsgInt) msg).getStreamId(), msgStatus, (1024 * 6));
			getSingleThreadPool().releaseMsg(msgStatus);
			// The log entry is written only for the first such request on this connection.
			if (!_loggedReqError)
			{
				_loggedReqError = true;
				Logger.log(_loggerInstance,	ConnectionKeys.REQ_NOT_SUPPORTED);
			}
		}
	}
	

	/**
	 * Protected accessors give subclasses the same name and id maps this class fills from
	 * directory submissions.
	 */
	protected HashMap<String, Integer> getServiceNameIdMap()
	{
		return _serviceNameIdMap;
	}
	protected IntHashMap getServiceIdNameMap() {
		return _serviceIdNameMap;
	}
	
	/**
	 * This connection type always needs a login.
	 */
	public final static boolean requiresLogin()
	{
	    return true;
	}
	/**
	 * Only role 1 is supported.
	 */
	public final static boolean supportsRole(int role)
	{	
		if(role == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	/////////////////////////////////////////////////////////////////
	//
	//	Overrides of some of the RSSLClientConnection methods.
	//
	/////////////////////////////////////////////////////////////////
	public DataReader getReader()
	{
		// This connection keeps no reader, so getReader returns null and setReader does nothing.
		return null;
	}
	
	public void setReader(DataReader reader)
	{
	}
	
	/**
	 * Same routing as processTransportData: login, then dictionary response, then the
	 * not-supported reply to requests.
	 */
	public void processTransportDataAvoidTryCatch(TransportData transportData, ReadArgs readArgs)
			throws TransportException
	{
		if (transportData.getReader().available() == 0)
			return;
		
		DataReader reader = DataFactory
				.createCopyOfRemaining(transportData.getReader());
		
		OMMMsg msg = ((OMMPoolInt)getPool()).acquireReadOnlyMsg(reader, true);
		
		// login messages go to the login handler
		if (msg.getMsgModelType() == RDMMsgTypes.LOGIN)
		{
			_loginHandler.processMsg(msg);
			return;
		}
		
		// dictionary responses are matched to their request by stream id
		if (msg.getMsgModelType() == RDMMsgTypes.DICTIONARY)
		{
			processDictRespMsg(msg);
		}
		
		// requests are not supported on a non-interactive connection
		if (msg.getMsgType() == OMMMsg.MsgType.REQUEST || msg.getMsgType() == OMMMsg.MsgType.STREAMING_REQ || msg.getMsgType() == OMMMsg.MsgType.NONSTREAMING_REQ)
		{
			// return not supported to the item
			OMMMsg msgStatus = getSingleThreadPool().acquireMsg();
			msgStatus.setMsgModelType(msg.getMsgModelType());
			msgStatus.setMsgType((byte) 7);
			msgStatus.setState((byte) 4, (byte) 2,
					(short) 5,
					ConnectionKeys.REQ_NOT_SUPPORTED.format());
			writeMsgToTransport(((OMMMsgInt) msg).getStreamId(), msgStatus, (1024 * 6));
			getSingleThreadPool().releaseMsg(msgStatus);
			if (!_loggedReqError)
			{
				_loggedReqError = true;
				Logger.log(_loggerInstance,	ConnectionKeys.REQ_NOT_SUPPORTED);
			}
		}
	}
	

	
	/**
	 * No directory discovery request is made on this connection.
	 */
	public boolean makeDirectoryDiscoveryRequest()
	{
		return false;
	}
	
	/**
	 * Posting availability notices are ignored.
	 */
	public void notifyPostingAvailability(int numberOfPendingMessages)
	{
	}
	
	/**
	 * While the transport is not connected the message is dropped without error, so dictionary
	 * requests and status replies made then are not sent.
	 */
	protected void writeMsgToTransport(int streamId, OMMMsg msg, int buffLength)
	{
		if (!_transport.isConnected())
		{
			//NI-PROVIDER Connection may not be in connected state.
			return;
		}
		// The write length is the message's own encoded length.
		_transport.writeMsgToActive(streamId, msg,  msg.getEncodedLength());
	}
	
	/**
	 * Must run before any submission: it creates the carrier pool, the decoder and the attribute
	 * reader used by the publish and directory paths.
	 */
	protected void initImpl() throws InstantiationException
	{
		((RwfPool)getSingleThreadPool()).createCarrierMsgPool(8, "RSSLNIProvConnCarrier");
		((RwfPool)getSingleThreadPool()).setName("RSSLNIProvConn"+_id);

		// The decoder follows this connection's RWF version; _id is incremented only after both
		// names are built, so the pool and decoder share one suffix.
		RWF_DECODER = new RwfDecoderInternal((OMMPoolInt) getSingleThreadPool(), getRwfMajorVersion(), getRwfMinorVersion(), "RSSLNIProvConn"+_id++);
		RWF_DECODER.createArrayReader();
		// Attribute reader on the same single-thread pool, reused by saveAttribInfoInRequestToken
		// and the directory path.
		AIRO = new RwfAttribInfoReadOnly((RwfPool)getSingleThreadPool());
	}
}
