/*
 * Implements a session that reads its settings from the configuration database, builds a response
 * queue and a request queue inside one event queue group, and dispatches that group on a main-loop
 * thread. When that thread starts, the startup hook asks the connection handler to create
 * connections. Event sources, timers and per-identity connection handlers are then attached to
 * this session's queue group and main loop. Release goes through SessionManager and waits on a
 * private queue. A shutdown request read from the request queue makes processRequestMessage run
 * cleanup and then send a shutdown-complete response.
 */
package com.selnono.rfa.internal.session;

import com.selnono.common.RwfDataConstants;
import com.selnono.mainloop.MainLoop;
import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.EventQueueGroup;
import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.InterestSpec;
import com.selnono.rfa.common.PrincipalIdentity;
import com.selnono.rfa.common.StandardPrincipalIdentity;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.common.ContextPackage;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.EventQueueDispatchThread;
import com.selnono.rfa.internal.common.EventQueueGroupImpl;
import com.selnono.rfa.internal.common.EventQueueImpl;
import com.selnono.rfa.internal.common.EventQueueInt;
import com.selnono.rfa.internal.common.EventQueueMLThread;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.MultipleConnectionFlag;
import com.selnono.rfa.internal.common.RateEventQueue;
import com.selnono.rfa.internal.common.RequestEventQueueImpl;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.RequestQueue;
import com.selnono.rfa.internal.common.RequestQueueClient;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.common.RfaConstants;
import com.selnono.rfa.internal.common.SyncClient;
import com.selnono.rfa.internal.common.ThreadCleanup;
import com.selnono.rfa.internal.common.bean.MBeanLoader;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.connection.ConnectionManager;
import com.selnono.rfa.internal.connection.ServiceInfo;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.logging.LoggerInstances;
import com.selnono.rfa.internal.session.msg.ShutdownCompleteRespMsg;
import com.selnono.rfa.internal.session.msg.ShutdownReqMsg;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
import com.selnono.rfa.res.SessionKeys;
import com.selnono.rfa.session.Session;
import com.selnono.rfa.session.TimerIntSpec;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * SessionImpl class implements a Session. This class instantiates the
 * handlers it needs, such as the ConnectionHandler for its connections.
 */
public class SessionImpl 
	extends Session
	implements Client,
			EventQueueDispatchThread.StartupHook,
			RequestQueueClient,
			SessionImplMBean
{

	/** ContextPackage contains 
	 * <UL> 
	 * <LI> pool used to de-allocate pre-allocated RFA objects
	 * <LI> static config objects - that are re-initialized per init-cleanup cycle
	 * </UL>
	 */
	static ContextPackage SessionPkg;
	/**
	 * Static initialization block.
	 */
	static
	{
		// The package is built and registered only when ContextImpl knows no package named "RFA",
		// so SessionPkg stays null if another class registered that name first.
		if (!ContextImpl.hasPackage("RFA"))
		{
			// The version string is taken from the jar that holds the public Session class.
			String version = ContextImpl.getJarVersion("com.selnono.rfa.session.Session");
			SessionPkg =
				new ContextPackage("RFA", version)
				{
					// Re-initialize method called for the case of SessionPkg being re-asserted.
					public void reinitialize()
					{
						// Runs when the package is asserted again for a new init cycle, rebuilding
						// the static group configuration and service info that cleanup cleared.
						StaticCfgSvcGroup.init();
						ServiceInfo.init();
					}
					public void cleanup()
					{
						// Releases the pooled subscription data and clears the static group
						// configuration and feed names, so the next cycle starts empty.
						OMMSubReqMsg.destroyOmmSubReqMsgDataPool();
						StaticCfgSvcGroup.clear();
						ServiceInfo.clearFeedNames();
					}
				};
			// Register SessionPkg with the ContextImpl. The ContextImpl
			// is responsible for re-initialize or cleanup of the 
			// module specific resources.
			ContextImpl.registerPackage(SessionPkg);
		}
	}

	/**
	 * Whether the version settings have already been read from configuration.
	 */
	static boolean versionInfoRead = false;
	
    /**
     * Source of group service ids: set to Integer.MAX_VALUE in the constructor and decremented
     * once per getGroupServiceID call.
     */
    private int _SessionServiceIDs;

	/**
	 * Set of timers (TimerHandleImpl) registered for this session.
	 */
	protected Set<TimerHandleImpl> _timers;

	/**
	 * Shared static group configuration; isGroup falls back to it when this session lists no
	 * groups, and groupContainsService always asks it.
	 */
	protected CfgSvcGroup _cfgSvcGroup;
	/** Application created component full name */
	protected ComponentName _componentName;

	/**
	 * ResponseQueue of this session, dispatched through the session's
	 * EventQueueGroup.
	 */
	protected EventQueue _responseQueue;

	/**
	 * Passes this session as the RequestQueueClient, so its messages reach processRequestMessage
	 * on the dispatch thread.
	 */
	private final RequestEventQueueImpl _requestQueue;
	
	/**
	 * Holds the response queue at NORMAL, the request queue at LOW, and each event source
	 * handler's request queue at NORMAL.
	 */
	protected EventQueueGroup _eventQueueGroup;

	/**
	 * EventSources created by this session.
	 */
	protected LinkedList<EventSourceImpl> _eventSourceList = new LinkedList<EventSourceImpl>();

   /** Thread dispatching this session's EventQueueGroup */
	protected ThreadCleanup _dispatchThread;

	/** Principal identity */
	protected PrincipalIdentity _principalIdentity;

	/**
	 * Logging variables.
	 */
	protected Logger.LoggerInstance 	_loggerInstance; /** used to generate unique Session directed logs */
	/**
	 * Read from configuration and changeable at runtime through setTraceItemMessages; it gates
	 * logging of received and sent messages and the logger passed to the release wait.
	 */
	protected boolean 				_traceItemMessages;
	/**
	 * Zero selects a plain EventQueue for responses; any other value selects a RateEventQueue
	 * built with this rate.
	 */
	protected int					_traceMessageRate;
	
	protected int 	_acquiredCount;

	/** Session configuration read variables. */
	protected int 		_initialWatchlistSize;
	protected boolean 	_staleDiscovery;
	protected boolean	_fanoutGroupStatus;
	protected int 		_recoveryRetryInterval;
	protected int 		_recoveryRetryLimit;
	protected boolean 	_renameRecall;
	/**
	 * When true, responseQueueForConnection hands the session response queue to every connection.
	 */
	protected boolean 	_shareConnections;

	/** All session group names specified in configuration file. */
	protected HashSet<String> 	_serviceGroupSet;
	/**
	 * Holds the connect status of MultipleConnectionFlag.NO or YES, chosen in readConfiguration.
	 */
	protected int _allowMultipleVersion; //allowed multiple incoming connection from same version to same session
	
	// MainLoop pieces
	protected MainLoop   _mainLoop;
	protected boolean    _useMainLoop = false;
	/**
	 * Trace level read from configuration in the constructor and passed to the main loop's
	 * setTrace.
	 */
	protected int        _mainLoopTrace = 0;
		
	/** Connection handler for this session */
	private final ConnectionHandler _connectionHandler;

	/** Connection handlers of this session per principal identity */
	private final Map<PrincipalIdentity, ConnectionHandler> _connectionHandlers;
	
	/**
	 * The default true is always overwritten by the configured value in readConfiguration.
	 */
	public boolean 	_disableLoadBalancing  = true;
	
	/** First come negotiated connection ID */
	protected int _negotiatedConnectionId = -1; 
	
    /** 
     * First come negotiated connection major version number 
     */
    protected byte _negotiatedMajorVersion = -1;
    
    /** 
    * First come negotiated connection minor version number 
    */
    protected byte _negotiatedMinorVersion = -1;
    // Created on first use by getServiceHandler()
    private ServiceHandler _marketDataServiceHandler;
    
	/**
	 * Constructs a SessionImpl based on application defined config.db session 
	 * name and identity.
	 * 
	 * @param   name Application defined session name such as Newswatch.Session.1 
	 * @param   identity user defined identity
	 * @throws InstantiationException when connection malconfigured 
	 */
	protected SessionImpl(ComponentName name, PrincipalIdentity identity) 
		throws InstantiationException
	{
		// Must be set before readConfiguration, which reads every group name from it to filter the
		// session's group list.
		_cfgSvcGroup = StaticCfgSvcGroup.getInstance();

		// Check that the connections of this session have the same entitlement config.
		try { 
			// A failed validation and an IllegalArgumentException from it both surface as
			// InstantiationException, so callers handle a single exception type.
			if (! ConnectionHandler.validateConfiguration(name)) {
				throw new InstantiationException(
					SessionKeys.CONNECTION_NOT_SAME_ENTITLED.format());
			}
		} catch( IllegalArgumentException iae) { 
			throw new InstantiationException(iae.getMessage());
		}

		// Every configuration lookup in readConfiguration is keyed by this name, so it has to be
		// assigned first.
		_componentName = name;
		_principalIdentity = identity;
		_loggerInstance = Logger.LoggerInstance.create(LoggerInstances.SESSION, _componentName.name());
		// Runs before the queues are built because _traceMessageRate, read here, decides the
		// response queue type.
		readConfiguration();
		
		// Only the handler is built here; its connections are created later by the dispatch
		// thread's startup hook.
		_connectionHandler = new ConnectionHandler(this);		
		_connectionHandlers = new HashMap<PrincipalIdentity, ConnectionHandler>();
		// Wrapped with Collections.synchronizedSet so single adds and removes lock the set;
		// unregisterTimers holds the same lock while it iterates.
		_timers = Collections.synchronizedSet(new HashSet<TimerHandleImpl>());

		String n = name.name() + " Session response queue";
		// For example, a rate of 0 gives a plain queue, while a rate of 100 gives a RateEventQueue
		// that logs with the QUEUE_RATE key.
		if (_traceMessageRate == 0) { 
			_responseQueue = EventQueue.create(n);
		} else { 
			_responseQueue = new RateEventQueue(n, _traceMessageRate, _loggerInstance, SessionKeys.QUEUE_RATE);
		}

		_eventQueueGroup = EventQueueGroup.create(name.name()+" Session EventQueueGroup");
		_eventQueueGroup.addEventQueue(_responseQueue, EventQueueGroup.NORMAL);
		// The cast to EventQueueGroupImpl is needed to set _apiEventQueueGroup, which the public
		// EventQueueGroup type does not expose.
		EventQueueGroupImpl eqImpl = (EventQueueGroupImpl) _eventQueueGroup;
		eqImpl._apiEventQueueGroup = true;

		// Added at LOW rather than NORMAL, so the request queue sits in a lower priority slot than
		// the response queue in the same group.
		_requestQueue = new RequestEventQueueImpl(name.name() + " request queue", this);
		_eventQueueGroup.addEventQueue(_requestQueue, EventQueueGroup.LOW);
		// The group's MBean name comes from getMBeanObjectName(eqImpl), which extends the
		// session's own MBean name.
		MBeanLoader.getBeanMonitor().registerMBean(
			_eventQueueGroup, getMBeanObjectName(eqImpl));

		// Unboxing the configured value means a missing entry fails here with a
		// NullPointerException.
		_mainLoopTrace = (Integer) ContextImpl.configDb().variable(_componentName,
		    ComponentPath.SESSIONS, SessionConfigKeys.mainLoopTrace);
		// The main loop is named "Channel" and tagged with layer "session", and it logs through a
		// java.util.logging logger named after this session's logger instance.
		_mainLoop = MainLoop.create("Channel");
		_mainLoop.setLayer("session");
		java.util.logging.Logger logger = java.util.logging.Logger.getLogger(_loggerInstance.toString());
		_mainLoop.setLogger(logger);
		_mainLoop.setTrace(_mainLoopTrace);

		int threadPriority = (Integer) ContextImpl.configDb().variable(_componentName, 
				ComponentPath.SESSIONS, SessionConfigKeys.threadPriority);
		// This session is passed as the StartupHook, so processEventQueueDispatchThreadStarted
		// runs once the thread has started.
		_dispatchThread = new EventQueueMLThread(_eventQueueGroup, _mainLoop, this, 
			threadPriority, "session");

		_negotiatedConnectionId = -1;
        // The first group id handed out is 2147483647, then 2147483646, and so on downward.
        _SessionServiceIDs = Integer.MAX_VALUE;
	}

	/**
	 * Produces the session name plus ,subtype=EventQueueGroup,subname="<name>-<hash>"; the hash
	 * code keeps groups that share a dispatchable name apart.
	 */
	String getMBeanObjectName(EventQueueGroupImpl eg) {
		StringBuilder tmp = new StringBuilder(getMBeanObjectName());
		tmp.append(",subtype=EventQueueGroup,subname=\"");
		tmp.append(eg.getDispatchableName());
		tmp.append('-');
		tmp.append(eg.hashCode());
		tmp.append('\"');
		return tmp.toString();
	}

	/**
	 * Both the connection and handler hash codes are appended, so one connection registered under
	 * two handlers gets two distinct names.
	 */
	public String getMBeanObjectName(ConnectionImpl connection, 
	    ConnectionHandler connectionHandler) 
	{
		StringBuilder tmp = new StringBuilder(getMBeanObjectName());
		tmp.append(",subtype=Connection,subname=\"");
		tmp.append(connection.getName());
		tmp.append('-');
		tmp.append(connection.hashCode());
		tmp.append('-');
		tmp.append(connectionHandler.hashCode());
		tmp.append('\"');
		return tmp.toString();
	}
	/**
	 * Releases this session through the SessionManager and waits for the
	 * release to complete before returning.
	 */
	public void release()
	{
		// A SyncClient queue receives the release completion; when SessionManager.release returns
		// 0 this call blocks dispatching until the response arrives, while other results skip the
		// wait; either way the queue is cleaned and the final session cleanup runs.
		SyncClient aC = new SyncClient();
		EventQueueImpl q = aC.createQueue(getName());

		if (SessionManager.release(this, q, aC, null) == 0) {
			aC.dispatchUntilResponse(_traceItemMessages ? _loggerInstance : null);
		}
		aC.cleanupQueue();
		SessionManager.finalSessionCleanup();

	} // end of release()

	/**
	 * @return Application defined Session name
	 */
	public ComponentName getComponentName() { return _componentName; }

	/**
	 * Returns this SessionImpl's EventQueueGroup.
	 */
	public EventQueueGroup			getEventQueueGroup()	{ return _eventQueueGroup; }

	/**
	 * @return Application defined Session name
	 */
	public String		getName()			{ return _componentName.name();	}

	/**
	 * Defaults the option to false and the identity to standardPrincipalIdentity(), which is null
	 * when this session's identity is not a StandardPrincipalIdentity.
	 */
	public EventSource createEventSource(int sourceType, String sourceName)
	{
		return createEventSource(sourceType, sourceName, false, standardPrincipalIdentity());
	}

	/**
	 * Same as the two-argument form, with the caller's option.
	 */
	public EventSource createEventSource(int sourceType, String sourceName, boolean option)
	{
		return createEventSource(sourceType, sourceName, option, standardPrincipalIdentity());
	}
	

	/**
	 * A null source from SessionManager is returned as is and the list is untouched; otherwise the
	 * handler's request queue joins the group at NORMAL so this session's dispatch thread serves
	 * it.
	 */
	public EventSource createEventSource(int sourceType, String sourceName, boolean option, StandardPrincipalIdentity pid) {
		EventSourceImpl source = SessionManager.createEventSource(sourceType, sourceName, option, pid, this);

		if (source == null)
			return null;

		EventSourceHandler eventSourceHandler = source.getEventSourceHandler();
		if (eventSourceHandler != null) {
			_eventQueueGroup.addEventQueue(source.getEventSourceHandler().getRequestQueue(), EventQueueGroup.NORMAL);
		}

		_eventSourceList.add(source);

		return source;
	}

	/**
	 * Session implements the EventQueueDispatchThread.StartupHook interface
	 * so that the connections of this session are created once the
	 * dispatch thread has started.
	 */
	public void processEventQueueDispatchThreadStarted(String dispatchThreadName)
	{
		// Logs the start and then creates the connections from the dispatch thread itself.
		Logger.log(_loggerInstance,SessionKeys.INIT_DISPATCH_THREAD_STARTED,dispatchThreadName);
		_connectionHandler.createConnections();
	}
	
	public EventQueue responseQueue()     { return _responseQueue; }
	
	/**
	 * Returns the shared response queue when connections are shared or the connection lacks the
	 * merge-with-session capability; for example, shareConnections false with that capability
	 * present yields null.
	 */
	public EventQueueImpl responseQueueForConnection(ConnectionImpl connection) {
		if (_shareConnections || !connection.connectionCapabilities().hasMergeWithSessionCapability()) {	
			return (EventQueueImpl) _responseQueue;
		}  else {
			return null;
		}
	}
		
	public Logger.LoggerInstance loggerInstance() { return _loggerInstance; }
	public ConnectionHandler connectionHandler() { return _connectionHandler; }
		

	/**
	 * Returns the text "NONE" when the session was built without an identity.
	 */
	public String getPrincipalIdentity() {
	    if (_principalIdentity == null)
	        return "NONE";
	    return _principalIdentity.toString();
	}

	/**
	 * Returns the user identity of this session.
	 * @return the user identity of this session.
	 */
	public PrincipalIdentity principalIdentity() { return _principalIdentity; }

	/**
	 * Returns null for any identity that is not a StandardPrincipalIdentity, including a null
	 * identity.
	 */
	public StandardPrincipalIdentity standardPrincipalIdentity() {
		if (_principalIdentity instanceof StandardPrincipalIdentity) 
		     return (StandardPrincipalIdentity) _principalIdentity;
		else return null;
	}

	/**
	 * The keys of the connection map are ConnectionImpl objects; the array holds one MBean name
	 * per key, in the map's iteration order.
	 */
	public String[] getConnections() {
		Map csml = _connectionHandler.getConnectionList();
		String[] conn = new String[csml.size()];

		int i = 0;		
		for (ConnectionImpl conImpl : (Set<ConnectionImpl>) csml.keySet()) 
		{
			ConnectionImpl c = conImpl;
			conn[i++] = c.getMBeanObjectName();
		}
		return conn;
	}

	/**
	 * Lists one MBean name for each session in SessionManager._activeSessions, not just this one.
	 */
	public String[] getSessions() {
		String[] session = new String[SessionManager._activeSessions.size()];
		int i = 0;
		for (Iterator<SessionImpl> iter = SessionManager._activeSessions.values().iterator(); iter.hasNext(); i++) {
			SessionImpl s = iter.next();
			session[i] = s.getMBeanObjectName();
		}
		return session;
	}

	public int getSessionAcquiredCount() { return _acquiredCount; }

	/**
	 * Returns the MBean name of each event source, in creation order.
	 */
	public String[] getEventSources() {
		String[] src = new String[_eventSourceList.size()];
		int i = 0;
		for (Iterator<EventSourceImpl> iter = _eventSourceList.iterator(); iter.hasNext(); i++) {
			EventSourceImpl e = iter.next();
			src[i] = e.getMBeanObjectName();
		}
		return src;
	}

	/**
	 * Base name of the form com.selnono.rfa:type=Session,name="<component name>", which the group
	 * and connection names extend.
	 */
	String getMBeanObjectName() {
		StringBuilder buf = new StringBuilder();
		buf.append("com.selnono.rfa:type=Session,name=\"");
		String name = _componentName.toString();
		buf.append(name);
		buf.append('\"');
		return buf.toString();
	}

	public boolean getTraceItemMessages()	{ return _traceItemMessages; }
	public void setTraceItemMessages(boolean enabled)	{ _traceItemMessages = enabled;}

	public boolean renameRecall()			{ return _renameRecall; }

	/** 
	 * This method deletes the specified EventSource
	 * it will not perform the release on the EventSource
	 * and will not remove the EventSource from the watchlists. 
	 * @param eventSource EventSourceImpl
	 */
	public void dropEventSource(EventSource eventSource) {
		// Only removes the source from the list; its handler's request queue stays in the group
		// until dropEventSourceHandler is called.
		_eventSourceList.remove(eventSource);
	}


	/**
	 * Drops a EventSourceHandler from the EventQueueGroup and destroys 
	 * the private request queue
	 * @param eventSourceHandler EventSourceHandler
	 */
	public void dropEventSourceHandler(EventSourceHandler eventSourceHandler) {
		// The queue leaves the group before it is destroyed, so the group holds no destroyed
		// queue.
		_eventQueueGroup.removeEventQueue(eventSourceHandler.getRequestQueue());
		eventSourceHandler.getRequestQueue().destroy();

	}

	public boolean		shareConnections()	{ return _shareConnections; }
	public MainLoop      getMainloop()       { return _mainLoop; }

	/**
	 * SessionImpl cleanup method called during Session release. This
	 * cleanups connection handler disconnects connections for this session.
	 */
	public void cleanup()
	{
		// The order matters: the group and response queue are deactivated and the dispatch thread
		// is stopped before handlers, event sources and the group itself are torn down.
		Logger.log(_loggerInstance, SessionKeys.CLEANUP_DISPATCH_THREAD);

		_eventQueueGroup.deactivate();
		_responseQueue.deactivate();
		
		// _dispatchThread is nulled afterwards, so cleanup must run only once per session; a
		// second call would fail here.
		_dispatchThread.cleanup(0);
		_dispatchThread = null;
		_connectionHandler.cleanup();
		// A dictionary handler exists only if dictHandler() was called, and it is removed from
		// DictLoader here.
		if (_dictHandler != null)
			com.selnono.rfa.internal.session.md.DictLoader.removeDictHandler(_dictHandler);

		EventSourceHandler eventSourceHandler;
		// Unregisters each source's MBean and destroys its handler, if any, with true; the list is
		// cleared only after the loop.
		for (Iterator<EventSourceImpl> itr = _eventSourceList.iterator(); itr.hasNext(); )
		{
			EventSourceImpl eventSource = itr.next();
			eventSource.unregisterMBean();
			eventSourceHandler = eventSource.getEventSourceHandler();
			if (eventSourceHandler != null) {
				eventSourceHandler.destroy(true);
			}
		}
		_eventSourceList.clear();

		// Each per-identity handler is cleaned and the map is then emptied, so
		// connectionsAvailable returns false afterwards.
		if (_connectionHandlers != null) {
			Iterator<ConnectionHandler> itrConnectionHandler = _connectionHandlers.values().iterator();
			
			while(itrConnectionHandler.hasNext()){
				ConnectionHandler connectionHandler = itrConnectionHandler.next();
				connectionHandler.cleanup();
			}
			_connectionHandlers.clear();
		}

		_eventQueueGroup.destroy();
	}

	/**
	 * With no session group list, any group from the static configuration counts; with a list,
	 * only its members do, e.g. list "A,B" makes isGroup("C") false even if C is configured
	 * elsewhere.
	 */
	public boolean isGroup(String groupName) {
		if (_serviceGroupSet == null)
			return _cfgSvcGroup.isGroup(groupName);
		return _serviceGroupSet.contains(groupName);
	}

	public int getRecoveryRetryInterval() { return _recoveryRetryInterval; }
	public int getRecoveryRetryLimit()    { return _recoveryRetryLimit; }

	/**
	 * Perform static configuration of this Session
	 */
	protected void readConfiguration() {
		// Every setting is read under SESSIONS for this component and cast, so each key must yield
		// the expected Boolean, Integer or String type.
		_fanoutGroupStatus	 = (Boolean) ContextImpl.configDb().variable(_componentName, 
				ComponentPath.SESSIONS, SessionConfigKeys.groupStatusFanoutEnabled);
		_staleDiscovery = (Boolean)ContextImpl.configDb().variable(_componentName, 
				ComponentPath.SESSIONS, SessionConfigKeys.staleDiscovery);
		
		_initialWatchlistSize = (Integer) ContextImpl.configDb().variable(_componentName, 
			ComponentPath.SESSIONS, SessionConfigKeys.initialWatchlistSize);
		_traceItemMessages = (Boolean) ContextImpl.configDb().variable(_componentName, 
			ComponentPath.SESSIONS, SessionConfigKeys.traceItemMessages);
		_traceMessageRate = (Integer) ContextImpl.configDb().variable(_componentName, 
		    ComponentPath.SESSIONS, SessionConfigKeys.traceMessageRate);
		_renameRecall = (Boolean)ContextImpl.configDb().variable(_componentName, ComponentPath.SESSIONS, SessionConfigKeys.renameRecall);
		_recoveryRetryInterval = (Integer) ContextImpl.configDb().variable(_componentName, 
			ComponentPath.SESSIONS, SessionConfigKeys.recoveryRetryInterval);
		_recoveryRetryLimit = (Integer) ContextImpl.configDb().variable(_componentName, 
			ComponentPath.SESSIONS, SessionConfigKeys.recoveryRetryLimit);

		// For example, " A, ,B,Z " with only A and B known yields {A,B}; blank tokens and unknown
		// names are dropped.
		Set allServiceGroupsSet = _cfgSvcGroup.getAllGroups();
		String serviceGroups = ContextImpl.configDb().variable(_componentName, 
				ComponentPath.SESSIONS, SessionConfigKeys.serviceGroupList);

		// A missing list leaves _serviceGroupSet null, which isGroup and
		// getGroupsForConcreteService treat differently from an empty set; an empty string gives
		// an empty set.
		if (serviceGroups != null) {
			_serviceGroupSet = new HashSet<String>();
			StringTokenizer st = new StringTokenizer(serviceGroups,",");
			while (st.hasMoreTokens()) {
				String group = st.nextToken().trim();
				if (group.length() > 0 && allServiceGroupsSet.contains(group))
					_serviceGroupSet.add(group);
			}
		}

		_shareConnections = (Boolean)ContextImpl.configDb().variable(_componentName, 
				ComponentPath.SESSIONS, SessionConfigKeys.shareConnections);

		String number = ContextImpl.configDb().variable(_componentName, 
				ComponentPath.SESSIONS, SessionConfigKeys.allowMultipleVersion);
		
		// The comparison ignores case, and any value other than NOT_ALLOW_MULTIPLE_CONN_VERSION
		// selects YES.
		if(number.compareToIgnoreCase(RfaConstants.NOT_ALLOW_MULTIPLE_CONN_VERSION) == 0){
			_allowMultipleVersion = MultipleConnectionFlag.NO.getConnectStatus();
		}else{
			_allowMultipleVersion = MultipleConnectionFlag.YES.getConnectStatus();
		}
		
		// Load the versions from the configuration
		if (versionInfoRead == false) {
			// The flag is static, so only the first session ever constructed sets these shared
			// version constants; later sessions' version settings are not applied. The byte casts
			// truncate, e.g. 300 becomes 44.
			int majorVersion = (Integer)ContextImpl.configDb().variable(_componentName, 
					ComponentPath.SESSIONS, SessionConfigKeys.majorVersion);
			int minorVersion = (Integer)ContextImpl.configDb().variable(_componentName, 
					ComponentPath.SESSIONS, SessionConfigKeys.minorVersion);
			versionInfoRead = true;
			RfaConstants.DEFAULT_MAJOR_VERSION = (byte)majorVersion;
			RfaConstants.DEFAULT_MINOR_VERSION = (byte)minorVersion;
			RfaConstants.MAJOR_VERSION_2 = (byte)majorVersion;
			RfaConstants.MINOR_VERSION_2 = (byte)minorVersion ;
			RwfDataConstants.DEFAULT_MAJOR_VERSION = (byte)majorVersion;
			RwfDataConstants.DEFAULT_MINOR_VERSION = (byte)minorVersion ;
			// When the rfajJunitMode property is "1" the pool size becomes 16; any other present
			// value leaves it as it was. The configured startupPoolSize is read only when the
			// property is absent.
			String junitPropertyValue = System.getProperty("rfajJunitMode");
			if(junitPropertyValue != null){
				if(junitPropertyValue.equalsIgnoreCase("1")){
					RfaConstants.PROVIDER_STARTUP_SUBMIT_POOL_SIZE =16;
				}
				
			}else{
				RfaConstants.PROVIDER_STARTUP_SUBMIT_POOL_SIZE = (Integer)ContextImpl.configDb().variable(_componentName, 
						ComponentPath.SESSIONS, SessionConfigKeys.startupPoolSize);
			}
			
		}
		_disableLoadBalancing = (Boolean)ContextImpl.configDb().variable(_componentName, 
				ComponentPath.SESSIONS, SessionConfigKeys.disableLoadBalancing);
		// Passes the entitlement settings for this session to EntitlementSystem each time
		// readConfiguration runs.
		EntitlementSystem.setProperties(
			ContextImpl.configDb().variable(_componentName, ComponentPath.SESSIONS, SessionConfigKeys.dacsDaemon),
			ContextImpl.configDb().variable(_componentName, ComponentPath.SESSIONS, SessionConfigKeys.dacsRetryRate),
			ContextImpl.configDb().variable(_componentName, ComponentPath.SESSIONS, SessionConfigKeys.dacsUsagePath),
			ContextImpl.configDb().variable(_componentName, ComponentPath.SESSIONS, SessionConfigKeys.dacsUsageSize),
			ContextImpl.configDb().variable(_componentName, ComponentPath.SESSIONS, SessionConfigKeys.dacsDaemonPath),
			ContextImpl.configDb().variable(_componentName, ComponentPath.SESSIONS, SessionConfigKeys.dacsDaemonTimeout),
			ContextImpl.configDb().variable(_componentName, ComponentPath.SESSIONS, SessionConfigKeys.dacsForceUserNameLowerCase));
	}

	public void processEvent(Event event)
	{
		// The switch has only a default branch, so every event delivered here throws a
		// RuntimeException naming its type.
		ResponseMessage msg = (ResponseMessage) event;
		switch (msg.getMessageType())
		{
		default:
			String eventTypeString = EnumToString.toString(event);
			String invalidEventTypeMessage = SessionKeys.INVALID_EVENT_TYPE.format(eventTypeString, event.getType());
			throw new RuntimeException(invalidEventTypeMessage);
		}
	} // end of processEvent(Event)

	
	RequestQueue requestQueue() {
		return _requestQueue;
	}

	public void processRequestMessage(RequestMessage msg) {
		if (getTraceItemMessages()) {
			Logger.log(_loggerInstance,SessionKeys.RECEIVED_MESSAGE,
					msg.toString());
		}
		// A shutdown request runs cleanup, and the finally block sends the response even if
		// cleanup throws; that exception still propagates afterwards. Other types are logged and
		// ignored.
		switch (msg.getMessageType()) {
			case Message.SHUTDOWN_REQ_MSG: // shutdown request
				try {
					cleanup();
				} finally {
					sendShutdownRespMsg((ShutdownReqMsg)msg);
				}
				break;
			default:
				Logger.log(_loggerInstance, SessionKeys.INVALID_REQUEST_MESSAGE_TYPE,
						EnumToString.toString(msg));
				break;		
		}
	}
	
	public void sendShutdownRespMsg(ShutdownReqMsg shutdownRequest) {
		// The response is built from the request it answers.
		ShutdownCompleteRespMsg responseMsg = new ShutdownCompleteRespMsg(shutdownRequest);
		if (getTraceItemMessages()) {
			Logger.log(_loggerInstance,SessionKeys.SENDING_MESSAGE,
					responseMsg.toString());
		}
		responseMsg.dispatch();
	}
	
	public int getEventSourceCount() {
		return _eventSourceList.size();
	}


	/**
	 * Return the session's configured groups that contain the given
	 * concrete service.
	 */
	public String[] getGroupsForConcreteService(String serviceName) {
	    // Returns null when the session lists no groups or the service is in no group; otherwise
	    // the intersection, e.g. service groups {X,Y,Z} and session set {Y,Z,W} give Y and Z, in
	    // HashSet order.
	    if (_serviceGroupSet == null)
	        return null;
	    
	    String[] groupsForConcreteService =
            _cfgSvcGroup.getGroupsForConcreteService(serviceName);
	    if (groupsForConcreteService == null)
	        return null;
	    
	    HashSet<String> validGroups = new HashSet<String>();
	    
	    for (int idx = 0; idx < groupsForConcreteService.length; idx++) {
	        if (_serviceGroupSet.contains(groupsForConcreteService[idx]))
	            validGroups.add(groupsForConcreteService[idx]);
	    }
	    
	    String[] retval = new String[validGroups.size()];
	    Iterator<String> iterator = validGroups.iterator();
	    for (int idx = 0; idx < retval.length; idx++) {
	        retval[idx] = iterator.next();
	    }
	    return retval;
	}

	/**
	 * Get all group names
	 */
	public Set<String> getAllGroups() {
		// Null when no group list was configured; this is the live set, not a copy.
		return _serviceGroupSet;
	}

	/**
	 * Returns the RFA service-id that is used for services that are groups.
	 * 
	 * The session hands out these ids counting down from Integer.MAX_VALUE.
	 */
	public int getGroupServiceID(String groupName) {
		// The group name does not affect the result; each call returns the next lower id, even for
		// a name asked for before.
		return _SessionServiceIDs--;
	}

	/**
	 * Checks only the static configuration, not whether the group is in this session's list.
	 */
	public boolean groupContainsService(String groupName, String serviceName) {
		return _cfgSvcGroup.groupContainsService(groupName, serviceName);
	}

	public boolean fanoutGroupStatus() {
		return _fanoutGroupStatus;
	}

	public boolean staleDiscovery() {
		return _staleDiscovery;
	}

	public int getInitialWatchlistSize() { return _initialWatchlistSize; }


	/**
	 * Return true if there is failover capability in this session.
	 * This is the case when there are groups declared in the session
	 * or when there is more than one connection with Data role.
	 */
	public boolean hasFailover() {
		// A non-empty group list is enough; otherwise two or more configured connections that
		// support role 0 are needed.
		if (_serviceGroupSet != null && _serviceGroupSet.size() > 0)
			return true;
		
		// Else check subscription connections
		ComponentName[] connectionList = ConnectionHandler.getConnectionListAsComponentNames(_componentName);
		int numDataConnections = 0;
		for (int idx = 0; idx < connectionList.length; idx++) {
			if (ConnectionManager.supportsRole(connectionList[idx], 0))
				numDataConnections++;
		}
		if (numDataConnections > 1)
			return true;
		
		return false;
	}
	
	/** 
	 * Returns ConnectionHandler associated with this user identity
	 * @param pid Principal identity for connection handler
	 * @return ConnectionHandler
	 */
	public ConnectionHandler connectionHandler(PrincipalIdentity pid) {
		// Returns null when no handler is registered for the identity.
		return _connectionHandlers.get(pid);
	}
		
	/**
	 * Associates a ConnectionHandler with the given user identity.
	 */
	public void addConnectionHandler(PrincipalIdentity pid, ConnectionHandler cH) {
		// Replaces any handler already registered for the identity without cleaning it up.
		_connectionHandlers.put(pid,  cH);
	}

	public void removeConnectionHandler(PrincipalIdentity pid) {
		// The handler is cleaned after it is removed; an identity with no handler changes nothing.
		ConnectionHandler cH = _connectionHandlers.get(pid);
		_connectionHandlers.remove(pid);
		if (cH != null)
			cH.cleanup();		
	}

	public boolean connectionsAvailable() {
		// Counts only per-identity handlers; the session's default _connectionHandler is not
		// included.
		if (_connectionHandlers.size() == 0) {
			return false;
		} else {
			return true;
		}		
	} 

	public Handle registerTimer(EventSourceImpl eventSource, EventQueue eventQueue, TimerIntSpec timerIntSpec, Client receiveClient, Object closure) {
		// Rejects a repeating timer with zero delay; a zero-delay one-shot timer is accepted.
		if (timerIntSpec.getDelay() == 0 && timerIntSpec.isRepeating()) {
			throw new IllegalArgumentException(
				SessionKeys.NULL_REPEATING_TIMER.format());
		}

		TimerHandleImpl handle = new TimerHandleImpl();
		handle.setEventQueueInt((EventQueueInt)eventQueue);
		handle.setClient(receiveClient);
		handle.setClosure(closure);
		handle.setEventSource(eventSource);
		// eventSource._eventSourceHandler is dereferenced, so the event source must have a
		// handler.
		handle.setWantsCompletionEvents(eventSource._eventSourceHandler.wantsCompletionEvents());
		handle.setInterestSpec((InterestSpec)timerIntSpec.clone());
		// The handle stores a clone of the interest spec and becomes active with a main-loop timer
		// command; adding it to _timers lets unregisterTimers cancel it later.
		handle.setAndActive(_mainLoop.createTimerCmd(handle));
		_timers.add(handle);
		return handle;
	}
	public void unregisterTimer(HandleInt handle) {
		((TimerHandleImpl)handle).cancel();
		_timers.remove(handle);
	}
	public void unregisterTimers(EventSourceImpl eventSource) {
		// Locks the synchronized set for the whole walk, as iteration needs, and removes matches
		// through the iterator to avoid concurrent modification.
		synchronized (_timers) {
			for (Iterator<TimerHandleImpl> iter = _timers.iterator(); iter.hasNext();) {
				TimerHandleImpl th = iter.next();
				if (th.getEventSource() == eventSource) {
					th.cancel();
					iter.remove();
				}
			}
		}			
	}

	public void setFirstComeNegotiatedConnection(ConnectionImpl connection){
		// Only the first call while the id is -1 records the connection's id and versions and
		// clears its denied flag; later calls change nothing.
		if (_negotiatedConnectionId == -1){
			_negotiatedConnectionId = connection.getConnectionId();
			_negotiatedMajorVersion = connection.getRwfMajorVersion();
			_negotiatedMinorVersion = connection.getRwfMinorVersion();
			connection.setConnectionDenied(false);
		}
	}
	

	/**
	 * {@inheritDoc}
	 */
	public int getSGDump()
	{
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getLoginDump()
	{
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getItemDump()
	{
		return 0;
	}

	public int getNegotiateConnectionId() {
		return _negotiatedConnectionId;
	}
	
    public byte getNegotiatedMajorVersion()
    {
        return _negotiatedMajorVersion;
    }
    
    public byte getNegotiatedMinorVersion()
    {
        return _negotiatedMinorVersion;
    }
	/**
     * Get MarketData ServiceHandler
     * @return the _marketDataServiceHandler
     */
    public ServiceHandler getServiceHandler() 
    {
        // Lazy creation here is not synchronized, unlike dictHandler().
        if (_marketDataServiceHandler==null)
        {
            _marketDataServiceHandler = new com.selnono.rfa.internal.session.md.MarketDataServiceHandler(this);
        }
        return _marketDataServiceHandler;
    }

    private com.selnono.rfa.internal.session.md.DictHandler _dictHandler;

    /**
     * Dictionary handler of the market data subscribers and of the dictionary loader, created on
     * first use.
     */
    public synchronized com.selnono.rfa.internal.session.md.DictHandler dictHandler()
    {
        // Created and registered with DictLoader on the first call under the lock; cleanup removes
        // it from DictLoader.
        if (_dictHandler == null)
        {
            _dictHandler = new com.selnono.rfa.internal.session.md.DictHandler(_componentName, _connectionHandler);
            com.selnono.rfa.internal.session.md.DictLoader.addDictHandler(_dictHandler);
        }
        return _dictHandler;
    }
}
