/*
 * Sends items and source directories that the application publishes to the connected remote side,
 * and answers that side's login messages. processRequestMessage routes each request. Item submits
 * pass through processItemReplyMsg, which checks them against the request token and the login
 * handler's settings, gives each new token a negative stream id kept in two inverse maps, and
 * hands the message to sendOMMMsg to be written. Directory submits are re-encoded with service
 * names replaced by generated numeric ids, and their close, status and group data then deactivate
 * or regroup tracked tokens. Incoming transport data goes to the login handler if it is a login
 * message, and request messages are refused.
 */
package com.selnono.rfa.internal.connection.rsslcp;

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
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.Utility;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.connection.ConnectionCapabilities;
import com.selnono.rfa.internal.connection.ConnectionConfigKeys;
import com.selnono.rfa.internal.connection.ContHandler;
import com.selnono.rfa.internal.connection.DictHandler;
import com.selnono.rfa.internal.connection.PubHandler;
import com.selnono.rfa.internal.connection.ServiceInfo;
import com.selnono.rfa.internal.connection.SubHandler;
import com.selnono.rfa.internal.connection.rssl.RSSLClientConnection;
import com.selnono.rfa.internal.connection.rsslp.RSSLClientSessionToken;
import com.selnono.rfa.internal.connection.rsslp.RSSLRequestToken;
import com.selnono.rfa.internal.connection.rsslp.ServiceIdGenerator;
import com.selnono.rfa.internal.connection.rssltrace.RSSLTrace;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.rssl.RsslClientOptions;
import com.selnono.rfa.internal.rwf.OMMEncoderInt;
import com.selnono.rfa.internal.rwf.OMMKeys;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.rwf.OMMPoolInt;
import com.selnono.rfa.internal.rwf.ReadArgs;
import com.selnono.rfa.internal.rwf.RwfUtil;
import com.selnono.rfa.internal.session.msg.ConnectionStatusCloseReqMsg;
import com.selnono.rfa.internal.session.msg.ConnectionStatusOpenReqMsg;
import com.selnono.rfa.internal.session.msg.ShutdownReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseAllReqMsg;
import com.selnono.rfa.internal.session.omm.OMMCmdErrorPubEventMsg;
import com.selnono.rfa.internal.session.omm.OMMItemPubSubmitMsg;
import com.selnono.rfa.internal.session.omm.OMMSubCloseLoginReqMsg;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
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
import java.util.StringTokenizer;

public class RSSLProvClientConnection extends RSSLClientConnection
{
	public static final Logger.LoggerInstance RSSLPROVCLIENTCONNECTION = new Logger.LoggerInstance(
	        "com.selnono.rfa.connection.rsslpc");

	/**
	 * Id-to-name half of the service map pair; processDirectoryPubSubmitMsg adds an entry here
	 * each time it adds one to _serviceNameIdMap.
	 */
	private IntHashMap		_serviceIdNameMap;
	/**
	 * Name-to-id half; determineServiceId looks names up here, so an item message gets a non-zero
	 * service id only after its service has appeared in a published directory.
	 */
	private HashMap<String, Integer>		_serviceNameIdMap;

	/**
	 * Stream id to request token; _tokenStreamId holds the same pairs in reverse, and every add or
	 * remove in this class updates both maps.
	 */
	private IntHashMap					 	_streamIdToken;
	private HashMap<RSSLRequestToken, Integer>	_tokenStreamId;
	/**
	 * Pool of up to 10 error events used by processOMMCmdFailure.
	 */
	private SinglePool						_cmdErrorEventPool = new SinglePool(10, "ProvClientConn");

	/**
	 * Last stream id handed out by getStreamId; starts at zero and only decreases until it wraps.
	 */
	private int				_streamId;

	/**
	 * Set after the first refused request so that REQ_NOT_SUPPORTED is logged only once per
	 * connection.
	 */
	private boolean			_loggedReqError;

	/**
	 * Two-slot state passed to Utility.isLoggingInterval to limit how often the version-mismatch
	 * message is logged: slot 0 starts at zero and slot 1 holds the configured logInterval.
	 */
	private long[] _loggingInterval;

	public RSSLProvClientConnection(ComponentName componentName, PrincipalIdentity user, MainLoop mainLoop)
	{
		super(componentName, user, mainLoop);
		// The configured watchlist size sets the starting capacity of both stream id maps.
		int initialWatchlistSize = ContextImpl.configDb().variable(componentName, ComponentPath.CONNECTIONS,
		                ConnectionConfigKeys.initialWatchlistSize);

		_useMainLoop = true;
		_loggerInstance = Logger.LoggerInstance.create(RSSLPROVCLIENTCONNECTION, getName());

		_streamIdToken = new IntHashMap(initialWatchlistSize);
		_tokenStreamId = new HashMap<RSSLRequestToken, Integer>(initialWatchlistSize);
		_serviceIdNameMap = new IntHashMap();
		_serviceNameIdMap = new HashMap<String, Integer>();

        _loggingInterval = new long[2];
		int logInterval = ContextImpl.configDb().variable(componentName, ComponentPath.CONNECTIONS,
		                ConnectionConfigKeys.logInterval);
        _loggingInterval[0] = 0;
        _loggingInterval[1] = logInterval;
	}

	@Override
	protected void cleanupImpl()
	{
		// _mainLoop is cleared before the superclass cleanup runs.
		_mainLoop = null;
		super.cleanupImpl();
	}

	@Override
	protected ContHandler createContHandler()
	{
		// No container, dictionary, publish or subscribe handler is built for this connection;
		// requests reach processRequestMessage and _loginHandler instead.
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
		return null;
	}

	@Override
	protected SubHandler createSubHandler()
	{
		return null;
	}

	@Override
	public String getParameters()
	{
		// Returns an empty string until readConfigurationImpl has created _options.
		if (_options != null)
			return _options.toString();
		else
			return "";
	}

	@Override
	protected ConnectionCapabilities initCapabilities()
	{
		return (new ConnectionCapabilities(145408L));
	}

	@Override
	protected void readConfigurationImpl() throws NoSuchFieldException
	{
		String tokens;

		// A fresh RsslClientOptions is built on every call, so every option below is read again
		// from the configuration.
		_options = new RsslClientOptions();

		// Handle RSSL_Prov_Client specific options.
		tokens = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
		                RSSLProvClientConnectionConfigKeys.compressionType);
		// Only "Zlib", in any letter case, turns compression on (1); any other value gives 0.
		if (tokens.equalsIgnoreCase("Zlib"))
			_options.compressionType = 1;
		else
			_options.compressionType = 0;

		tokens = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
		                RSSLProvClientConnectionConfigKeys.serverList);
		// The server list is split on commas and each name trimmed, so "hostA, hostB" becomes the
		// two entries "hostA" and "hostB".
		_options.serverList = tokens.split("[,]");
		for (int i = 0; i < _options.serverList.length; i++)
			_options.serverList[i] = _options.serverList[i].trim();

		// The configured timeout is divided by 1000 with integer division, so 5000 becomes 5 and
		// 999 becomes 0.
		_connectionTimeout = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
		                RSSLProvClientConnectionConfigKeys.connectionTimeout) / 1000;
		// Integer division rounds the configured ping value down to a multiple of 3 after dividing
		// by 1000: 10000 gives 10000/3000 = 3, times 3 = 9; the timeout is then 27, and 27/3 puts
		// 9 back as the ping interval.
		_options.pingInterval = (ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
		                RSSLProvClientConnectionConfigKeys.pingInterval) / 3000) * 3;
		int pingTimeout = _options.pingInterval * 3;
		_options.pingInterval = pingTimeout / 3;

		_options.defaultPort = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
		                RSSLProvClientConnectionConfigKeys.portNumber);

		// TCP Nagle algorithm bypass.
		_options.tcpNoDelay = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
		                RSSLProvClientConnectionConfigKeys.tcp_nodelay);

		// IPC maximum queued output buffer constraint.
		_options.numOutBuf = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
		                RSSLProvClientConnectionConfigKeys.numIpcOutBuf);

		// Media IO logging settings.
		_options.loggerFilename = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
		                RSSLProvClientConnectionConfigKeys.logFileName);

		// Reconnection attempt settings
		_options.connectionTimeout = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
		                RSSLProvClientConnectionConfigKeys.connectionTimeout) / 1000;
		// _connectRetryInterval keeps the raw configured value, while remountDelay gets it divided
		// by 1000.
		_connectRetryInterval = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
		                RSSLProvClientConnectionConfigKeys.connectRetryInterval);
		_options.remountDelay = _connectRetryInterval / 1000;

		// Configure Ipc Tracing of the underlying
		// Connection session.
		_options.trace = readIpcTraceConfig();
		// A new RSSLTrace object is attached whatever trace flags were read.
		_options.tracer = new RSSLTrace();

		_options.mountTrace = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
		                RSSLProvClientConnectionConfigKeys.mountTrace);
		_options.traceMsgDomains = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
		                RSSLProvClientConnectionConfigKeys.traceMsgDomains);
		_options.traceMsgTypes = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
		                RSSLProvClientConnectionConfigKeys.traceMsgTypes);
		_options.inBufSize = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
						RSSLProvClientConnectionConfigKeys.inBufSize);
		_options.outBufSize = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
						RSSLProvClientConnectionConfigKeys.outBufSize);

		_options.latencyMeasure = false;
	}

	private int readIpcTraceConfig()
	{
		int t = 0;
		try
		{
			String flags = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
			                RSSLProvClientConnectionConfigKeys.ipcTraceFlagStrings);

			// Each comma-separated token names a constant as "Connection.NAME" or "Rssl.NAME"; the
			// int values of all named constants are OR-ed together into the trace flags.
			StringTokenizer st = new StringTokenizer(flags, ",");
			while (st.hasMoreTokens())
			{
				String attr = st.nextToken().trim();
				try
				{
					// The split stops at the first dot, so everything after it is taken as the
					// field name.
					String parts[] = attr.split("\\.", 2);
					// The "Connection" prefix must match exactly, while "Rssl" matches in any
					// letter case; a token with any other prefix is ignored.
					if (parts[0].equals("Connection"))
					{
						Field f = Class.forName("com.selnono.ipc.Connection").getField(parts[1]);
						// The value is read through reflection as a public int field.
						t |= f.getInt(f.getClass());
					}
					else if (parts[0].equalsIgnoreCase("Rssl"))
					{
						Field f = Class.forName("com.selnono.rfa.internal.rssl.Rssl").getField(parts[1]);
						t |= f.getInt(f.getClass());
					}
				}
				catch (IllegalAccessException | ClassNotFoundException e)
				{
				}
			}
		}
		catch (NoSuchFieldException nsfe)
		{
			// A NoSuchFieldException, whether from the configuration lookup or from a field name
			// that does not exist, discards any flags gathered so far and uses the numeric
			// ipcTraceFlags setting instead.
			t = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
			                RSSLProvClientConnectionConfigKeys.ipcTraceFlags);
		}
		return (t);
	}

	@Override
	public ConnectionEvent.ConnectionType getConnectionType()
	{
		return ConnectionEvent.RSSL_PROV_CLIENT;
	}

	@Override
	protected void fanoutConnectionDownToServices(String text)
	{
	}

	@Override
	protected void fanoutServiceStatus(ConnectionStatusOpenReqMsg request)
	{
	}

	@Override
	protected boolean hasServices()
	{
		return false;
	}

	@Override
	public ServiceInfo getService(String name)
	{
		return null;
	}

	public void processRequestMessage(RequestMessage requestMessage)
	{
		if (_traceItemMessages)
			Logger.log(_loggerInstance, ConnectionKeys.RECEIVED_MESSAGE, requestMessage);

		// Any message type not listed below is logged as an invalid request and otherwise ignored.
		switch (requestMessage.getMessageType())
		{
			case Message.CONNECTION_STATUS_OPEN_REQ_MSG:
				processConnectionStatusOpenReqMsg((ConnectionStatusOpenReqMsg) requestMessage);
				break;
			case Message.CONNECTION_STATUS_CLOSE_REQ_MSG:
				processConnectionStatusCloseReqMsg((ConnectionStatusCloseReqMsg) requestMessage);
				break;

			case Message.OMM_SUB_CLOSE_LOGIN_REQ_MSG:
			{
				OMMSubCloseLoginReqMsg request = (OMMSubCloseLoginReqMsg) requestMessage;
				// Closing the login is done by building a close-all request for the same event
				// source and passing it to the login handler.
				SubCloseAllReqMsg closeReq = new SubCloseAllReqMsg(request.getEventSource());
				_loginHandler.removeLogin(closeReq);
				break;
			}

			case Message.SHUTDOWN_REQ_MSG:
				// The finally block makes sure the shutdown response is sent even when cleanup
				// throws.
				try {
					cleanup();
				}
				finally {
					sendShutdownRespMsg((ShutdownReqMsg)requestMessage);
				}
				break;

			case Message.OMM_ITEM_PUB_SUBMIT_MSG:
				processOMMItemPubSubmitMsg((OMMItemPubSubmitMsg) requestMessage);
				break;

			case Message.OMM_LOGIN_REGISTER_REQ_MSG:
			{
				HandleInt h = ((OMMSubReqMsg) requestMessage).getHandle();
				// The handle is stamped with this connection's RWF major and minor version before
				// the login handler sees the request.
				if (h != null) h.setAssociatedMetaInfo(getRwfMajorVersion(), getRwfMinorVersion());
				_loginHandler.processOMMLoginRegisterReqMsg((OMMSubReqMsg) requestMessage);
				break;
			}

			case Message.OMM_LOGIN_REISSUE_REQ_MSG:
			{
				HandleInt h = ((OMMSubReqMsg) requestMessage).getHandle();
				if (h != null) h.setAssociatedMetaInfo(getRwfMajorVersion(), getRwfMinorVersion());
				_loginHandler.processOMMLoginReissueReqMsg((OMMSubReqMsg) requestMessage);
				break;
			}

			default:
				Logger.log(_loggerInstance, ConnectionKeys.INVALID_REQUEST_MESSAGE, EnumToString.toString(requestMessage));
				break;
		}
	}

	public void processOMMItemPubSubmitMsg(OMMItemPubSubmitMsg outMsg)
	{
		RSSLClientSessionToken clientSessionToken = (RSSLClientSessionToken) outMsg.getToken();

		// A submit whose token is missing or already inactive is reported back as a command error
		// and nothing is sent.
		if ((clientSessionToken == null) || (!clientSessionToken.isActive()))
		{
			processOMMCmdFailure(outMsg, ConnectionKeys.OMM_PUB_ERROR_INACTIVE_TOKEN.format());
			return;
		}

		// Model type 4 is the source directory.
		if (outMsg.getMsg().getMsgModelType() == RDMMsgTypes.DIRECTORY)
		{
			// Directory submits take a separate path, which re-encodes them and then rejoins
			// processItemReplyMsg.
			processDirectoryPubSubmitMsg(outMsg);
		}
		else
		{
			processItemReplyMsg(outMsg);
		}
	}

	int getStreamId()
	{
		// Stream ids count down from zero; restart at zero before underflow.
		if (_streamId == Integer.MIN_VALUE)
			_streamId = 0;
		// Worked example: the first call moves 0 to -1; if -2 is still in _streamIdToken when
		// _streamId is -1, the next call skips it and returns -3.
		_streamId--;
		// Ids still held by a live token are skipped, so no two tracked tokens share a stream id
		// after the counter wraps.
		while (_streamIdToken.containsKey(_streamId))
			_streamId--;

		return _streamId;
	}

	void processItemReplyMsg(OMMItemPubSubmitMsg ommItemPubSubmitMsg)
	{
		OMMMsg msg = ommItemPubSubmitMsg.getMsg();
		byte msg_type = msg.getMsgType();

		RSSLRequestToken clientSessionToken = ommItemPubSubmitMsg.getRequestToken();

		// The first submit seen for a token assigns its stream id and records it in both maps,
		// before any check below can reject the message.
		Integer tokenId = _tokenStreamId.get(clientSessionToken);
		if (tokenId == null)
		{
			int tstreamId = getStreamId();
			_tokenStreamId.put(clientSessionToken, new Integer(tstreamId));
			_streamIdToken.put(tstreamId, clientSessionToken);
			clientSessionToken.setStreamId(tstreamId);
		}

		if (msg.has(OMMMsg.HAS_STATE))
		{
			OMMState state = msg.getState();
			// When the login handler's single-open setting is 1, a state with stream state 3 is
			// rejected; otherwise, when allow-suspect is 0, a state with stream state 1 and data
			// state 2 is rejected.
			if (_loginHandler.getSingleOpen() == 1)
			{
				if (state.getStreamState() == 3)
				{
					processOMMCmdFailure(ommItemPubSubmitMsg, ConnectionKeys.CR_WITH_SO.format());
					return;
				}
			}
			else if (_loginHandler.getAllowSuspect() == 0)
			{
				if (state.getStreamState() == 1 && state.getDataState() == 2)
				{
					processOMMCmdFailure(ommItemPubSubmitMsg, ConnectionKeys.SUSP_WITH_ASD.format());
					return;
				}
			}
		}

		// Reject these message types without attribute info
		// when the request token requires attribute info in updates.
		if ((msg_type == 8) || (msg_type == 7))
		{
			// For message types 7 and 8, a token that asks for attribute info in updates must get
			// it in every such message, or the message is refused.
			if (clientSessionToken.getAttribInfoInUpdates() && !msg.has(OMMMsg.HAS_ATTRIB_INFO)) {
				processOMMCmdFailure(ommItemPubSubmitMsg, ConnectionKeys.OMM_PUB_MISSING_ATTRIB_INFO.format());
				return;
			}
		}

		switch (msg_type)
		{
			case 6:
				// For type 6, a final message deactivates the token and removes it from both maps
				// before sending; sendOMMMsg still works because the token keeps its stream id.
				if (msg.isFinal())
				{
					ommItemPubSubmitMsg.getRequestToken().setInactive();
					_streamIdToken.remove(clientSessionToken.getStreamId());
					_tokenStreamId.remove(clientSessionToken);
				}
				if (msg.has(OMMMsg.HAS_ITEM_GROUP))
					clientSessionToken.setItemGroup(msg.getItemGroup());
				sendOMMMsg(ommItemPubSubmitMsg, clientSessionToken);
				break;
			case 7:
				if (msg.has(OMMMsg.HAS_ITEM_GROUP))
					clientSessionToken.setItemGroup(msg.getItemGroup());
				// For type 7, a final message is sent first and the token is removed from the maps
				// only afterwards.
				if (msg.isFinal())
				{
					clientSessionToken.setInactive();
					sendOMMMsg(ommItemPubSubmitMsg, clientSessionToken);
					_streamIdToken.remove(clientSessionToken.getStreamId());
					_tokenStreamId.remove(clientSessionToken);
					break;
				}
				sendOMMMsg(ommItemPubSubmitMsg, clientSessionToken);
				break;
			case 8:
				sendOMMMsg(ommItemPubSubmitMsg, clientSessionToken);
				break;
			// Any message type other than 6, 7 or 8 is refused with its type name in the error
			// text.
			default:
				processOMMCmdFailure(ommItemPubSubmitMsg, ConnectionKeys.OMM_PUB_MSGTYPE_ERROR
				                .format(OMMMsg.MsgType.toString(msg_type)));
				break;
		}
	}

	void sendOMMMsg(OMMItemPubSubmitMsg ommItemPubSubmitMsg, RSSLRequestToken clientSessionToken)
	{
		OMMMsg msg = ommItemPubSubmitMsg.getMsg();

		TransportData transportData;
		DataWriter w;
		int pos;

		// The transport buffer is requested at the message's encoded length.
		int needed_size = msg.getEncodedLength();

		try
		{
			transportData = _transport.getActiveConnection().getTransportData(needed_size);
			w = transportData.getWriter();

			// The writer position before encoding is kept so that RwfUtil.writeStreamId can later
			// write this token's stream id into the message written from that point.
			pos = w.position();
			
			byte textVersionMajor = msg.getMajorVersion();
			byte textVersionMinor = msg.getMinorVersion();
			byte binaryVersionMajor = getRwfMajorVersion();
			byte binaryVersionMinor = getRwfMinorVersion();
			
			// If the message was built with an RWF version other than the connection's, it is
			// re-encoded to the connection's version instead of being written as is.
			if (binaryVersionMajor != textVersionMajor || binaryVersionMinor != textVersionMinor)
			{
			    // The mismatch is logged only when Utility.isLoggingInterval allows it, so
			    // repeated mismatches do not log on every message.
			    if (Utility.isLoggingInterval(_loggingInterval))
			    {
				    String fromVersion = textVersionMajor + ":" + textVersionMinor;
				    Object[] args = { _componentName.toString(), getRwfVersionInfo(), fromVersion };
				    Logger.log(loggerInstance(), ConnectionKeys.ASSOCIATED_META_DIFF_INFO, args);
			    }
			    w.setAssociatedMetaInfo(binaryVersionMajor, binaryVersionMinor);
                // Allow for additional bytes beyond the encoded length.
                int extraBytes = 100;
                // For example, a message with an encoded length of 400 gets a re-encode buffer of
                // 500.
                int size = msg.getEncodedLength() + extraBytes;
                // Persist the serviceId to the request token.
                int serviceId = determineServiceId(msg);
        		// A service id found for the message's service name is saved on the token, so
        		// later directory close and group changes can match this token by service.
        		if (serviceId > 0)
        		    clientSessionToken.setServiceId(serviceId);
                // The re-encoded message is copied into the writer obtained above, so the stream
                // id step that follows applies to it as well.
                OMMMsg encodedMsg = getReEncoder().reEncodeMsg(msg, size, binaryVersionMajor, binaryVersionMinor, _transportMessageEncoder);
        		((OMMMsgInt)encodedMsg).copy2Writer(w, _transportMessageEncoder);
			}
			else
			{
				((OMMMsgInt)msg).write(_transportMessageEncoder, w);
		        // Force Service ID onto message.
		        int serviceId = determineServiceId(msg);
        		// The service id is written onto the encoded message only when the service name
        		// was found in the directory maps.
        		if (serviceId > 0)
        			_transportMessageEncoder.writeServiceId(serviceId, 0);
			}

			// The stream id is written after encoding, so every message on this token carries the
			// id chosen by getStreamId.
			RwfUtil.writeStreamId(w, pos, clientSessionToken.getStreamId());

			_transport.getActiveConnection().sendMessage(transportData);
			// The submit message is released only after a successful send; on any exception it
			// goes to processOMMCmdFailure instead.
			ommItemPubSubmitMsg.release();
		}
		catch (Exception e)
		{
			// Every failure in this method, whether in buffer allocation, encoding or sending,
			// becomes one command error event holding the exception text.
			processOMMCmdFailure(ommItemPubSubmitMsg, ConnectionKeys.OMM_PUB_ERROR.format(e.getMessage()));
			return;
		}
	}

	void processDirectoryPubSubmitMsg(OMMItemPubSubmitMsg ommItemPubSubmitMsg)
	{
		OMMMsg msg = ommItemPubSubmitMsg.getMsg();

		if (msg.getDataType() == OMMTypes.NO_DATA)
		{
			processItemReplyMsg(ommItemPubSubmitMsg);
			return;
		}
		else if (msg.getDataType() != OMMTypes.MAP)
		{
			// A directory payload other than a map or no data is refused with the payload type in
			// the error text.
			processOMMCmdFailure(ommItemPubSubmitMsg, ConnectionKeys.OMM_PUB_SRCDIR_FORMAT_ERROR
			                .format(OMMTypes.toString(msg.getDataType())));
			return;
		}

		// Everything from here on is source directory's
		// submitted as map
		OMMMsg respmsg = getPool().acquireMsg();
		// The message and encoder both come from the pool; the finally block returns them whether
		// or not encoding succeeds.
		OMMEncoder encoder_ = getPool().acquireEncoder();

		try
		{
			// Buffer size is the original encoded length plus 100 bytes per map entry; for
			// example, 500 bytes with 2 entries gives 700.
			encoder_.initialize((short) 270, msg.getEncodedLength() + ((OMMMap) msg.getPayload()).getCount() * 100);
			respmsg.setMsgType(msg.getMsgType());
			respmsg.setMsgModelType(msg.getMsgModelType());
			// Message type, model type, indication flags and each optional header field that the
			// original has are copied onto the new message.
			respmsg.setIndicationFlags(((OMMMsgInt) msg).indicationFlags());

			if (msg.has(OMMMsg.HAS_RESP_TYPE_NUM))
				respmsg.setRespTypeNum(msg.getRespTypeNum());
			if (msg.has(OMMMsg.HAS_STATE))
				respmsg.setState(msg.getState());
			if (msg.has(OMMMsg.HAS_SEQ_NUM))
				respmsg.setSeqNum(msg.getSeqNum());
			if (msg.has(OMMMsg.HAS_SECONDARY_SEQ_NUM))
				respmsg.setSecondarySeqNum(msg.getSecondarySeqNum());
			if (msg.has(OMMMsg.HAS_CONFLATION_INFO))
				respmsg.setConflationInfo(msg.getConflationCount(), msg.getConflationTime());

			if (msg.has(OMMMsg.HAS_ATTRIB_INFO))
			{
				respmsg.setAttribInfo(msg.getAttribInfo());
				encoder_.encodeMsgInit(respmsg, msg.getAttribInfo().getAttribType(), msg.getDataType());
			}
			else
			{
				encoder_.encodeMsgInit(respmsg, (short) 128, msg.getDataType());
			}

			OMMMap map = (OMMMap) msg.getPayload();
			// The map flag 8 is kept only if the source map has it; the key type is given as 1
			// where the source used service names.
			encoder_.encodeMapInit((map.has(8) ? 8 : 0x00),
					(short)1, map.getDataType(), map.getTotalCountHint(), map.getKeyFieldId());
			for (Iterator<OMMEntry> map_entry = map.iterator(); map_entry.hasNext();)
			{
				OMMMapEntry entry = (OMMMapEntry) map_entry.next();
				String serviceName = entry.getKey().toString();
				short serviceId;

				// Map each service name to a generated service id.
				if (!getServiceNameIdMap().containsKey(serviceName))
				{
					// A service name seen for the first time gets the next id from
					// ServiceIdGenerator and is stored in both maps, so later directories and item
					// messages reuse the same id for that name.
					serviceId = ServiceIdGenerator.getNextId();
					getServiceNameIdMap().put(serviceName, new Integer(serviceId));
					getServiceIdNameMap().put(serviceId, serviceName);
				}
				else
				{
					serviceId = (short) (getServiceNameIdMap().get(serviceName)).intValue();
				}

				// Entry flags, action and permission data are copied from the source entry; only
				// the key changes.
				encoder_.encodeMapEntryInit(RwfUtil.getFlags(entry), entry.getAction(), entry.getPermissionData());

				// The numeric service id replaces the service name as the map key.
				encoder_.encodeInt32(serviceId);

				// Action 3 is a delete; it carries no data.
				if (entry.getAction() == 3)
					continue;

				// The entry's data is read as a filter list and rebuilt filter by filter.
				OMMFilterList filterList = ((OMMFilterList) entry.getData());

				encoder_.encodeFilterListInit(filterList.has(2) ? 2 : 0x0,
								filterList.getDataType(), filterList.getTotalCountHint());
				for (Iterator<OMMEntry> filterList_entry = filterList.iterator(); filterList_entry.hasNext();)
				{
					OMMFilterEntry filterEntry = (OMMFilterEntry) filterList_entry.next();
					int filter_id = filterEntry.getFilterId();
					// Permission data is carried over by flag only: the filter entries below are
					// written with no permission data.
					int permsFlag = (filterEntry.has(2) ? 2 : 0x00);

					switch (filter_id)
					{
						// Filter 1 is copied through unchanged unless its action is 3.
						case 1:
							encoder_.encodeFilterEntryInit(permsFlag, filterEntry.getAction(), filter_id,
							                               filterEntry.getDataType(), null);
							if (filterEntry.getAction() == 3)
								break;

							encoder_.encodeData(filterEntry.getData());
							break;
						// Filters 2 and 3 are rebuilt element by element so that a "Status"
						// element can be checked before it is written.
						case 2:
						case 3:
							encoder_.encodeFilterEntryInit(permsFlag, filterEntry.getAction(), filter_id, filterEntry.getDataType(), null);
							if (filterEntry.getAction() == 3)
								break;
							OMMElementList elementList = (OMMElementList)filterEntry.getData();
							encoder_.encodeElementListInit(8, (short)0, (short)0);
							for(Iterator<OMMEntry> element_entry = elementList.iterator(); element_entry.hasNext();)
							{
								OMMElementEntry eEntry = (OMMElementEntry) element_entry.next();
								encoder_.encodeElementEntryInit(eEntry.getName(), eEntry.getDataType());
								// A "Status" element that is not a state aborts the whole
								// directory with an error; a state value is checked against the
								// same single-open and allow-suspect rules used in
								// processItemReplyMsg.
								if (eEntry.getName().equals("Status"))
								{
									if (eEntry.getDataType() != OMMTypes.STATE)
									{
										String[] args = { "Status", OMMTypes.toString((short) 13) }; 
										processOMMCmdFailure(
												ommItemPubSubmitMsg,
												ConnectionKeys.OMM_PUB_ERROR.format(OMMKeys.INVALID_CONTAINED_DATA.format(args)));
										return;
									}
									else
									{
										OMMState state = (OMMState) eEntry.getData();

			                            if (_loginHandler.getSingleOpen() == 1)
			                            {
			                                if (state.getStreamState() == 3)
			                                {
			                                    processOMMCmdFailure(
			                                            ommItemPubSubmitMsg,
			                                            ConnectionKeys.OMM_PUB_ERROR.format((ConnectionKeys.CR_WITH_SO.format())));
			                                    return;
			                                }
			                            }
			                            else if (_loginHandler.getAllowSuspect() == 0)
			                            {
			                                if (state.getStreamState() == 1
			                                        && state.getDataState() == 2)
			                                {
			                                    processOMMCmdFailure(
			                                            ommItemPubSubmitMsg,
			                                            ConnectionKeys.OMM_PUB_ERROR.format(ConnectionKeys.SUSP_WITH_ASD.format()));
			                                    return;
			                                }
			                            }
		                            }
		                        }
		                        encoder_.encodeData(eEntry.getData());
							}
							encoder_.encodeAggregateComplete();
							break;
						// Any other filter id is copied through, and its data is left out when the
						// action is 3.
						default:
							encoder_.encodeFilterEntryInit(permsFlag, filterEntry.getAction(), filter_id,
							                               filterEntry.getDataType(), null);
							if (filterEntry.getAction() != 3)
								encoder_.encodeData(filterEntry.getData());
							break;
					}
				}
				encoder_.encodeAggregateComplete();
			}
			encoder_.encodeAggregateComplete();
			OMMMsg ecdMsg;
			// The encoder is released as soon as the encoded message is taken, and the variable is
			// set to null so that the finally block does not release it a second time.
			ecdMsg = (OMMMsg) encoder_.acquireEncodedObject();
			getPool().releaseEncoder(encoder_);
			encoder_ = null;
			ommItemPubSubmitMsg.setMsg(ecdMsg);
			// Token updates read the re-encoded map, whose keys are now numeric service ids rather
			// than names.
			updateItemsStateOrGroupForAllServices((OMMMap) ecdMsg.getPayload());
			// The re-encoded directory is then sent through the item path, where it gets a stream
			// id and passes the state checks like any item message.
			processItemReplyMsg(ommItemPubSubmitMsg);
		}
		catch (Exception e)
		{
			processOMMCmdFailure(ommItemPubSubmitMsg, ConnectionKeys.OMM_PUB_SRCDIR_ERROR.format(e.getMessage()));
			return;
		}
		finally
		{
			if (encoder_ != null)
				getPool().releaseEncoder(encoder_);
			getPool().releaseMsg(respmsg);
		}
	}

	// Updates the request tokens from the state and group filters of a published directory map.
	private void updateItemsStateOrGroupForAllServices(OMMMap updMap)
	{
		// Each map entry either closes its service or is read for filter-level state and group
		// changes; an entry with any other data type is logged and skipped.
		for (Iterator<OMMEntry> updMapIter = updMap.iterator(); updMapIter.hasNext();)
		{
			OMMMapEntry entry = (OMMMapEntry) updMapIter.next();
			// The key is read as a number, which holds because processDirectoryPubSubmitMsg wrote
			// every key with encodeInt32.
			int serviceId = ((OMMNumeric) entry.getKey()).toInt();

			// An entry with action 3 deactivates and drops every tracked token whose service id
			// matches.
			if (entry.getAction() == 3)
			{
				updateTokensFromDirectoryClose(serviceId);
				continue;
			}

			// Skip this map entry if it does not hold a filter list
			if (!ensureEntryDataType(entry, OMMTypes.FILTER_LIST))
			{
			    continue;
			}

			updateItemsStateOrGroupForSingleService(serviceId, entry);
		}
	}

	private void updateTokensFromDirectoryClose(int serviceIDToMatch)
	{
		for (Iterator<RSSLRequestToken> itemIterator = _streamIdToken.iterator(); itemIterator.hasNext();)
		{
		    setTokenInactiveAndRemoveIfServiceIDMatch(serviceIDToMatch, itemIterator.next(), itemIterator);
		}
	}

	private void setTokenInactiveAndRemoveIfServiceIDMatch(int serviceIDToMatch, RSSLRequestToken reqToken, Iterator<RSSLRequestToken> itemIterator)
	{
		// The removal goes through the iterator so that _streamIdToken can be changed while it is
		// being walked, and the reverse map is updated to match.
		if (reqToken.getServiceId() == serviceIDToMatch)
		{
			reqToken.setInactive();
			itemIterator.remove();
			_tokenStreamId.remove(reqToken);
		}
	}

	private boolean ensureEntryDataType(OMMEntry entry, short expectedType)
	{
		// A mismatched entry is logged before it is skipped, so the caller only has to continue.
		if (entry.getDataType() != expectedType)
		{
		    Logger.log(loggerInstance(), ConnectionKeys.SOURCE_MAP_ENTRY_SKIPPED, entry);
			return false;
		}
		return true;
	}

	private void updateItemsStateOrGroupForSingleService(int serviceIDToMatch, OMMMapEntry mapEntry)
	{
		for (Iterator<OMMEntry> filterIter = ((OMMFilterList) mapEntry.getData()).iterator(); filterIter.hasNext();)
		{
			OMMFilterEntry filterEntry = (OMMFilterEntry) filterIter.next();

			// Filter 2: a final "Status" state closes every tracked token of this service,
			// whatever its item group.
			if (filterEntry.getFilterId() == 2)
			{
				// Skip this filter entry if it does not hold an element list
				if (!ensureEntryDataType(filterEntry, OMMTypes.ELEMENT_LIST))
				{
				    continue;
				}

				OMMElementList elementList = (OMMElementList) filterEntry.getData();
				// A "Status" element that is missing or is not a state leaves the tokens as they
				// are.
				OMMElementEntry eEntry = elementList.find("Status");
				// Skip this element entry if it does not hold a state
				if (eEntry != null && ensureEntryDataType(eEntry, OMMTypes.STATE) && ((OMMState) eEntry.getData()).isFinal())
				{
					updateTokensFromDirectoryClose(serviceIDToMatch, null, null);
				}
			}
			else if (filterEntry.getFilterId() == 3)
			{
				if (!ensureEntryDataType(filterEntry, OMMTypes.ELEMENT_LIST))
				{
				    continue;
				}
				OMMElementList elementList = (OMMElementList) filterEntry.getData();
				OMMElementEntry eEntry1 = elementList.find("Group");
				OMMElementEntry eEntry2 = elementList.find("MergedToGroup");

				// Filter 3: with "MergedToGroup" present, tokens in the "Group" group, or in the
				// default group if "Group" is missing, move to the merged group; if "Group" is
				// missing, the merge call matches no branch and nothing changes.
				if (eEntry2 != null)
					updateTokensFromDirectoryClose(serviceIDToMatch, eEntry1, eEntry2);

				OMMElementEntry eEntry3 = elementList.find("Status");
				// Skip this element entry if it does not hold a state
				if (eEntry3 != null && ensureEntryDataType(eEntry3, OMMTypes.STATE) && ((OMMState) eEntry3.getData()).isFinal())
				{
					// A final "Status" closes only this service's tokens in the named group; if
					// "Group" is missing the call passes two nulls and closes every token of the
					// service.
					updateTokensFromDirectoryClose(serviceIDToMatch, eEntry1, null);
				}
			}
		}
	}

	private void updateTokensFromDirectoryClose(int matchingServiceId, OMMElementEntry matching1, OMMElementEntry matching2)
	{
		for (Iterator<RSSLRequestToken> itemIterator = _streamIdToken.iterator(); itemIterator.hasNext();)
		{
			RSSLRequestToken currentToken = itemIterator.next();

			// The pair of group arguments picks the action: both null closes by service id, both
			// set moves the group, and only the first set closes by service id and group.
			if (matching1 == null && matching2 == null)
			{
                setTokenInactiveAndRemoveIfServiceIDMatch(matchingServiceId, currentToken, itemIterator);
			}
			else if (matching1 != null && matching2 != null)
			{
                setTokensNewGroupIfCurrentGroupMatch(matchingServiceId, currentToken, matching1, matching2);
			}
			else if (matching1 != null && matching2 == null)
			{
                setTokensInactiveIfServiceIDAndGroupMatch(matchingServiceId, currentToken, matching1, itemIterator);
			}
		}
	}

	private boolean isItemGroupEqual(OMMElementEntry matching1, OMMItemGroup currentTokenGroup)
	{
		OMMItemGroup ommItemGroup;
		// With no "Group" element, tokens are compared against OMMItemGroup.DEFAULT.
		if (matching1 == null)
		{
			ommItemGroup = OMMItemGroup.DEFAULT;
		}
		else
		{
			OMMDataBuffer buffer = (OMMDataBuffer) matching1.getData();
			// The group bytes are taken from the element's data buffer, so the element must hold a
			// buffer or the cast fails.
			ommItemGroup = OMMItemGroup.create(buffer.getBytes());
		}
		if (ommItemGroup.equals(currentTokenGroup))
		{
			return true;
		}
		return false;
	}

    private void setTokensNewGroupIfCurrentGroupMatch(int serviceIDToMatch, RSSLRequestToken reqToken,
                                                      OMMElementEntry matching1, OMMElementEntry matching2)
    {
        if (reqToken.getServiceId() == serviceIDToMatch &&
            isItemGroupEqual(matching1, reqToken.getItemGroup()))
        {
            // The token's group is replaced with a new group made from the merged-to buffer; its
            // stream and active state stay as they are.
            OMMDataBuffer newTokenGroupBuffer = (OMMDataBuffer) matching2.getData();
            reqToken.setItemGroup(OMMItemGroup.create(newTokenGroupBuffer.getBytes()));
        }
    }

    private void setTokensInactiveIfServiceIDAndGroupMatch(int serviceIDToMatch, RSSLRequestToken reqToken,
                                                           OMMElementEntry matching1,
                                                           Iterator<RSSLRequestToken> itemIterator)
    {
        if (reqToken.getServiceId() == serviceIDToMatch &&
            isItemGroupEqual(matching1, reqToken.getItemGroup()))
        {
            reqToken.setInactive();
            itemIterator.remove();
            _tokenStreamId.remove(reqToken);
        }
    }

	public void processOMMCmdFailure(OMMItemPubSubmitMsg submitMsg, String msg)
	{
		// Errors are reported back by dispatching a pooled publish error event built from the
		// failed submit message and the text.
		dispatch(OMMCmdErrorPubEventMsg.createProvCmdErrorEventFromSubmitMsg(_cmdErrorEventPool, submitMsg, msg, submitMsg, 0, true));
	}

	public void processTransportDataAvoidTryCatch(TransportData tdat, ReadArgs readArgs)
		throws TransportException
	{
		// readArgs is not used; the data goes straight to processTransportData.
		processTransportData(tdat);
	}

	public void processTransportData(TransportData tdat)
		throws TransportException
	{
	    // An empty reader is ignored before a message is acquired from the pool.
	    if (tdat.getReader().available() == 0)
	    {
	        return;
	    }

		// The remaining bytes are copied into a new reader, which then backs a read-only message
		// from the pool.
		DataReader r  = DataFactory.createCopyOfRemaining(tdat.getReader());
		OMMMsg msg = ((OMMPoolInt) getPool()).acquireReadOnlyMsg(r, true);
		
		// Login messages go to the login handler; request messages are refused, and any other
		// message is dropped.
		if (msg.getMsgModelType() == RDMMsgTypes.LOGIN)
		{
			_loginHandler.processMsg(msg);
		}
		// Received item request but not supported
        else if (msg.getMsgType() == OMMMsg.MsgType.STREAMING_REQ || msg.getMsgType() == OMMMsg.MsgType.NONSTREAMING_REQ
                || msg.getMsgType() == OMMMsg.MsgType.REQUEST)
		{
		    // The refusal is a message of type 7 carrying a REQ_NOT_SUPPORTED state, sent back on
		    // the request's own stream id so that the remote side can match it.
		    OMMMsg respMsg = getSingleThreadPool().acquireMsg();
		    respMsg.setMsgModelType(msg.getMsgModelType());
		    respMsg.setMsgType((byte) 7);
		    respMsg.setState((byte) 4, (byte) 2,
		            (short) 5, ConnectionKeys.REQ_NOT_SUPPORTED.format());
		    int streamId = ((OMMMsgInt) msg).getStreamId();
			writeMsgToTransport(streamId, respMsg, 6144);
		    getSingleThreadPool().releaseMsg(respMsg);
		    // Only the first refused request is logged; later ones are answered but not logged.
		    if (!_loggedReqError)
		    {
		        _loggedReqError = true;
		        Logger.log(_loggerInstance, ConnectionKeys.REQ_NOT_SUPPORTED);
		    }
		}
	}

	/**
	 * Subclasses share the same name-to-id map as determineServiceId and the directory
	 * re-encoding.
	 */
	protected HashMap<String, Integer> getServiceNameIdMap()
	{
		return _serviceNameIdMap;
	}

	protected IntHashMap getServiceIdNameMap()
	{
		return _serviceIdNameMap;
	}

	@Override
	public boolean makeDirectoryDiscoveryRequest()
	{
		// This connection does not send directory requests of its own.
		return false;
	}

	public void notifyPostingAvailability(int numberOfPendingMessages)
	{
	}

	public final static boolean requiresLogin()
	{
		return (true);
	}

	public final static boolean supportsRole(int role)
	{
		// Only role 1 is supported.
		return (role == 1);
	}
	
	@Override
	public DataReader getReader()
	{
	    return null;
	}
	
	@Override
	public void setReader(DataReader reader)
	{
	}
	
	@Override
	public int determineServiceId(OMMMsg msg)
	{
		// Returns 0 when the message has no attribute info, no service name, or a name not yet
		// seen in a published directory; callers treat only values above 0 as a found id.
		int serviceId = 0;
		if (msg.has(OMMMsg.HAS_ATTRIB_INFO))
		{
			String serviceName = msg.getAttribInfo().getServiceName();
			if (serviceName != null)
			{
				Integer mappedId = getServiceNameIdMap().get(serviceName);
				if (mappedId != null)
					serviceId = mappedId.intValue();
			}
		}
    	return serviceId;
	}
}
