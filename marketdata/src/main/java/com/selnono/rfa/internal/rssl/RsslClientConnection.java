package com.selnono.rfa.internal.rssl;

import com.selnono.io.DataWriter;
import com.selnono.io.OutOfBoundsException;
import com.selnono.ipc.SubConnection;
import com.selnono.ipc.TraceLogger;
import com.selnono.ipc.Transport;
import com.selnono.ipc.TransportClient;
import com.selnono.ipc.TransportData;
import com.selnono.ipc.TransportException;
import com.selnono.ipc.TransportUPAConsumerConnection;
import com.selnono.rfa.example.utility.ExampleUtil;
import com.selnono.rfa.internal.connection.ConnectionStatsHandler;
import com.selnono.rfa.internal.connection.rssl.mcast.MCastConnection;
import com.selnono.rfa.internal.rssl.ipc.RipcProtocolManager;
import com.selnono.rfa.internal.rwf.OMMEncoderInt;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.rwf.OMMPoolInt;
import com.selnono.rfa.internal.rwf.ReadArgs;
import com.selnono.rfa.internal.rwf.RwfUtil;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.rfa.session.event.ConnectionStatus;
import com.selnono.util.ServerInfo;

import java.io.IOException;

/**
 * Manages a connection to a host that implements the RSSL protocol.
 */
public class RsslClientConnection implements Transport, TransportClient, Pinger {

	/**
	 * Message count which helps in debugging OPAR during code development.
	 * This is performance killer and therefore only to be used for development.
	 * Count is set via the System.property dumpMsgCount. It is off by default.
	 */
	int _BBmsgcount = -1;
	int _ct;

	/**
	 * In UPA this is used as IP connection.
	 */
	SubConnection _transport;
	ReconnectDelayTimer _delayTimer;
	PingTimer _pingTimer;
	RsslClientConnectionManager _connectionManager;
	ServerInfo _host;

	// cache for standby server
	StandbyCache _standbyCache;

	/**
	 * UPA connection information
	 */
	String _UPAConnectionInfo;

	// connection stats handler
	ConnectionStatsHandler _connStatsHandler;
	int _state; // one of the state constants below
	/* index of server into common ServerInfo[] server list - required for
	 * restart on failure
	 */
	int _serverIdx = 0;
	
	/**
	 * State values in use: 0, 1, 2, 4, 5, 6; 3 is skipped.
	 */
	static final int NO_LOGIN = 0;
	static final int PENDING_CONNECTION = 1;
	static final int PENDING_LOGIN = 2;
	// Nothing like 3 is currently used so fall thru to 4
	static final int LOGGED_IN = 4;
	// addition for UPA
	static final int PENDING_DIRECTORY = 5;
	static final int DIRECTORY_RECEIVED = 6;
	static final byte[] EmptyBytes = new byte[0];

	// active server
	public RsslClientConnection(RsslClientConnectionManager connectionManager, ServerInfo host, int serverIdx)
	{
		_connectionManager = connectionManager;
		_host = host;
		_delayTimer = new ReconnectDelayTimer(this);
		_pingTimer = new PingTimer(this, connectionManager._mainloop);
		_state = NO_LOGIN;
		_serverIdx = serverIdx;
	}

	// standby server
	public RsslClientConnection(RsslClientConnectionManager connectionManager, ServerInfo host, boolean standby) {
		_connectionManager = connectionManager;
		_host = host;
		_delayTimer = new ReconnectDelayTimer(this);
		_pingTimer = new PingTimer(this, connectionManager._mainloop);
		_state = NO_LOGIN;
		_standbyCache = new StandbyCache(this);
	}

	void cleanup(String reason){
		if (_pingTimer != null)
			_pingTimer.cleanup();
		if (_delayTimer !=null)
			_delayTimer.cleanup();
		// The client is detached before disconnecting, so this object is no longer the transport's
		// client when it disconnects.
		if (_transport != null){
			_transport.setClient(null);
			_transport.disconnect(reason);
			_transport = null;
		}
		if (_standbyCache != null)
			_standbyCache.cleanup();
		// Leaves the state as it was at construction, so connect() can be called again.
		_state = NO_LOGIN;
	}

	public void connect() {
		// Set before the transport exists, so callbacks raised while it is built find the pending
		// state.
		_state = PENDING_CONNECTION;

		if(_connectionManager._options.bUPA == false)
		{
			/* Create and initialize _transport. */
			_transport = new SubConnection(
					_connectionManager._options, /* ConsumerConfig { ExamplConnectionConfig } */
					_connectionManager._mainloop, /* FramingExecutor */
					new RipcProtocolManager(), /* ProtocolManager */
					_host);
		}
		else
		{
			// The UPA transport gets no protocol manager.
			_transport = new TransportUPAConsumerConnection(
					_connectionManager._options, /* ConsumerConfig { ExamplConnectionConfig } */
					_connectionManager._mainloop, /* FramingExecutor */
					null,
					_host);
		}

		_transport.setClient(this);

		if (_connectionManager._options.mountTrace)
		{
			if(_connectionManager._options.bUPA)
			{
				// _UPAConnectionInfo is only set through setUPAConnectionInfo and may still be
				// null here.
				getLogger().traceData(RsslMessageKey.CONNECT_ATTEMPT.format(_UPAConnectionInfo));
			}
			else
			{
				getLogger().traceData(RsslMessageKey.CONNECT_ATTEMPT.format(_host.getHostname()
						+ ":" + _host.getPort()));
			}
		}
		// add as client on creation of SubConnection
		if(_connectionManager._connStatsHandler != null)
		{
			// Stats are wired for each new transport, so a redirect keeps them;
			// processTransportBytesRead/Written need this handler set.
			setConnStatsHandler(_connectionManager._connStatsHandler);	
	        // request _transport to retrieve mount related stats
	        _transport.setNeedRetrieveConnStats(_connectionManager._connStatsHandler.getNeedConnStats());
		}
	}

	public boolean isConnected() {
		if (_transport == null) {
			return false;
		}
		return _transport.isConnected();
	}

	public void disconnect(String reason) {
		cleanup(reason);
	}

	public void redirect(ServerInfo host) {
		_pingTimer.setDisconnected();
		if (_transport != null) {
			_transport.setClient(null);
			// Only a connected transport is disconnected; either way it is dropped and connect()
			// builds a new one for the new host.
			if (_transport.isConnected()) {
				_transport.disconnect("redirecting");
			}
			_transport = null;
		}
		_host = host;
		connect();
	}
	
	public void failover()
	{
		// Once this connection is active its standby cache is no longer read, so it is released.
		if(isActive() && _standbyCache != null)
		{
			_standbyCache.cleanup();
			_standbyCache = null;
		}
	}

	void toStandby() {
		_state = NO_LOGIN;
		// Replaces any earlier cache; the connection starts again without login.
		_standbyCache = new StandbyCache(this);
	}

	public TraceLogger getLogger() {
		return _connectionManager._logger;
	}

	/**
	 * "call-back" from the transport
	 */
	public void processTransportConnected() throws TransportException {
		// Marked connected before the null check, so the ping timer is updated even when the
		// transport was torn down during startup.
		_pingTimer.setConnected();

		// If disconnect comes in just as we are coming up,
		// the transport may already have been torn down.
		if (_transport == null) {
			return;
		}

		if (_connectionManager._options.mountTrace)
		{
			if(_connectionManager._options.bUPA)
			{
				getLogger().traceData(RsslMessageKey.TRANSPORT_CONNECTED.format(_UPAConnectionInfo));
			}
			else
			{
				getLogger().traceData(RsslMessageKey.TRANSPORT_CONNECTED.format(_host.getHostname() + ":" + _host.getPort()));
			}
		}

		// set state to pending login
		_state = PENDING_LOGIN;

		// The active connection leaves the login to the manager's client; a standby one must log
		// in on its own, because its inbound data is only cached until it takes over.
		if (isActive()) {
			// inform the client that transport connected
			_connectionManager._tclient.processTransportConnected();
		} else {
			// Handle Login
			// standby connections don't process stored data until login completes
			OMMMsg loginReq = _connectionManager._singleThreadPool
					.acquireCopy(_connectionManager._loginInfo._loginReq, true/* strip hints */);
			// Standby connections send the login themselves from a copy of the stored request with
			// hints stripped, on stream 1 with a 500-byte buffer; serviceId 0 makes writeMsg copy
			// the already encoded form. The copy goes back to the pool right after the write.
			writeMsg(1, loginReq, 500, 0);
			_connectionManager._singleThreadPool.releaseMsg(loginReq);
		}
		
		/**
		 * The System.property dumpMsgCount is to
		 * help in debugging OPAR during code development.
		 * This is a performance killer and therefore only to be used for development.
		 */
		String dump = System.getProperty("dumpMsgCount");
		// Any value turns on dump1 counting; only -1 (the default) keeps it off.
		if(dump != null)
			_BBmsgcount = (int) ExampleUtil.convertStringToNumeric(dump);
	}

	/**
	 * Update the message version fields of the OMMMsg for encoding
	 */
	public void updateVersion(OMMMsg msg)
	{
	    byte msgVersionMajor = msg.getMajorVersion();
	    byte msgVersionMinor = msg.getMinorVersion();
	    // Needs a live transport; the version getters dereference _transport.
	    byte major = getRwfMajorVersion();
	    byte minor = getRwfMinorVersion();
	    // The message is only touched when its version differs from the transport's.
	    if (msgVersionMajor != major || msgVersionMinor != minor)
	    {
	    	msg.setAssociatedMetaInfo(major, minor);
	    }	    
	}

	/**
	 * This is a very simple means of finding out counters
	 * for a series of messages.
	 * @param msg
	 */
	void dump1(OMMMsg msg)
	{
		// -1 means counting is off.
		if(_BBmsgcount == -1) return;

		if(msg.getMsgModelType() == RDMMsgTypes.MARKET_PRICE)
		{
			if(msg.getMsgType() == OMMMsg.MsgType.REQUEST)
			{
				_ct++;
				// Every tenth message with model type 6 and message type 4 prints its name, then
				// the count restarts.
				if(_ct == 10)
				{
					String name = msg.getAttribInfo().getName();
					System.out.println("writeMsg= "+ name);
					_ct = 0;
				}
			}
		}
	}

	/**
	 * Write msg to the connection.
	 * 
	 * @param msg
	 *            OMMMsg to write to the network.
	 */
	protected void writeMsg(int requesthandle, OMMMsg msg, int tsize, int serviceId) {
		updateVersion(msg);
		try {
			TransportData rd = getTransportData(tsize);
			final DataWriter encodePtr = rd.getWriter();
			final int start = encodePtr.position();
			final OMMEncoder encoder = ((OMMPoolInt) _connectionManager._singleThreadPool).acquireEncoder();

		    // A positive serviceId forces a full re-encode with the new id; otherwise the
		    // message's existing encoding is copied as is.
		    if(serviceId > 0)
		    {
			    ((OMMMsgInt)msg).setServiceId(serviceId);
			    ((OMMMsgInt)msg).write(encoder, encodePtr);
			}
			else
			{
				((OMMMsgInt)msg).copy2Writer(encodePtr, encoder);
		    }

			// The stream id is patched into the encoded bytes at the start offset afterwards, so
			// the wire message carries requesthandle whatever id the message held.
			RwfUtil.writeStreamId(encodePtr, start, requesthandle);

			// Both paths send the same bytes; they differ only in how the outbound trace marks the
			// message.
			if(((OMMMsgInt) msg).getOptimizedPAR())
				sendMessageOPAR(rd);
			else
				sendMessage(rd);

			((OMMPoolInt) _connectionManager._singleThreadPool).releaseEncoder(encoder);
		} catch (IOException ie) {
			getLogger().traceData("writeMsg failed for stream " + requesthandle + ": " + ie.getMessage());
		}
	}

	protected boolean writeGenericMessage(int requesthandle, OMMMsg msg) {

		// The buffer is sized from the message's own encoded length.
		int tsize = msg.getEncodedLength();

		updateVersion(msg);
		try {
			TransportData rd = getTransportData(tsize);
			final DataWriter encodePtr = rd.getWriter();
			final int start = encodePtr.position();
			final OMMEncoder encoder = ((OMMPoolInt) _connectionManager._singleThreadPool).acquireEncoder();
			((OMMMsgInt)msg).write(encoder, encodePtr);
			RwfUtil.writeStreamId(encodePtr, start, requesthandle);
			sendMessage(rd);
			((OMMPoolInt) _connectionManager._singleThreadPool)
					.releaseEncoder(encoder);
			return true;
		} catch (IOException ie) {
			// The caller learns of a failed write only through false; nothing is logged.
			return false;
		}
	}
	
    /**
     * Send an OMM Generic Message type=Post message to the connection.
     * 
     * @param msg
     *            OMMMsg to write to the network.
     * @return boolean
     */
    public boolean sendOMMPostMsg(OMMMsg msg)
    {
        try
        {
            int size = msg.getEncodedLength();
            TransportData trx = getTransportData(size);
            final DataWriter encodePtr = trx.getWriter();
            byte major;

            // set the encoding version
            major = msg.getMajorVersion();
            byte minor = msg.getMinorVersion();
            // Here the version goes onto the writer, not the message, and no stream id is patched
            // in, unlike writeMsg.
            if (major != getRwfMajorVersion() || minor != getRwfMinorVersion())
            {
                encodePtr.setAssociatedMetaInfo(getRwfMajorVersion(), getRwfMinorVersion());
            }

            ((OMMEncoderInt)_connectionManager._transportMessageEncoder).encodeMsg2Writer(msg, encodePtr);

            // Send the Generic Message Buffer
            sendMessage(trx);
            // Any exception, including a missing transport, ends up as false.
            return true;

        } catch (Exception ie)
        {
        }
        return false;
    }

	/**
	 * Called by the transport when there is data ready to process.
	 */
	public void processTransportData(TransportData data) throws TransportException
	{
		// Empty reads are dropped before the active check, so the standby cache never stores an
		// empty buffer.
		if (data.getReader().available() == 0)
			return;
        // if active connection, process the data; otherwise save to cache
        if (isActive())
        { 
        	_connectionManager.processTransportData(this, data);
        } 
        else
        { 
            if (_connectionManager._shoulTraceIn && _connectionManager._options.tracer != null)
                _connectionManager._options.tracer.traceIn(data, RsslMessageKey.RSSL_CLIENT_MESSAGE.format(), 
                        getLogger(), _connectionManager._options);
            // Data on a standby connection is traced here, since it never reaches the manager, and
            // then kept in the cache.
            _standbyCache.processTransportData(data);
        }
	}

	/**
	 * Called by the transport when the connection is lost; the connection
	 * manager is informed and the state is reset.
	 * 
	 * @param reason
	 *            errorstring
	 */
	public void processTransportDisconnected(String reason) {
		// The manager is told first, so it still sees the state held before the loss; the reset
		// follows.
		_connectionManager.processTransportDisconnected(this, reason);
		_state = NO_LOGIN;
	}

	/**
	 * Get the output buffer from the transport for the given number of bytes.
	 * 
	 * @param numBytes
	 *            number of bytes to be written
	 */
	public TransportData getTransportData(int numBytes) throws IOException, NullPointerException {
		// Throws NullPointerException when no transport exists, e.g. after cleanup or before
		// connect.
		return _transport.getTransportData(numBytes);
	}

	/**
	 * Called by the client when it's finished a message.
	 * 
	 * @param rd
	 *            TransportData and buffer
	 */
	public void sendMessage(TransportData rd) throws IOException {
        if (_connectionManager._shoulTraceOut && _connectionManager._options.tracer != null)
            _connectionManager._options.tracer.traceOut(rd, _transport.calculateStartBufferPosition(rd), 
                    RsslMessageKey.RSSL_CLIENT_MESSAGE.format(), getLogger(),
                    _connectionManager._options, false, false);
		// The ping timer is told of outbound traffic before the buffer is handed on.
		_pingTimer.setSentMessage();
		_transport.sendMessage(rd);
	}

	/**
	 * Same as sendMessage, but traced as an optimized PAR message.
	 * 
	 * @param rd
	 *            TransportData and buffer
	 */
	public void sendMessageOPAR(TransportData rd) throws IOException {
        if (_connectionManager._shoulTraceOut && _connectionManager._options.tracer != null)
            _connectionManager._options.tracer.traceOut(rd, _transport.calculateStartBufferPosition(rd), 
                    RsslMessageKey.RSSL_CLIENT_MESSAGE.format(), getLogger(),
                    _connectionManager._options, false, true);
		_pingTimer.setSentMessage();
		_transport.sendMessage(rd);
	}
	
	/**
	 *  Sends the message through the HTTP path of the transport.
	 */
	public void sendMessageHTTP(TransportData rd) throws IOException
	{
		if (_connectionManager._shoulTraceOut && _connectionManager._options.tracer != null)
			_connectionManager._options.tracer.traceOut(rd, _transport.calculateStartBufferPosition(rd),
                    RsslMessageKey.RSSL_CLIENT_MESSAGE.format(), getLogger(),
                    _connectionManager._options, false, false);
		_pingTimer.setSentMessage();
		_transport.sendMessageHTTP(rd, false);
	}
	
	public TraceLogger logger() {
		return getLogger();
	}



	public void sendPing() {
		_transport.sendPing();
	}

	public boolean tracePing() {
		return (_connectionManager._options.trace & 0x400) != 0;
	}

	public int getPingInterval() {
		return _connectionManager._options.pingInterval;
	}

	public String getRwfVersionInfo() {
		// A single space stands in for the version when there is no transport.
		if (_transport == null)
			return " ";
		return new String(_transport.getRwfMajorVersion() + ":"
				+ _transport.getRwfMinorVersion());
	}

	/**
	 * The RWF major version of the transport
	 * 
	 * @return major version
	 */
	public byte getRwfMajorVersion() {
		// The transport value is narrowed to a byte.
		return (byte) _transport.getRwfMajorVersion();
	}

	/**
	 * The RWF minor version of the transport
	 * 
	 * @return minor version
	 */
	public byte getRwfMinorVersion() {
		return (byte) _transport.getRwfMinorVersion();
	}

	public SubConnection getTransport() {
		return _transport;
	}
	public RsslClientConnectionManager getConnectionManager() {
		return _connectionManager;
	}
	public ServerInfo getHost() {
		return _host;
	}

	/**
	 * Is this connection the active one?
	 * 
	 * @return true - if we are the active connection
	 */
	protected boolean isActive() {
		// Identity check: only the instance the manager holds as _active counts as active.
		return this == _connectionManager._active;
	}

	/**
	 * Processes inbound transport data with the given read arguments.
	 * @param tdata , Buffer
	 * @param retVal , read arguments
	 */
	public void processTransportDataAvoidTryCatch(TransportData tdata, ReadArgs retVal) throws OutOfBoundsException, TransportException {
		
		// Same routing as processTransportData, with the caller's read arguments passed through to
		// the manager.
		if (tdata.getReader().available() == 0) // if empty buffer?
			return;
		
        // if active connection, process the data; otherwise save to cache
        if (isActive())
        { 
            	_connectionManager.processTransportDataAvoidTryCatch(this, tdata, retVal);
        } 
        else
        { 
            if (_connectionManager._shoulTraceIn && _connectionManager._options.tracer != null)
                _connectionManager._options.tracer.traceIn(tdata, RsslMessageKey.RSSL_CLIENT_MESSAGE.format(), 
                        getLogger(), _connectionManager._options);
            _standbyCache.processTransportData(tdata);
        }
    }

	/**
	 * Called when the connection has status to report; passed on to the client.
	 * 
	 * @param sInfo
	 *            status
	 */
	public void processTransportStatus(String sInfo) {
		_connectionManager._tclient.processTransportStatus(sInfo);
	}

	/**
	 * Called by the transport with a connection status; passed on to the client.
	 * @param status ConnectionStatus
	 */
	public void processConnectionStatus(ConnectionStatus status)
	{
		_connectionManager._tclient.processConnectionStatus(status); // invoke client
	}

	/**
	 * UPA determined string for error/trace purposes
	 * 
	 * @param s
	 */
	public void setUPAConnectionInfo(String s)
	{
		_UPAConnectionInfo = s;
	}

	/**
	 * Called by UPA only.<br>
	 * This puts a value into a cache that is handled by the UPA Transport. A
	 * hash can be returned if the first parameter is false.
	 */
	public int getHashAndRegister(OMMAttribInfo attribInfo, boolean register)
	{
		if(_transport != null)
		{
			// Assumes the UPA transport; without a transport 0 is returned instead of a hash.
			return ((TransportUPAConsumerConnection) _transport).getHashAndRegister(attribInfo, register);
		}
		return 0;
	}

	/**
	 * Called by UPA only.<br>
	 * Adds an FT group ping to the UPA Transport.
	 */
	public void addFTGroupPing(int group)
	{
		((TransportUPAConsumerConnection) _transport).addFTGroupPing(group);
	}

	/**
	 * Called by UPAConnection only if multicast interface is disconnected
	 */
	public void processMcastTransportDisconnected()
	{
		((MCastConnection)_connectionManager._tclient).clearMcastWatchList();
	}

	/**
	 * Called by UPAConnection only.<br>
	 * This removes a value for the hash map that is handled by the UPA Transport.
	 */
	public void unregisterHash(int hash)
	{
		((TransportUPAConsumerConnection) _transport).unregisterHash(hash);
	}
	
	/**
	 * Assumes the manager's client is a multicast connection; any other type throws
	 * ClassCastException.
	 */
	public void FTGroupDown(int group)
	{
		((MCastConnection)_connectionManager._tclient).FTGroupDown(group);
	}
	
	public void processMcastGapDetected()
	{
		((MCastConnection)_connectionManager._tclient).processMcastGapDetected();
	}
	
	/**
	 * Bytes read value from TransportUPAConsumerConnection are passed to
	 * connection stats handler 
	 */
	public void processTransportBytesRead(long bytesRead)
	{
		_connStatsHandler.processTransportBytesRead(bytesRead);
	}
	
	/**
	 * Bytes written value from TransportUPAConsumerConnection are passed to
	 * connection stats handler 
	 */
	public void processTransportBytesWritten(long bytesWritten)
	{
		_connStatsHandler.processTransportBytesWritten(bytesWritten);
	}
	
	public void setConnStatsHandler(ConnectionStatsHandler value)
	{
		_connStatsHandler = value;
	}
	
	public void dumpTrace()
	{
		_transport.dumpTrace();
	}
}
