package com.selnono.rfa.internal.connection;

import com.selnono.mainloop.MainLoop;
import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.EventQueueGroup;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.PrincipalIdentity;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.common.EventQueueDispatchThread;
import com.selnono.rfa.internal.common.EventQueueGroupImpl;
import com.selnono.rfa.internal.common.EventQueueMLThread;
import com.selnono.rfa.internal.common.EventQueuePollThread;
import com.selnono.rfa.internal.common.InterruptibleThread;
import com.selnono.rfa.internal.common.MultipleConnectionFlag;
import com.selnono.rfa.internal.common.RequestEventQueueImpl;
import com.selnono.rfa.internal.common.RequestProcessor;
import com.selnono.rfa.internal.common.RequestQueue;
import com.selnono.rfa.internal.common.RequestQueueClient;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.common.RfaConstants;
import com.selnono.rfa.internal.common.SyncClient;
import com.selnono.rfa.internal.common.ThreadCleanup;
import com.selnono.rfa.internal.common.bean.MBeanLoader;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.session.msg.ConnectionStatusCloseReqMsg;
import com.selnono.rfa.internal.session.msg.ConnectionStatusMsg;
import com.selnono.rfa.internal.session.msg.ConnectionStatusOpenReqMsg;
import com.selnono.rfa.internal.session.msg.PubRequestMessage;
import com.selnono.rfa.internal.session.msg.ShutdownCompleteRespMsg;
import com.selnono.rfa.internal.session.msg.ShutdownReqMsg;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.res.ConnectionKeys;
import com.selnono.rfa.session.event.ConnectionEvent;
import com.selnono.rfa.session.event.ConnectionStatus;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public abstract class ConnectionImpl implements RequestQueueClient, ConnectionImplMBean, EventQueueDispatchThread.StartupHook
{    
    protected ComponentName                                     _componentName;
    protected PrincipalIdentity                                 _principalIdentity;
    /**
     * Failover is set by setFailover and is not read in this class.
     */
    protected boolean                                           _supportFailover = false;     // used as a flag here to hold failover setting.
    /**
     * Starts DOWN and not null. cleanup sets it to null.
     */
    protected ConnectionStatus                                  _connectionStatus = new ConnectionStatus( ConnectionStatus.DOWN, ConnectionStatus.NONE, "uninitialized" );
    protected RequestQueue                                      _requestQueue;
    protected boolean                                           _connectionPending = false;
    protected int                                               _connectRetryInterval;
    protected ConnectionCapabilities                            _connectionCapabilities;
    protected ConnectionEstablishmentThread                     _connectionEstablishmentThread;
    public    SubHandler                                        _subHandler;

//    Stores a list of all clients for this Connection.
//    ConnectionStatusMsg must be sent to all clients using this Connection.
    protected Map<Client, ConnectionStatusOpenReqMsg> _connectionClients = Collections.synchronizedMap( new HashMap<Client, ConnectionStatusOpenReqMsg>() );
    
    protected int                                               _acquiredCount;
    protected boolean                                           _traceItemMessages = false;
    /**
     * Starts true, so the first UP runs processStaticServices. While false, repeated UPs are
     * dropped.
     */
    protected boolean                                           _needConnectionUp = true;
    protected ThreadCleanup                                     _dispatchThread;
    protected EventQueueGroup                                   _eventQueueGroup;
    protected boolean                                           _useMainLoop = false;
    protected MainLoop                                          _mainLoop;
    protected int                                               _mainLoopTrace = 0;
    protected Logger.LoggerInstance                             _loggerInstance;
    protected PubHandler                                        _pubHandler;
    protected int                                               _initialWatchlistSize;
    protected int                                               _allowMultipleVersion;
    protected boolean                                           _validateMultipleVersion = false;
    protected boolean                                           _deniedConnection = false;
    protected Handle                                            _handle = null;
    protected ContHandler                                       _contHandler;
    protected DictHandler                                       _dictHandler;
    // Service name mapping.
    protected Map<String, String>                               _connectionSvcMap = new HashMap<String, String>();   // Maps service name to feed name.
    protected Map<String, String>                               _networkSvcMap = new HashMap<String, String>();      // Maps feed name to service name.
    protected OMMMsgReEncoder                                   _reEncoder = new OMMMsgReEncoder();
    protected int                                               _supportPauseResume = 0;  //PauseResume flags
    protected int                                               _supportOptimizedPauseResume = 0;
    protected boolean                                           _supportViewRequests = false;
    private   boolean                                           _supportBatchRequest = false;
    private   boolean                                           _supportBatchReissue = false;
    private   boolean                                           _supportBatchClose = false;
    /**
     * -1 is the default and is returned by getMaxRetryCount. The establishment loop here does not
     * consult it.
     */
    protected int                                               _maxRetryCount = -1;
    protected int                                               _serverListCount = 1;
    //connection tracking
    protected Connection_Tracker _theConnectionTracking = null;
    protected boolean                                           _useDeprecatedRequestMsgs = false;
    protected String                                            _connectionLocation;
    protected int                                               _numIpcOutBuf = -1;
    private   int                                               _supportAdvancedSymList = 0;
    private   int                                               _supportProvDownloadDict = 0;
    public    ConnectionStatsHandler                            _connStatsHandler; 

    public ConnectionImpl(ComponentName name, PrincipalIdentity principalIdentity, MainLoop mainLoop)
    {
        _useMainLoop = false;
        _mainLoop = mainLoop;
        _componentName = name;
        _principalIdentity = principalIdentity;
    }

    public MainLoop mainLoop()
    {
        return _mainLoop;
    }
    
    /**
     * Called when the dispatch thread starts, so startupHook runs on that thread.
     */
    public void processEventQueueDispatchThreadStarted(String dispatchableName)
    {
	    startupHook();
    }

    /**
     * startupHook is invoked when the EventQueueDispatchThread
     * has been instantiated and commenced execution. This ensures that when a derived
     * class uses a timer, the timer is set up on the correct event queue.
     */
    public void startupHook() {}

    public boolean supports(PrincipalIdentity principalIdentity)
    {
    	return true;
    }
    
    /**
     * getIsConnected.
     */
    public boolean getIsConnected()
    {
        return isConnected();
    }

    /**
     * isConnected indicates the session's connected state.
     */
    public boolean isConnected()
    {
        if (_connectionStatus == null)
        return false;
        return _connectionStatus.getState() == ConnectionStatus.UP;
    }
    
    /**
     * getName.
     */
    public String getName()
    {
        return _componentName.name();
    }
    
    public String getLocation()
    {
        return _connectionLocation;
    }
    
    public void setLocation(String location)
    {
        _connectionLocation = location;
    }
    
    /**
     * getConnectionStatus.
     */
    public ConnectionStatus getConnectionStatus()
    {
        return _connectionStatus;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus)
    {
        _connectionStatus = connectionStatus;
    }
    
    /**
     * getStatus.
     */
    public String getStatus()
    {
        return _connectionStatus.toString();
    }

    public ConnectionCapabilities connectionCapabilities()
    {
        return _connectionCapabilities;
    }

    public EventQueueGroup getEventQueueGroup()
    {
        return _eventQueueGroup;
    }

    /**
     * getAcquiredCount.
     */
    public int getAcquiredCount()
    {
        return _acquiredCount;
    }

    /**
     * getTraceItemMessages.
     * @return boolean - traceItemMessages setting.
     */
    public boolean getTraceItemMessages()
    {
        return _traceItemMessages;
    }

    /**
     * setTraceItemMessages.
     * @param traceItemMessages - traceItemMessages setting.
     */
    public void setTraceItemMessages(boolean traceItemMessages)
    {
        _traceItemMessages = traceItemMessages;
    }

    
    /* 
     * On receiving a connection status notification, set _connectionStatus and send out ConnectionStatus
     * events to all ConnectionClients.
     */
    
    
    public synchronized void processConnectionStatusBase(ConnectionStatus connectionStatus)
    {
        processConnectionStatusBase(connectionStatus, false);
    }
    
    public synchronized void processConnectionStatusBase(ConnectionStatus connectionStatus, boolean ignoreToggles) 
    {
        // Duplicate UP suppression applies only when ignoreToggles is false and an UP has already
        // been processed since the last DOWN, which is when _needConnectionUp is false. A second
        // UP then returns before any client is notified. Callers that must re-announce UP pass
        // ignoreToggles as true.
        if (!ignoreToggles &&
            !_needConnectionUp) // prevent duplicate ConnectionStatusUp
            if (_connectionStatus.getState() == ConnectionStatus.UP && connectionStatus.getState() == ConnectionStatus.UP)
                return; // ignore second ConnectionStatusUp events
        
        // If INTERMITTENT_PROBLEMS we don't want to change the ConnectionStatus
        // to this dummy ConnectionStatus. However, we still want to notify the 
        // clients, so we do not return here.
        if (connectionStatus.getStatusCode() != ConnectionStatus.INTERMITTENT_PROBLEMS)
            _connectionStatus = connectionStatus;

        ConnectionStatusMsg connectionStatusMsg = null;
        ConnectionStatusOpenReqMsg reqMsg = null;

        // Each registered client gets its own message, built from the open request it registered
        // with. The open and close handlers hold the same object lock as this method, so no client
        // is added or removed during this loop.
        for (Iterator iter = _connectionClients.values().iterator(); iter.hasNext();)
        {
            reqMsg = (ConnectionStatusOpenReqMsg) iter.next();
            connectionStatusMsg = new ConnectionStatusMsg(reqMsg, this, connectionStatus);
            
            Logger.log(_loggerInstance, ConnectionKeys.SENDING_MESSAGE, connectionStatusMsg);

            connectionStatusMsg.dispatch();
        }
        
        if (connectionStatus.getStatusCode() == ConnectionStatus.INTERMITTENT_PROBLEMS)
            return; // we don't notify up the stack
                                         // (or fanout to services, service clients) on these state changes
        
        if (_connectionStatus.getState() == ConnectionStatus.DOWN )
        {
            if (hasServices()) // Only fan out connection down to services if services exist.
            {
                fanoutConnectionDownToServices(_connectionStatus.getStatusText());
                
                // Handlers are created after asyncConnect in init, so a status can arrive while
                // _subHandler is still null.
                if (_subHandler != null) _subHandler.fanoutItemClosedRecover(_connectionStatus.getStatusText());
            }
            
            // A CLOSED down leaves _needConnectionUp as it was. Any other DOWN sets it, so the
            // next UP runs processStaticServices again and is not treated as a duplicate.
            if (_connectionStatus.getStatusCode() != ConnectionStatus.CLOSED)
                 _needConnectionUp = true;            
        }
        else if (_needConnectionUp)
        {
           // The flag is cleared before processStaticServices, so UPs that arrive while or after
           // static services are processed count as duplicates.
           _needConnectionUp = false;
           processStaticServices();
        }
    }
    
    
    /**
     * On receiving a denied connection status, set _connectionStatus and, if the
     * connection is down, fan out the connection down to the services.
     */
    public synchronized void processConnectionDeniedStatus(ConnectionStatus connectionStatus) 
    {
        // Unlike processConnectionStatusBase, this path stores the status without the duplicate or
        // INTERMITTENT_PROBLEMS checks and sends no ConnectionStatusMsg to registered clients.
        _connectionStatus = connectionStatus; 
        
        if (_connectionStatus.getState() == ConnectionStatus.DOWN )
        {
            if (!hasServices()) // no services to notify
            {
                // On a denied DOWN, _needConnectionUp always ends up false, with or without
                // services. A later UP through processConnectionStatusBase therefore skips
                // processStaticServices.
                _needConnectionUp = false;
                return;
            }
            
            fanoutConnectionDownToServices(_connectionStatus.getStatusText());
            if (_subHandler != null) _subHandler.fanoutItemClosedRecover(_connectionStatus.getStatusText());
            _needConnectionUp = false;
        }
        else if (_needConnectionUp)
        {
           _needConnectionUp = false;
           processStaticServices();
        }
    }

    /**
     * Runs on the first UP after start or after a non-CLOSED down. The base version does nothing.
     */
    public void processStaticServices()
    {
        // subclass should implement
    }
    
    /**
     * loggerInstance.
     */
    public Logger.LoggerInstance loggerInstance()
    {
        return _loggerInstance;
    }

    /**
     * dispatch.
     */
    public void dispatch(ResponseMessage responseMessage)
    {       
        if (_traceItemMessages)
            Logger.log(_loggerInstance, ConnectionKeys.SENDING_MESSAGE, responseMessage);

        responseMessage.dispatch();
    }
    
    /**
     * release a reference to the session.
     * When the last reference is released, the session cleans itself up.
     */
    public void release()
    {
        SyncClient syncClient = new SyncClient();
        // The response is awaited only when ConnectionManager.release returns 0. The temporary
        // queue is cleaned up in every case.
        int retval = ConnectionManager.release(this, syncClient.createQueue(this.getName()), syncClient, null);
        // Tracing during the wait follows the traceItemMessages setting.
        if (retval == 0) // check if sucessfull
            syncClient.dispatchUntilResponse(_traceItemMessages ? _loggerInstance : null); // null, no tracing on shutdown
        syncClient.cleanupQueue();
    }
    
    public RequestQueue requestQueue()
    {
        return _requestQueue;
    }

    /**
     * cleanup.
     */
    public void cleanup()
    {
        // Unregister the MBean.
        MBeanLoader.getBeanMonitor().unregisterMBean(getMBeanObjectName((EventQueueGroupImpl)_eventQueueGroup));
        
        if ( _subHandler != null)  _subHandler.cleanup();
        cleanupImpl();
        cleanupUsers();
        // Deactivation applies only to a queue and group this connection created itself. A shared
        // session group is left running.
        if ( _requestQueue instanceof RequestEventQueueImpl )
        {
            ((RequestEventQueueImpl)_requestQueue).deactivate();
        	_eventQueueGroup.deactivate();
        }
        if (_connectionEstablishmentThread != null) 
        {
            Logger.log (_loggerInstance, ConnectionKeys.CLEANUP_CONNECTION_ESTABLISHMENT_THREAD);
            // Stopped before the dispatch thread, so a connect attempt in progress does not report
            // status into a destroyed group.
            _connectionEstablishmentThread.cleanup(5000);
            _connectionEstablishmentThread = null;
        }
        if ( _dispatchThread != null )
        {
            Logger.log (_loggerInstance, ConnectionKeys.CLEANUP_CONNECTION_REQUEST_QUEUE_DISPATCH_THREAD);
            // The group is destroyed before its dispatch thread is cleaned up.
            _eventQueueGroup.destroy();
            _dispatchThread.cleanup(0);
            _dispatchThread = null;            
        }
        if(_contHandler != null)_contHandler.cleanup();
        if(_connStatsHandler != null)_connStatsHandler.cleanup();
        // After cleanup, isConnected returns false because of its null check.
        _connectionStatus = null;
        if(_connectionSvcMap != null){
        	_connectionSvcMap.clear();
        	_connectionSvcMap = null;
        }
        if(_networkSvcMap != null){
        	_networkSvcMap.clear();
        	_networkSvcMap = null;
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////
    // The following section is common code to all derived ConnectionImpl implementations
    ////////////////////////////////////////////////////////////////////////////////////////
    
    /*
     * Processes ConnectionStatusOpenReqMsg.
     * The user is notified of the current ConnectionStatus.
     */
    protected synchronized void processConnectionStatusOpenReqMsg(ConnectionStatusOpenReqMsg connectionStatusOpenReqMsg)
    {
        // Add requesting client to list of ConnectionClients in order to notify them of ConnectionStatus changes.
        _connectionClients.put(connectionStatusOpenReqMsg.client(), connectionStatusOpenReqMsg);

        // The new client gets the current status at once. Before the first connect attempt this is
        // the initial DOWN "uninitialized" status.
        ConnectionStatusMsg connectionStatusMsg = new ConnectionStatusMsg(connectionStatusOpenReqMsg, this, _connectionStatus);

        Logger.log(_loggerInstance, ConnectionKeys.SENDING_MESSAGE, connectionStatusMsg);

        connectionStatusMsg.dispatch();
        // Service status follows the connection status for the newly registered client only.
        fanoutServiceStatus(connectionStatusOpenReqMsg);
    }

    /*
     * Processes ConnectionStatusCloseReqMsg. Removes this client from the ConnectionClients map,
     * in order to no longer notifiy the user of ConnectionStatus changes.
     */
    protected synchronized void processConnectionStatusCloseReqMsg(ConnectionStatusCloseReqMsg connectionStatusCloseReqMsg)
    {
        // Remove client from list of ConnectionClients (in order to no longer notifiy this client of ConnectionStatus changes).
        _connectionClients.remove(connectionStatusCloseReqMsg.client());
    }
    
    protected void sendShutdownRespMsg(ShutdownReqMsg shutdownReqMsg)
    {
        ShutdownCompleteRespMsg shutdownCompleteRespMsg = new ShutdownCompleteRespMsg(shutdownReqMsg);
        dispatch(shutdownCompleteRespMsg);
    }

    protected boolean isServiceListDefined()
    {
        return !_connectionSvcMap.isEmpty();
    }

    public String getNetworkServiceName(String serviceName)
    {
        String feedName = _connectionSvcMap.get(serviceName);
        // Names without a mapping pass through unchanged in both directions, so an empty service
        // list means identity mapping.
        return feedName == null ? serviceName : feedName;
    }

    public String getConnectionServiceName(String feedName)
    {
        String serviceName = _networkSvcMap.get(feedName);
        return serviceName == null ? feedName : serviceName;
    }

    protected void addConnectionSvcName(String serviceName)
    {
        // A service without a configured feed name maps to itself. Both maps are filled together.
        // If two services share a feed name, the reverse map keeps the last one added.
        String feedName = ServiceInfo.getFeedNameForService(serviceName);
        if (feedName == null)
            feedName = serviceName;
        _connectionSvcMap.put(serviceName, feedName);
        _networkSvcMap.put(feedName, serviceName);
    }

    protected final void readConfiguration() throws NoSuchFieldException
    {
        _connectRetryInterval = ContextImpl.configDb().variable(
                _componentName, ComponentPath.CONNECTIONS, ConnectionConfigKeys.connectRetryInterval);
        _initialWatchlistSize = ContextImpl.configDb().variable(
                _componentName, ComponentPath.CONNECTIONS, ConnectionConfigKeys.initialWatchlistSize);
        // Subclass configuration is read after the base retry and watchlist values and before the
        // trace settings. Any of them may throw NoSuchFieldException.
        readConfigurationImpl();
        _mainLoopTrace = ContextImpl.configDb().variable(
                _componentName, ComponentPath.CONNECTIONS, ConnectionConfigKeys.mainLoopTrace);
        _traceItemMessages = ContextImpl.configDb().variable(
                _componentName, ComponentPath.CONNECTIONS, ConnectionConfigKeys.traceItemMessages);
        String serviceList = ContextImpl.configDb().variable(
                _componentName, ComponentPath.CONNECTIONS, ConnectionConfigKeys.serviceList);
        if (serviceList != null)
        {
            // comma separated list of service names
            if (serviceList.indexOf(',') != -1)
            {
                StringTokenizer tokenizer = new StringTokenizer(serviceList, ",");
                while (tokenizer.hasMoreTokens())
                    addConnectionSvcName(tokenizer.nextToken().trim());
            }
            else
                addConnectionSvcName(serviceList.trim());
        }
        // Standby lists are initialized once per process and only when the system configuration
        // defines them. The first connection to get here performs it.
        if (ContextImpl.configDb().childrenNames(ComponentName.CN_SYSTEM, ComponentPath.STANDBYLISTS) != null
                && !StandbyLists.isInitialized())
        {
            new StandbyLists().init(_componentName);
        }
    }

    public synchronized void init(EventQueueGroup eventQueueGroup) throws InstantiationException
    {
        try
        {
            readConfiguration();
        }
        catch (NoSuchFieldException e)
        {
            // A missing configuration variable, whether read here or by the subclass, is reported
            // as an InstantiationException that names it.
            throw new InstantiationException(e.getMessage() + " configuration parameter not defined ");
        }
        // Capabilities must exist before initEventQueue. They decide whether the session's group
        // is shared, and createDispatchThread reads them.
        _connectionCapabilities = initCapabilities();
        if (_connectionCapabilities.hasMergeWithSessionCapability())
            initEventQueue(eventQueueGroup);
        else
            initEventQueue(null);
        if (_connectionCapabilities.hasLocalEntitlementsCapability())
            initializeEntitlements();
        // Order: queue and dispatch thread first, then entitlements, then subclass setup and the
        // connect request. Handlers come last, so early status processing must tolerate null
        // handlers.
        initImpl();
        asyncConnect();
        initHandlers();
    }

    public synchronized void setFailover(boolean supportFailover)
    {
        _supportFailover = supportFailover;
    }

    protected void initEventQueue(EventQueueGroup eventQueueGroup)
    {
        if (eventQueueGroup == null)
        {
            _requestQueue = new RequestEventQueueImpl(_componentName.name() + " connection requestQ", this);
            _eventQueueGroup = EventQueueGroup.create(_componentName.name() + " Connection EventQueueGroup");
            ((EventQueueGroupImpl)_eventQueueGroup)._apiEventQueueGroup = true;
            _eventQueueGroup.addEventQueue((RequestEventQueueImpl)_requestQueue, EventQueueGroup.NORMAL);
            createDispatchThread();
        }
        else
        {
            // share the session's event queue group
            _eventQueueGroup = eventQueueGroup;
            // When the session's group is shared, this connection owns no dispatch thread and no
            // RequestEventQueueImpl. cleanup then neither deactivates nor destroys the shared
            // group.
            _dispatchThread = null;
            _requestQueue = new RequestProcessor(this);
            // No dispatch thread of this connection starts in the shared case, so the startup hook
            // is called directly here.
            startupHook();
        }
        // The registered name comes from the group's dispatchable name and hash code. cleanup
        // unregisters under the same name, so the group must not be swapped between init and
        // cleanup.
        MBeanLoader.getBeanMonitor().registerMBean(_eventQueueGroup, getMBeanObjectName((EventQueueGroupImpl)_eventQueueGroup));
    }

    private String getMBeanObjectName(EventQueueGroupImpl eventQueueGroupImpl)
    {
        // Example: a dispatchable name "conn" and hash code 77 give subname="conn-77".
        return getMBeanObjectName() + ",subtype=EventQueueGroup,subname=\"" + eventQueueGroupImpl.getDispatchableName() + "-"
                + eventQueueGroupImpl.hashCode() + "\"";
    }

    protected void initHandlers()
    {
        if (_connectionCapabilities.hasMarketDataSubStreamCapability()
                || _connectionCapabilities.hasMarketDataSubSnapshotCapability()
                || _connectionCapabilities.hasOMMConsConnCapability()
                || _connectionCapabilities.hasGenericSubCapability())
        {
            _subHandler = createSubHandler();
        }
        if (_connectionCapabilities.hasMarketDataUnmanagedPubCapability()
                || _connectionCapabilities.hasMarketDataManagedPubCapability()
                || _connectionCapabilities.hasOMMManagedProvConnCapability()
                || _connectionCapabilities.has(32L)) // generic publication, as GenericPublisherEventSourceHandler routes it
        {
            _pubHandler = createPubHandler();
        }
        if (_connectionCapabilities.hasMarketDataContributorCapability()
                || _connectionCapabilities.hasOMMConsConnCapability()
                || _connectionCapabilities.hasMarketDataUnmanagedPubContributeCapability())
        {
            _contHandler = createContHandler();
        }
        if (_connectionCapabilities.hasDataDictSASS3Capability()
                || _connectionCapabilities.hasDataDictOMMConnCapability()
                || _connectionCapabilities.hasDataDictMarketFeedCapability())
        {
            _dictHandler = createDictHandler();
        }
    }

    protected void createDispatchThread()
    {
        // _useMainLoop is false after construction, so the main-loop branch runs only when a
        // subclass sets it first. If it is true and a MainLoop was passed to the constructor, no
        // dispatch thread is created here.
        if (_connectionCapabilities.hasNonPollingCapability())
        {
            if (!_useMainLoop)
            {
                _dispatchThread = new EventQueueDispatchThread(_eventQueueGroup);
            }
            else if (_mainLoop == null)
            {
                _mainLoop = MainLoop.create("Channel");
                _mainLoop.setLayer("connection");
                java.util.logging.Logger logger = java.util.logging.Logger.getLogger(_loggerInstance.toString());
                _mainLoop.setLogger(logger);
                _mainLoop.setTrace(_mainLoopTrace);
                int threadPriority = ContextImpl.configDb().variable(
                        _componentName, ComponentPath.CONNECTIONS, ConnectionConfigKeys.threadPriority);
                // This connection is passed as the startup hook, so startupHook runs on the
                // main-loop thread once it starts.
                _dispatchThread = new EventQueueMLThread(_eventQueueGroup, _mainLoop, this, threadPriority, "connection");
            }
        }
        else
        {
            // Without the non-polling capability, the group is serviced by a polling thread
            // instead.
            _dispatchThread = new EventQueuePollThread(_eventQueueGroup);
        }
    }
    
    public class ConnectionEstablishmentThread extends InterruptibleThread
    {
		public ConnectionEstablishmentThread()
		{
	        super(_componentName.name() + " connection");
		}
		
        public void runImpl() throws InterruptedException
        {
            // An already connected connection logs nothing and leaves _connectionPending
            // unchanged.
            if (isConnected()) return;

            boolean nonRetriableError = false;
            
            Logger.log(_loggerInstance, ConnectionKeys.CONNECTION_ESTABLISHMENT, getParameters());
            
            // Retries until connected, asked to die, or a non-retriable status arrives. Every
            // attempt's status goes through processConnectionStatusBase, so registered clients see
            // each failure.
            while (!isConnected() && !shouldDie() && !nonRetriableError)
            {
                ConnectionStatus connectionStatus = syncConnect();
                processConnectionStatusBase(connectionStatus);

                // stop retrying on ACCESS_DENIED or when the connection is closed
                if ((connectionStatus.getStatusCode() == ConnectionStatus.ACCESS_DENIED) ||
					(connectionStatus.getState() == ConnectionStatus.DOWN && connectionStatus.getStatusCode() == ConnectionStatus.CLOSED)) 
                {
                    nonRetriableError = true;
                }
                
                if (!isConnected())
                {
                    Object[] args = { getParameters(), new Integer(_connectRetryInterval) };
                    Logger.log(_loggerInstance, ConnectionKeys.CONNECTION_FAILURE, args);
                    // No sleep after a non-retriable error, so the thread exits at once.
                    if ( !nonRetriableError)
                        Thread.sleep(_connectRetryInterval);
                }
            }

            if (isConnected())
            {
                Logger.log(_loggerInstance, ConnectionKeys.CONNECTION_SUCCESS, getParameters());
            }
            
            // Cleared on every exit path of the loop, whether or not the connection came up.
            _connectionPending = false;
        }
        
        public void cleanupImpl()
        {
            _connectionPending = false;
            // This clears the outer reference, so a later cleanup of the connection finds no
            // thread to stop.
            _connectionEstablishmentThread = null;
        }
    }

    public String getType()
    {
        return getConnectionType().toString();
    }

    public int getConnectionId()
    {
        // The id is the object's hash code, as used in the MBean names above.
        return hashCode();
    }

    public int getInitialWatchlistSize()
    {
        return _initialWatchlistSize;
    }

    public String getMBeanObjectName()
    {
        // The component name and hash code are joined without a separator. A component "c1" with
        // hash code 42 gives name="c142".
        return "com.selnono.rfa:type=Connection,name=" + '"' + _componentName.toString() + hashCode() + '"';
    }

    public void setHandlle(Handle handle)
    {
        _handle = handle;
    }

    public Handle getHandle()
    {
        return _handle;
    }

    public int getMultipleVersionAllowed()
    {
    	return _allowMultipleVersion;
    }

    public void setMultipleVersionAllowed(int allowMultipleVersion)
    {
    	_allowMultipleVersion = allowMultipleVersion;
    	// Validation is switched on only when the value equals NO. No other value switches it off.
    	// Only setMultipleVersionValidation can clear it.
    	final int NO = MultipleConnectionFlag.valueOf("NO").getConnectStatus();
    	if ( _allowMultipleVersion == NO)
    		_validateMultipleVersion = true;
    }

    public boolean isMultipleVersionValidation()
    {
    	return _validateMultipleVersion;
    }

    public void setMultipleVersionValidation(boolean val)
    {
    	_validateMultipleVersion = val;
    }

    public void setConnectionDenied(boolean val)
    {
    	_deniedConnection = val;
    }

    public boolean isConnectionDenied()
    {
    	return _deniedConnection;
    }

	public OMMMsgReEncoder getReEncoder()
	{
		return _reEncoder;
	}
	
	/** Retrieve the Service ID for the message. */
	public int determineServiceId(OMMMsg message)
	{
	    return 0;		
	}

	public void setConnectionTracker(int maxRetryCount, int serverCount)
	{
	    _theConnectionTracking = new Connection_Tracker(maxRetryCount, serverCount);
	}

	public Connection_Tracker getConnectionTracker()
	{
	    return _theConnectionTracking;
	}

	public int getMaxRetryCount()
	{
	    return _maxRetryCount;
	}
	
    /** Subclass must maintain a collection of Services.
     * @param serviceName Name of the Service
     * @return ServiceInfo instance or null if the service was not created.
     */
	public abstract ServiceInfo getService(String serviceName);
	
	/* Protected abstract methods.
     * These methods are implemented by the derived classes of ConnectionImpl.
     */
    
    /** 
     * Indicates whether the Connection has any associated Services.
     * If this is true, connection down is fanned out to the Services.
     */
    protected abstract boolean hasServices();
    
    /** 
     *  Notifies all currently open  Services about the connection going down
     */
    protected abstract void fanoutConnectionDownToServices(String text);
	 
    
    /** 
     *  Notifies newly opened ConnectionClientStatus of Service status
     */ 
    
    protected abstract void fanoutServiceStatus(ConnectionStatusOpenReqMsg statusOpenReqMsg);
    
    /** Value pairs describing a connection. Once the connection is established the parameter will change,
     * This method can be used before connected (prior, setting up the connection) to print out of
     * parameters.
     */ 
    public abstract String getParameters();
    
    /** Performs a synchronous connect function. The return values are
     * Connection status values, DOWN or UP.
     *  
     */
    protected abstract ConnectionStatus syncConnect();

    /** This function reads retrieves the relevant connection properties. 
     * The implementing class throws NoSuchFieldException
     * when a property cannot be found in the ConfigurationDatabase.
     */
    protected abstract void readConfigurationImpl() throws NoSuchFieldException;

    /** Initializes connection capabilities.
     */
    protected abstract ConnectionCapabilities initCapabilities();
    
    /** Immplementation specific initialization of the connection.
     */
    protected abstract void initImpl() throws InstantiationException;
    
    /** Implementation specific destructor. 
     */
    protected abstract void cleanupImpl();

    /** Factory method used to create a sub handler for this connection.
     */
    protected abstract SubHandler createSubHandler();    
    
    /** Factory method used to create a pub handler for this connection.
     * The pub handler manages the implementation of the pub messages.
     */
    protected abstract PubHandler createPubHandler();

    /** Factory method used to create a cont handler for this connection.
     * The cont handler manages the implementation of the contribution messages.
     */
    protected abstract ContHandler createContHandler();

    /** Factory method used to create a dict handler for this connection.
     * The dict handler manages the implementation of dictrequest messages.
     */
    protected abstract DictHandler createDictHandler();
    
    /** Clean up connection users. 
     */
    public abstract void cleanupUsers();

    /** Implementation of an asynchronous connection request. In case of
     * a synchronous connect request this method performs no operation.
     */
    protected abstract void asyncConnect();
    
    /** Initializes the entitlements. 
     */
    protected abstract void initializeEntitlements();

    /** Returns whether publisher can be entitled to a subject. Implementations 
     * can return a constant value.
     * @return The boolean value of isPubSubjectEntitled. 
     */
    public abstract boolean isPubSubjectEntitled();

    /** Returns whether an item is entitled to subscribe to a subject. Implementations 
     * can return a constant value.
     * @return The boolean value of isEntitled. 
     */
    public abstract boolean isEntitled();    
    
    public abstract ConnectionEvent.ConnectionType getConnectionType();

    /** Returns an authorization queue used to determine if decoupled subscriptions
     * to content is entitled.
     */
    public abstract EventQueue getAuthQueue();
    
    /** Returns whether news publishers can be entitled to news content.
     * Implementations can return a constant value.
     * @return The boolean value of isContentEntitled.
     */
    public abstract boolean isContentEntitled();
    /**
     * Determines whether all failed subscription requests should be logged.
     */
    public abstract boolean logAllFailures();

    /**
     * Determines whether failed subscription requests for news headlines
     * should be logged.
     */
    public boolean logNewsHeadlineFailures()
    {
        // Base connections never log news headline failures.
        return false;
    }
    
    
    public abstract void entitlePubMessage(
            PublishHandler userHandler,
            PubRequestMessage pubRequestMsg, 
            PubItem item,
            boolean isUpdating);

    /** Indicates if user is entitled to receive incoming messages. 
     * Implementations return true.
     * @return The boolean value of isSubEntitled.
     */
    public abstract boolean isSubEntitled ();

	/** Indicates if user is entitled for subject.
	 * Implementations return true.
	 * @return The boolean value of isSubSubjectEntitled.
	 */
	public abstract boolean isSubSubjectEntitled ();
	
	public abstract boolean isNewsCbeEnabled();
	
    public byte getRwfMajorVersion()
    {
		return RfaConstants.DEFAULT_MAJOR_VERSION;
	}

	public byte getRwfMinorVersion()
    {
		return RfaConstants.DEFAULT_MINOR_VERSION;
	}

	public PrincipalIdentity getPrincipalIdentity()
	{
		return _principalIdentity;
	}
	
	public int getSupportPauseResume()
	{
		return _supportPauseResume;
	}
	
	public int getSupportOptimizedPauseResume()
	{
		return _supportOptimizedPauseResume;
	}
	
	public void setSupportPauseResume(int support)
	{
		_supportPauseResume = support;
	}
	
	public void setSupportOptimizedPauseResume(int support)
	{
		_supportOptimizedPauseResume = support;
	}
	
	public boolean isViewSupported()
	{
	   return _supportViewRequests;
	}
	
	public void setSupportViewRequests(boolean support)
	{
	   _supportViewRequests = support;
	}
	
	public boolean isBatchRequestSupported() 
	{
        return _supportBatchRequest;
    }

    public void setBatchRequestSupported(boolean supportBatchRequest) 
    {
        this._supportBatchRequest = supportBatchRequest;
    }

    public boolean isBatchReissueSupported() {
        return _supportBatchReissue;
    }

    public void setBatchReissueSupported(boolean supportBatchReissue) {
        this._supportBatchReissue = supportBatchReissue;
    }

    public boolean isBatchCloseSupported() 
    {
        return _supportBatchClose;
    }

    public void setBatchCloseSupported(boolean supportBatchClose) 
    {
        this._supportBatchClose = supportBatchClose;
    }
    
    /**
     * Clears the number of redirections. Does nothing here.
     */
	public void clearNumRedirections() {}
	
	public void setSupportAdvancedSymList(int support)
	{
	   _supportAdvancedSymList = support;
	}
	
	public int getSupportAdvancedSymList()
	{
	   return _supportAdvancedSymList;
	}
    
	public void setSupportProvDownloadDict(int support)
	{
	   _supportProvDownloadDict = support;
	}
	
	public int getSupportProvDownloadDict()
	{
	   return _supportProvDownloadDict;
	}
	
	/**
	 * 0 is the base value. Subclasses may return their own timeout.
	 */
	public int getDictionaryRequestTimeout()
	{
	    return 0;
	}

    public boolean useDeprecatedRequestMsgs()
    {
        return _useDeprecatedRequestMsgs;
    }
    
    public void setNeedRetrieveConnStats(boolean needRetrieve)
    {
        //do nothing
    }
    
    /**
     * Base connections ignore transport byte counts.
     */
    public void processTransportBytesRead(long value)
    {
        // do nothing
    }
    
    public void processTransportBytesWritten(long value)
	 {
	     // do nothing
	 }
}
