/*
 * Keeps one active server connection and a list of standby connections for a transport client,
 * picking servers from the configured server list, where each entry is a plain host, a host:port
 * pair or a standby-list name. Incoming data is traced and passed to the transport client, and
 * writes go to the active connection, with selected messages also mirrored to standbys. The steps
 * run in this order: connect builds the active connection through setTransport, isFinalServer
 * handles the login response, and standby connections are created once a login is accepted. The
 * directory request is captured in writeMsgToStandbys, and setDirectoryData then connects the
 * standbys. On a disconnect, processTransportDisconnected either promotes a ready standby
 * (selectsStandby) or moves to the next server-list entry (connectNextServer). setClient and
 * setSingleThreadedPool must be called first, because these paths cast the client to
 * ConnectionImpl and draw messages from the pool.
 */
package com.selnono.rfa.internal.rssl;

import com.selnono.io.OutOfBoundsException;
import com.selnono.ipc.Connection;
import com.selnono.ipc.TraceLogger;
import com.selnono.ipc.TransportClient;
import com.selnono.ipc.TransportData;
import com.selnono.ipc.TransportException;
import com.selnono.mainloop.MainLoop;
import com.selnono.rfa.internal.common.RfaConstants;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.connection.ConnectionStatsHandler;
import com.selnono.rfa.internal.connection.OMMMsgReEncoder;
import com.selnono.rfa.internal.connection.ServiceInfo;
import com.selnono.rfa.internal.connection.StandbyLists;
import com.selnono.rfa.internal.connection.rssl.RSSLPostingHandler;
import com.selnono.rfa.internal.connection.rssl.RSSLServiceInfo;
import com.selnono.rfa.internal.connection.rssl.RSSLSubHandler;
import com.selnono.rfa.internal.connection.rssl.RSSLWList;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.rwf.OMMEncoderInt;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.rwf.ReadArgs;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMElementEntry;
import com.selnono.rfa.omm.OMMElementList;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMMapEntry;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMNumeric;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.rfa.res.ConnectionKeys;
import com.selnono.rfa.session.event.ConnectionStatus;
import com.selnono.util.ServerInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Implements Connection by delegating transport events to the transport client and message writes
 * to the current active RsslClientConnection, which is replaced or swapped as servers change.
 */
public class RsslClientConnectionManager implements Connection
{
	/**
	 * Receives the data, status and disconnect notifications; several methods cast it to
	 * ConnectionImpl, so it must be that type.
	 */
	TransportClient				_tclient;
	TraceLogger 				_logger;

	/**
	 * Counter shared by all instances; getNextId is synchronized so that concurrent constructions
	 * each get a distinct id, starting at 0.
	 */
	static int					Id = 0;

	Logger.LoggerInstance		_connLogger;
	boolean						_logIntervalRateMatch;
	
	/**
	 * Computed once in setTracing from the trace option, and not recomputed if the options change
	 * later.
	 */
	boolean						_shoulTraceIn;
	boolean						_shoulTraceOut;

	RsslClientOptions 			_options;
	/**
	 * Index into _options.serverList; connectNextServer advances it modulo the list length, so
	 * with three entries it goes 0, 1, 2, 0.
	 */
	int							_serverListIndex;

	MainLoop					_mainloop;			// reference to main loop
	boolean						_delayRequest;		// flag indicating whether a delay is requested or not

	/**
	 * Replaced by setTransport and swapped with a standby in selectsStandby; most methods
	 * dereference it without a null check, so connect must run before them.
	 */
	RsslClientConnection 		_active;			// current active server
	
	/**
	 * Live standby connections, created only when a login is accepted in isFinalServer.
	 */
	ArrayList<RsslClientConnection> _standbys = new ArrayList<RsslClientConnection>();
	/**
	 * Standby-list servers other than the active one that are not connected; connectingNextActive
	 * rotates the active host through them.
	 */
	ArrayList<ServerInfo>		_localStandbys = new ArrayList<ServerInfo>();
	/**
	 * Counts rotations made in connectingNextActive; it is reset to 0 on wrap-around and in
	 * clearPreviousLogin.
	 */
	int							_standbyListIndex;

	OMMPool                     _singleThreadPool = null;	
	OMMPool                     _incomingOMMMessagePool = null;

    boolean                     _createIncommingBundleMessage;
    OMMMsgReEncoder             _reEncoder = null;
    
    /**
     * When non-null, this configuration takes precedence over _localStandbys when choosing the
     * next or standby servers.
     */
    RsslConnectionConfig		_networkConnectionConfig = null;

    /**
     * Created only when a login is accepted with standby servers present; forStandby reads it.
     */
    LoginInfo					_loginInfo;
    DirectoryInfo				_directoryInfo;

    public RSSLWList    		_wlist;
    RSSLPostingHandler          _postingHandler;
    
	public OMMEncoder 			_transportMessageEncoder;

	/**
	 * Pooled copy of the last message passed to writeSrcMirMsgToStandbys; it is released when
	 * replaced and in cleanup.
	 */
	OMMMsg						_srcMirMsg = null;
	
	String						_UPAConnectionInfo;
	/**
	 * Set only for UPA with connection type "rrcp_cons"; it changes only the text of incoming
	 * traces.
	 */
	boolean						_isMcastConsumer;
	String                      mcastConsunerIncomingMsg = null;
	
	ConnectionStatsHandler _connStatsHandler;
	
	/**
	 * Validation runs before the id is taken, and the id becomes part of the trace logger, which
	 * setTracing then needs.
	 */
	public RsslClientConnectionManager(RsslClientOptions options, MainLoop mainloop)
	{
		_options = options;
		_options.validate();
		_options.id = getNextId();
		_mainloop = mainloop;
		_options.logger = new TraceLogger("com.selnono.rsslc", _options.id, _options.loggerFilename);
		_logger = _options.logger;
	
		setTracing();

		_createIncommingBundleMessage = false;

		if (_options.bUPA && _options.sUPAConnectionType.equals("rrcp_cons"))
			_isMcastConsumer = true;
	}

	public void setPostingHandler(RSSLPostingHandler ph)
	{
		_postingHandler = ph;
	}

	static synchronized int getNextId()
	{
		return Id++;
	}
	
	private void setTracing()
	{
		_shoulTraceIn = _logger.shouldTrace(_options.trace, Rssl.TRACE_IN);
		_shoulTraceOut = _logger.shouldTrace(_options.trace, Rssl.TRACE_OUT);
	}

	/**
	 * Releases the pooled mirror message, the trace logger, the standby connections and the saved
	 * login and directory information; getLogger returns null afterwards.
	 */
	public void cleanup()
	{
		if (_srcMirMsg != null)
			_singleThreadPool.releaseMsg(_srcMirMsg);
			
		if (_logger != null)
		{
			_logger.cleanup();
			_logger = null;
		}
		
		if (_options != null && _options.logger != null)
		{
			_options.logger.cleanup();
			_options.logger = null;
		}
		
		if (_standbys != null)
		{
			for (RsslClientConnection standby : _standbys)
				standby.cleanup("");
			_standbys.clear();
		}
		
		if (_loginInfo != null)
			_loginInfo.cleanup();

		if (_directoryInfo != null)
			_directoryInfo.cleanup();
		
		_createIncommingBundleMessage = false;
	}

	public void setClient(TransportClient tclient)
	{
		_tclient = tclient;
	}
	
	public void setClientLogger(Logger.LoggerInstance logger, boolean logIntervalRateMatch)
	{
		_connLogger = logger;
		_logIntervalRateMatch = logIntervalRateMatch;
	}

	public void unsetClient()
	{
		_tclient = null;
	}
	
	public OMMPool getPool()
	{
		return _singleThreadPool;
	}

	/**
	 * setTransport builds _active from the current server-list entry, and only then can it be
	 * connected.
	 */
	public void connect()
	{
		// establish the first connection
		setTransport();

		_active.connect();		
	}

	/**
	 * Resolves _options.serverList[_serverListIndex] into host and port. For example,
	 * "hostA:14002" gives hostA and 14002, "hostA" gives hostA and defaultPort, and "hostA:abc"
	 * gives defaultPort plus an error trace. The index is then registered as not connected with
	 * the connection tracker, a new _active is built and the local standby list is refreshed.
	 */
	void setTransport()
	{
		String host_port = _options.serverList[_serverListIndex];
		
		if (StandbyLists.isStbyList(host_port))
			readActiveFromStandbyList(host_port);
		else
		{
			// Only parts[0] and parts[1] are used, so for "a:b:c" the host is "a" and the port is
			// parsed from "b".
			String[] parts = host_port.split(":");
			if (parts.length == 1)
			{
				_options.hostName = host_port; 
				_options.portNumber = _options.defaultPort;
			}
			else
			{
				_options.hostName = parts[0];
				try
				{
					_options.portNumber = Integer.parseInt(parts[1]);
				}
				catch(NumberFormatException e)
				{
					_options.portNumber = _options.defaultPort;
					_logger.traceError(RsslMessageKey.INVALID_PORT.format(host_port, String.valueOf(_options.defaultPort)));
				}
			}
		}

		// If a standby-list entry yields neither an active server nor a list, the host and port
		// keep their previous values, which are "" and 0 when called from connectNextServer.
		ServerInfo host = new ServerInfo(_options.hostName, _options.portNumber);
		
		// connection tracker
		((ConnectionImpl) _tclient).getConnectionTracker().addConnection(_serverListIndex);
		((ConnectionImpl) _tclient).getConnectionTracker().setConnectedStatus(false);
		if (!_options.bUPA)
			((ConnectionImpl) _tclient).setLocation(String.format("%s:%s", _options.hostName, _options.portNumber));
		
		// Callers that replace an existing active connection, such as connectNextServer, clean up
		// the old one before reaching here.
		_active = new RsslClientConnection(this, host, _serverListIndex);
		_active.setUPAConnectionInfo(_UPAConnectionInfo);
		
		// Must follow the creation of _active, because readStandbyConfig compares each listed
		// server with _active._host.
		readStandbyConfig();
	}

	/**
	 * Prefers the standby list's active server and otherwise uses its first entry; if both are
	 * null, the options are left unchanged.
	 */
	private void readActiveFromStandbyList(String host_port)
	{
		ServerInfo serverlist[] = StandbyLists.GetServerList(host_port); 
		ServerInfo active = StandbyLists.GetActiveServer(host_port);
		if (active != null)
		{
			_options.hostName = active.getHostname();
			_options.portNumber = active.getPort();
		}
		else if (serverlist != null)
		{
			_options.hostName = serverlist[0].getHostname();
			_options.portNumber = serverlist[0].getPort();			
		}
	}

	/**
	 * Moves the existing _active connection to the configuration's current active server rather
	 * than creating a new one; requires _networkConnectionConfig to be non-null.
	 */
	public void redirect()
	{
		ServerInfo active = _networkConnectionConfig.getCurrentActiveServer();
		_options.hostName = active.getHostname();
		_options.portNumber = active.getPort();	
		
		_active.redirect(active);	
	}
	
	/**
	 * Returns true when _active was redirected to another host of the same entry. With local
	 * standbys the head is taken and the old host appended. Example, active A and list [B, C]: the
	 * first call goes to B with list [C, A], and the second goes to C with list [A, B]. On the
	 * third call the index is 3, which is greater than 2, so it resets to 0 and returns false, and
	 * the caller moves to the next server-list entry.
	 */
	public boolean connectingNextActive()
	{
		if (_networkConnectionConfig != null)
		{
			if (_networkConnectionConfig.nextActiveServer())
			{
				redirect();
				return true;
			}
		}	
		else if (_localStandbys.size() > 0)
		{
			_standbyListIndex++;
	
			if (_standbyListIndex > _localStandbys.size()) // number of servers is one greater due to active
			{
				_standbyListIndex = 0;
				return false;
			}
	
			ServerInfo active = _active.getHost();
			ServerInfo next = _localStandbys.remove(0);
			_active.redirect(next);
			_localStandbys.add(active);
			
			_options.hostName = next.getHostname();
			_options.portNumber = next.getPort();
			return true;
		}
		return false;
	}

	/**
	 * For a plain host or host:port entry, the list is left empty after the clear.
	 */
	void readStandbyConfig()
	{
		_localStandbys.clear();
		
		String host_port = _options.serverList[_serverListIndex];
		if (StandbyLists.isStbyList(host_port))
		{
			ServerInfo serverlist[] = StandbyLists.GetServerList(host_port);
			
			for (int i = 0; i < serverlist.length; i++)
			{
				if (!serverlist[i].equals(_active._host))
					_localStandbys.add(serverlist[i]);
			}
		}
	}

	/**
	 * Called from setDirectoryData once the active connection has delivered its directory.
	 */
	public void connectToStandbys()
	{
		if (_standbys.size() > 0)
		{
			for (RsslClientConnection standby : _standbys)
				standby.connect();
		}
	}

	/**
	 * Decides whether to stay on the current server after a login response; true means stay. If
	 * there are no standby servers, the active is marked logged in. On acceptance, one standby
	 * connection is built per standby server and the login is saved. On rejection the active is
	 * redirected to the next host and false is returned, unless the network configuration has no
	 * next server.
	 */
	public boolean isFinalServer(OMMMsg loginreq, OMMAttribInfo login, boolean accepted)
	{
		ArrayList<ServerInfo> standbyServers = null;
		
		if (_networkConnectionConfig != null)
			standbyServers = _networkConnectionConfig.getStandbyServers();
        else
            standbyServers = _localStandbys;
		
		// Here the active is marked logged in whether or not the login was accepted.
		if (standbyServers == null || standbyServers.size() == 0)
		{
			_active._state = RsslClientConnection.LOGGED_IN;
			return true;
		}
			
		if (accepted)
		{
			_active._state = RsslClientConnection.LOGGED_IN;
			_standbys.clear();
			_loginInfo = new LoginInfo(loginreq);
			_loginInfo.saveLoginInfo(login);
			for (ServerInfo server : standbyServers)
			{
				RsslClientConnection standby = new RsslClientConnection(this, server, true);
				_standbys.add(standby);
				new RsslMsgInfo(1, _singleThreadPool.acquireCopy(loginreq, true), 500, 0);
			}
			// With the local list emptied, later calls to connectingNextActive fall through to
			// false unless a network configuration is set.
			_localStandbys.clear();
			return true; // this is the final server
		}
		
		else if (_networkConnectionConfig != null)
		{
			if (_networkConnectionConfig.nextActiveServer())
			{
				redirect();
				return false;
			}
			else
				return true;
		}
		else
		{
			ServerInfo active = _active.getHost();
			Logger.log(_connLogger, ConnectionKeys.STANDBY_NOT_SUPPORTED_SKIP, active.getHostname() + ":" + active.getPort());
			// remove(0) cannot fail here, because the local list was checked to be non-empty at
			// the top of the method.
			ServerInfo next = _localStandbys.remove(0);
			_active.redirect(next);
			_localStandbys.remove(active);
			
			_options.hostName = next.getHostname();
			_options.portNumber = next.getPort();
			return false;
		}
	}

	public void processTransportData(RsslClientConnection rcc, TransportData data) throws TransportException
	{
		if (_shoulTraceIn && _options.tracer != null)
			_options.tracer.traceIn(data, RsslMessageKey.RSSL_CLIENT_MESSAGE.format(), getLogger(), _options);
		_tclient.processTransportData(data);
	}

	/**
	 * For a multicast consumer, the trace is prefixed with the send and receive addresses, FT
	 * group, node id (when present), hash id and sequence number; the string is built only when
	 * inbound tracing is on.
	 */
	public void processTransportDataAvoidTryCatch(RsslClientConnection rcc, TransportData obj, ReadArgs readargs) throws TransportException, OutOfBoundsException
	{
		if (_shoulTraceIn && _options.tracer != null)
		{
			if (_isMcastConsumer)
			{
				if(readargs.getNodeId() != null)
					mcastConsunerIncomingMsg = "Incoming message from (" + _options.sSendAddress + ":" + _options.sSendPortNumber + "/" +
					                                                   _options.sReceiveAddress + ":" + _options.sReceivePortNumber + ")" + 
					                                                   " FTGrpId=" + readargs.getFTGroupId() +
					                                                   " nodeId=" + readargs.getNodeId().nodeAddr + ":" + readargs.getNodeId().port +
					                                                   " hashId=" + readargs.getHashId() + 
					                                                   " seqNum=" + readargs.getSequenceNumber();

				else
					mcastConsunerIncomingMsg = "Incoming message from (" + _options.sSendAddress + ":" + _options.sSendPortNumber + "/" +
					                                                   _options.sReceiveAddress + ":" + _options.sReceivePortNumber + ")" + 
					                                                   " FTGrpId=" + readargs.getFTGroupId() +
					                                                   " hashId=" + readargs.getHashId() + 
					                                                   " seqNum=" + readargs.getSequenceNumber();
				
				_options.tracer.traceIn(obj, mcastConsunerIncomingMsg + "\n" + RsslMessageKey.RSSL_CLIENT_MESSAGE.format(), getLogger(), _options);
			}
			else
				_options.tracer.traceIn(obj, RsslMessageKey.RSSL_CLIENT_MESSAGE.format(), getLogger(), _options);
		}
		_tclient.processTransportDataAvoidTryCatch(obj, readargs);
	}

	/**
	 * Dispatches on which connection dropped. A null client, meaning a failed attempt or
	 * disconnectAndReconnect, moves to the next server. A standby has its cache and timers reset
	 * and stays in the list. An active that is not yet logged in tries the next host, then the
	 * next server. A logged-in active fails over to a ready standby and reports SERVER_SWITCHED,
	 * or else moves to the next server.
	 */
	public void processTransportDisconnected(RsslClientConnection client, String explanation)
	{
        // The trace omits the host when there is no client or no host name set.
        if (_options.mountTrace)
			if (client == null || _options.hostName == null || _options.hostName.length() <= 0)
				getLogger().traceData(RsslMessageKey.NOT_CONNECTED_REASON.format(explanation));
			else
				getLogger().traceData(RsslMessageKey.NOT_CONNECTED_TRACE_REASON.format(client._host.getHostname(), explanation));

		if (client == null) // tried to connect once but unsuccessful
		{
			connectNextServer(explanation);
		}
		else if (client != _active)
		{
			client._standbyCache.cleanup();
			client._delayTimer.setDisconnected(false);
			client._pingTimer.setDisconnected();			
		}
		else
		{
		    if (_active._state < RsslClientConnection.LOGGED_IN)
		    {
                // A null explanation, or any explanation other than "3103", changes server; "3103"
                // instead restarts the delay timer on the same host.
                if (explanation == null || explanation.compareTo(Integer.toString(3103)) != 0)
				{
					if (!connectingNextActive())
						connectNextServer(explanation);
		    	}
				else
					_active._delayTimer.setDisconnected(false);					
		    }
		    else
		    {
				if (selectsStandby())
		        	_tclient.processConnectionStatus(new ConnectionStatus(
							ConnectionStatus.UP,
							ConnectionStatus.SERVER_SWITCHED, 
		        			"switched to host:port = " + _options.hostName + ":" + _options.portNumber + "  reason: " +  explanation));
		        else
		        	connectNextServer(explanation);
		    }
		}
	}

	/**
	 * Drops the state tied to the previous login, namely standby connections, local standbys,
	 * network configuration, login info, watchlist and redirection count, so the next server
	 * starts fresh.
	 */
	void clearPreviousLogin()
	{
		if (_standbys != null)
		{
			for (RsslClientConnection standby : _standbys)
				standby.cleanup("");
			_standbys.clear();
		}
		
		_localStandbys.clear();
		_standbyListIndex = 0;
		_networkConnectionConfig = null;
		
		if (_loginInfo != null)
		{
			_loginInfo.cleanup();
			_loginInfo = null;
		}
		_wlist = null;

    	// clean the number of redirections tracking info
		((ConnectionImpl) _tclient).clearNumRedirections();
	}
	
	/**
	 * The order matters: login state is cleared and the old active cleaned up before the client is
	 * told of the disconnect and the tracker is asked whether retrying is allowed. If it is, the
	 * index advances; with two entries, index 1 becomes 0, and wrapping to 0 waits on the delay
	 * timer instead of connecting at once. If not, the client gets a second disconnect whose
	 * explanation is maxRetryCount.
	 */
	public void connectNextServer(String explanation)
	{
		clearPreviousLogin();
	
		_active.cleanup(explanation);
		
		if (_connStatsHandler != null)
			_connStatsHandler.resetBytes();
		
		_tclient.processTransportDisconnected(explanation);
		
    	// connection tracker
		((ConnectionImpl) _tclient).getConnectionTracker().addUpdateConnectionMaxRetryCount(_serverListIndex);
		if (((ConnectionImpl) _tclient).getConnectionTracker().isRetryConnect())
		{
			_options.hostName = "";
			_options.portNumber = 0;
			_serverListIndex = (_serverListIndex+1) % _options.serverList.length;		
			setTransport();
			
			if (_serverListIndex == 0)
				_active._delayTimer.setDisconnected(false); // wait for some time
			else
				_active.connect();
				
			_active._pingTimer.setDisconnected();
		}
		else {
			_tclient.processTransportDisconnected(Integer.toString(_options.maxRetryCount));
		}
	}

	/**
	 * Promotes the first standby, in list order, that is connected and has at least reached
	 * DIRECTORY_RECEIVED, and runs failover on its cache. The old active is demoted, appended to
	 * the end of the list and given reset timers so it can reconnect, and its stats handler is
	 * detached. Returns false with _active unchanged when no standby qualifies.
	 */
	boolean selectsStandby()
	{
		RsslClientConnection old_active = _active;
		boolean selected = false;
		
		for (int i = 0; i < _standbys.size(); i++)
		{
			if (_standbys.get(i).isConnected() && _standbys.get(i)._state >= RsslClientConnection.DIRECTORY_RECEIVED) // verify whether the Login and source directory have arrived
			{
				selected = true;
				// Removing the standby before the break keeps the loop index valid.
				_active = _standbys.remove(i);
				_options.hostName = _active._host.getHostname();
				_options.portNumber = _active._host.getPort();
				_active._standbyCache.failover();
				break;
			}
		}
		
		if (selected)
		{
			old_active.toStandby();
			_standbys.add(old_active);
			
			// can be ready when connect back to this server
			old_active._delayTimer.setDisconnected(false);
			old_active._pingTimer.setDisconnected();
			
			old_active._connStatsHandler = null;
		}
		

		return selected;
	}
	
	/**
	 * Passing a null client skips standby failover and goes straight to connectNextServer.
	 */
	public void disconnectAndReconnect(String reason)
	{
		processTransportDisconnected(null, reason);		
	}

	public RsslClientOptions getOptions()
	{
		return _options;
	}

	public TraceLogger getLogger()
	{
		return _logger;
	}
	
	public String getHostName()
	{
		return _active.getHost().getHostname();
	}
	
	public int getPort()
	{
		return _active.getHost().getPort();
	}
	
	/**
	 * Returns " " before a transport exists, and otherwise "major:minor".
	 */
	public String getRwfVersionInfo()
	{
		if (_active._transport == null)  // transport is not created 
			return " ";
		else
			return new String( _active._transport.getRwfMajorVersion() + ":" +_active._transport.getRwfMinorVersion());
	}


	/**
	 * Falls back to the default versions until the active transport exists; the int version is
	 * narrowed to a byte.
	 */
	public byte getRwfMajorVersion()
	{
		if (_active._transport == null)  // transport is not created 
			return RfaConstants.DEFAULT_MAJOR_VERSION;
		else
			return (byte) _active._transport.getRwfMajorVersion();
	}
	
	public byte getRwfMinorVersion()
	{
		if (_active._transport == null)  // transport is not created 
			return RfaConstants.DEFAULT_MINOR_VERSION;
		else
			return (byte) _active._transport.getRwfMinorVersion();
	}

	public void disconnect(String explanation)
	{
		_active.disconnect(explanation);
		if (_standbys != null)
		{
			for (RsslClientConnection standby : _standbys)
				standby.disconnect(explanation);
		}
	}

	public void writeMsgToActive(int streamId, OMMMsg msg, int timeout)
	{
		writeMsgToActive(streamId, msg, timeout, 0);
	}

	/**
	 * The three-argument overload passes 0 for pauseResume.
	 */
	public void writeMsgToActive(int streamId, OMMMsg msg, int timeout, int pauseResume)
	{
		_active.writeMsg(streamId, msg, timeout, pauseResume);								
	}
		
	public boolean writeGM2Active(int streamId, OMMMsg msg)
	{
		return _active.writeGenericMessage(streamId, msg);
	}
		
	public void writeMsgToStandbys(int streamId, OMMMsg msg, int timeout)
	{
		writeMsgToStandbys(streamId, msg, timeout, 0);
	}

	/**
	 * Returns without mirroring when there are no standbys, when flag 128 or 512 is set, for the
	 * dictionary domain and for nonstreaming requests. Directory messages that are not GENERIC are
	 * not mirrored either; the first one is saved as _directoryInfo instead. For model types above
	 * 5 the stream must be in the watchlist and not private. Because of the first return, the
	 * directory request is captured only once standby connections exist.
	 */
	public void writeMsgToStandbys(int streamId, OMMMsg msg, int timeout, int pauseResume)
	{
		if (_standbys.size() == 0)
			return;
		
		if (msg.isSet(128)) // ignore the mirroring filtered ones
			return;
		
		if (msg.getMsgModelType() == RDMMsgTypes.DICTIONARY)	// ignore the dictionary domain
			return;
	
		// these messages are not mirrored
		if (msg.getMsgType() == OMMMsg.MsgType.NONSTREAMING_REQ ||
				msg.isSet(512))
			return;
		else if (msg.getMsgModelType() == RDMMsgTypes.DIRECTORY && 
				msg.getMsgType() != OMMMsg.MsgType.GENERIC)
		{
			// Only the first directory request is kept; later ones return without replacing it.
			if (_directoryInfo == null)
				_directoryInfo = new DirectoryInfo(msg);
			return;
		}
		else if (msg.getMsgModelType() > 5)
		{
			// Any exception from the lookup, such as one from a null watchlist, means the stream
			// is not mirrored.
			try {
				if (_wlist.get(streamId)._isPrivateStream)
					return;
			} catch (Exception e) {
				return;
			}
		}
		
		// Each standby gets the message through its cache, except that optimized pause-resume
		// messages skip standbys that do not support it.
		for (RsslClientConnection standby : _standbys)
		{
			// Doesn't mirror OMMMsg with optimized PauseResume if standby doesn't support it
			if (msg instanceof OMMMsgInt 
					&& ((OMMMsgInt)msg).getOptimizedPAR()
					&& standby._standbyCache._supportOptPauseResume == false)
				continue;
			standby._standbyCache.mirrorMsg2Standby(streamId, msg, timeout, pauseResume);
		}
	}
	
	/**
	 * Unlike writeMsgToStandbys, no message-type filter is applied; only the standby's readiness
	 * is checked, and a copy is kept in _srcMirMsg.
	 */
	public void writeSrcMirMsgToStandbys(int streamId, OMMMsg msg, int timeout, int pauseResume)
	{
		// Clear up previous Mirror sourceMirrorMode msg
		if (_srcMirMsg != null) {
			_singleThreadPool.releaseMsg(_srcMirMsg);
		}
		_srcMirMsg = _singleThreadPool.acquireCopy(msg, false);
		
		for (RsslClientConnection standby : _standbys)
		{
			if ( (standby.isConnected()) && (standby._state >= RsslClientConnection.DIRECTORY_RECEIVED)) // verify whether the Login and source directory have arrived
				standby._standbyCache.mirrorMsg2Standby(streamId, msg, timeout, pauseResume);
		}
	}
	
	/**
	 * The return value reflects only the active connection, and standbys are tried only when it
	 * succeeds. On stream 1 every connected standby gets the post. Other streams go only to ready
	 * standbys whose matching services include the stream's service, and only when the stream is
	 * in the watchlist and is not private.
	 */
	public boolean sendOMMPostMsg(int streamId, OMMMsg msg)
	{
		boolean rsp = false;
		
		rsp = _active.sendOMMPostMsg(msg);
		
		if (rsp && (_standbys.size() > 0))
		{
			if (streamId == 1) // login stream
			{
				for (RsslClientConnection standby : _standbys)
				{
					if (standby.isConnected())
						standby.sendOMMPostMsg(msg);
				}				
			}
	        else if (_wlist != null &&_wlist. _streamIdWatchlist != null)
	        {
	        	if (_wlist. _streamIdWatchlist.get(streamId) != null)
	        	{
					if (!_wlist.get(streamId)._isPrivateStream)
					{
						for (RsslClientConnection standby : _standbys)
						{
							if ( (standby.isConnected()) && (standby._state >= RsslClientConnection.DIRECTORY_RECEIVED) && standby._standbyCache._matchingServices.contains(_wlist.get(streamId).getServiceId()))
								standby.sendOMMPostMsg(msg);
						}
					}
	        	}
	        }
		}
			
		return rsp;
	}
			
	/**
	 * The previous configuration is cleared before the new one replaces it.
	 */
	public void setNetworkConenctionConfig(RsslConnectionConfig config)
	{
		if (_networkConnectionConfig != null)
			_networkConnectionConfig.clear();
		
		_networkConnectionConfig = config;
	}
	
	void removeFromStandbyList(RsslClientConnection conn)
	{
		_standbys.remove(conn);
		conn.cleanup("");
	}

	/**
	 * Builds a dictionary request with indication flag 1024, filter 0 and the active's RWF
	 * version, and writes it with timeout 500, passing privateStream as the fourth argument. The
	 * message and attrib go back to the pool right after the write, so they are valid only during
	 * that call.
	 */
	public void sendDictInfoReqMsg(String name, String serviceName, int streamId, int privateStream)
	{
		OMMMsg msg = _singleThreadPool.acquireMsg();
		msg.setMsgType(OMMMsg.MsgType.REQUEST);
		msg.setMsgModelType(RDMMsgTypes.DICTIONARY);
		msg.setIndicationFlags(1024);
		OMMAttribInfo attrInfo = _singleThreadPool.acquireAttribInfo();
		attrInfo.setName(name);
		attrInfo.setServiceName(serviceName);
		attrInfo.setFilter(0);
		msg.setAttribInfo(attrInfo);
		msg.setAssociatedMetaInfo(getRwfMajorVersion(), getRwfMinorVersion());
		
		writeMsgToActive(streamId, msg, 500, privateStream);
		
		_singleThreadPool.releaseAttribInfo(attrInfo);
		_singleThreadPool.releaseMsg(msg);
	}
	
	/**
	 * Builds the same request as sendDictInfoReqMsg but without version meta info and without
	 * sending it; the pooled message is returned to the caller.
	 */
	public OMMMsg getDictInfoReqMsg(String name, String serviceName)
	{
		OMMMsg msg = _singleThreadPool.acquireMsg();
		msg.setMsgType(OMMMsg.MsgType.REQUEST);
		msg.setMsgModelType(RDMMsgTypes.DICTIONARY);
		msg.setIndicationFlags(1024);
		OMMAttribInfo attrInfo = _singleThreadPool.acquireAttribInfo();
		attrInfo.setName(name);
		attrInfo.setServiceName(serviceName);
		attrInfo.setFilter(0);
		msg.setAttribInfo(attrInfo);
		
		return msg;
	}
	
	/**
	 * Encodes a login-domain GENERIC message named ConsumerConnectionStatus. Its map holds one
	 * entry keyed "WarmStandbyInfo", whose element list carries WarmStandbyMode set to the standby
	 * argument. The encoded message is taken from the encoder before the template message, attrib
	 * and encoder are released.
	 */
	public OMMMsg getStandbyGenericMsg(int standby)
	{
		OMMMsg msg = _singleThreadPool.acquireMsg();
		OMMEncoder encoder = _singleThreadPool.acquireEncoder();
	    encoder.initialize(OMMTypes.MSG, 6000);
			
        msg.setMsgModelType(RDMMsgTypes.LOGIN);
        msg.setMsgType(OMMMsg.MsgType.GENERIC);
        msg.setIndicationFlags(4);
        OMMAttribInfo attrInfo = _singleThreadPool.acquireAttribInfo();
        attrInfo.setName("ConsumerConnectionStatus");
        msg.setAttribInfo(attrInfo);

        encoder.encodeMsgInit(msg, OMMTypes.NO_DATA, OMMTypes.MAP);
    	// The map is keyed by ASCII strings, and each entry holds an element list.
    	encoder.encodeMapInit(0, OMMTypes.ASCII_STRING, OMMTypes.ELEMENT_LIST, 0, (short) 0);
    	encoder.encodeMapEntryInit(8, OMMMapEntry.Action.ADD, null);
    	encoder.encodeString("WarmStandbyInfo", OMMTypes.ASCII_STRING);
    	encoder.encodeElementListInit(OMMElementList.HAS_STANDARD_DATA, (short) 0, (short) 0);
    	encoder.encodeElementEntryInit("WarmStandbyMode", (short) 4);
    	encoder.encodeUInt(standby);
    	encoder.encodeAggregateComplete(); // end elementlist
    	encoder.encodeAggregateComplete(); // end map
   
    	OMMMsg encodedMsg = (OMMMsg) encoder.acquireEncodedObject();

		_singleThreadPool.releaseEncoder(encoder);        
		_singleThreadPool.releaseAttribInfo(attrInfo);
		_singleThreadPool.releaseMsg(msg);

		return encodedMsg;
	}
	
	public MainLoop getMainLoop()
	{
		return _mainloop;
	}
	
	public boolean isConnected()
	{
		return _active.isConnected();
	}
	
	public boolean hasStandbys()
	{
		return _standbys.size() > 0;
	}

	public TraceLogger logger()
	{
		return _logger;
	}
	
	public RsslClientConnection getActiveConnection() {
		return _active;
	}
	
	public RsslConnectionConfig getNetworkConnectionConfig()
	{
		return _networkConnectionConfig;
	}
	
	/**
	 * Acts only the first time the active reaches the directory stage, and only if a directory
	 * request was captured: it marks the state, saves the maps (which also fetches the watchlist)
	 * and then connects the standbys.
	 */
	public void setDirectoryData(RSSLServiceInfo[] serviceInfo, HashMap<String, RSSLServiceInfo> serviceDir)
	{
		if (_directoryInfo != null && _active._state < RsslClientConnection.DIRECTORY_RECEIVED)
		{
			_active._state = RsslClientConnection.DIRECTORY_RECEIVED;
			_directoryInfo.saveDirectoryInfo(serviceInfo, serviceDir);
			connectToStandbys();
		}
	}
	
	/**
	 * The watchlist comes from the ConnectionImpl's subscription handler and is cast to RSSLWList.
	 */
	public void setWatchlist()
	{
		_wlist = (RSSLWList) ((ConnectionImpl) _tclient)._subHandler.watchlist();
	}
	
	/**
	 * The transport encoder is drawn from this pool and must be an OMMEncoderInt so that
	 * part-number writing can be enabled.
	 */
	public void setSingleThreadedPool(OMMPool pool)
	{
		_singleThreadPool = pool;
		_transportMessageEncoder = _singleThreadPool.acquireEncoder();
		((OMMEncoderInt) _transportMessageEncoder).turnOnWritePartNumber();
	}
	
	public OMMPool getIncomingOMMMsgPool()
	{
		return _incomingOMMMessagePool;
	}
	
	public void setIncomingOMMMsgPool( OMMPool pool)
	{
		_incomingOMMMessagePool =  pool;
	}
	
	public void setOMMMsgReEncoder( OMMMsgReEncoder reEncoder)
	{
		_reEncoder =  reEncoder;
	}
	
	public OMMMsgReEncoder getOMMMsgReEncoder()
	{
		return _reEncoder;
	}

	/**
	 * True only when login info was saved and its SupportStandby element was 1.
	 */
	public boolean forStandby()
	{
		if (_loginInfo == null)
			return false;
		return _loginInfo.supportsStandby();
	}
	
	/**
	 * Only standbys that are connected and have at least reached DIRECTORY_RECEIVED are updated.
	 */
	public void synchMatchingServicesOnFailover(RSSLServiceInfo[] serviceInfo)
	{
		for (RsslClientConnection standby : _standbys)
		{
			if ((standby.isConnected()) && (standby._state >= RsslClientConnection.DIRECTORY_RECEIVED))
				standby._standbyCache.synchMatchingServicesOnFailover(serviceInfo);
		}
	}
	
	public void closeItemOnStandbys(int streamId, int domainType, int privateStream)
	{		
		for (RsslClientConnection standby : _standbys)
		{
			if ( (standby.isConnected()) && (standby._state >= RsslClientConnection.DIRECTORY_RECEIVED) )
				standby._standbyCache.sendCloseReqMsg(streamId, domainType, privateStream);
		}
	}

	public boolean getTraceIn()
	{
		return _shoulTraceIn;
	}
	
	public boolean getTraceOut()
	{
		return _shoulTraceOut;
	}

	public void setUPAConnectionInfo(String info)
	{
		_UPAConnectionInfo = info;
	}
	
	/**
	 * Returns 0 when there is no active connection yet.
	 */
	public int getHashAndRegister( OMMAttribInfo attribInfo, boolean register)
	{
		if (_active == null)
			return 0;
		else
			return _active.getHashAndRegister(attribInfo, register);
	}

	public void unregisterHash(int hash)
	{
		_active.unregisterHash(hash);
	}
	
	public void addFTGroupPing(int group)
	{
		_active.addFTGroupPing(group);
	}
	
	/**
	 * Kept so that connectNextServer can reset byte counts; it is passed on to the active
	 * connection only if one exists.
	 */
	public void setConnStatsHandler(ConnectionStatsHandler handler)
	{
		_connStatsHandler = handler;
		if (_active != null)
			_active.setConnStatsHandler(_connStatsHandler);
	}
	
	/**
	 * Does nothing when there is no active connection or transport.
	 */
	public void setNeedRetrieveConnStats(boolean needRetrieve)
	{
		if (_active != null)
		{
			if (_active.getTransport() != null)
				_active.getTransport().setNeedRetrieveConnStats(needRetrieve);
		}
	}
	
	public String getItemName(int streamId)
	{
		return ((RSSLSubHandler) ((ConnectionImpl) _tclient)._subHandler).getItemName(streamId);
	}
	
	/**
	 * Writes to standard output, followed by the active connection's own dump.
	 */
	public void dumpTrace()
	{
		System.out.println("\n=== Trace Options ========================");
		System.out.println("RsslClientConnectionManager Trace Options:");
		System.out.format("\t_shoulTraceIn = %s\n", _shoulTraceIn);
		System.out.format("\t_shoulTraceOut = %s\n", _shoulTraceOut);
		
		_active.dumpTrace();
		System.out.println("==========================================");
	}

	/**
	 * Holds a pooled copy of the directory request and the service maps from the active server,
	 * for comparison with standby directories; saveDirectoryInfo must run before the match
	 * methods, which read the maps.
	 */
	class DirectoryInfo
	{
		OMMMsg _dirReq;
		RSSLServiceInfo _serviceIdMap[];
		HashMap<String, RSSLServiceInfo> _serviceNameMap;
		
		DirectoryInfo(OMMMsg req)
		{
			_dirReq = _singleThreadPool.acquireCopy(req, true);
		}
		
		void cleanup()
		{
			_singleThreadPool.releaseMsg(_dirReq);
			if (_serviceNameMap != null)
				_serviceNameMap.clear();
		}
		
		void saveDirectoryInfo(RSSLServiceInfo[] serviceIdMap, HashMap<String, RSSLServiceInfo> serviceNameMap)
		{
			_serviceIdMap = serviceIdMap;
			_serviceNameMap = serviceNameMap;
			
			setWatchlist();
		}

		/**
		 * Fails when serviceName maps to a different id. Otherwise it passes when the id has no
		 * saved name, or when the saved name, or its feed name if getFeedNameForService returns
		 * one, equals serviceName. Example: with id 2 saved as "X", (2, "X") is true, while (2,
		 * "Y") logs a misconfiguration and is false.
		 */
		public boolean serviceMatch(int serviceId, String serviceName, ServerInfo newServer)
		{
			RSSLServiceInfo nameServiceInfo = _serviceNameMap.get(serviceName);
			if (nameServiceInfo == null || nameServiceInfo.getServiceId() == serviceId)
			{
				// An id beyond the table counts as undefined; with a table of length 5, id 5
				// passes because 5 < 6.
				if ((_serviceIdMap.length < serviceId + 1) || (_serviceIdMap[serviceId] == null) || _serviceIdMap[serviceId].name() == null)
					return true; // probably doesn't have this serviceId defined 
				else
				{
					String newdefinedName = _serviceIdMap[serviceId].name();
					
					if (ServiceInfo.getFeedNameForService(newdefinedName) != null) {
						if (ServiceInfo.getFeedNameForService(newdefinedName).equals(serviceName))
							return true;
						else
						{
							String server = newServer.getHostname() + ":" + newServer.getPort();
							String key = ConnectionKeys.STANDBY_SERVER_SERVICE_MAPPING.format(server, serviceName, serviceId);
							Logger.log(_connLogger, ConnectionKeys.SERVICE_MISCONFIGURATION, key);
							return false;
						}
					} 
					else {
						if (newdefinedName.equals(serviceName))
							return true;
						else
						{
							String server = newServer.getHostname() + ":" + newServer.getPort();
							String key = ConnectionKeys.STANDBY_SERVER_SERVICE_MAPPING.format(server, serviceName, serviceId);
							Logger.log(_connLogger, ConnectionKeys.SERVICE_MISCONFIGURATION, key);
							return false;
						}
					}
				}					
			}
			else
			{
				String server = newServer.getHostname() + ":" + newServer.getPort();
				String key = ConnectionKeys.STANDBY_SERVER_SERVICE_MAPPING.format(server, serviceName, serviceId);
				Logger.log(_connLogger, ConnectionKeys.SERVICE_MISCONFIGURATION, key);
				return false;
			}
		}
		
		/**
		 * For each name in the new map, fails if its value is null or if a saved service of that
		 * name exists and does not pass infoMatch; names that are not saved are accepted.
		 */
		public boolean directoryInfoMatch(RSSLServiceInfo[] serviceIdMap, HashMap<String, RSSLServiceInfo> serviceNameMap, ServerInfo newServer)
		{
			for (String serviceName : serviceNameMap.keySet())
			{
				RSSLServiceInfo newServiceInfo = serviceNameMap.get(serviceName);
				RSSLServiceInfo existingInfo = null;
				if (newServiceInfo == null)
					return false;
				
				existingInfo = _serviceNameMap.get(serviceName);
				if (existingInfo != null && !existingInfo.infoMatch(newServiceInfo))
					return false;
			}
			
			return true;
		}
	}

	/**
	 * Holds a pooled copy of the login request and the login response attributes; -1 and null mean
	 * that the element was absent.
	 */
	class LoginInfo
	{
		OMMMsg _loginReq;

		String 		_appId = null;
		String 		_position = null;
		int 		_singleOpen = -1;
		int 		_allowSuspect = -1;
	    int 		_providePermProfile = -1;
		int 		_providePermProfileReq = -1;
	    int 		_providePermExpression = -1;
		int 		_providePermExpressionReq = -1;
	    int 		_supportOMMPost = -1;
		int 		_supportWarmStandby = -1;
	    int 		_supportViewRequests = -1;
		int 		_supportBatchRequests = -1;
	    int 		_supportEnhancedSymList = -1;
		
		LoginInfo(OMMMsg req)
		{
			_loginReq = _singleThreadPool.acquireCopy(req, true);
		}
		
		void cleanup()
		{
			_singleThreadPool.releaseMsg(_loginReq);
		}
		
		/**
		 * Returns early, leaving the defaults, when either the response or the request has no
		 * attrib. The response elements are read first, then the request's two permission flags,
		 * which loginInfoMatch uses to decide whether permissions are compared.
		 */
		void saveLoginInfo(OMMAttribInfo login)
		{
			OMMAttribInfo loginReq = _loginReq.getAttribInfo();
			if (login == null || !login.has(OMMAttribInfo.HAS_ATTRIB) || 
					loginReq == null || !loginReq.has(OMMAttribInfo.HAS_ATTRIB))
				return;

			for (Iterator<?> i = ((OMMElementList) login.getAttrib()).iterator(); i.hasNext();)
			{
				OMMElementEntry element = (OMMElementEntry) i.next();
				OMMData data = element.getData();

				if (element.getName().equals("ApplicationId"))
					_appId = data.toString();
				else if (element.getName().equals("Position"))
					_position = data.toString();
				else if (element.getName().equals("SingleOpen"))
				{
					if (data instanceof OMMNumeric)
						_singleOpen = (int)((OMMNumeric) data).toLong();
				}
				else if (element.getName().equals("AllowSuspectData"))
				{
					if (data instanceof OMMNumeric)
						_allowSuspect = (int)((OMMNumeric) data).toLong();
				}
				else if (element.getName().equals("ProvidePermissionProfile")) 
				{
					if (data instanceof OMMNumeric)
						_providePermProfile = (int)((OMMNumeric) data).toLong();
				}
				else if (element.getName().equals("ProvidePermissionExpressions"))
					_providePermExpression = (int)((OMMNumeric) data).toLong();
				else if (element.getName().equals("SupportStandby"))
					_supportWarmStandby = (int)((OMMNumeric) data).toLong();
				else if (element.getName().equals("SupportOMMPost"))
					_supportOMMPost = (int)((OMMNumeric) data).toLong();
				else if (element.getName().equals("SupportViewRequests"))
					_supportViewRequests = (int)((OMMNumeric) data).toLong();
				else if (element.getName().equals("SupportBatchRequests"))
					_supportBatchRequests = (int)((OMMNumeric) data).toLong();
                else if (element.getName().equals("SupportEnhancedSymbolList"))
                    _supportEnhancedSymList = (int)((OMMNumeric) data).toLong();
			}
			
			for (Iterator<?> i = ((OMMElementList) loginReq.getAttrib()).iterator(); i.hasNext();)
			{
				OMMElementEntry element = (OMMElementEntry) i.next();
				OMMData data = element.getData();

				if (element.getName().equals("ProvidePermissionProfile")) 
				{
					if (data instanceof OMMNumeric)
						_providePermProfileReq = (int)((OMMNumeric) data).toLong();
				}
				else if (element.getName().equals("ProvidePermissionExpressions"))
					_providePermExpressionReq = (int)((OMMNumeric) data).toLong();
			}

		}

		public boolean supportsStandby()
		{
			return _supportWarmStandby == 1;
		}
		
		/**
		 * Compares a standby's login response with the saved one. The string fields are checked
		 * only when the saved value is non-null, and the numeric fields must match exactly, with
		 * -1 for an absent element. Example: saved SingleOpen 1 against a response without
		 * SingleOpen gives -1 != 1, so false. The permission fields are compared only when the
		 * request asked for them with 1, and SupportEnhancedSymbolList is not compared.
		 */
		public boolean loginInfoMatch(OMMAttribInfo newLogin)
		{
			String 		appId = null;
			String 		pos = null;
			int 		singleOpen = -1;	
			int 		allowSuspect = -1;	
		    int 		providePermProfile = -1;
		    int 		providePermExpression = -1;
		    int 		supportOMMPost = -1;
		    int 		supportWarmStandby = -1;
		    int 		supportViewRequests = -1;
		    int 		supportBatchRequests = -1;

		    for (Iterator<?> i = ((OMMElementList) newLogin.getAttrib()).iterator(); i.hasNext();)
			{
				OMMElementEntry element = (OMMElementEntry) i.next();
				OMMData data = element.getData();

				if (element.getName().equals("ApplicationId"))
					appId = data.toString();
				else if (element.getName().equals("Position"))
					pos = data.toString();
				else if (element.getName().equals("SingleOpen"))
				{
					if (data instanceof OMMNumeric)
						singleOpen = (int)((OMMNumeric) data).toLong();
				}
				else if (element.getName().equals("AllowSuspectData"))
				{
					if (data instanceof OMMNumeric)
						allowSuspect = (int)((OMMNumeric) data).toLong();
				}
				else if (element.getName().equals("ProvidePermissionProfile"))
				{
					if (data instanceof OMMNumeric)
						providePermProfile = (int)((OMMNumeric) data).toLong();
				}
				else if (element.getName().equals("ProvidePermissionExpressions"))
					providePermExpression = (int)((OMMNumeric) data).toLong();
				else if (element.getName().equals("SupportStandby"))
					supportWarmStandby = (int)((OMMNumeric) data).toLong();
				else if (element.getName().equals("SupportOMMPost"))
					supportOMMPost = (int)((OMMNumeric) data).toLong();
				else if (element.getName().equals("SupportViewRequests"))
					supportViewRequests = (int)((OMMNumeric) data).toLong();
				else if (element.getName().equals("SupportBatchRequests"))
					supportBatchRequests = (int)((OMMNumeric) data).toLong();
			}
			
		    if (_appId != null)
		    {
			    if (appId == null)
			    	return false;
			    else if (!appId.equals(_appId))
			    	return false;
		    }

		    if (_position != null)
		    {
			    if (pos == null)
			    	return false;
			    else if (!pos.equals(_position))
			    	return false;
		    }

		    if (singleOpen != _singleOpen)
		    	return false;
		    
		    if (allowSuspect != _allowSuspect)
		    	return false;
		    
		    if ((_providePermProfileReq == 1) && (providePermProfile != _providePermProfile))
		    	return false;

		    if ((_providePermExpressionReq == 1) && providePermExpression != _providePermExpression)
		    	return false;

		    if (supportOMMPost != _supportOMMPost)
		    	return false;

		    if (supportWarmStandby != _supportWarmStandby)
		    	return false;

		    if (supportViewRequests != _supportViewRequests)
		    	return false;

		    if (supportBatchRequests != _supportBatchRequests)
		    	return false;

		    return true;
		}
	}
}
