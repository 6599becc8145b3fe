package com.selnono.rfa.internal.connection.md;

import com.selnono.mainloop.MainLoop;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.EventQueueGroup;
import com.selnono.rfa.common.InterestSpec;
import com.selnono.rfa.common.PrincipalIdentity;
import com.selnono.rfa.common.StandardPrincipalIdentity;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.common.ContextPackage;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.config.StringConfigKey;
import com.selnono.rfa.internal.connection.ConnectionConfigKeys;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.connection.PubItem;
import com.selnono.rfa.internal.connection.PublishHandler;
import com.selnono.rfa.internal.connection.ServiceInfo;
import com.selnono.rfa.internal.connection.SessionPubConnection;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.session.md.ContSubmitMsg;
import com.selnono.rfa.internal.session.md.DictReqMsg;
import com.selnono.rfa.internal.session.md.MDServiceInfoMsg;
import com.selnono.rfa.internal.session.md.SubOpenReqMsg;
import com.selnono.rfa.internal.session.msg.ActiveClientSessionReqMsg;
import com.selnono.rfa.internal.session.msg.ConnectionStatusCloseReqMsg;
import com.selnono.rfa.internal.session.msg.ConnectionStatusMsg;
import com.selnono.rfa.internal.session.msg.ConnectionStatusOpenReqMsg;
import com.selnono.rfa.internal.session.msg.ListenerReqMsg;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;
import com.selnono.rfa.internal.session.msg.PubRequestMessage;
import com.selnono.rfa.internal.session.msg.PubSubmitMsg;
import com.selnono.rfa.internal.session.msg.ShutdownReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseAllReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseReqMsg;
import com.selnono.rfa.res.ConnectionKeys;
import com.selnono.rfa.session.SubjectCustomizer;
import com.selnono.rfa.session.event.ConnectionStatus;
import com.selnono.rfa.session.event.MarketDataSvcStatus;
import com.selnono.tibmsg.tibmsg_vid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Abstract base for market data connections. It holds the per-user entitlement profiles, the
 * service state map, the DACS entitlement flags, and the subject mapping defaults (sectors,
 * exchange, customizer) that subclasses load.
 */
public abstract class MDConnectionImpl extends ConnectionImpl {

	/**
	 * Keyed by principal. getUserProfile creates and logs in entries on first use, and
	 * cleanupUsers logs them all out.
	 */
	protected Map<StandardPrincipalIdentity, UserProfile> _users = Collections.synchronizedMap(new HashMap<StandardPrincipalIdentity, UserProfile>());

	/**
	 * Keyed by ServiceInfo.name() as stored by processServiceInfoBase. Values are read back as
	 * MDServiceInfo, so only MDServiceInfo instances may be inserted.
	 */
	public Map<String, ServiceInfo> _serviceMap = Collections.synchronizedMap(new HashMap<String, ServiceInfo>());

	protected boolean _dacs_LogNewsFailures = false;

	/**
	 * These defaults hold only until initializeEntitlements reads the configuration.
	 */
	protected boolean _dacs_LogAllFailures = true;

	protected boolean _dacs_GenerateLocks = false;

	protected boolean _dacs_CbeEnabled = false;

	protected boolean _dacs_SbeSubEnabled = false;

	protected boolean _dacs_SbePubEnabled = false;

	protected boolean _dacs_NewsCbeEnabled = false;

	protected boolean _dacs_NewsCbeLogEnabled = true;

	protected EventQueue _authQueue;

	/** List of statically configured services **/
	protected ArrayList<String> _staticServiceList = new ArrayList<String>();

	public SubjectCustomizer _customizer;

	protected Vector<String> _defaultSectorList = new Vector<String>();

	protected String _defaultExchange;

	static {
		// register the TIBMSG package once
		if (!ContextImpl.hasPackage("TIBMSG")) {

			// The version string comes from the jar of com.selnono.tibmsg.TibMsg, with the
			// compiled-in tibmsg version passed as the second argument. The hasPackage check keeps
			// the package from being registered twice when several connection classes load.
			String version = ContextImpl
					.getJarVersion("com.selnono.tibmsg.TibMsg",
							tibmsg_vid.tibmsg_VERSION);

			ContextImpl.registerPackage(new ContextPackage("TIBMSG", version));
		}
	}

	protected MDConnectionImpl(ComponentName componentName,
			PrincipalIdentity principal, MainLoop mainLoop) {
		super(componentName, principal, mainLoop);
	}

	/**
	 * Return the state of parameter dacs_LogNewsFailures, used for CBE news headlines
	 */
	@Override
	public boolean logNewsHeadlineFailures() {
		return _dacs_LogNewsFailures;
	}

	/**
	 * Return the state of parameter dacs_NewsCbeLogEnabled, used for CBE news authorization
	 */
	public boolean logNewsPermFailures() {
		return _dacs_NewsCbeLogEnabled;
	}

	/*
	 * Get the configuration for entitlements checking
	 */
	@Override
	protected void initializeEntitlements() {
		// Once the entitlements queue exists, the configuration is not read again. When
		// entitlements are disabled, _authQueue stays null, so every call re-reads the flags.
		if (_authQueue != null) {
			return;
		}

		_dacs_LogNewsFailures = ContextImpl.configDb().variable(_componentName,
				ComponentPath.CONNECTIONS,
				ConnectionConfigKeys.dacs_LogNewsFailures);

		_dacs_LogAllFailures = ContextImpl.configDb().variable(_componentName,
				ComponentPath.CONNECTIONS,
				ConnectionConfigKeys.dacs_LogAllFailures);

		_dacs_CbeEnabled = ContextImpl.configDb().variable(_componentName,
				ComponentPath.CONNECTIONS, ConnectionConfigKeys.dacs_CbeEnabled);

		_dacs_SbePubEnabled = ContextImpl.configDb().variable(_componentName,
				ComponentPath.CONNECTIONS,
				ConnectionConfigKeys.dacs_SbePubEnabled);

		_dacs_SbeSubEnabled = ContextImpl.configDb().variable(_componentName,
				ComponentPath.CONNECTIONS,
				ConnectionConfigKeys.dacs_SbeSubEnabled);

		_dacs_GenerateLocks = ContextImpl.configDb().variable(_componentName,
				ComponentPath.CONNECTIONS,
				ConnectionConfigKeys.dacs_GenerateLocks);

		_dacs_NewsCbeEnabled = ContextImpl.configDb().variable(_componentName,
				ComponentPath.CONNECTIONS,
				ConnectionConfigKeys.dacs_NewsCbeEnabled);

		_dacs_NewsCbeLogEnabled = ContextImpl.configDb().variable(
				_componentName, ComponentPath.CONNECTIONS,
				ConnectionConfigKeys.dacs_NewsCbeLogEnabled);

		// This must follow the reads above, because isEntitled is computed from the flags just
		// loaded.
		if (isEntitled()) {
			_authQueue = EventQueue.create(_componentName.name()
					+ " Session entitlements queue");
			_eventQueueGroup.addEventQueue(_authQueue, EventQueueGroup.NORMAL);
		} else {
			Logger.log(_loggerInstance, ConnectionKeys.DACS_DISABLED,
					_componentName.name());
		}
	}

	/**
     * Handle the conversion of ".ST" to "^ST" in reponse to an MDDirectory
     * request.
     *
	 * @return False to indicate no conversion is done.
	 */
	public boolean doDot2CaretConversion() {
		return false;
	}

	/**
     * Handle Robustness for malformed Subjects.
     *
	 * @return True to indicate conversion is done.
	 */
	public boolean doSubjectNameConversion() {
		return true;
	}

	public MDSubHandler getMDSubHandler() {
		return (MDSubHandler) _subHandler;
	}

	/**
	 * Used to determine the infrastructure type for dispatch. Returns UNKNOWN for unknown services
	 * 
     * @param networkServiceName network service name only
     * @return InfrastructureType object of the requested network service
	 */
	public MDServiceInfo.InfrastructureType getInfrastructureType(
			String networkServiceName) {
		// A null name returns UNKNOWN without a map lookup. An unknown name also yields UNKNOWN.
		if (networkServiceName == null)
			return MDServiceInfo.UNKNOWN;

		ServiceInfo service = _serviceMap.get(networkServiceName);
		// This cast relies on every map value being an MDServiceInfo.
		MDServiceInfo mdService = (MDServiceInfo) service;
		return (mdService != null) ? mdService.infrastructureType()
				: MDServiceInfo.UNKNOWN;
	}

	/**
     * @return A Map of ServiceInfo objects, indexed by the service name
	 */
	public Map<String, ServiceInfo> getServiceMap() {
		return _serviceMap;
	}

	/**
     * @return ServiceInfo object for the service, or null if absent
	 */
	@Override
	public ServiceInfo getService(String serviceName) {
		return _serviceMap.get(serviceName);
	}

	/**
     * @return A Vector of strings representing the default sectors
	 */
	public Vector<String> getDefaultSectorList() {
		return _defaultSectorList;
	}

	/**
     * @return The exchange used to construct subjects
	 */
	public String getDefaultExchange() {
		return _defaultExchange;
	}

	/**
	 * @return SubjectCustomizer or null if none
	 */
	public SubjectCustomizer getCustomizer() {
		return _customizer;
	}

	@Override
	public void cleanupUsers() {
		// Each profile is logged out before the map is cleared, so no logged-in profile is dropped
		// silently.
		synchronized (_users) {
			for (UserProfile profile : _users.values()) {
				profile.logout();
			}
			_users.clear();
		}
	}

	public UserProfile getUserProfileIfExist(StandardPrincipalIdentity pid) {
		return _users.get(pid);
	}

	public void removeUser(StandardPrincipalIdentity pid) {
		_users.remove(pid);
	}

	/**
     * @param pid A StandardPrincipalIdentity
     * @return The UserProfile associated with the PID in the args, created and logged in if absent
	 */
	public UserProfile getUserProfile(StandardPrincipalIdentity pid) {
		// A new profile is logged in before it is stored, so a stored profile has always had login
		// called.
		UserProfile profile = _users.get(pid);
		if (profile == null) {
			profile = new UserProfile(this);
			profile.login(pid);
			_users.put(pid, profile);
		}
		return profile;
	}

	/**
	 * @return True if locks should be generated
	 */
	public boolean shouldGenerateLocks() {
		return _dacs_GenerateLocks;
	}

	@Override
	public boolean isEntitled() {
		// Any one of the four enable flags turns entitlements on. The logging flags alone do not.
		return ((_dacs_CbeEnabled || _dacs_SbePubEnabled || _dacs_SbeSubEnabled) || _dacs_NewsCbeEnabled);
	}

	/**
     * @return True if CBE or SBE sub check is enabled
	 */
	@Override
	public boolean isSubEntitled() {
		return (_dacs_CbeEnabled || _dacs_SbeSubEnabled);
	}

	/**
     * @return True if CBE entitlements check is enabled
	 */
	@Override
	public boolean isContentEntitled() {
		return _dacs_CbeEnabled;
	}

	/**
     * @return True if Publish Subject entitlements check is enabled
	 */
	@Override
	public boolean isPubSubjectEntitled() {
		return _dacs_SbePubEnabled;
	}

	/**
     * @return True if Subscribe Subject entitlements check is enabled
	 */
	@Override
	public boolean isSubSubjectEntitled() {
		return _dacs_SbeSubEnabled;
	}

	/**
     * @return True if News CBE entitlements check is enabled
	 */
	@Override
	public boolean isNewsCbeEnabled() {
		return _dacs_NewsCbeEnabled;
	}

	/**
     * @return True if configured to log all entitlement failures
	 */
	@Override
	public boolean logAllFailures() {
		return _dacs_LogAllFailures;
	}

	@Override
	protected synchronized void asyncConnect() {
		// Together with synchronized, this keeps at most one establishment thread started while a
		// connection is pending or up.
		if (isConnected() || _connectionPending) {
			return;
		}
		_connectionPending = true;
		_connectionEstablishmentThread = new ConnectionEstablishmentThread();
		_connectionEstablishmentThread.start();

	}

	protected MDServiceInfo makeServiceInfo(String serviceName,
			MDServiceInfo.InfrastructureType infrastructureType, MarketDataSvcStatus status) {
		return makeServiceInfo(serviceName, infrastructureType, status, 0);
	}

	protected MDServiceInfo makeServiceInfo(String serviceName,
			MDServiceInfo.InfrastructureType infrastructureType, MarketDataSvcStatus status,
			int dataFormat) {
		// The connection service name may carry a group ID prefix. When a service list is
		// configured and the name comes back unchanged, this is logged, but the info is still
		// built with that name.
		String connSvcName = getConnectionServiceName(serviceName);

		if (isServiceListDefined()) {
			// group ID prefix may have been added
			if (connSvcName.equals(serviceName)) {
				Logger.log(_loggerInstance,
						ConnectionKeys.CONFIG_SERVICE_LIST_INCOMPLETE,
						serviceName);
			}
		}

		return new MDServiceInfo(connSvcName, // always has group ID prefix added
				infrastructureType, status, dataFormat);
	}

	/**
     * Make a service not created from a dynamic message, only configuration.
	 *
	 * @param serviceName
     * Service name of the service generating this ServiceInfo message.
	 * @param status
     * MarketDataSvcStatus containing the current service state.
	 * @return ServiceInfo object
	 */
	protected ServiceInfo makeStaticServiceInfo(String serviceName,
			MarketDataSvcStatus status) {

		// The network name is used only for the completeness check. The returned info keeps the
		// configured name and UNKNOWN infrastructure.
		String connSvcName = getNetworkServiceName(serviceName);

		if (isServiceListDefined()) {
			// group ID prefix may have been removed
			if (connSvcName.equals(serviceName)) {
				Logger.log(_loggerInstance,
						ConnectionKeys.CONFIG_SERVICE_LIST_INCOMPLETE,
						serviceName);
			}
		}

		return new MDServiceInfo(serviceName, // no group ID prefix added here
				MDServiceInfo.UNKNOWN, status, 0);

	}

	/**
	 * Received RequestMessage on this Connection from application
	 */
	@Override
	public void processRequestMessage(RequestMessage msg) {

		if (_traceItemMessages) {
			Logger.log(_loggerInstance, ConnectionKeys.RECEIVED_MESSAGE, msg);
		}

		// Message type codes route each request. Unlisted types are logged as invalid and dropped.
		switch (msg.getMessageType()) {

		// This cast requires the concrete connection to implement SessionPubConnection.
		case Message.LISTENER_REQ_MSG:
			((SessionPubConnection) this).processPubListenerMsg(
					(ListenerReqMsg) msg, null);
			break;

		case Message.SUB_OPEN_REQ_MSG: // item open
		case Message.DICT_REQ_MSG: // dictionary
			processSubReqMsg(msg);
			break;

		case Message.SUB_CLOSE_REQ_MSG:
			_subHandler.processSubCloseReqMsg((SubCloseReqMsg) msg);
			break;

		case Message.SUB_CLOSE_ALL_REQ_MSG:
			_subHandler.processSubCloseAllReqMsg((SubCloseAllReqMsg) msg);
			break;

		case Message.PUB_SUBMIT_MSG:
			// PUB_SUBMIT_MSG goes straight to the publish handler with true. MARKET_DATA_PUB_SUBMIT_MSG goes
			// through this class's abstract processSubmitMsg with false.
			_pubHandler.processSubmitMsg((PubSubmitMsg) msg, true);
			break;

		case Message.MARKET_DATA_PUB_SUBMIT_MSG:
			processSubmitMsg((PubSubmitMsg) msg, false);
			break;

		case Message.CONNECTION_STATUS_OPEN_REQ_MSG:
			processConnectionStatusOpenReqMsg((ConnectionStatusOpenReqMsg) msg);
			break;

		case Message.CONNECTION_STATUS_CLOSE_REQ_MSG:
			processConnectionStatusCloseReqMsg((ConnectionStatusCloseReqMsg) msg);
			break;

		case Message.SHUTDOWN_REQ_MSG:
			// finally guarantees the shutdown response is sent even if cleanup throws.
			try {
				cleanup();
			} finally {
				sendShutdownRespMsg((ShutdownReqMsg) msg);
			}
			break;

		case Message.MARKET_DATA_CONT_SUBMIT_MSG: // Contribute()
			_contHandler.processSubmitMsg((ContSubmitMsg) msg, true);
			break;

		case Message.ACTIVE_CLIENT_SESSION_MSG:
			_pubHandler.processActiveClientSessionMsg((ActiveClientSessionReqMsg) msg);
			break;

		case Message.MARKET_DATA_MANAGED_CLIENT_SESSION_PUB_SUBMIT_MSG:
			_pubHandler.processMarketDataManagedClientSessionPubSubmitMsg(msg);
			break;

		default:
			Logger.log(_loggerInstance, ConnectionKeys.INVALID_REQUEST_MESSAGE,
					EnumToString.toString(msg));
		}
	}

	/**
	 * Received RequestMessage for Subscription on this Connection from application
	 */
	protected synchronized void processSubReqMsg(RequestMessage msg) {
		// Only DICT_REQ_MSG carries a DictReqMsg. Every other type routed here is treated as an
		// OpenReqMsg.
		InterestSpec interest = null;

		switch (msg.getMessageType()) {
		case Message.DICT_REQ_MSG:
			DictReqMsg dictMsg = (DictReqMsg) msg;
			interest = dictMsg.getHandle().getInterestSpec();
			break;
		default:
			OpenReqMsg openMsg = (OpenReqMsg) msg;
			interest = openMsg.getHandle().getInterestSpec();
			break;
		}

		switch (interest.getInterestSpecType()) {
		case 101: // market data item

			// The non-short-circuit | evaluates both capability checks. The result is the same as
			// with ||.
			boolean capability = _connectionCapabilities
					.hasMarketDataSubStreamCapability()
					| _connectionCapabilities
					.hasMarketDataSubSnapshotCapability();

			// A request the connection lacks capability for is only logged. No reply is sent from
			// here.
			if (capability == false) {
				Logger.log(_loggerInstance,
						ConnectionKeys.INVALID_CAPABILITY_REQUEST, new Integer(
								interest.getInterestSpecType()));
				return;
			} else {
				// pass to subscription handler
				_subHandler.processOpenReqMsg((SubOpenReqMsg) msg);
			}
			break;

		case 107: // generic subscription

			if (!_connectionCapabilities.hasGenericSubCapability()) {
				Logger.log(_loggerInstance,
						ConnectionKeys.INVALID_CAPABILITY_REQUEST, new Integer(
								interest.getInterestSpecType()));
				return;
			}
			_subHandler.processOpenReqMsg((SubOpenReqMsg) msg);
			break;

		case 106: // market data dictionary

			capability = _connectionCapabilities
					.hasDataDictMarketFeedCapability()
					| _connectionCapabilities.hasDataDictSASS3Capability();

			if (capability == false) {
				Logger.log(_loggerInstance,
						ConnectionKeys.INVALID_CAPABILITY_REQUEST, new Integer(
								interest.getInterestSpecType()));
				return;
			} else {
				// pass to dictionary handler
				_dictHandler.processDictionaryRequest(msg);
			}
			break;

		default:
			Logger.log(_loggerInstance,
					ConnectionKeys.INVALID_CAPABILITY_REQUEST, new Integer(
							interest.getInterestSpecType()));
			return;
		}

	}

	/**
     * Respond with the current ConnectionStatusMsg, and any known MDServiceInfoMsgs
	 */
	@Override
	protected synchronized void processConnectionStatusOpenReqMsg(
			ConnectionStatusOpenReqMsg msg) {

		// The client is registered before anything is sent, so later fanouts reach it too. A
		// second open from the same client replaces the earlier entry.
		_connectionClients.put(msg.client(), msg);

		ConnectionStatusMsg statusMsg = new ConnectionStatusMsg(msg, this,
				_connectionStatus);

		Logger.log(_loggerInstance, ConnectionKeys.SENDING_MESSAGE, statusMsg);
		statusMsg.dispatch();

		// send the current state of every known service to this client
		ServiceInfo service = null;
		MDServiceInfoMsg mdServiceMsg = null;
		for (Iterator it = _serviceMap.values().iterator(); it.hasNext();) {

			service = (ServiceInfo) it.next();

			mdServiceMsg = new MDServiceInfoMsg(
					Message.MARKET_DATA_SERVICE_STATUS_MSG, msg, this,
					(MDServiceInfo) service);

			Logger.log(_loggerInstance, ConnectionKeys.SENDING_MESSAGE,
					mdServiceMsg);
			mdServiceMsg.dispatch();
		}
	}

	/**
     * Dispatch an up state for all statically configured services
	 */
	@Override
	public void processStaticServices() {

		if (!_staticServiceList.isEmpty()) {
			// send service info for statically defined services

			MarketDataSvcStatus down = new MarketDataSvcStatus(
					MarketDataSvcStatus.UP, MarketDataSvcStatus.NONE,
					"RVRD Static Service");

			for (int i = 0; i < _staticServiceList.size(); i++) {
				// dispatch an up status
				processServiceInfoBase(makeStaticServiceInfo(_staticServiceList.get(i), down));
			}
		}
	}

	/**
     * Remove this client from the list that get connection statuses.
	 * 
	 * @param msg
     * Remove the client connection associated with this msg.
	 */
	@Override
	protected synchronized void processConnectionStatusCloseReqMsg(
			ConnectionStatusCloseReqMsg msg) {
		_connectionClients.remove(msg.client());
	}

	protected void loadSubjectMappingConfig(ComponentName componentName,
			StringConfigKey sectorListKey, StringConfigKey exchangeKey,
			StringConfigKey customizerKey) {

		// get sector list config
		String strSectorList = ContextImpl.configDb().variable(componentName,
				ComponentPath.CONNECTIONS, sectorListKey);

		if (strSectorList != null) {
			// parse sector list string tokens
			StringTokenizer st = new StringTokenizer(strSectorList, ",");
			// limit sector list size to max 8 sectors
			while (st.hasMoreTokens() && _defaultSectorList.size() < 8) {
				_defaultSectorList.addElement(((String) st.nextElement()).trim());
			}
			// inform user if more than max allowed sectors
			if (st.hasMoreTokens()) {
				Logger.log(_loggerInstance, ConnectionKeys.TOO_MANY_SECTORS);
			}
		} else {
			_defaultSectorList = NPartSubjectHandler.getDefaultSectorList();
		}

		// get default exchanges config
		_defaultExchange = ContextImpl.configDb().variable(_componentName,
				ComponentPath.CONNECTIONS, exchangeKey);
		// A configured exchange is trimmed. A missing one falls back to the NPartSubjectHandler
		// default.
		if (_defaultExchange != null) {
			_defaultExchange = _defaultExchange.trim();
		} else {
			_defaultExchange = NPartSubjectHandler.getDefaultExchange();
		}

		// get customizer class config
		String customizerClass = ContextImpl.configDb().variable(
				_componentName, ComponentPath.CONNECTIONS, customizerKey);
		if (customizerClass != null) {
			try {
				// The class needs an accessible no-arg constructor. Any exception, such as class
				// not found or instantiation failure, is logged, and _customizer keeps its
				// previous value.
				Object object = Class.forName(customizerClass).newInstance();

				if (object instanceof SubjectCustomizer) {
					_customizer = (SubjectCustomizer) object;
				} else {
					Logger.log(_loggerInstance,
							ConnectionKeys.SUBJECT_CUSTOMIZER_INVALID,
							customizerClass);
				}
			} catch (Exception e) {
				Logger.log(_loggerInstance,
						ConnectionKeys.SUBJECT_CUSTOMIZER_LOAD_FAILURE,
						customizerClass);
			}
		}
	}

	/**
     * @return "" unless overridden
	 */
	public String getPermFieldName() {
		return "";
	}

	/**
     * @return Entitlements EventQueue of this connection, or null if entitlements are disabled
	 */
	@Override
	public EventQueue getAuthQueue() {
		return _authQueue;
	}

	/**
     * Fan out current service state changes to this connection's open connection status clients.
     *
     * @param serviceInfo
     * The ServiceInfo structure containing the current service state.
	 */
	protected void fanoutServiceStatus(ServiceInfo serviceInfo) {
		// One MDServiceInfoMsg is built and dispatched per open connection status client.
		for (ConnectionStatusOpenReqMsg msg : _connectionClients.values()) {
			MDServiceInfoMsg mdServiceMsg = new MDServiceInfoMsg(
					Message.MARKET_DATA_SERVICE_STATUS_MSG, msg, this, serviceInfo);
			Logger.log(_loggerInstance, ConnectionKeys.SENDING_MESSAGE,
					mdServiceMsg);
			mdServiceMsg.dispatch();
		}
	}

	@Override
	protected void fanoutServiceStatus(ConnectionStatusOpenReqMsg msg) {
		// fanout current service states to a single client
		// this overrides fanoutServiceStatus in ConnectionImpl

		for (Iterator<?> it = _serviceMap.values().iterator(); it.hasNext();) {

			MDServiceInfo service = (MDServiceInfo) it.next();

			MDServiceInfoMsg mdServiceMsg = new MDServiceInfoMsg(
					Message.MARKET_DATA_SERVICE_STATUS_MSG, msg, this, service);

			Logger.log(_loggerInstance, ConnectionKeys.SENDING_MESSAGE,
					mdServiceMsg);
			mdServiceMsg.dispatch();
		}
	}

	/**
     * Fan out connection down information to affected service state map entries.
     * Overrides fanoutConnectionDownToServices in superclass.
     *
     * @param text
     * String describing reason for connection down, included in service down info structure.
	 */
	@Override
	protected void fanoutConnectionDownToServices(String text) {
		// fanout down services to all clients because connection is down
		// if there is no client, services will still be updated

		// create list from current service map, so we can update it while walking list

		Iterator<?> it = new ArrayList<Object>(_serviceMap.values()).iterator();

		MDServiceInfo serviceInfo = null;

		// mark all services down and send each downed state
		MarketDataSvcStatus down = new MarketDataSvcStatus(
				MarketDataSvcStatus.DOWN, MarketDataSvcStatus.NONE, text);

		while (it.hasNext()) {

			serviceInfo = (MDServiceInfo) it.next();

			// A new MDServiceInfo copies every field except status. This replaces the map entry
			// instead of mutating the object clients may still hold.
			processServiceInfoBase(new MDServiceInfo(serviceInfo.name(),
					serviceInfo.feedName(), serviceInfo.dataFormat(),
					serviceInfo.qos(), serviceInfo.infrastructureType(),
					serviceInfo.getDataDictInfo(), down));

		}
	}

	/**
     * Register a service state and fan it out to all open connection status clients.
     *
     * @param serviceInfo
     * The ServiceInfo structure containing the current service state.
	 */
	protected synchronized void processServiceInfoBase(ServiceInfo serviceInfo) {
		// Immediately insert serviceInfo in the map and fan out to clients.

		if (_needConnectionUp && isConnected()) {
			// the connection is up but clients have not yet been told, send the up status first
			processConnectionStatusBase(new ConnectionStatus(
					ConnectionStatus.UP, ConnectionStatus.NONE, "Connected"));
		}

		// register the service
		_serviceMap.remove(serviceInfo.name());
		// remove before put also replaces the stored key object, since put alone keeps the old
		// key. The map is updated before the fanout, so clients that open later see the same
		// state.
		_serviceMap.put(serviceInfo.name(), serviceInfo);

		fanoutServiceStatus(serviceInfo);
	}

	/**
     * @return True if there are any services in the service state map
	 */
	@Override
	protected boolean hasServices() {
		return !(_serviceMap.isEmpty());
	}

	public String makeSubject(String subject) {
		// When the network name differs, the text before the first '.' is replaced and the rest is
		// kept. For example, newService "X" turns "A.B.C" into "X.B.C".
		String service = NPartSubjectHandler.getServiceFromSubject(subject);
		String newService = getNetworkServiceName(service);
		if (!service.equals(newService)) {
			StringBuilder sb = new StringBuilder();
			sb.append(newService);
			sb.append(subject.substring(subject.indexOf(".")));
			return sb.toString();
		} else {
			return subject;
		}
	}

	/**
     * Sends a perm failure when the request has no principal, otherwise forwards the item to the user's profile.
	 */
	@Override
	public void entitlePubMessage(PublishHandler pubHandler,
			PubRequestMessage reqMsg, PubItem item, boolean cbeEnabled) {

		StandardPrincipalIdentity userPid = reqMsg.getPrincipal();
		// A request with no principal always gets a perm failure response. The item-level failure
		// is handled only when CBE is enabled.
		if (userPid == null) {
			if (cbeEnabled) {
				pubHandler.handlePermFailureMessage(item);
			}

			Object args[] = new Object[0];
			dispatch(pubHandler.createPermFailureMessage(reqMsg, ConnectionKeys.DACS_UNKNOWN_PRINCIPAL.format(args)));
		} else {
			// The profile is created and logged in on first use, before the request is sent.
			getUserProfile(userPid).sendRequest(item);
		}
	}

	/**
	 * Handles publish submits of type 2105, which processRequestMessage passes with false.
	 */
	protected abstract void processSubmitMsg(PubSubmitMsg pubMsg, boolean isRFA8);
}
