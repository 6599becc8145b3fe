/*
 * Binds the market data connection framework to a TIB/Rendezvous transport. readConfigurationImpl
 * loads the service, network and daemon settings, either for this component or for another
 * connection that the RV6Connection setting names. syncConnect calls initRV, which opens
 * Rendezvous, builds an RvdTransport and registers a TIBRVEventQueue with the event queue group.
 * asyncConnect only posts a ConnectReqMsg to the request queue, and processRequestMessage later
 * sends that message to processAsyncConnectMsg. The subscription and publish handlers use the
 * _transport and _tibrvQueue that initRV sets, and cleanupImpl tears both down.
 */
package com.selnono.rfa.internal.connection.tibrv;

import com.selnono.mainloop.MainLoop;
import com.selnono.rfa.common.EventQueueGroup;
import com.selnono.rfa.common.PrincipalIdentity;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.common.ContextPackage;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.connection.ConnectionCapabilities;
import com.selnono.rfa.internal.connection.ContHandler;
import com.selnono.rfa.internal.connection.DictHandler;
import com.selnono.rfa.internal.connection.PubHandler;
import com.selnono.rfa.internal.connection.SubHandler;
import com.selnono.rfa.internal.connection.md.MDConnectionImpl;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.logging.LoggerInstances;
import com.selnono.rfa.internal.session.msg.ConnectReqMsg;
import com.selnono.rfa.internal.session.msg.PubSubmitMsg;
import com.selnono.rfa.res.ConnectionKeys;
import com.selnono.rfa.session.event.ConnectionEvent;
import com.selnono.rfa.session.event.ConnectionStatus;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.tibrv.TibrvTransport;

/**
 * Market data connection over a TIB/Rendezvous transport.
 */
public class TIBRVConnection extends MDConnectionImpl {

	public TIBRVConnection(ComponentName componentName, PrincipalIdentity principalIdentity, MainLoop mainLoop) {
		super(componentName, principalIdentity, mainLoop);
		// The logger instance is keyed by connection name, and every Logger.log call in this class
		// goes through it.
		_loggerInstance = Logger.LoggerInstance.create(LoggerInstances.TIBRV, getName());
	}

	@Override
	protected void initImpl() {
		_dacs_CbeEnabled = false;	//no concept of CBE
	}

	@Override
	protected com.selnono.rfa.session.event.ConnectionStatus syncConnect() {
		try {
			initRV();
		} catch(TibrvException e) {
			Object logArgs[] = {System.getProperties().get("java.library.path"), e.getMessage()};
			Logger.log(_loggerInstance, ConnectionKeys.RVCONNECTION_INIT_FAILED, logArgs);
			return new ConnectionStatus(ConnectionStatus.DOWN, ConnectionStatus.NONE, e.getMessage());
		}
		return new ConnectionStatus(ConnectionStatus.UP, ConnectionStatus.NONE,"");
	}

	@Override
	protected synchronized void asyncConnect() {
		// Checking both flags keeps at most one ConnectReqMsg outstanding, so repeated calls
		// before the request is handled post nothing more.
		if (isConnected() || _connectionPending)
			return;
		_connectionPending = true;
		ConnectReqMsg msg = new ConnectReqMsg();
		// The message goes through the request queue, so the actual connect runs later, when
		// processRequestMessage receives a CONNECT_REQ_MSG.
		msg.send(_requestQueue, null, null, null);
	}

	protected synchronized void processAsyncConnectMsg() {
		if (isConnected()) 
			return;
		Logger.log(_loggerInstance, ConnectionKeys.CONNECTION_ESTABLISHMENT,
				   getParameters());
	    // processConnectionStatusBase applies the UP or DOWN status, and the isConnected check
	    // below then reads that outcome.
	    processConnectionStatusBase(syncConnect());

		if (!isConnected()) {
			// The failure log includes _connectRetryInterval alongside the parameters.
			Object logArgs[] = {getParameters(), new Integer(_connectRetryInterval)};
			Logger.log(_loggerInstance, ConnectionKeys.CONNECTION_FAILURE, logArgs);
		} else {
			Logger.log(_loggerInstance, ConnectionKeys.CONNECTION_SUCCESS,
					   getParameters());
		}
		// The flag is cleared on success and on failure alike, so a later asyncConnect can post
		// again after a failed attempt.
		_connectionPending = false;
	}
	
	@Override
	protected void readConfigurationImpl() {
		String tibrvConn;
		ComponentName componentName = _componentName;
		
		// check if there's a setting naming the connection to read the RV parameters from
		tibrvConn = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS, TIBRVConnectionConfigKeys.RV6Connection);
		if (tibrvConn != null) {
			// A value without "::" is joined to this component's namespace; for example, namespace
			// "NS" with value "RvFeed" gives "NS::RvFeed".
			if(tibrvConn.indexOf("::") < 0) {
				// "MyConnection" or relative path
				componentName = new ComponentName(_componentName.namespace() + "::" + tibrvConn);
			} else {
				// "Namespace::MyConnection" or absolute path
				componentName = new ComponentName(tibrvConn);
			}
		}
		// All three values come from the component picked above, are passed unchanged to
		// TibrvRvdTransport in initRV, and are echoed by getParameters.
		_rvService = ContextImpl.configDb().variable(componentName, ComponentPath.CONNECTIONS, TIBRVConnectionConfigKeys.service);
		_rvNetwork = ContextImpl.configDb().variable(componentName, ComponentPath.CONNECTIONS, TIBRVConnectionConfigKeys.network);
		_rvDaemon = ContextImpl.configDb().variable(componentName, ComponentPath.CONNECTIONS, TIBRVConnectionConfigKeys.daemon);
	}

	@Override
	protected ConnectionCapabilities initCapabilities() {
		return new ConnectionCapabilities(6368L);
	}

	/**
	 * Destroys the transport and closes RV.
	 */
	@Override
	protected void cleanupImpl() {	
		// Cleanup copes with a transport that was never built, such as after a failed initRV, and
		// nulling the field stops a second cleanup from destroying it again.
		if (_transport != null) {
			_transport.destroy();
			_transport = null;
		}
		try {
			// Errors from closing are swallowed so that cleanup always finishes.
			Tibrv.close();
		} catch(TibrvException e) {
			// ignored
		}
	}

	@Override
	protected SubHandler createSubHandler() { return new TIBRVSubHandler(_componentName,this); }

	@Override
	protected PubHandler createPubHandler() { return new TIBRVPubHandler(_componentName,this); }

	/**
	 * This connection builds no content handler and no dictionary handler.
	 */
	@Override
	protected ContHandler createContHandler() { return null; }
	
	@Override
	protected DictHandler createDictHandler() { return null; }

	@Override
	public ConnectionEvent.ConnectionType getConnectionType() {
		return ConnectionEvent.TIBRV;
	}

	@Override
	public String getParameters() {
		StringBuilder sb = new StringBuilder();
		sb.append("componentName :").append(_componentName);
		sb.append(", {service: ").append(_rvService);
		sb.append(", network: ").append(_rvNetwork);
		sb.append(", daemon: ").append(_rvDaemon).append("} ");
		return sb.toString();
	}
	/**
	 *  Initialize RV and create a transport.
	 */
	protected void initRV()
		throws TibrvException {
		// Rendezvous is opened before any transport or queue is built; any TibrvException from
		// here on reaches syncConnect.
		Tibrv.open(2);
		String tibrvVersion = ContextImpl.getJarVersion("com.tibco.tibrv.Tibrv", Tibrv.getVersionString());
		com.selnono.rfa.internal.common.ContextImpl.registerPackage(new com.selnono.rfa.internal.common.ContextPackage("TIBRV", tibrvVersion));
		_transport = new TibrvRvdTransport(_rvService, _rvNetwork, _rvDaemon, "LICENSE_TICKET_PLACEHOLDER");
		// The queue is registered with the connection's event queue group, so group dispatch
		// drains the Rendezvous callbacks that TIBRVSubscription listeners receive.
		_tibrvQueue = new TIBRVEventQueue();
		_eventQueueGroup.addEventQueue(_tibrvQueue,EventQueueGroup.NORMAL);
	}

	@Override
	public void processRequestMessage(RequestMessage requestMsg) {
		switch (requestMsg.getMessageType()) {
			case Message.CONNECT_REQ_MSG:
				// A connect request is handled here directly, and every other request type falls
				// through to the base class.
				processAsyncConnectMsg();
			break;
			default:
				super.processRequestMessage(requestMsg);
		}
	}

	/**
	 * Publish submits go to the publish handler, always as non-contribution.
	 */
	@Override
	protected void processSubmitMsg(PubSubmitMsg psm, boolean contribFlag) {
		// The contribFlag argument is ignored.
		_pubHandler.processSubmitMsg(psm, false);
	}

	@Override
	public boolean isEntitled() {
		/* Entitled if publishing and/or subscribing is enabled */
		return _dacs_SbePubEnabled || _dacs_SbeSubEnabled;
	}
	/**
	 * Both fields are package-visible so that TIBRVSubscription.makeRequest can read them; they
	 * stay null until initRV has succeeded.
	 */
	TibrvTransport _transport;
	TIBRVEventQueue _tibrvQueue;
	/**
	 * These settings are filled by readConfigurationImpl.
	 */
	String _rvService;
	String _rvNetwork;
	String _rvDaemon;
}
