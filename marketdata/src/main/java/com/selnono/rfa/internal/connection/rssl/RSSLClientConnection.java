/*
 * Runs an asynchronous RSSL client connection driven from the main loop. The constructor builds
 * three message pools, a login handler and an encoder. connectImpl, started from startupHook,
 * creates the transport manager, registers this object as its client and hands it the pools. The
 * transport then calls processTransportConnected, processTransportDisconnected and
 * processTransportStatus, which clear the pending flag, align the handle and reader with the
 * negotiated RWF version and pass control to the login handler. _options must be assigned before
 * connectImpl, which dereferences it, and the configuration readers fill its fields; cleanupImpl
 * detaches from the transport before disconnecting it.
 */
package com.selnono.rfa.internal.connection.rssl;

import com.selnono.common.RwfDataConstants;
import com.selnono.io.DataArrayReader;
import com.selnono.io.DataReader;
import com.selnono.ipc.Transport;
import com.selnono.ipc.TransportClient;
import com.selnono.ipc.TransportException;
import com.selnono.mainloop.MainLoop;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.PrincipalIdentity;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.RfaConstants;
import com.selnono.rfa.internal.common.Utility;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.connection.ConnectionConfigKeys;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.connection.PubItem;
import com.selnono.rfa.internal.connection.PublishHandler;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.rssl.RsslClientConnectionManager;
import com.selnono.rfa.internal.rssl.RsslClientOptions;
import com.selnono.rfa.internal.rwf.OMMEncoderInt;
import com.selnono.rfa.internal.rwf.OMMPoolInt;
import com.selnono.rfa.internal.session.msg.ConnectionStatusOpenReqMsg;
import com.selnono.rfa.internal.session.msg.PubRequestMessage;
import com.selnono.rfa.internal.session.msg.SessionNotificationConnectionMsg;
import com.selnono.rfa.internal.session.msg.SessionNotificationMsg;
import com.selnono.rfa.omm.OMMException;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.res.ConnectionKeys;
import com.selnono.rfa.session.event.ConnectionStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * RFA base class for RSSL client connection.  This class is asynchronous only.
 */
public abstract class RSSLClientConnection extends ConnectionImpl
        implements TransportClient {

    /**
     * Connection settings read by connectImpl and by the session notification; both configuration
     * readers write into this object rather than creating it, so it must already be assigned when
     * they run.
     */
    protected RsslClientOptions _options;

    /**
     * Created in connectImpl and set back to null in cleanupImpl; getHostName, getPort,
     * disconnect, getRwfVersionInfo and setNeedRetrieveConnStats dereference it without a null
     * check, so they may only be called between those two points.
     */
    public RsslClientConnectionManager _transport; // mainloop access
    protected int _connectionTimeout;
    /**
     * Only handed out by getDictionaryRequestTimeout here; nothing in this class assigns it.
     */
    protected int _dictionaryRequestTimeout;
    protected int _itemRequestTimeout;

    /**
     * Created in the constructor with this connection as its owner; receives the connected, down
     * and closed events once this class has done its own bookkeeping.
     */
    protected RSSLLoginHandler _loginHandler;
    /**
     * Acquired from _singleThreadPool in the constructor and released back to that same pool in
     * cleanupImpl, just before the pool is destroyed.
     */
    protected OMMEncoderInt _transportMessageEncoder;

    /**
     * Given to the transport as the pool for incoming messages and returned by getPool.
     */
    private OMMPool _safePool;
    /**
     * Pool created for the default RWF major and minor version; it backs the inherited re-encoder
     * and is returned by getFastDataPool.
     */
    private OMMPool _fastDataPool;     // non thread safe
    /**
     * Supplies the transport encoder and the messages built by sendCloseReqMsg, and is also handed
     * to the transport in connectImpl.
     */
    private OMMPool _singleThreadPool; // non thread safe

    /**
     * Set once in the constructor from the configured log interval and passed to the transport
     * logger in connectImpl.
     */
    protected boolean _logIntervalRateMatch;

    /**
     * Compared without regard to case against the configured connection type to choose multicast
     * mode; these two strings are also used in the error text for clashing addresses.
     */
    protected String _sConnectionType_NIProvMCAST = "RSSL_MCAST_NIPROV";
    protected String _sConnectionType_ConsMCAST = "RSSL_MCAST_CONS";

    /**
     * Reused list that NotifySessionComponentVersionInfo clears and refills with exactly one entry
     * before each notification.
     */
    List<String> _receivedComponentVersionInfoArray;

    public abstract void notifyPostingAvailability(int count);

    public RSSLClientConnection(ComponentName name, PrincipalIdentity aPI,
            MainLoop aMainLoop) {
        super(name, aPI, aMainLoop);

        // The fast pool is tied to the RWF version constants and is single-threaded, so it may
        // only be used from one thread.
        _fastDataPool = OMMPoolInt.createInt("RWF", OMMPool.RWF_MAJOR_VERSION,
                OMMPool.RWF_MINOR_VERSION, OMMPool.SINGLE_THREADED);

        _singleThreadPool = OMMPool.create(OMMPool.SINGLE_THREADED);
        _safePool = OMMPool.create();

        _loginHandler = new RSSLLoginHandler(this);
        _transportMessageEncoder = (OMMEncoderInt) _singleThreadPool
                .acquireEncoder();
        // Only index 1 receives the configured log interval; index 0 keeps its default of zero
        // when the array is passed to Utility.isLoggingInterval.
        final long[] intLogging = new long[2];
        intLogging[1] = (long) ContextImpl.configDb().variable(name,
                ComponentPath.CONNECTIONS, ConnectionConfigKeys.logInterval);
        _logIntervalRateMatch = Utility.isLoggingInterval(intLogging);
        // The inherited re-encoder must take its pool before connectImpl passes it to the
        // transport.
        _reEncoder.setPool(_fastDataPool);

        _receivedComponentVersionInfoArray = new ArrayList<String>();
    }

    protected void initImpl() throws InstantiationException {
    }

    protected void initializeEntitlements() {
        // Nothing to do for RSSL    
    }

    /**
     * Teardown runs in dependency order: login handler first, then the transport, then the pools,
     * so nothing is still using a pool when it is destroyed.
     */
    protected void cleanupImpl() {
        if (_loginHandler != null) {
            _loginHandler.cleanup();
            _loginHandler = null;
        }

        _options = null;
        if (_transport != null) {
            // detach this client from the transport
            _transport.setClient(null);
            // Disconnect runs only after the client has been cleared, so any callback it triggers
            // no longer reaches this connection.
            _transport.disconnect("");
            _transport.cleanup();
            _transport = null;
        }

        if (_fastDataPool != null) {
            _fastDataPool.destroy();
            _fastDataPool = null;
        }

        if (_singleThreadPool != null) {
            // The encoder came from this pool, so it is released before the pool is destroyed and
            // its reference is dropped with the pool.
            _singleThreadPool.releaseEncoder(_transportMessageEncoder);
            _singleThreadPool.destroy();
            _singleThreadPool = null;
            _transportMessageEncoder = null;
        }

        if (_safePool != null) {
            _safePool.destroy();
            _safePool = null;
        }
    }

    public void cleanupUsers() {
    }

    // mainloop access 
    public void startupHook() {
        // start connect()
        connectImpl();
    }

    // mainloop access
    void connectImpl() {
        // A new manager is built on every call from the current _options; _options being null here
        // raises a NullPointerException.
        _transport = new RsslClientConnectionManager(_options, _mainLoop);
        _transport.setClient(this);
        _transport.setClientLogger(_loggerInstance, _logIntervalRateMatch);
        // Multicast mode describes the location with send, receive, interface and unicast
        // settings; otherwise it is host and port, for example host "mdhost" and port 14002 give
        // "mdhost:14002".
        if (_options.bUPA) {
            _connectionLocation = String.format(
                    "SendAddress-%s:%s, ReceiveAddress-%s:%s, Interface-%s, UnicastPort-%s",
                    _options.sSendAddress, _options.sSendPortNumber,
                    _options.sReceiveAddress, _options.sReceivePortNumber,
                    _options.sInterfaceName, _options.sUnicastPortNumber);
            _transport.setUPAConnectionInfo(_connectionLocation);
        } else {
            _connectionLocation = String.format("%s:%s", _options.hostName,
                    _options.portNumber);
        }
        // The pools and re-encoder are attached after connect() returns, not before.
        _transport.connect();

        // set encoder/decoder pools
        _transport.setOMMMsgReEncoder(getReEncoder());
        _transport.setSingleThreadedPool(_singleThreadPool);
        _transport.setIncomingOMMMsgPool(_safePool);
    }

    // mainloop access
    // RFA Event access
    protected ConnectionStatus syncConnect() {
        // Synchronous connection always reports DOWN with an explanatory text and never contacts
        // the transport.
        return new ConnectionStatus(ConnectionStatus.DOWN, ConnectionStatus.NONE, "synchronous connection is not supported");
    }

    // mainloop access
    protected void asyncConnect() {
        // If already connected, return
        if (isConnected()) {
            return;
        }
        if (!_connectionPending) {
            _connectionPending = true;
        } else {
            return;
        }
    }

    // mainloop access
    public void disconnect(String text) {
        // Goes through the transport's disconnect-and-reconnect path, so a caller of disconnect
        // gets a reconnect attempt rather than a final close.
        _transport.disconnectAndReconnect(text);
    }

    public EventQueue getAuthQueue() {
        return null;
    }

    // mainloop access
    public boolean supports(PrincipalIdentity PI) {
        // A connection serves a principal only when it equals the one it was built with.
        return _principalIdentity.equals(PI);
    }

    public String getHostName() {
        return _transport.getHostName();
    }

    public int getPort() {
        return _transport.getPort();
    }

    // mainloop access
    public abstract boolean makeDirectoryDiscoveryRequest();

    // Entitlements
    public boolean isEntitled() {
        // Each of the entitlement and logging queries below answers false for this connection
        // type.
        return false;
    }

    public boolean isPubSubjectEntitled() {
        return false;
    }

    public boolean isSubEntitled() {
        return false;
    }

    public boolean isSubSubjectEntitled() {
        return false;
    }

    public boolean isContentEntitled() {
        return false;
    }

    public boolean isNewsCbeEnabled() {
        return false;
    }

    public boolean logAllFailures() {
        return false;
    }

    /*
	 * Entitlement processing for RSSL .. nothing to do.
     */
    public void entitlePubMessage(PublishHandler pubHandler,
            PubRequestMessage pubRequestMessage, PubItem pubItem, boolean bClosed) {
    }

    // mainloop access
    public OMMPool getFastDataPool() {
        return _fastDataPool;
    }

    public OMMPool getPool() {
        return _safePool;
    }

    // mainloop access
    public OMMPool getSingleThreadPool() {
        return _singleThreadPool;
    }

    // mainloop access
    public void sendCloseReqMsg(int streamID, short domainType) {
        // if not connected ignore request
        if (!isConnected()) {
            return;
        }

        // A single message is acquired, stamped with the domain, message type 5 and the current
        // RWF version, written to the active and then the standby connections, and released only
        // after both writes.
        OMMMsg aMsg = _singleThreadPool.acquireMsg();
        aMsg.setMsgModelType(domainType);
        aMsg.setMsgType((byte) 5);
        aMsg.setAssociatedMetaInfo(getRwfMajorVersion(), getRwfMinorVersion());
        writeMsgToTransport(streamID, aMsg, 100);
        writeMsgToStandbyTransport(streamID, aMsg, 100);
        _singleThreadPool.releaseMsg(aMsg);
    }

    public Transport getTransport() {
        // May return null when the manager has no active connection; the version getters treat
        // null as "use the defaults".
        return _transport.getActiveConnection();
    }

    protected void writeMsgToTransport(int streamID, OMMMsg msg, int timeout) {
        // if not connected ignore request
        if (!_transport.isConnected()) {
            return;
        }

        _transport.writeMsgToActive(streamID, msg, timeout);
    }

    // mainloop access
    protected void writeMsgToStandbyTransport(int streamID, OMMMsg aMsg, int timeout) {
        // Unlike writeMsgToTransport, this path does no connection check of its own and relies on
        // the transport.
        _transport.writeMsgToStandbys(streamID, aMsg, timeout);
    }

    public byte getRwfMajorVersion() {
        // Falls back to the default major version both before connectImpl and while no active
        // connection exists, so callers always get a usable value.
        byte majorVersion = RfaConstants.DEFAULT_MAJOR_VERSION;
        if (_transport == null || _transport.getActiveConnection() == null) {
            return majorVersion;
        }
        return _transport.getRwfMajorVersion();
    }

    public byte getRwfMinorVersion() {
        // Same fallback rule as getRwfMajorVersion, applied to the minor version.
        byte minorVersion = RfaConstants.DEFAULT_MINOR_VERSION;
        if (_transport == null || _transport.getActiveConnection() == null) {
            return minorVersion;
        }
        return _transport.getRwfMinorVersion();
    }

    public String getRwfVersionInfo() {
        return _transport.getRwfVersionInfo();
    }

    // mainloop access
    public int getDictionaryRequestTimeout() {
        return _dictionaryRequestTimeout;
    }

    public int getItemRequestTimeout() {
        return _itemRequestTimeout;
    }

    public abstract DataReader getReader();

    public abstract void setReader(DataReader reader);

    public boolean isAllPaused() {
        // Before construction finishes or after cleanup the handler is null, and the answer is
        // false.
        if (_loginHandler == null) {
            return false;
        }
        return _loginHandler.isAllPaused();
    }

    public void clearNumRedirections() {
        _loginHandler.clearNumRedirections();
    }

    public void processTransportConnected() throws TransportException {
        // A connect event while already logged in is an invalid state and is rejected before any
        // flags change.
        if (_loginHandler.isLoggedIn()) {
            throw new TransportException(
                    ConnectionKeys.RSSL_INVALID_STATE.format());
        }

        // The pending flag is cleared so that a later asyncConnect can raise it again.
        _connectionPending = false;

        /*
         * Check the negotiated RWF version against the default one
         */
        if (_transport.getRwfMajorVersion() != RwfDataConstants.DEFAULT_MAJOR_VERSION
                || _transport.getRwfMinorVersion() != RwfDataConstants.DEFAULT_MINOR_VERSION) {
            /* a different version of RSSL is negotiated. Log it */
            final String defaultVers = RwfDataConstants.DEFAULT_MAJOR_VERSION
                    + ":" + RwfDataConstants.DEFAULT_MINOR_VERSION;
            final String rsslInfo = _transport.getRwfVersionInfo();
            Object[] args = new Object[]{_componentName.toString(), defaultVers,
                rsslInfo};
            Logger.log(loggerInstance(), ConnectionKeys.ASSOCIATED_META_CONNECT_DIFF_INFO, args);
        }

        // If tracing is enabled log negotiated RWF version   
        if (_transport.getTraceIn()) {
            Object[] args = new Object[]{_componentName.toString(), _transport.getRwfVersionInfo()};
            Logger.log(_loggerInstance, ConnectionKeys.ASSOCIATED_META_INFO, args);
        }
        // if negotiation version has not happened update handle association
        if (_handle != null && ((HandleInt) _handle).isNegotiatedVersion() == false) {
            // Only a handle that has not yet taken a negotiated version is updated; the lock keeps
            // other threads from seeing a half-set major and minor pair.
            synchronized (_handle) {
                ((HandleInt) _handle).setAssociatedMetaInfo(
                        getRwfMajorVersion(), getRwfMinorVersion());
            } // release the lock

            /*
             * Let's check if DataArrayReader is using other major or minor
             * version: if yes we may need to adjust version
             */
            DataReader reader = getReader();
            if (reader != null) {
                // The reader is reset only when its major or minor version differs from the
                // negotiated one; it is assumed to be a DataArrayReader.
                if (((DataArrayReader) reader).getMajorVersion() != getRwfMajorVersion()
                        || ((DataArrayReader) reader).getMinorVersion() != getRwfMinorVersion()) {
                    ((DataArrayReader) reader).setReader(getRwfMajorVersion(),
                            getRwfMinorVersion());
                }
            }
        }

        if (isMultipleVersionValidation()) {
            NotifySession();
        }

        // The login handler is told last, after the version state above has been settled.
        _loginHandler.processTransportConnected();
    }

    public void processTransportDisconnected(String disconnectText) {
        boolean isRetryConnect = false;
        // The pending flag is cleared whichever way the disconnect is handled.
        _connectionPending = false;
        String sLine;

        isRetryConnect = getConnectionTracker().isRetryConnect();
        // While the tracker still allows retries the status is DOWN with state NONE and the login
        // handler sees a connection down; once retries are exhausted the status is DOWN with
        // CLOSED and the text names the component, and the handler is told the connection is
        // closed.
        if (isRetryConnect) {
            processConnectionStatusBase(new ConnectionStatus(ConnectionStatus.DOWN, ConnectionStatus.NONE, disconnectText));
            _loginHandler.processConnectionDown(disconnectText);
        } else { // exceeded retry count
            Object[] args = new Object[]{disconnectText, _componentName.name()};

            sLine = ConnectionKeys.MAX_RETRY_CONNECT.format(args);
            processConnectionStatusBase(new ConnectionStatus(ConnectionStatus.DOWN, ConnectionStatus.CLOSED, sLine));
            _loginHandler.processConnectionClosed(disconnectText);
        }
    }

    // RSSL received transport status
    public void processTransportStatus(String statusText) {
        Object[] args = new Object[]{statusText};
        // Transport status text is only logged; it does not change connection state.
        Logger.log(_loggerInstance, ConnectionKeys.TRANSPORT_STATUS,args);
    }

    void NotifySession() {
        // Only the first registered open request is notified; calling this with no registered
        // clients throws NoSuchElementException from next().
        ConnectionStatusOpenReqMsg connectionMsg = _connectionClients.values().iterator().next();

        if (connectionMsg != null) {
            dispatch(new SessionNotificationMsg(connectionMsg, this));
        }
    }

    /**
     * This methods notifies client session with ConnectionStatus and other
     * connection as well as connectionMsg related information.
     */
    public void processConnectionStatus(ConnectionStatus connectionStatus) {
        NotifySessionComponentVersionInfo(connectionStatus);
    }

    public void NotifySessionComponentVersionInfo(ConnectionStatus connectionStatus) {
        // Same first-entry rule and precondition as NotifySession.
        ConnectionStatusOpenReqMsg connectionMsg = _connectionClients.values().iterator().next();

        if (connectionMsg != null) {
            // collect the client component version info, empty if not set
            _receivedComponentVersionInfoArray.clear();
            if (_options.clientComponentVersionInfo != null) {
                _receivedComponentVersionInfoArray.add(_options.clientComponentVersionInfo);
            } else {
                _receivedComponentVersionInfoArray.add("");
            }
            SessionNotificationConnectionMsg sessionNotificationConnectionMsg = null;
            // A non-null UPA connection type selects the multicast form, with empty host and port
            // and the send, receive and unicast settings; otherwise host and port are filled and
            // the five multicast fields are empty.
            if (_options.sUPAConnectionType != null) {

                sessionNotificationConnectionMsg = new SessionNotificationConnectionMsg(
                        connectionMsg,
                        this,
                        connectionStatus,
                        "", "", // No Host name,Host port
                        _receivedComponentVersionInfoArray,
                        _options.sReceiveAddress, _options.sReceivePortNumber,
                        _options.sSendAddress, _options.sSendPortNumber, _options.sUnicastPortNumber);

            } else {
                sessionNotificationConnectionMsg = new SessionNotificationConnectionMsg(
                        connectionMsg, this, connectionStatus,
                        _options.hostName, Integer.toString(_options.portNumber),
                        _receivedComponentVersionInfoArray,
                        "", "", "", "", "");
            }    // No multicast information
            if (sessionNotificationConnectionMsg != null) {
                dispatch(sessionNotificationConnectionMsg);
            }

        }
    }

    public RsslClientOptions getOptions() {
        return _options;
    }

    // open UPA specific configuration options
    public void readUPAConsumerConfiguration() throws NoSuchFieldException,
            OMMException {
        String connectionType;
        // The configured type is lower-cased and then compared case-insensitively, so any spelling
        // of the two multicast types matches.
        connectionType = ContextImpl.configDb().variable(
                _componentName, ComponentPath.CONNECTIONS,
                ConnectionConfigKeys.connectionType).toLowerCase();

        if (connectionType.equalsIgnoreCase(_sConnectionType_NIProvMCAST)
                || connectionType.equalsIgnoreCase(_sConnectionType_ConsMCAST)) {
            // Multicast mode is chosen here; any other connection type sets bUPA to false in the
            // final branch.
            _options.bUPA = true;
            if (connectionType.equalsIgnoreCase(_sConnectionType_ConsMCAST)) {                // connectionType = rrcp_cons - ConsMCAST
                _options.sUPAConnectionType = "rrcp_cons";
            } else {                // connectionType = rrcp - NIProvMCAST
                _options.sUPAConnectionType = "rrcp";
            }
            // networkType = segmented
            _options.sNetworkType = "segmented";

            // Get unicast port number
            _options.sUnicastPortNumber = ContextImpl.configDb().variable(
                    _componentName, ComponentPath.CONNECTIONS,
                    RSSLConnectionConfigKeys.unicastPortNumber);

            // Get IP address of interface to listen on.
            _options.sInterfaceName = ContextImpl.configDb().variable(
                    _componentName, ComponentPath.CONNECTIONS,
                    RSSLConnectionConfigKeys.interfaceName);

            // Get multicast IP send address
            _options.sSendAddress = ContextImpl.configDb().variable(
                    _componentName, ComponentPath.CONNECTIONS,
                    RSSLConnectionConfigKeys.sendAddress);

            // Get multicast IP send port number
            _options.sSendPortNumber = ContextImpl.configDb().variable(
                    _componentName, ComponentPath.CONNECTIONS,
                    RSSLConnectionConfigKeys.sendPortNumber);

            // Get multicast receive IP address 
            _options.sReceiveAddress = ContextImpl.configDb().variable(
                    _componentName, ComponentPath.CONNECTIONS,
                    RSSLConnectionConfigKeys.receiveAddress);

            // Get multicast receive IP port number
            _options.sReceivePortNumber = ContextImpl.configDb().variable(
                    _componentName, ComponentPath.CONNECTIONS,
                    RSSLConnectionConfigKeys.receivePortNumber);

            // Get disconnectOnGaps
            _options.bDisconnectOnGaps = ((Boolean) ContextImpl.configDb().variable(
                    _componentName, ComponentPath.CONNECTIONS,
                    RSSLConnectionConfigKeys.disconnectOnGaps)).booleanValue();

            // Get packet TTL value
            _options.iPacketTTL = ((Integer) ContextImpl.configDb().variable(
                    _componentName, ComponentPath.CONNECTIONS,
                    RSSLConnectionConfigKeys.packetTTL)).intValue();

            // Send and receive endpoints must differ: identical address strings and identical port
            // strings make this throw an OMMException naming the connection type, and the
            // consumer-only settings below are never read.
            if (_options.sSendAddress.equalsIgnoreCase(_options.sReceiveAddress)
                    && _options.sSendPortNumber.equalsIgnoreCase(_options.sReceivePortNumber)) {
                String line;
                if (connectionType.equalsIgnoreCase(_sConnectionType_ConsMCAST)) {
                    line = _sConnectionType_ConsMCAST;
                } else {
                    line = _sConnectionType_NIProvMCAST;
                }
                Object[] args = new Object[]{_options.sSendAddress,
                    _options.sSendPortNumber, line};
                line = ConnectionKeys.ADDRESS_MUST_BE_DIFFERENT.format(args);
                throw new OMMException(line);
            }
            //Get Sequence Retry Interval value
            if (connectionType.equalsIgnoreCase(_sConnectionType_ConsMCAST)) {
                _options.sequenceRetryInterval = ((Integer) ContextImpl.configDb().variable(
                        _componentName, ComponentPath.CONNECTIONS,
                        RSSLConnectionConfigKeys.sequenceRetryInterval)).intValue();

                _options.updateBufferLimit = ((Integer) ContextImpl.configDb().variable(
                        _componentName, ComponentPath.CONNECTIONS,
                        RSSLConnectionConfigKeys.updateBufferLimit)).intValue();

                //Get sequenceNumberRecovery flag
                _options.sequenceNumberRecovery = ((Boolean) ContextImpl.configDb().variable(
                        _componentName, ComponentPath.CONNECTIONS,
                        RSSLConnectionConfigKeys.sequenceNumberRecovery)).booleanValue();
                // With recovery on, a configured retry interval of 0 is replaced by the
                // configuration default for that key; a non-zero value is kept.
                if (_options.sequenceNumberRecovery) {
                    if (_options.sequenceRetryInterval == 0) {
                        _options.sequenceRetryInterval = ((Integer) ContextImpl.configDb().variableDefault(_componentName, ComponentPath.CONNECTIONS, RSSLConnectionConfigKeys.sequenceRetryInterval)).intValue();
                    }
                }
                // Get hash filter flag
                _options.hashFilterEnabled = ((Boolean) ContextImpl.configDb().variable(
                        _componentName, ComponentPath.CONNECTIONS,
                        RSSLConnectionConfigKeys.HashFilterEnabled)).booleanValue();
                // traceMulticastCons
                _options.traceMulticastCons = ((Boolean) ContextImpl.configDb().variable(
                        _componentName, ComponentPath.CONNECTIONS,
                        RSSLConnectionConfigKeys.traceMulticastCons)).booleanValue();

            }

            // Get rssl specific items

            _options.ndata = ((Integer) ContextImpl.configDb().variable(
                    _componentName, ComponentPath.CONNECTIONS,
                    RSSLConnectionConfigKeys.ndata)).intValue();

            _options.nrreq = ((Integer) ContextImpl.configDb().variable(
                    _componentName, ComponentPath.CONNECTIONS,
                    RSSLConnectionConfigKeys.nrreq)).intValue();

            _options.tdata = ((Integer) ContextImpl.configDb().variable(
                    _componentName, ComponentPath.CONNECTIONS,
                    RSSLConnectionConfigKeys.tdata)).intValue();

            _options.trreq = ((Integer) ContextImpl.configDb().variable(
                    _componentName, ComponentPath.CONNECTIONS,
                    RSSLConnectionConfigKeys.trreq)).intValue();

            _options.twait = ((Integer) ContextImpl.configDb().variable(
                    _componentName, ComponentPath.CONNECTIONS,
                    RSSLConnectionConfigKeys.twait)).intValue();

            _options.tbchold = ((Integer) ContextImpl.configDb().variable(
                    _componentName, ComponentPath.CONNECTIONS,
                    RSSLConnectionConfigKeys.tbchold)).intValue();

            _options.tpphold = ((Integer) ContextImpl.configDb().variable(
                    _componentName, ComponentPath.CONNECTIONS,
                    RSSLConnectionConfigKeys.tpphold)).intValue();

            _options.userQLimit = ((Integer) ContextImpl.configDb().variable(
                    _componentName, ComponentPath.CONNECTIONS,
                    RSSLConnectionConfigKeys.userQLimit)).intValue();

            _options.nmissing = ((Integer) ContextImpl.configDb().variable(
                    _componentName, ComponentPath.CONNECTIONS,
                    RSSLConnectionConfigKeys.nmissing)).intValue();

            // Get rssl internal buffers configuration
            _options.pktPoolLimitHigh = ((Integer) ContextImpl.configDb().variable(
                    _componentName, ComponentPath.CONNECTIONS,
                    RSSLConnectionConfigKeys.pktPoolLimitHigh)).intValue();

            _options.pktPoolLimitLow = ((Integer) ContextImpl.configDb().variable(
                    _componentName, ComponentPath.CONNECTIONS,
                    RSSLConnectionConfigKeys.pktPoolLimitLow)).intValue();

            // Get rssl transport configuration
            _options.sysSendBufSize = ((Integer) ContextImpl.configDb().variable(
                    _componentName, ComponentPath.CONNECTIONS,
                    RSSLConnectionConfigKeys.sysSendBufSize)).intValue();

            _options.sysRecvBufSize = ((Integer) ContextImpl.configDb().variable(
                    _componentName, ComponentPath.CONNECTIONS,
                    RSSLConnectionConfigKeys.sysRecvBufSize)).intValue();

            _options.hsmInterface = ContextImpl.configDb().variable(
                    _componentName, ComponentPath.CONNECTIONS,
                    RSSLConnectionConfigKeys.hsmInterface);

            _options.hsmMultAddress = ContextImpl.configDb().variable(
                    _componentName, ComponentPath.CONNECTIONS,
                    RSSLConnectionConfigKeys.hsmMultAddress);

            _options.hsmPort = ContextImpl.configDb().variable(
                    _componentName, ComponentPath.CONNECTIONS,
                    RSSLConnectionConfigKeys.hsmPort);

            _options.hsmInterval = ((Integer) ContextImpl.configDb().variable(
                    _componentName, ComponentPath.CONNECTIONS,
                    RSSLConnectionConfigKeys.hsmInterval)).intValue();             

             _options.tcpControlPort = ContextImpl.configDb().variable(
                    _componentName, ComponentPath.CONNECTIONS,
                    RSSLConnectionConfigKeys.tcpControlPort);

             _options.portRoamRange = ContextImpl.configDb().variable(
                    _componentName, ComponentPath.CONNECTIONS,
                    RSSLConnectionConfigKeys.portRoamRange);        
        } else {
            _options.bUPA = false;
        }

    }

    public void readUPAConsumerConfiguration1() throws NoSuchFieldException {
        // Read general Configuration
        _options.bUPA = false;

        // Only the exact value "1", in any case, turns multicast mode on; an unset or other value
        // leaves bUPA false and nothing else is read.
        String upaProperty = System.getProperty("upa");
        if (upaProperty != null && upaProperty.equalsIgnoreCase("1")) {
            _options.bUPA = true;
        }
        if (_options.bUPA) {
            // Connection and network type default to "tcp" and "unified" when their properties are
            // unset; the address and port fields below stay null when their properties are
            // missing.
            _options.sUPAConnectionType = System.getProperty("connectionType");
            if (_options.sUPAConnectionType == null) {
                _options.sUPAConnectionType = "tcp";
            }
            _options.sNetworkType = System.getProperty("networkType");
            if (_options.sNetworkType == null) {
                _options.sNetworkType = "unified";
            }

            _options.sUnicastPortNumber = System.getProperty("unicastPort");
            _options.sInterfaceName = System.getProperty("interfaceName");
            _options.sSendAddress = System.getProperty("hostName");
            _options.sSendPortNumber = System.getProperty("portNumber");
            _options.sReceiveAddress = System.getProperty("recvhostName");
            _options.sReceivePortNumber = System.getProperty("recvportNumber");
            // Packet TTL is the one setting here taken from the configuration database rather than
            // from system properties.
            _options.iPacketTTL = ((Integer) ContextImpl.configDb().variable(
                    _componentName, ComponentPath.CONNECTIONS,
                    RSSLConnectionConfigKeys.packetTTL)).intValue();

            int majorVer = 9;
        }
    }

    public void setNeedRetrieveConnStats(boolean value) {
        // Passes the flag straight to the transport manager, so this must not be called before
        // connectImpl or after cleanupImpl.
        _transport.setNeedRetrieveConnStats(value);
    }
}
