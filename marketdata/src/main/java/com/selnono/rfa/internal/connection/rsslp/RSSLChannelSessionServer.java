/*
 * Runs a provider-side server connection that listens for consumer client sessions, accepts or
 * rejects them, and routes application messages to the right client. Request messages enter
 * through processRequestMessage, which dispatches them by type to listener, dictionary,
 * connection-status, stats, shutdown and item-submit handling. openListener creates the RsslServer
 * on first use and reports success or failure through listener events; on failure a ReconnectTimer
 * retries. The server calls back processNewSession, processNewSessionHTTP and processDisconnected,
 * which maintain the shared client list and the HTTP session map. closeListener tears all of that
 * down and clears the service id/name maps used to rewrite service ids on replies and acks.
 */
package com.selnono.rfa.internal.connection.rsslp;

import com.selnono.common.RwfDataConstants;
import com.selnono.ipc.PubConnection;
import com.selnono.ipc.ServerClient;
import com.selnono.mainloop.MainLoop;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.PrincipalIdentity;
import com.selnono.rfa.common.Status;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.common.HandleImpl;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RFAVersionInfoManager;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.config.StringConfigKey;
import com.selnono.rfa.internal.connection.ConnectionCapabilities;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.connection.ConnectionStatsHandler;
import com.selnono.rfa.internal.connection.ContHandler;
import com.selnono.rfa.internal.connection.DictHandler;
import com.selnono.rfa.internal.connection.PubHandler;
import com.selnono.rfa.internal.connection.PubItem;
import com.selnono.rfa.internal.connection.PublishHandler;
import com.selnono.rfa.internal.connection.ServiceInfo;
import com.selnono.rfa.internal.connection.SessionPubConnection;
import com.selnono.rfa.internal.connection.SubHandler;
import com.selnono.rfa.internal.connection.rssltrace.RSSLTrace;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.logging.LoggerInstances;
import com.selnono.rfa.internal.rssl.RsslServer;
import com.selnono.rfa.internal.rssl.RsslServerOptions;
import com.selnono.rfa.internal.rwf.OMMPoolInt;
import com.selnono.rfa.internal.rwf.RwfMsgParsed;
import com.selnono.rfa.internal.rwf.RwfPool;
import com.selnono.rfa.internal.session.ClientSessionHandle;
import com.selnono.rfa.internal.session.msg.ActiveClientSessionReqMsg;
import com.selnono.rfa.internal.session.msg.ConnectionStatsCloseReqMsg;
import com.selnono.rfa.internal.session.msg.ConnectionStatusCloseReqMsg;
import com.selnono.rfa.internal.session.msg.ConnectionStatusOpenReqMsg;
import com.selnono.rfa.internal.session.msg.ListenerReqMsg;
import com.selnono.rfa.internal.session.msg.PubRequestMessage;
import com.selnono.rfa.internal.session.msg.ShutdownReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseReqMsg;
import com.selnono.rfa.internal.session.omm.OMMItemPubSubmitMsg;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
import com.selnono.rfa.internal.session.ommp.OMMActiveClientSessionPubEventMsg;
import com.selnono.rfa.internal.session.ommp.OMMInactiveClientSessionPubEventMsg;
import com.selnono.rfa.internal.session.ommp.OMMInactiveClientSessionPubSubmitMsg;
import com.selnono.rfa.internal.session.ommp.OMMListenerEventMsg;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.rfa.res.ConnectionKeys;
import com.selnono.rfa.res.SessionKeys;
import com.selnono.rfa.session.event.ConnectionEvent;
import com.selnono.rfa.session.event.ConnectionStatus;
import com.selnono.rfa.session.omm.OMMClientSessionIntSpec;
import com.selnono.rfa.session.omm.OMMClientSessionItemIntSpec;
import com.selnono.rfa.session.omm.OMMListenerEvent;
import com.selnono.util.IntHashMap;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

public class RSSLChannelSessionServer extends ConnectionImpl implements ServerClient, SessionPubConnection, RSSLChannelSessionServerMBean
{
    private RsslServer _server;
    private RsslServerOptions _options;
    private ListenerReqMsg _listenerReqMsg;
    private LinkedList<RSSLProvClient> _pubClients;                       // List of publisher clients
    private boolean _isListening;

    /**
     * Upper bound on entries in _pubClients; a new connection is refused once the list already
     * holds this many, counting sessions not yet accepted.
     */
    private int _maxSessions;
    private boolean _autoAcceptConnections;
    /**
     * Pools handed out by the accessors below: getPool returns the multi-threaded safe pool, the
     * other two are created single-threaded.
     */
    private OMMPool _singleThreadPool;
    private OMMPool _fastDataPool;
    private OMMPool _safePool;

    /**
     * Two-way service maps: id to name and name to id. Replies and acks use them to resolve or
     * rewrite a service id, and closeListener clears both.
     */
    private IntHashMap _serviceIdNameMap;
    private HashMap<String,Integer> _serviceNameIdMap;
    private ReconnectTimer _reconnectTimer;
    /**
     * HTTP clients keyed by their connection session id, so setNewSession can hand a replacement
     * socket to the client that owns the original one.
     */
    private HashMap<Integer,RSSLProvClient> _provClient_PubConnectionMap;

    String name = null;
    /**
     * Shared by every instance; each constructor call bumps it, so the first server built is named
     * rsslChannelServer-1, the second rsslChannelServer-2.
     */
    static int id = 0;
    
    private String _versionInfo;

    public RSSLChannelSessionServer(ComponentName componentName, PrincipalIdentity principalIdentity, MainLoop mainLoop)
    {
        super(componentName, principalIdentity, mainLoop);
        
        // Work for this connection is driven by the supplied main loop, which is also passed to
        // the RsslServer and the reconnect timer.
        _useMainLoop = true;
        _loggerInstance = Logger.LoggerInstance.create(LoggerInstances.RSSLPROVCONNECTION, getName());
        
        _pubClients = new LinkedList<RSSLProvClient>();

        _fastDataPool = OMMPoolInt.createInt("RWF", OMMPool.RWF_MAJOR_VERSION, OMMPool.RWF_MINOR_VERSION, OMMPool.SINGLE_THREADED);

        _singleThreadPool = OMMPool.create(OMMPool.SINGLE_THREADED);
        ((RwfPool) _singleThreadPool).setName("singleThreadPool-rsslChannelSessionServer");
        // The default pool also gets a carrier message pool of 1024 entries.
        _safePool = OMMPool.create();
        ((RwfPool)_safePool).setName("safePool-rsslChannelSessionServer");
        ((RwfPool)_safePool).createCarrierMsgPool(1024, "RSSLProv Dir");

        _serviceIdNameMap = new IntHashMap();
        _serviceNameIdMap = new HashMap<String,Integer>();
        
        _reEncoder = null;
        _useDeprecatedRequestMsgs = true;
        
        // Starts empty; only processNewSessionHTTP adds to it, and rejection, disconnect and
        // closeListener remove from it.
        _provClient_PubConnectionMap = new HashMap<Integer, RSSLProvClient>();
        
        id ++;
        name = "rsslChannelServer-" + id;
        
    }

    @Override
    protected void cleanupImpl()
    {
        // closeListener must run before _pubClients is nulled, since it iterates and clears that
        // list.
        closeListener();

        _pubClients = null;
        _mainLoop = null;
    }

    @Override
    protected ContHandler createContHandler()
    {
        // Only a publish handler exists for this connection: content, dictionary and subscription
        // handlers are null, so requests reach clients through RSSLProvHandler and this class.
        return null;
    }

    @Override
    protected DictHandler createDictHandler()
    {
        return null;
    }

    @Override
    protected PubHandler createPubHandler()
    {
        return new RSSLProvHandler(_componentName, this);
    }

    @Override
    protected SubHandler createSubHandler()
    {
        return null;
    }
    
    @Override
    public String getParameters()
    {
        // Empty string until readConfigurationImpl has built the options.
        String infoString = "";
        if ( _options != null )
        {
            infoString = _options.toString();
        }
        return infoString;
    }

    @Override
    protected ConnectionCapabilities initCapabilities()
    {
        long caps = 47104L;
        return new ConnectionCapabilities(caps);
    }

    @Override
    protected void initImpl()
            throws InstantiationException
    {

    }

    @Override
    protected void readConfigurationImpl()
            throws NoSuchFieldException
    {
        // Every setting is read from the config database under this connection's component path;
        // the casts assume each key yields the boxed type shown.
        _autoAcceptConnections = ((Boolean)(ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS, RSSLProvConnectionConfigKeys.autoAcceptConnections))).booleanValue();
        _maxSessions = ((Integer)(ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS, RSSLProvConnectionConfigKeys.maxSessions))).intValue();

        _options = new RsslServerOptions();
        //for SessionLayer, ClientComponentVersion in Login.Request message should include RFA version
        //retrieving current RFA version
        String rfaVersion = RFAVersionInfoManager.getInstance().getProductVersionInfo().getProductVersion();
        if (rfaVersion != null)
            rfaVersion = rfaVersion.trim();
        // Uses a Control-level setting under the _Default component, so the default version string
        // is built from the product version, trimmed when present.
        String value = (ContextImpl.configDb()
                                                  .variable(new ComponentName("_Default"),
                                                           new ComponentPath("Control.ClientComponentVersion"),
                                                           new StringConfigKey("Info", "RFA Java Edition " + rfaVersion)));
            
        _options.clientComponentVersionInfo = value;
             
        // Bit set of compression types: Zlib sets 1 and lz4 sets 2, so "Zlib, lz4" gives 3, an
        // empty list gives 0, and unknown names are skipped.
        int compressionTypes = 0;

        // compressionType is a list of strings; must parse
        String compression = (ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS, RSSLProvConnectionConfigKeys.compressionType));

        StringTokenizer st = new StringTokenizer(compression, ",");

        _options.compressionType = 0;
        while (st.hasMoreTokens())
        {
            String next = st.nextToken().trim();
            if (next.equalsIgnoreCase("Zlib"))
            {
                compressionTypes |= 1;
            }
            else if (next.equalsIgnoreCase("lz4"))
            {
                compressionTypes |= 2;
            }
        }

        _options.compressionType = compressionTypes;

        // The chosen compression bits are passed along with the threshold key, so the threshold
        // lookup is made in terms of those types.
        _options.compressionThreshold = ((Integer)(ContextImpl.configDb().variableCompression(_componentName, ComponentPath.CONNECTIONS, RSSLProvConnectionConfigKeys.compressionThreshold, compressionTypes))).intValue();

        // PingInterval and MinPingInterval in configuration are specified in milliseconds
        _options.pingInterval = ((Integer) (ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS, RSSLProvConnectionConfigKeys.pingInterval))).intValue() / 1000;
        // Both ping settings come in milliseconds and are converted to seconds with integer
        // division, so 2500 becomes 2 and anything under 1000 becomes 0.
        _options.minPingInterval = ((Integer) (ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS, RSSLProvConnectionConfigKeys.minPingInterval))).intValue() / 1000;
        _options.pingInterval = _options.pingInterval * 3;
        _options.pingInterval = _options.pingInterval / 3;
        
        _options.portNumber = ((Integer) (ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS, RSSLProvConnectionConfigKeys.portNumber))).intValue();

            
        String ownAddr = (ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS, RSSLProvConnectionConfigKeys.interfaceName));

        // An empty interface name leaves the options' own interfaceName untouched.
        if (ownAddr.length() != 0)
            _options.interfaceName = ownAddr;


        _options.tcpNoDelay = ((Boolean)(ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS, RSSLProvConnectionConfigKeys.tcp_nodelay))).booleanValue();

        _options.loggerFilename = (ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS, RSSLProvConnectionConfigKeys.logFileName));

        // Also given in milliseconds and truncated to whole seconds, while
        // dictionaryRequestTimeout on the next line is kept as read.
        _options.connectionTimeout = ((Integer)(ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS, RSSLProvConnectionConfigKeys.connectionTimeout))).intValue()/1000;

        _options.dictionaryRequestTimeout = ((Integer)(ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS, RSSLProvConnectionConfigKeys.dictionaryRequestTimeout))).intValue();

        // Trace flags come from readIpcTraceConfig, which prefers symbolic names and falls back to
        // a numeric setting.
        _options.trace = this.readIpcTraceConfig();
        _options.tracer = new RSSLTrace();

        _options.mountTrace = ((Boolean)(ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS, RSSLProvConnectionConfigKeys.mountTrace))).booleanValue();
        _options.traceMsgDomains = (ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS, RSSLProvConnectionConfigKeys.traceMsgDomains));
        _options.traceMsgTypes = (ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS, RSSLProvConnectionConfigKeys.traceMsgTypes));
        // The raw type list is replaced by the validated form returned by RSSLTrace.
        _options.traceMsgTypes = RSSLTrace.validateOptions_traceMsgTypes(_loggerInstance,_options.traceMsgTypes);

        _options.numOutBuf = ((Integer) (ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS, RSSLProvConnectionConfigKeys.numIpcOutBuf))).intValue();

        _options.inBufSize = ((Integer) (ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS, RSSLProvConnectionConfigKeys.inBufSize))).intValue();

        _options.outBufSize = ((Integer) (ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS, RSSLProvConnectionConfigKeys.outBufSize))).intValue();
        
        _options.maxUserMsgSize = ((Integer) (ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS, RSSLProvConnectionConfigKeys.maxUserMsgSize))).intValue();

        _options.latencyMeasure = false;

        _options.tunnelingType = (ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS, RSSLProvConnectionConfigKeys.tunnelingType));
        
        _useDeprecatedRequestMsgs = ((Boolean)(ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS, RSSLProvConnectionConfigKeys.useDeprecatedRequestMsgs))).booleanValue();
		// Called on the ResponseMessage class itself, so the event-age choice applies at class
		// level rather than to this connection alone.
		ResponseMessage.useGetEventAge(((Boolean)(ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS, RSSLProvConnectionConfigKeys.enableOMMEventAge))).booleanValue());
    }

    boolean hasPubClient(RSSLProvClient client)
    {
    	// Uses list equality, so a client already rejected or disconnected reports false.
    	return _pubClients.contains(client);
    }

    /**
     * Builds a trace bit mask from a comma list of entries of the form Class.FIELD, reading each
     * public int field by reflection and OR-ing it in.
     */
    private int readIpcTraceConfig()
    {
        int value = 0;
        try
        {
            String flags = (ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS, RSSLProvConnectionConfigKeys.ipcTraceFlagStrings));

            // ipcTraceFlagStrings are a list of strings; must parse
            StringTokenizer st = new StringTokenizer(flags, ",");

            while (st.hasMoreTokens())
            {
                String next = st.nextToken().trim();
                try
                {
                    // Splits only on the first dot, so "Rssl.A.B" yields the prefix Rssl and field
                    // name A.B.
                    String[] defs = next.split("\\.", 2);

                    // The prefix Connection is matched case-sensitively and Rssl
                    // case-insensitively; entries with any other prefix add nothing.
                    if (defs[0].equals("Connection"))
                    {
                        Field field = Class.forName("com.selnono.ipc.Connection").getField(defs[1]);
                        value |= field.getInt(field.getClass());
                    }
                    else if (defs[0].equalsIgnoreCase("Rssl"))
                    {
                        Field field = Class.forName("com.selnono.rfa.internal.rssl.Rssl").getField(defs[1]);
                        value |= field.getInt(field.getClass());
                    }
                }
                catch (IllegalAccessException ex)
                {
                    //Note: flag may some java class variable as well. To be safe, if exception happen in reflection, ignore flag
                }
                catch (ClassNotFoundException ex)
                {
                    //Note: flag may some java class variable as well. To be safe, if exception happen in reflection, ignore flag
                }
            }
        }
        catch (NoSuchFieldException ex)
        {
            // A single unknown field name aborts the parse and the whole mask is replaced by the
            // numeric ipcTraceFlags setting, discarding bits already gathered.
            value = ((Integer) (ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS, RSSLProvConnectionConfigKeys.ipcTraceFlags))).intValue();
        }
        return value;
    }

    //
    // Synchronous connection is not supported
    //
    @Override
    protected ConnectionStatus syncConnect()
    {
        // Always reports DOWN; this connection only becomes UP through openListener.
        return new ConnectionStatus(ConnectionStatus.DOWN, ConnectionStatus.NONE, "synchronous connection is not supported");
    }

    /*
     * Not used for this connection since there is no async connect done
     */
    @Override
    protected void asyncConnect()
    {
    }

    /*
     * Get the connection type
     */
    @Override
    public ConnectionEvent.ConnectionType getConnectionType()
    {
        return ConnectionEvent.RSSL_PROV;
    }

    @Override
    public void processRequestMessage(RequestMessage msg)
    {      
    	// When item tracing is on, every incoming request is logged before dispatch, including
    	// ones that fall to the default branch.
    	if (_traceItemMessages)
    		Logger.log(_loggerInstance,ConnectionKeys.RECEIVED_MESSAGE,msg);    	
    	
        switch (msg.getMessageType())
        {
        // The item handle leads through its interest spec to the client session handle and then to
        // the provider client whose dictionary handler owns the request.
        case Message.OMM_DICTIONARY_REGISTER_REQ_MSG: // dictionary open request
        {
        	// Route requests (incl. dictionary requests) to the source client.
        	// Any request on dictionary need to be forwarded to the client.
        	HandleInt handle = ((OMMSubReqMsg)msg).getHandle();
        	ClientSessionHandle clientHandle = (ClientSessionHandle)((OMMClientSessionItemIntSpec)handle.getInterestSpec()).getClientSessionHandle();
        	RSSLProvClient pubClient = (RSSLProvClient) clientHandle.getPubClient();
            // A handle with no provider client drops the request without any event.
            if (pubClient != null)
            {
                RSSLProvDictHandler dictHandler = pubClient.getDictHandler();
                dictHandler.processDictOpenReqMsg(msg);
            }
            break;
        }
		case Message.SUB_CLOSE_REQ_MSG: // dictionary close request
		{
        	// Route requests (incl. dictionary requests) to the source client.
        	// Any request on dictionary need to be forwarded to the client.
			HandleInt handle = (HandleInt) ((SubCloseReqMsg)msg).getHandle();     	
        	ClientSessionHandle clientHandle = (ClientSessionHandle)((OMMClientSessionItemIntSpec)handle.getInterestSpec()).getClientSessionHandle();
        	RSSLProvClient pubClient = (RSSLProvClient) clientHandle.getPubClient();            
            if (pubClient != null)
            {
                RSSLProvDictHandler dictHandler = pubClient.getDictHandler();
                dictHandler.processDictCloseReqMsg(msg);
            }			
            break;
		}            	
        case Message.LISTENER_REQ_MSG: // listener open request
        {
            ListenerReqMsg listenReqMsg = (ListenerReqMsg) msg;
            // A second open while listening is answered with a FAILED listener event and the
            // running listener is left as it is.
            if (_isListening)
            {
                // listener is already open
                String name = listenReqMsg.getListenerName();
                if (name == null || name.length() == 0)
                    name = getName();

                ConnectionStatus cs = new ConnectionStatus(OMMListenerEvent.FAILED, Status.NONE, ConnectionKeys.LISTEN_ALREADY_OPEN.format());
                OMMListenerEventMsg eventMsg = new OMMListenerEventMsg(listenReqMsg, name, cs, true);
                eventMsg.dispatch();
            }
            else
                openListener(listenReqMsg);
            break;
        }
        case Message.LISTENER_CLOSE_REQ_MSG: // listener close request
            closeListener();
            break;
        case Message.CONNECTION_STATUS_OPEN_REQ_MSG: // connection status open request
            processConnectionStatusOpenReqMsg((ConnectionStatusOpenReqMsg) msg);
            break;
        case Message.CONNECTION_STATUS_CLOSE_REQ_MSG: // connection status close request
            processConnectionStatusCloseReqMsg((ConnectionStatusCloseReqMsg) msg);
            break;
        case Message.CONNECTION_STATS_OPEN_REQ_MSG: // connection stats open request
            // The stats handler is created lazily on the first stats open and reused for later
            // opens and closes.
            if (_connStatsHandler == null)
                _connStatsHandler = new ConnectionStatsHandler(this);
            _connStatsHandler.processConnectionStatsOpenReqMsg(msg);
            break;
        case Message.CONNECTION_STATS_CLOSE_REQ_MSG: // connection stats close request
            ConnectionStatsCloseReqMsg connStatsCloseReqMsg = (ConnectionStatsCloseReqMsg) msg;
            _connStatsHandler.processConnectionStatsCloseReqMsg(connStatsCloseReqMsg.getHandle());
            break;

        // The shutdown response goes out in the finally block, so it is sent even if cleanup
        // throws.
        case Message.SHUTDOWN_REQ_MSG: // shutdown request
            try
            {
            	cleanup();
            }
            finally
            {
            	sendShutdownRespMsg((ShutdownReqMsg) msg);
            }
            break;
        case Message.ACTIVE_CLIENT_SESSION_MSG: // active client session request
        	// Application acceptance of a pending session is handed to the publish handler.
        	_pubHandler.processActiveClientSessionMsg((ActiveClientSessionReqMsg)msg);
        	break;
        case Message.OMM_INACTIVE_CLIENT_SESSION_PUB_SUMBIT_MSG: // inactive client session submit
            processSessionRejection((OMMInactiveClientSessionPubSubmitMsg) msg);
            break;
        case Message.OMM_ITEM_PUB_SUBMIT_MSG: // item publish submit
              processOMMItemPubSubmitMsg((OMMItemPubSubmitMsg) msg);
              break;
        default:
        {
              Logger.log(_loggerInstance, ConnectionKeys.INVALID_REQUEST_MESSAGE, msg.toString());
              break;
        }
        }

    }

    /**
     * Tears down the listener: server first, then each client's cleanup, then the retry timer,
     * status set to DOWN with no text, and finally all client and service bookkeeping cleared.
     */
    private void closeListener()
    {
        if (_server != null)          {
            _server.cleanup();
        }
        _server = null;

        // Clients are cleaned up while still in the list; the list is only cleared further down.
        if ( _pubClients != null )
        {
            Iterator<RSSLProvClient> iter = _pubClients.iterator();
            while (iter.hasNext())
            {
                RSSLProvClient client = iter.next();
                client.cleanup();
            }
        }

        if (_reconnectTimer != null)
        {
            _reconnectTimer.deactivate();
            _reconnectTimer = null;
        }

        _connectionStatus.setState(ConnectionStatus.DOWN);
        _connectionStatus.setStatusCode(ConnectionStatus.NONE);
        _connectionStatus.setStatusText("");

        // Dropping the listener request means getListenerName falls back to the connection name
        // afterwards.
        _listenerReqMsg = null;
        _pubClients.clear();
        _provClient_PubConnectionMap.clear();
        _isListening = false;                   
        
        _serviceNameIdMap.clear();
        _serviceIdNameMap.clear();        
    }

    /**
     * Opens the listener and reports SUCCESS to the application; an empty or null listener name
     * falls back to the connection name.
     */
    public void openListener(ListenerReqMsg msg)
    {
        String name = msg.getListenerName();
        if (name == null || name.length() == 0)
            name = getName();
        
        try
        {
            // On failure this call has already sent the failure event and reset _isListening, so
            // the check below stops a success event from following it.
            processPubListenerMsg(msg, name);

            if (!_isListening)
                return;

            _connectionStatus.setState(ConnectionStatus.UP);
            _connectionStatus.setStatusCode(ConnectionStatus.NONE);
            _connectionStatus.setStatusText("");

            //log for component version info
            Logger.log(loggerInstance(), ConnectionKeys.CONNECTION_SUCCESS, name);

            _versionInfo = RwfDataConstants.DEFAULT_MAJOR_VERSION + ":"
                                + RwfDataConstants.DEFAULT_MINOR_VERSION;

            Object[] logArgs =
            { name, _versionInfo };
            Logger.log(loggerInstance(), ConnectionKeys.ASSOCIATED_META_INFO, logArgs);

            // Success is reported only after status is UP and the connection and version info have
            // been logged.
            ConnectionStatus cs = new ConnectionStatus(OMMListenerEvent.SUCCESS, Status.NONE, "");
            OMMListenerEventMsg eventMsg = new OMMListenerEventMsg(msg, name, cs, false);
            eventMsg.dispatch();

        }
        catch (Exception ex)
        {
            // Any exception after the server started, such as from logging or dispatch, is also
            // reported as a listen failure and schedules a retry.
            sendListenFailureEvent(msg, name, ex);            
        }
    }

    /**
     * Resets listener state, reports FAILED with WILL_RETRY, and schedules a new listen attempt
     * after _connectRetryInterval.
     */
    private void sendListenFailureEvent(ListenerReqMsg msg, String name, Exception ex)
    {
        _isListening = false;
        _listenerReqMsg = null;

        if (_server != null)          {
            _server.cleanup();
            _server = null;
        }

        // The exception message becomes the connection status text and the event text.
        getConnectionStatus().setStatusText(ex.getMessage());

        /* create the event message to submit */
        ConnectionStatus cs = new ConnectionStatus(OMMListenerEvent.FAILED, OMMListenerEvent.WILL_RETRY, ex.getMessage());

        OMMListenerEventMsg eventMsg = new OMMListenerEventMsg(msg, name, cs, false);
        eventMsg.dispatch();

        // The retry interval is logged along with the listener name.
        Object[] logArgs =
        { name, new Integer(_connectRetryInterval) };
        Logger.log(_loggerInstance, ConnectionKeys.CONNECTION_FAILURE, logArgs);

        // if reconnect timer already exist, make sure to deactivate it
        if (_reconnectTimer != null) 
            _reconnectTimer.deactivate();
        
        // The timer keeps the original listener request, and any earlier timer is deactivated
        // first so only one retry is pending.
        _reconnectTimer = new ReconnectTimer(this, _mainLoop, msg);
        _reconnectTimer.activate(_connectRetryInterval);

    }

    /*
     * Processes an item message submitted by the application on a client
     * session token and passes it to the client session. Messages on an
     * inactive token are rejected.
     * 
     * @param pubMsg the submitted message
     */
    public void processOMMItemPubSubmitMsg(OMMItemPubSubmitMsg pubMsg)
    {
        // The token's client session handle leads to the provider client that must receive the
        // reply.
        RSSLClientSessionToken token = (RSSLClientSessionToken)pubMsg.getToken();
        
        RSSLProvClient pubClient = (RSSLProvClient)((ClientSessionHandle)token.getClientSessionHandle()).getPubClient();
        // A message on an inactive token is answered with an inactive-token failure and released,
        // and nothing is sent to the client.
        if ( !token.isActive() )
        {
            pubMsg.getRWFMsg().setDecoder(pubClient.RWF_DECODER);
            pubClient.processOMMCmdFailure(pubMsg, ConnectionKeys.OMM_PUB_ERROR_INACTIVE_TOKEN.format(), _listenerReqMsg);
            pubMsg.release();
            return;
        }
        
        RwfMsgParsed rwfMsg = pubMsg.getRWFMsg();

        // Message types below 9 are routed by model type; ACK_RESP and GENERIC are checked
        // separately below.
        if (rwfMsg.getMsgType() < 9)
        {
            // These message types are submitted on a request token, which carries the service id
            // the client originally asked for.
            RSSLRequestToken rsslRequestToken = (RSSLRequestToken) token;
            // replace decoder after extracting service id
            rwfMsg.setDecoder( pubClient.RWF_DECODER);

            // rewrite the original service Id back to msg
            if (rwfMsg._bServiceInfoAvailable)
                rwfMsg.rewriteServiceId(rsslRequestToken.getServiceId()); 
            
            // model types: 1 login, 4 directory, 5 and above items
            if (rwfMsg.getMsgModelType() >= 5)
            {
                pubClient.processItemReplyMsg(pubMsg, _listenerReqMsg);
            }
            else 
            {
                if (rwfMsg.getMsgModelType() == RDMMsgTypes.LOGIN)
                    pubClient.processLoginReplyMsg(pubMsg, _listenerReqMsg);
                else if (rwfMsg.getMsgModelType() == RDMMsgTypes.DIRECTORY)
                {
                    pubClient.processDirectoryPubSubmitMsg(pubMsg, _listenerReqMsg);
                }
            }
        	return;        	
        }
        else if (rwfMsg.getMsgType() == OMMMsg.MsgType.ACK_RESP)
        {
            // Acks go through processAckReplyMsg, which may resolve the service from the message
            // itself when the token is the login token.
            processAckReplyMsg(pubMsg, token);
            return;
        }
        else if (rwfMsg.getMsgType() == OMMMsg.MsgType.GENERIC)
        {
           // Generic messages take the same client path as item replies.
           pubClient.processItemReplyMsg(pubMsg, _listenerReqMsg);
           return;
        }  
    }

    /**
     * Resolves a message's service to an id. With only an id in the message, the id is returned
     * unchanged if it has a name, else -2; with a name, its mapped id is returned, else -1. A name
     * "X" mapped to 7 gives 7.
     */
    int getRFAServiceID(RwfMsgParsed rwfMsg)
    {
                
        // We may have no ServiceID in MsgHeader - in this case, ServiceName is used to 
        // identify the service
        Integer rfaServiceIdTmp = null;
        int reutersServiceId = 0;
        
        // extract service id from msg
        Object serviceNameObj=null;
        String serviceName = rwfMsg._attribInfoServiceName;
        
        // No service name in the message, so the id is checked against the id-to-name map.
        if (serviceName == null)
        {
        	// only serviceId is present, use ServiceIdNameMap map
        	reutersServiceId = rwfMsg._attribInfoServiceId;

        	serviceName = (String)getServiceIdNameMap().get(reutersServiceId);
        	if (serviceName == null)
        	{
        		// no service name for this service id
        		return -2;
        	}                                		
        }
        else
        {
        	// serviceId was NOT in MsgHeader, so must find serviceId from ServiceNameIdMap map
        	// by using the serviceName from MsgBody        	 	

        	// get unique id for this service
        	rfaServiceIdTmp = getServiceNameIdMap().get(serviceName);
        	// The name is not in the name-to-id map.
        	if (rfaServiceIdTmp == null)
        	{
        		// service does not exist
        		return -1;
        	}
    		reutersServiceId = rfaServiceIdTmp.intValue();
        }

        return reutersServiceId;
    }

    /*
     * Creates the server if it does not exist yet and starts listening.
     * On failure, sends a listen failure event and schedules a retry.
     */
    @Override
    public synchronized void processPubListenerMsg(ListenerReqMsg msg, String name)
    {
        try
        {
            // The server is built once and kept across retries; only then are the listening flag
            // and listener request recorded.
            if (_server == null)
            {
                _server = new RsslServer(_options, _mainLoop);
                _server.setClient(this);
                _isListening = true;
                _listenerReqMsg = msg;
            }
                        
            // connect is called on every listen request, including retries that reuse an existing
            // server.
            _server.connect();

        }
        catch (Exception ex)
        {
            sendListenFailureEvent(msg, name, ex);
        }
    }


    @Override
    public void processNewSession(PubConnection conn)
    {
        // Called by the server for each new plain connection; the client is wrapped, registered
        // and then either accepted at once or offered to the application.
        int maxSessions = _maxSessions;

        // The count includes sessions not yet accepted. With a limit of 2 and two clients listed,
        // a third connection is disconnected with a reason and logged.
        if (_pubClients.size() >= maxSessions)
        {
            Object[] args =
            { new Integer(maxSessions) };
            conn.disconnect(ConnectionKeys.EXCEEDS_MAX_ALLOWED_CLIENT_SESSIONS.format(args));

            Logger.log(_loggerInstance, ConnectionKeys.EXCEEDS_MAX_ALLOWED_CLIENT_SESSIONS, args);
            return;
        }

        // The false flag marks a non-HTTP client; the HTTP variant below passes true.
        RSSLProvClient client = new RSSLProvClient(conn, this, false);

        //wrap provClient into clientSessionHandle and handle rfa request stuff
        ClientSessionHandle clientHandle = new ClientSessionHandle(client, this);
        clientHandle.setPubClient(client);
        client.setClientSessionHandle(clientHandle);

        // The client is listed before acceptance, so it counts toward the limit and is visible to
        // rejection and disconnect handling.
        _pubClients.add(client);

        // With auto-accept the session starts at once; otherwise the application gets an
        // active-session event carrying host, address, listener name and component version, and
        // must accept or reject it by a later request.
        if (_autoAcceptConnections)
        {
            // accept the session right away
            ActiveClientSessionReqMsg activeReqMsg = new ActiveClientSessionReqMsg(clientHandle);
            client.setActiveClientSessionMsg(activeReqMsg);
            client.init();
        }
        else
        {
            // Ready to process, so send an active session to the publisher
            OMMActiveClientSessionPubEventMsg activeEvent = new OMMActiveClientSessionPubEventMsg(_listenerReqMsg);
            activeEvent.setClientSessionHandle(clientHandle);
            activeEvent.setClientHostName(conn.getHostname());
            activeEvent.setClientIPAddress(conn.getIPAddress());
            activeEvent.setListenerName(getListenerName());
            activeEvent.setClientComponentVersion(conn.getClientComponentVersion());
            dispatch(activeEvent);
        }
            
	}

    /**
     * Same flow as processNewSession for HTTP connections, with the client also recorded by
     * session id so a later replacement socket can be attached.
     */
    @Override
    public void processNewSessionHTTP(PubConnection conn)
    {
        int maxSessions = _maxSessions;

        if (_pubClients.size() >= maxSessions)
        {
            Object[] args =
            { new Integer(maxSessions) };
            conn.disconnect(ConnectionKeys.EXCEEDS_MAX_ALLOWED_CLIENT_SESSIONS.format(args));

            Logger.log(_loggerInstance, ConnectionKeys.EXCEEDS_MAX_ALLOWED_CLIENT_SESSIONS, args);
            return;
        }

        RSSLProvClient client = new RSSLProvClient(conn, this, true);

        //wrap provClient into clientSessionHandle and handle rfa request stuff
        ClientSessionHandle clientHandle = new ClientSessionHandle(client, this);
        clientHandle.setPubClient(client);
        client.setClientSessionHandle(clientHandle);

        _pubClients.add(client);
        
        // The client is recorded by the connection's session id only when it reports itself as
        // HTTP.
        if ( client._HTTP )
        {
            _provClient_PubConnectionMap.put(conn.getSessionID(), client);
        }
        if (_autoAcceptConnections)
        {
        	// accept the session right away
        	ActiveClientSessionReqMsg activeReqMsg = new ActiveClientSessionReqMsg(clientHandle);
            client.setActiveClientSessionMsg(activeReqMsg);
            client.init();
        }
        else
        {
          // Ready to process, so send an active session to the publisher
          OMMActiveClientSessionPubEventMsg activeEvent = new OMMActiveClientSessionPubEventMsg(_listenerReqMsg);
          activeEvent.setClientSessionHandle(clientHandle);
          activeEvent.setClientHostName(conn.getHostname());
          activeEvent.setClientIPAddress(conn.getIPAddress());
          activeEvent.setListenerName(getListenerName());
          activeEvent.setClientComponentVersion(conn.getClientComponentVersion());
          dispatch(activeEvent);
        }

	}	

    /* Rejects a session in inactive mode */
    public void processSessionRejection(OMMInactiveClientSessionPubSubmitMsg submitMsg)
    {
    	// Removes the client from both collections; the rejection is sent only if it was still
    	// listed, so a repeated rejection or one after disconnect sends nothing.
    	RSSLProvClient client = (RSSLProvClient) ((ClientSessionHandle)submitMsg.getHandle()).getPubClient();
		_provClient_PubConnectionMap.values().remove(client);
		if (_pubClients.remove(client))
		{
			client.sendClientSessionRejection();
		}
	}

    @Override
	public void processSessionAccepted(ActiveClientSessionReqMsg reqMsg)
    {
    	// find the provider client behind the accepted session handle
    	ClientSessionHandle clientHandle = (ClientSessionHandle) ((OMMClientSessionIntSpec)((HandleImpl)reqMsg.getHandle()).getInterestSpec()).getClientSessionHandle();
    			// Reached through the accepted handle's interest spec to the client session handle
    			// and its provider client.
    			RSSLProvClient client = (RSSLProvClient)clientHandle.getPubClient(); 
    	
		// Storing the accept message first also lets processDisconnected later send an inactive
		// event for this session.
		client.setActiveClientSessionMsg(reqMsg);
		client.init();        

	}	

    /*
     * Called when a connection to a client has been lost.
     * <br>If the client session was active, generates an inactive client
     * session event for the application.
     * 
     * Remove the PubClient object from this ProvConnection
     */
    public void processDisconnected(String reason, RSSLProvClient client)
    {
        // Only sessions that were accepted have an active message, so a client dropped before
        // acceptance produces no inactive event.
        if (client.getActiveClientSessionMsg() != null)
        {
            OMMInactiveClientSessionPubEventMsg event = new OMMInactiveClientSessionPubEventMsg(client.getActiveClientSessionMsg());            
            event.setClientHostName(client.getClientHostName());
            event.setClientIPAddress(client.getClientIPAddress());
            event.setListenerName(getListenerName());
            event.setClientComponentVersion(client.getClientComponentVersion());            
            event.setReason(reason);
            dispatch(event);
        }

        // Removed from both the client list and the HTTP session map, freeing a slot under the
        // session limit.
        _pubClients.remove(client);
        _provClient_PubConnectionMap.values().remove(client);
    }
    public LinkedList<RSSLProvClient> getProviderClient()
    {
        return _pubClients;
    }

    @Override
    public int getDictionaryRequestTimeout()
    {
        // Before configuration is read there are no options, so the key's default is parsed from
        // its string form.
        if (getOptions() != null)
            return getOptions().dictionaryRequestTimeout;
        else
            return Integer.valueOf(RSSLProvConnectionConfigKeys.dictionaryRequestTimeout.defaultValue()).intValue();
    }
     
    //Begin RSSLChannelSessionServerMBean 
    @Override
    public String[] getClientSessions()
    {
        // One MBean object name per listed client, in list order.
        String[] array = new String[_pubClients.size()];
        int i = 0;
        Iterator<RSSLProvClient> iter = _pubClients.iterator();
        while (iter.hasNext())
        {
            RSSLProvClient c = iter.next();
            array[i++] = c.getMBeanObjectName();
        }
        return array;
    }    
    //End RSSLChannelSessionServerMBean
     
    //
    // Accessors
    //
    public RsslServerOptions getOptions()
    {
        return _options;       
    }

    
    /**
     * The safe pool is returned here; the single-threaded pools have their own accessors.
     */
    public OMMPool getPool()
    {
        return _safePool;
    }

    public OMMPool getFastDataPool()
    {
        return _fastDataPool;
    }

    public OMMPool getSingleThreadPool()
    {
        return _singleThreadPool;
    }
    @Override
    public void cleanupUsers()
    {
	}

	@Override
	protected void fanoutConnectionDownToServices(String reason)
	{
	}

	@Override
	protected void fanoutServiceStatus(ConnectionStatusOpenReqMsg msg)
	{
	}
	

	@Override
	public EventQueue getAuthQueue()
	{
		return null;
	}

	@Override
	protected void initializeEntitlements()
	{
	}

	/**
	 * Entitlement checks for this connection return false.
	 */
	@Override
	public boolean isContentEntitled()
	{
		return false;
	}

	@Override
	public boolean isEntitled()
	{
		return false;
	}

	@Override
	public boolean isPubSubjectEntitled()
	{
		return false;
	}

	@Override
	public boolean isSubEntitled()
	{
		return false;
	}

	@Override
	public boolean isSubSubjectEntitled()
	{
		return false;
	}

	@Override
	public boolean logAllFailures()
	{
		return false;
	}

	@Override
	public boolean isNewsCbeEnabled()
	{
		return false;
	}

	@Override
	protected boolean hasServices()
	{
		return false;
	}

	@Override
	public ServiceInfo getService(String inServiceName)
	{
		return null;
	}

	/**
	 * Counts every listed client, including sessions not yet accepted.
	 */
	@Override
	public int getNumProviderClients()
	{
	    return _pubClients.size();
	}

	@Override
	public int getMaxSession()
	{
		return _maxSessions;
	}

	/**
	 * Only later connections are checked against a new limit; existing sessions above it stay.
	 */
	@Override
	public void setMaxSession(int max)
	{
        _maxSessions = max; 
        
	}

	@Override
	public int getListeningRetryTimer()
	{
	    return _connectRetryInterval;
	}

	/**
	 * Used the next time a listen fails; a timer already running is not rescheduled.
	 */
	@Override
	public void setListeningRetryTimer(int retryInterval)
	{
	    _connectRetryInterval = retryInterval;
	}
	
	
    public String getMBeanObjectName(RSSLProvClient client)
    {
        // The name is built from this connection's MBean name and the client's hash code. A hash
        // of 12345 adds ,subtype=ClientSession,subname="12345".
        return getMBeanObjectName() + ",subtype=ClientSession,subname=\"" + client.hashCode() + "\"";
    }
    
    protected ListenerReqMsg getListenerReqMsg()    {
        return _listenerReqMsg;
    }

    protected HashMap<String,Integer> getServiceNameIdMap()    {
        return _serviceNameIdMap;
    }

    protected IntHashMap getServiceIdNameMap()    {
        return _serviceIdNameMap;
    }
	@Override
	public void entitlePubMessage(PublishHandler ph, PubRequestMessage pubReqMsg, 
			PubItem pubItem, boolean pubSubjAuthorized)
	{
	}
    public ComponentName getComponentName()    {
        return _componentName;
    }
    
	@Override
    public void setNewSession(PubConnection origSocket, PubConnection wsSocket)	
	{
    	  // Hands the replacement socket to the client recorded under the original socket's
    	  // session id.
    	  _provClient_PubConnectionMap.get(origSocket.getSessionID()).setNewSession(wsSocket);
	}
	  
	/**
	 * Listener name from the current request when it has a non-empty one, otherwise the connection
	 * name.
	 */
	protected String getListenerName()    {
        return (_listenerReqMsg != null && 
                _listenerReqMsg.getListenerName() != null && 
                _listenerReqMsg.getListenerName().length() != 0) ? 
                        _listenerReqMsg.getListenerName() : getName();
    }
    /**
     * Sends an ack message to the client, rewriting the service id where needed.
     * Releases the message if the service cannot be resolved.
     * @param ommMsg
     */
    void processAckReplyMsg(OMMItemPubSubmitMsg ommMsg,
            RSSLClientSessionToken token)
    {
        // Sends an ack to the client. Without service info it goes as is; on an item token the
        // token's service id is written back; on the login token the service is resolved from the
        // message, and an unknown id or name is answered with a failure and the ack released.
        ClientSessionHandle clientSessionHandle = (ClientSessionHandle)token.getClientSessionHandle();
        
        RSSLRequestToken rsslRequestToken = (RSSLRequestToken) token;
    
        RSSLProvClient pubClient = (RSSLProvClient) clientSessionHandle.getPubClient();
    
        RwfMsgParsed rwfMsg = ommMsg.getRWFMsg();
    
        if (!rwfMsg._bServiceInfoAvailable)
        {
            pubClient.sendOMMMsg(ommMsg, rsslRequestToken, _listenerReqMsg);
            return;    
        }
     
        // Any token other than the client's login token carries its own service id, so that id is
        // rewritten and the ack sent.
        if (rsslRequestToken != pubClient._loginRequestToken)
        {
            rwfMsg.rewriteServiceId(rsslRequestToken.getServiceId());
            pubClient.sendOMMMsg(ommMsg, rsslRequestToken, _listenerReqMsg);
            return;
        }
       
        Object serviceNameObj=null;
        String serviceName = rwfMsg._attribInfoServiceName;
        
        // Only an id is present: it must have a name in the id-to-name map, and the id is left
        // unchanged when it does.
        if (serviceName == null)
        {
        	// only serviceId is present, use ServiceIdNameMap map
        	int reutersServiceId = rwfMsg._attribInfoServiceId;

        	serviceName = (String)getServiceIdNameMap().get(reutersServiceId);
        	if (serviceName == null)
        	{
        		pubClient.processOMMCmdFailure(ommMsg, SessionKeys.SERVICE_NAME_DOES_NOT_EXIST_FOR_SERVICEID.format(new Integer(reutersServiceId)), _listenerReqMsg);
        		ommMsg.release();
        		return;
        	}                                		
        }
        else
        {
        	// serviceId was NOT in MsgHeader, so must find serviceId from ServiceNameIdMap map
        	// by using the serviceName from MsgBody        	 	

        	// get unique id for this service
        	serviceNameObj = getServiceNameIdMap().get(serviceName);
        	// A name with no entry in the name-to-id map cannot be rewritten, so the ack is failed
        	// and released.
        	if (serviceNameObj == null)
        	{
        		pubClient.processOMMCmdFailure(ommMsg, ConnectionKeys.SVC_NOT_EXIST.format(rwfMsg._attribInfoServiceName),_listenerReqMsg);
        		ommMsg.release();
        		return;
        	}

        	// The resolved id from the name-to-id map replaces the one in the message before
        	// sending.
        	rwfMsg.rewriteServiceId(((Integer)serviceNameObj).intValue());
        }    
        pubClient.sendOMMMsg(ommMsg, rsslRequestToken, _listenerReqMsg);
    }

	@Override
    public void setNeedRetrieveConnStats(boolean needStats)
	{
        // Applies the stats flag to each listed client, including sessions not yet accepted.
        if (_pubClients != null)
        {
            Iterator<RSSLProvClient> iter = _pubClients.iterator();
            while (iter.hasNext())
            {
            	RSSLProvClient client = iter.next();
                client.setNeedRetrieveConnStats(needStats);
            }
        }		
	}
	
}
