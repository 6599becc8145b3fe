/*
 * Serves one accepted consumer connection on the provider side. It decodes each inbound RWF
 * message, routes it by domain and type to login, directory, item, generic, batch or dictionary
 * handling, and hands it to the application as a solicited item event. Replies the application
 * submits come back through processItemReplyMsg, processLoginReplyMsg and
 * processDirectoryPubSubmitMsg, which check them against the login's SingleOpen and
 * AllowSuspectData values, update the per-stream request tokens and write them to the connection.
 * The stream-id-to-token map is the watchlist shared by all of these paths: requests add tokens,
 * while closes, final replies, directory changes and shutdownAllStreams remove them. Item traffic
 * is accepted only after an open login reply has moved the state to LOGIN_ACCEPTED.
 */
package com.selnono.rfa.internal.connection.rsslp;

import com.selnono.common.RwfDataConstants;
import com.selnono.io.DataWriter;
import com.selnono.io.OutOfBoundsException;
import com.selnono.ipc.PubConnection;
import com.selnono.ipc.TransportClient;
import com.selnono.ipc.TransportData;
import com.selnono.ipc.TransportException;
import com.selnono.mainloop.channel.TunnelChannelSession;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.bean.BeanMonitor;
import com.selnono.rfa.internal.common.bean.MBeanLoader;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.connection.ConnectionConfigKeys;
import com.selnono.rfa.internal.connection.OMMMsgReEncoder;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.rwf.OMMEncoderInt;
import com.selnono.rfa.internal.rwf.OMMKeys;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.rwf.OMMPoolInt;
import com.selnono.rfa.internal.rwf.ReadArgs;
import com.selnono.rfa.internal.rwf.RwfArrayEntry;
import com.selnono.rfa.internal.rwf.RwfAttribInfoReadOnly;
import com.selnono.rfa.internal.rwf.RwfDecoderInternal;
import com.selnono.rfa.internal.rwf.RwfElementList;
import com.selnono.rfa.internal.rwf.RwfMsgImpl;
import com.selnono.rfa.internal.rwf.RwfMsgParsed;
import com.selnono.rfa.internal.rwf.RwfPool;
import com.selnono.rfa.internal.rwf.RwfUtil;
import com.selnono.rfa.internal.session.ClientSessionHandle;
import com.selnono.rfa.internal.session.PubClient;
import com.selnono.rfa.internal.session.msg.ActiveClientSessionReqMsg;
import com.selnono.rfa.internal.session.omm.OMMCmdErrorPubEventMsg;
import com.selnono.rfa.internal.session.omm.OMMItemEventMsg;
import com.selnono.rfa.internal.session.omm.OMMItemPubSubmitMsg;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
import com.selnono.rfa.internal.session.omm.OMMUserConnectionHandler;
import com.selnono.rfa.internal.session.ommp.OMMInactiveClientSessionPubEventMsg;
import com.selnono.rfa.internal.session.ommp.OMMSolicitedItemEventMsg;
import com.selnono.rfa.omm.OMMArray;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMData;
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
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMState;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.rfa.rdm.RDMUser;
import com.selnono.rfa.res.ConnectionKeys;
import com.selnono.rfa.res.SessionKeys;
import com.selnono.rfa.session.event.ConnectionStatus;
import com.selnono.rfa.session.omm.OMMItemCmd;
import com.selnono.util.IntHashMap;
import com.selnono.util.SinglePool;

import java.io.IOException;
import java.util.Iterator;

/**
 * Acts as the transport callback target for one PubConnection (the constructor calls setClient)
 * and as the publisher that writes replies back to it. It also exposes the counters and connection
 * details read through the MBean getters. cleanup undoes the constructor's registrations and must
 * run once the connection is finished with.
 */
public class RSSLProvClient implements PubClient, TransportClient, RSSLProvClientMBean
{
	/**
	 * Owning server. It supplies the pools, the service name and id maps shared by all its
	 * clients, the logger, the configuration component name and dispatch to the application, so
	 * almost every method reaches through it.
	 */
	private RSSLChannelSessionServer _channelSessionServer;
	private PubConnection _conn;
	private ClientSessionHandle _clientSessionHandle;
    private ActiveClientSessionReqMsg _activeClientSessionMsg;	
	/**
	 * Holds one of the four constants below. It starts at PENDING_CONNECTION_ACCEPTED, init moves
	 * it to PENDING_LOGIN_ACCEPTED, an open login reply moves it to LOGIN_ACCEPTED, a login close
	 * or non-open login reply moves it back, and cleanup sets DISCONNECTED.
	 */
	private int _state;
	/**
	 * Watchlist from consumer stream id to RSSLRequestToken, also holding the per-item stream ids
	 * made from batch requests. cleanup sets it to null, so anything that iterates it must run
	 * before cleanup.
	 */
	private IntHashMap _streamIdRequestToken;
	/**
	 * Both flags default to true and are replaced from the SingleOpen and AllowSuspectData
	 * elements of an open login reply, where any nonzero value means true. They decide which
	 * stream states processItemReplyMsg and processDirectoryPubSubmitMsg reject.
	 */
	private boolean _allowSuspectData = true;
	private boolean _singleOpen = true;
	// client states
	protected static final int PENDING_CONNECTION_ACCEPTED = 1;
	protected static final int PENDING_LOGIN_ACCEPTED = 2;
	protected static final int LOGIN_ACCEPTED = 3;
	protected static final int DISCONNECTED = 4;

	// ==================================
	// MBEAN START
	// ==================================
	private long _statusResponseMessageCount; // status responses sent
	private long _refreshResponseMessageCount; // refresh responses sent
	private long _updateResponseMessageCount; // update responses sent
	private long _priorityRequestMessageCount; // requests without snapshot or streaming hint
	private long _closeRequestMessageCount; // close requests
	private long _snapshotRequestMessageCount; // snapshot requests
	private long _streamingRequestMessageCount; // streaming requests

	/**
	 * Set in init as the connection's major and minor version joined by a colon; also used in the
	 * version-mismatch log.
	 */
	private String _versionInfo; // RSSL Version Info
	/**
	 * Set in init as the client's IP address, a slash, then its host name.
	 */
	private String _connectInfo; // RSSL Connection Info
	// ==================================
	// MBEAN END
	// ==================================

	OMMEncoderInt _itemMessageEncoder;
	OMMMsgReEncoder _theReEncoder;
	/**
	 * Index 0 is always 0 and index 1 holds the configured logInterval; the array is dropped in
	 * cleanup.
	 */
	private long _loggingInterval[];
	/**
	 * When true, the SingleOpen and AllowSuspectData state checks in processItemReplyMsg and
	 * processDirectoryPubSubmitMsg are skipped and any stream state is sent.
	 */
	private boolean _turnOffSOandASDProvRestrictions; // turns off the SingleOpen and AllowSuspectData checks

	/**
	 * When set, both sendOMMMsg overloads reserve six extra header bytes, frame the message with a
	 * hex length and CRLF, and send through sendMessageHTTP.
	 */
	public boolean _HTTP = false;  // use HTTP Connection
	/**
	 * Copied from the server. It is passed to message parsing and to initFrom when consumer
	 * messages are copied for dispatch.
	 */
	private boolean _useDeprecatedRequestMsgs = false;

	/**
	 * Token of the most recent login request accepted while the state was PENDING_LOGIN_ACCEPTED.
	 */
	RSSLRequestToken _loginRequestToken = null;
	/**
	 * Built with the connection's RWF version. It fully decodes login replies and directory
	 * payloads, and processOMMCmdFailure attaches it to messages that have no decoder.
	 */
	RwfDecoderInternal RWF_DECODER;
	/**
	 * Reusable attrib info holder filled by igetAttribInfo in processLoginReplyMsg. Its contents
	 * are valid only until the next login reply.
	 */
	RwfAttribInfoReadOnly AIRO; 
    /**
     * Value of SupportProviderDictionaryDownload from the last login request that passed the role
     * check, or 0 when the element is absent.
     */
    private int _supportDictDownload = 0;
    /**
     * Counter behind getStreamId; it counts down from 0.
     */
    private int _streamId = 0;
    /**
     * Created lazily by getDictHandler, so every notification site checks it for null first.
     */
    private RSSLProvDictHandler _dictHandler;
    /**
     * Pool of ten error events used by processOMMCmdFailure.
     */
    SinglePool _cmdErrorEventPool;

	/**
	 * Order matters here. _conn is assigned before the RWF decoder is built, because
	 * getRwfMajorVersion reads from it. The connection is told about this client at once so
	 * transport callbacks reach it, and the encoder acquired here is given back in cleanup.
	 */
	public RSSLProvClient(PubConnection conn, RSSLChannelSessionServer channelSessionServer, boolean HTTP)
	{
		_channelSessionServer = channelSessionServer;
		_conn = conn;
		_clientSessionHandle = null;
		_state = PENDING_CONNECTION_ACCEPTED;
		_conn.setClient(this);

		// The watchlist's initial capacity comes from the server's configured watchlist size.
		_streamIdRequestToken = new IntHashMap(channelSessionServer.getInitialWatchlistSize());

		BeanMonitor bm = MBeanLoader.getBeanMonitor();
		// The instance is registered under two MBean names, its own and the server's name for it;
		// cleanup unregisters both.
		bm.registerMBean(this, getMBeanObjectName());
		bm.registerMBean(this, _channelSessionServer.getMBeanObjectName(this));
		
		_itemMessageEncoder = (OMMEncoderInt)((OMMPoolInt)_channelSessionServer.getPool()).acquireEncoder();  // release this encoder when client closes
		_theReEncoder = new OMMMsgReEncoder();
		_theReEncoder.setPool(_channelSessionServer.getPool());
		_HTTP = HTTP;
		
		_loggingInterval = new long[2];
		
        // Both settings are read per component under the connections path of the configuration
        // database.
        int logIntervaldbl = ContextImpl.configDb().variable(_channelSessionServer.getComponentName(), ComponentPath.CONNECTIONS, ConnectionConfigKeys.logInterval);

        _turnOffSOandASDProvRestrictions = ContextImpl.configDb().variable(_channelSessionServer.getComponentName(), ComponentPath.CONNECTIONS, ConnectionConfigKeys.turnOffSOandASDProvRestrictions);

		_loggingInterval[0] = 0;
		_loggingInterval[1] = logIntervaldbl;
		
		_useDeprecatedRequestMsgs = channelSessionServer.useDeprecatedRequestMsgs();

		RWF_DECODER = new RwfDecoderInternal((OMMPoolInt)_channelSessionServer.getPool(), getRwfMajorVersion(), getRwfMinorVersion(), "RSSLChannelSessionServer");
		RWF_DECODER.createArrayReader();
		AIRO = new RwfAttribInfoReadOnly((RwfPool) _channelSessionServer.getPool());
		
		// The stats flag is copied only when the server has a stats handler.
		// processTransportBytesRead and processTransportBytesWritten forward to that handler
		// directly.
		if(_channelSessionServer._connStatsHandler != null)
			_conn.setNeedRetrieveConnStats(_channelSessionServer._connStatsHandler.getNeedConnStats());
		
		_cmdErrorEventPool = new SinglePool(10, channelSessionServer.getName()+"_conn_cmdErrorEventPool");
		// id is static, so names run rsslProv-1, rsslProv-2 and so on in construction order across
		// every instance.
		id++;
		name = "rsslProv-"+id;
	}
	
	String name;
	static int id = 0;
	
	/**
	 * Returns the encoder, unregisters both MBeans, detaches from the connection, sets
	 * DISCONNECTED and drops the watchlist. Because the watchlist becomes null here, callers
	 * deactivate streams with shutdownAllStreams first, and the dictionary handler is left in
	 * place so later null checks still find it.
	 */
	public void cleanup()
	{
		_channelSessionServer.getPool().releaseEncoder(_itemMessageEncoder); // release encoder back to Pool

		BeanMonitor bm = MBeanLoader.getBeanMonitor();
		bm.unregisterMBean(this.getMBeanObjectName());
		bm.unregisterMBean(_channelSessionServer.getMBeanObjectName(this));

		_conn.unsetClient();
		_state = DISCONNECTED;
		
		_loggingInterval = null;
		_streamIdRequestToken.clear();
		_streamIdRequestToken = null;
		_theReEncoder = null;
		_supportDictDownload = 0;
		_streamId = 0;
		
		if(_dictHandler != null)
            _dictHandler.cleanup();
	}
	

    public void setClientSessionHandle(ClientSessionHandle handle)
	{
		_clientSessionHandle = handle;
	}

	public ClientSessionHandle getClientSessionHandle()
	{
		return _clientSessionHandle;
	}

	/**
	 * Creates the handler on first use and keeps it for the rest of this client's life; cleanup
	 * does not clear it.
	 */
	public RSSLProvDictHandler getDictHandler() {
		if(_dictHandler == null)
            _dictHandler = new RSSLProvDictHandler(this);
        return _dictHandler;
    }

	/**
	 * Deactivates every stream while the watchlist still exists, frees resources, tells the
	 * dictionary handler the login is closed (true), and only then disconnects with the rejection
	 * text.
	 */
	public void sendClientSessionRejection()
	{
		shutdownAllStreams();
		cleanup();
		if(_dictHandler != null)
            _dictHandler.processLoginChange(true);
		_conn.disconnect( ConnectionKeys.CONNECTION_REJECTED.format());
	}

	public ActiveClientSessionReqMsg getActiveClientSessionMsg()
	{
		return _activeClientSessionMsg;
	}

	public void setActiveClientSessionMsg(ActiveClientSessionReqMsg aRcvdMsg)
	{
		_activeClientSessionMsg = aRcvdMsg;
	}

	/**
	 * Only the first call in PENDING_CONNECTION_ACCEPTED accepts the connection. If the connection
	 * dropped before init ran (DISCONNECTED), the application is told the client session is
	 * inactive instead, and any other state just logs that the connection was already accepted.
	 * _clientSessionHandle must already be set.
	 */
	public void init()
	{
		if (_state == PENDING_CONNECTION_ACCEPTED)
		{
			try
			{
				_conn.accept();
				_state = PENDING_LOGIN_ACCEPTED;
			    // The version is read from the connection after accept, and the state has already
			    // changed, so a failure here still leaves the client past the accept step.
			    _clientSessionHandle.setAssociatedMetaInfo(getRwfMajorVersion(), getRwfMinorVersion());				
				
				// save MBEAN Info
				_connectInfo = _conn.getIPAddress() + "/" + _conn.getHostname();
				_versionInfo = _conn.getRwfMajorVersion() + ":" + _conn.getRwfMinorVersion();

				// connected client uses a different RWF version than ours
				if ((_conn.getRwfMajorVersion() != RwfDataConstants.DEFAULT_MAJOR_VERSION)
						|| (_conn.getRwfMinorVersion() != RwfDataConstants.DEFAULT_MINOR_VERSION))
				{
					String defVer = RwfDataConstants.DEFAULT_MAJOR_VERSION+":"+RwfDataConstants.DEFAULT_MINOR_VERSION;
					Object[] args = {_channelSessionServer.getComponentName(), defVer, _versionInfo};
					Logger.log(_channelSessionServer.loggerInstance(), ConnectionKeys.ASSOCIATED_META_CONNECT_DIFF_INFO, args);
				}
				
				if(_channelSessionServer != null && _channelSessionServer.getOptions().trace > 0)
				{
					Object[] args = {_connectInfo, _versionInfo};
					Logger.log(_channelSessionServer.loggerInstance(), ConnectionKeys.ASSOCIATED_META_INFO, args);
				}
			}
			catch (IOException e)
			{
					// A failed accept runs the full disconnect path: streams shut, cleanup, and
					// the server told to drop this client, which leaves the state DISCONNECTED.
					processTransportDisconnected(e.getMessage());
			}
		}
		// if connection was disconnected immediately after being registered 	
		else if (_state == DISCONNECTED)
		{
			// dispatch error message consumer client
			OMMInactiveClientSessionPubEventMsg respMsg = new OMMInactiveClientSessionPubEventMsg(_activeClientSessionMsg);
			respMsg.setClientHostName(getClientHostName());
            respMsg.setClientIPAddress(getClientIPAddress());
            respMsg.setListenerName(_channelSessionServer.getListenerName());
			respMsg.setClientComponentVersion(getClientComponentVersion());
			_channelSessionServer.dispatch(respMsg);
		}
		else
		{
			Logger.log(_channelSessionServer.loggerInstance(), ConnectionKeys.CONNECTION_ALREADY_ACCEPTED, _clientSessionHandle.toString() );
		}
	}

	// TransportClient interface begins
	public void processTransportConnected() throws TransportException
	{
		// can be ignored in the provider app
	}

	/**
	 * The dictionary handler is told first (true means closed). Streams are then deactivated while
	 * the watchlist still exists, cleanup nulls it, and the server removes this client last.
	 */
	public void processTransportDisconnected(String reason)
	{
		if(_dictHandler != null)
            _dictHandler.processLoginChange(true);
		shutdownAllStreams();
		cleanup();
		_channelSessionServer.processDisconnected(reason, this);
	}

	/**
	 * Parses one message from the reader and routes it. Batch requests and non-generic item
	 * domains go to item handling, or to the dictionary handler for negative stream ids. Login
	 * messages go to login handling, except generics, and other generics and directory requests go
	 * to item handling after their service info is set. A message matching no branch is dropped
	 * without a log. Exceptions are logged, never rethrown.
	 */
	public void processTransportData(TransportData buffer)
			throws TransportException
	{
		// An empty buffer is ignored before a message is taken from the pool.
		if (buffer.getReader().available() == 0)
			return;

		try
		{
			final RwfMsgParsed message = ((OMMPoolInt) _channelSessionServer.getFastDataPool()).
					acquireReadOnlyMsgFromSource(buffer.getReader(), _useDeprecatedRequestMsgs);

			// Attrib info is read before routing, ahead of the service-id checks below.
			message.internalGetAttribInfo();
			
			// item domains (non-generic) or batch requests
    		if(message.getMsgModelType() > 4 && message.getMsgType() != OMMMsg.MsgType.GENERIC || message.isSet(8192))
    		{
    			if(message._bHasServiceId)
    				setServiceInfoOnItems(message);
    			
    			// getStreamId hands out negative ids. Messages on negative streams go only to the
    			// dictionary handler, are dropped when none exists, and never touch the watchlist.
    			if(message.getStreamId() < 0)
                {
                	if(_dictHandler != null)
                        _dictHandler.processDictionaryResponse(message);

                	return;
                }
    			
    			processItemReqMsg(message);
    		}
    		else if(message.getMsgModelType() == RDMMsgTypes.LOGIN) // login
    		{
    			// Login generics go through the item path, so they need LOGIN_ACCEPTED; all other
    			// login messages drive the login state machine.
    			if(message.getMsgType() == OMMMsg.MsgType.GENERIC) // generic
    				processItemReqMsg(message);
    			else
    				processLoginReqMsg(message);
    		}
    		else if(message.getMsgType() == OMMMsg.MsgType.GENERIC) // generic
    		{
    			setServiceInfoOnOMMGenericMessage2Client(message);
    			
    			// A directory generic is rebuilt as a service-name-keyed SourceMirroring message,
    			// and is dropped when reencodeSourceMirroringMsg returns null.
    			if(message.getMsgModelType() == RDMMsgTypes.DIRECTORY)	// SourceMirroring
    			{
    				OMMMsg myMsg = reencodeSourceMirroringMsg(message);
    				if(myMsg != null)
                        processItemReqMsg(myMsg);
    			}
    			else
                    processItemReqMsg(message);
    		}
    		else if(message.getMsgModelType() == RDMMsgTypes.DIRECTORY) // directory
    		{
    			if(message._bHasServiceId)
    				setServiceInfoOnDirectoryRequest(message);
    				
    			processItemReqMsg(message);
    		}
		}
		catch (Exception e)
		{
			// Up to four stack frames are logged; a missing frame is logged as an empty string.
			StackTraceElement[] el = e.getStackTrace();
			String elS0 = (el != null && el.length > 0) ? el[0].toString() : "";
			String elS1 = (el != null && el.length > 1) ? el[1].toString() : "";
			String elS2 = (el != null && el.length > 2) ? el[2].toString() : "";
			String elS3 = (el != null && el.length > 3) ? el[3].toString() : "";
			Object[] args = { e.toString(), elS0, elS1, elS2, elS3 };
			Logger.log(_channelSessionServer.loggerInstance(), ConnectionKeys.CAUGHT_EXCEPTION, args);
		}
	}

	public void processTransportDataAvoidTryCatch(TransportData buffer,
			ReadArgs rArgs) throws OutOfBoundsException, TransportException
	{}

	public void processTransportStatus(String statusMsg)
	{ }
	
	public void processConnectionStatus(ConnectionStatus arg0)
	{ }
    
	public void processTransportBytesRead(long arg0)
	{
		// Byte counts go straight to the server's stats handler.
		_channelSessionServer._connStatsHandler.processTransportBytesRead(arg0);
	}
	
	public void processTransportBytesWritten(long arg0)
	{
		_channelSessionServer._connStatsHandler.processTransportBytesWritten(arg0);
	}
	// TransportClient interface ends

	private void setServiceInfoOnOMMGenericMessage2Client(final RwfMsgParsed source)
	{
				
		// Without a service id the message is left alone. Otherwise flag 64 is added, and the name
		// from the server's id map is set, or the name is cleared when the id is unknown; no error
		// is logged.
		if(!source._bHasServiceId)
			return;

		final int id = source.internalGetServiceID();
		source.addAttribInfoFlag(64);
		
		final String recentServiceName = (String) _channelSessionServer.getServiceIdNameMap().get(id);
		
		if(recentServiceName == null)
            source.unsetServiceName();
		else
			source.internalSetServiceName(recentServiceName);

	}

	private void setServiceInfoOnDirectoryRequest(final RwfMsgParsed source)
	{
		if(!source._bHasServiceId)
			return;
		
		// Unlike the other two setters, this one sets the name even when the lookup gives null,
		// together with the id.
		final int id = source.internalGetServiceID();
		final String recentServiceName = (String) _channelSessionServer.getServiceIdNameMap().get(id);
		source.internalSetServiceInfo(recentServiceName, id);
	}

	/**
	 * The caller has already checked _bHasServiceId. An unknown id is only logged, and the message
	 * is still processed without a service name.
	 */
	private void setServiceInfoOnItems(final RwfMsgParsed source)
	{
		// add service name from the service map, if known
		final int id = source.internalGetServiceID();
		
		final String recentServiceName = (String) _channelSessionServer.getServiceIdNameMap().get(id);
		
		if(recentServiceName != null)
            source.internalSetServiceInfo(recentServiceName, id);
		else
			Logger.log(_channelSessionServer.loggerInstance(), ConnectionKeys.INVALID_SERVICE_ID, Integer.toString(id));
	}
	
	/**
	 * Works only in LOGIN_ACCEPTED; in any other state the message is logged as invalid and
	 * dropped. Request-like, update, post and generic messages create a token for an unknown
	 * stream, or are dispatched against the existing token, for example as a reissue. A close
	 * deactivates and removes the stream's token, and a batch close goes to the batch path.
	 */
	private void processItemReqMsg(OMMMsg msg)
	{
		if (_state == LOGIN_ACCEPTED)
		{
			int streamId = ((OMMMsgInt) msg).getStreamId();
			RSSLRequestToken reqToken = (RSSLRequestToken) _streamIdRequestToken.get(streamId);

			if ((msg.getMsgType() == OMMMsg.MsgType.REQUEST) 
					|| (msg.getMsgType() == OMMMsg.MsgType.STREAMING_REQ)
					|| (msg.getMsgType() == OMMMsg.MsgType.NONSTREAMING_REQ)
					|| (msg.getMsgType() == OMMMsg.MsgType.PRIORITY_REQ)
					|| (msg.getMsgType() == OMMMsg.MsgType.UPDATE_RESP)
					|| (msg.getMsgType() == OMMMsg.MsgType.POST)
					|| (msg.getMsgType() == OMMMsg.MsgType.GENERIC))
			{
				// Any listed type on an unknown stream creates a token, not only requests; the
				// batch flag sends it to batch handling instead.
				if (reqToken == null)
				{
					if(msg.isSet(8192)) // batch
                        processNewBatchReqMsg(msg, streamId);
					else
						processNewIncomingMsg(msg, streamId);
				}
				else
				{
					sendOMMItemEvent(msg, reqToken);
				}

				// Counting runs after dispatch, for new and existing streams alike. A REQUEST with
				// flag 512 counts as snapshot, with 1024 as streaming, and with neither as
				// priority.
				if (msg.getMsgType() == OMMMsg.MsgType.REQUEST)
				{
					if (msg.has(512))
                        _snapshotRequestMessageCount++;
					else if(msg.has(1024))
                        _streamingRequestMessageCount++;
					else
						_priorityRequestMessageCount++;
				}
				else if (msg.getMsgType() == OMMMsg.MsgType.STREAMING_REQ)
				{
					_streamingRequestMessageCount++;
				}
				else if (msg.getMsgType() == OMMMsg.MsgType.NONSTREAMING_REQ)
				{
					_snapshotRequestMessageCount++;
				}
				else if (msg.getMsgType() == OMMMsg.MsgType.PRIORITY_REQ)
				{
					_priorityRequestMessageCount++;
				}
			}
			else if (msg.getMsgType() == OMMMsg.MsgType.CLOSE_REQ) // close
			{
				if (reqToken != null)
				{
					// The close is dispatched while the token is still active; only then is the
					// token deactivated and taken off the watchlist.
					sendOMMItemEvent(msg, reqToken);  // dispatch the CLOSE event
                    reqToken.setInactive();
                    _streamIdRequestToken.remove(streamId);  // remove from the watchlist
				}
                else if(msg.isSet(8192))
                { // no token for this stream: handle as a batch close
                    processNewBatchReqMsg(msg, streamId);
                    // This return skips _closeRequestMessageCount, so batch closes are not counted
                    // as close requests.
                    return;
                }
				// Counted for every non-batch close, including closes for streams with no token.
				_closeRequestMessageCount++;
			}
			else
			{
				Logger.log(_channelSessionServer.loggerInstance(),  ConnectionKeys.INVALID_REQUEST_MESSAGE);
			}
		}
		else if(_state == PENDING_LOGIN_ACCEPTED) 
		{
			Logger.log(_channelSessionServer.loggerInstance(),  ConnectionKeys.INVALID_REQUEST_MESSAGE);
			return;
		}
		else  
		{	
			Logger.log(_channelSessionServer.loggerInstance(),  ConnectionKeys.INVALID_REQUEST_MESSAGE);
		}
	}

    /**
     * The payload is an element list. An :ItemList entry creates new item streams, and a
     * :StreamIdList entry reissues or closes existing ones. Any validation failure sends a Nak and
     * returns with no Ack. Otherwise one Ack reports listIndex, which holds the count from the
     * last list handled, or 0 if neither list was present. The single-thread pool encoder is
     * released in finally on every path.
     */
    private void processNewBatchReqMsg(OMMMsg batchReq, int streamId)
	{
		int listIndex = 0;
		OMMElementList InputEncodedPayload = (OMMElementList)batchReq.getPayload();
		OMMEncoder innerEncoder = _channelSessionServer.getSingleThreadPool().acquireEncoder();
		try
		{

		// The batch payload is re-encoded without its batch element once. The result becomes the
		// payload of each per-item message built below.
		OMMData encodedPayloadForItemGroup = OMMMsgReEncoder.reEncodeReqPayloadWithoutBatchString(InputEncodedPayload, innerEncoder);
		Iterator<?> iter = InputEncodedPayload.iterator();
        while(iter.hasNext())
        {
        	OMMElementEntry element = (OMMElementEntry) iter.next();
        	if (element.getName().equals(":ItemList"))
        	{
                // Both the element and the array's element type are checked, so only an array of
                // ASCII strings is accepted as item names.
                if (element.getDataType() != OMMTypes.ARRAY)
                {
                    Logger.log(_channelSessionServer.loggerInstance(), ConnectionKeys.INVALID_BATCH_REQ_PAYLOAD_TYPE );
                    sendBatchNakReply2Consumer(batchReq, streamId,"Unable to process batch request, payload invalid data type");
    				return;
                }
                OMMArray itemArray = (OMMArray)element.getData();
                if (itemArray.getDataType() != OMMTypes.ASCII_STRING)
                {
                    Logger.log(_channelSessionServer.loggerInstance(), ConnectionKeys.INVALID_BATCH_REQ_PAYLOAD_TYPE );
                    sendBatchNakReply2Consumer(batchReq, streamId,"Unable to process batch request, payload invalid data type");
    				return;
                }
                listIndex = internalProcessBatchReqMsg(batchReq, itemArray,
                    streamId, encodedPayloadForItemGroup);

        	}
        	else if (element.getName().equals(":StreamIdList"))
        	{
        	    // Reissue and close by stream id are refused for domains 5 and below, the same
        	    // threshold the reissue and close helpers use to skip tokens.
        	    if (batchReq.getMsgModelType() <= 5)
                {
                    Logger.log(_channelSessionServer.loggerInstance(),  ConnectionKeys.INVALID_BATCH_REQ_MSG, "invalid msg domain type");
                    sendBatchNakReply2Consumer(batchReq, streamId,"Unable to process BatchReissue/BatchClose request message, invalid message domain type");
                    return;
                }
                // A batch carrying flag 16 is refused; the log and Nak call it a request QOS.
                if(batchReq.isSet(16))
                {
                    Logger.log(_channelSessionServer.loggerInstance(),  ConnectionKeys.INVALID_BATCH_REQ_MSG, "has request QOS");
                    sendBatchNakReply2Consumer(batchReq, streamId,"Unable to process BatchReissue/BatchClose request message, unsupported QOS");
                    return;
                }
        	    if (element.getDataType() != OMMTypes.ARRAY)
                {
                    Logger.log(_channelSessionServer.loggerInstance(), ConnectionKeys.INVALID_BATCH_REQ_PAYLOAD_TYPE );
                    sendBatchNakReply2Consumer(batchReq, streamId,"Unable to process BatchReissue/BatchClose request, payload invalid data type");
                    return;
                }
                OMMArray streamArray = (OMMArray)element.getData();
                if (streamArray.getDataType() != OMMTypes.INT)
                {
                    Logger.log(_channelSessionServer.loggerInstance(), ConnectionKeys.INVALID_BATCH_REQ_PAYLOAD_TYPE );
                    sendBatchNakReply2Consumer(batchReq, streamId,"Unable to process BatchReissue/BatchClose request, payload invalid data type");
                    return;
                }
                if (batchReq.getMsgType() == OMMMsg.MsgType.CLOSE_REQ)
                {
                    listIndex = internalProcessBatchCloseMsg(batchReq, streamArray);
                }
                else
                {
                    // Only a reissue must have empty attrib info; a batch close skips this check.
                    if (((OMMMsgInt)batchReq).getAttribInfoFlags() != 0)
                    {
                        Logger.log(_channelSessionServer.loggerInstance(),  ConnectionKeys.INVALID_BATCH_REQ_MSG, "attribute info not empty");
                        sendBatchNakReply2Consumer(batchReq, streamId,"Unable to process BatchReissue request message, attribute info not empty");
                        return;
                    }
                    listIndex = internalProcessBatchReissueMsg(batchReq, streamArray, encodedPayloadForItemGroup);
                }
        	}
        }

        sendBatchAckReply2Consumer(batchReq, streamId, listIndex);
		}
		finally
		{
        _channelSessionServer.getSingleThreadPool().releaseEncoder(innerEncoder);
		}
	}

	private int internalProcessBatchReqMsg(OMMMsg batchReqMsg, OMMArray encodedItemList, int streamId, OMMData encodedPayloadForItemGroup)
	{
		// New streams take consecutive ids right after the batch stream. For example, a batch on
		// stream 5 naming three items opens streams 6, 7 and 8 and returns 3, which the Ack
		// reports as "Processed 3 items from Batch Request".
		int listIndex = streamId + 1;
		int itemCount = 0;
		Iterator<?> iter = encodedItemList.iterator();
        while(iter.hasNext())
        {
        	RwfArrayEntry arrayEntry = (RwfArrayEntry) iter.next();
        	// The item name is the string form of each array entry.
        	String requestedItemName = arrayEntry.getData().toString();

    		// build an individual item message for each item name in the batch request
    		OMMMsg individualItemMessage = ((OMMMsgInt)batchReqMsg).createBatchRequestedItemReq(_channelSessionServer.getFastDataPool(),
    											batchReqMsg, requestedItemName, (RwfElementList)encodedPayloadForItemGroup, listIndex);

    		// create the request token
    		RSSLRequestToken reqToken = new RSSLRequestToken();
    		reqToken.setClientSessionHandle(_clientSessionHandle);
    		reqToken.setStreamId(listIndex);
    		reqToken.setActive();
    		reqToken.setDomainType(batchReqMsg.getMsgModelType());
    		// The token is non-streaming when the batch is a NONSTREAMING_REQ or carries flag 512.
    		// Every generated item shares the batch's domain, attrib-in-updates flag (flag 1) and
    		// quick service id.
    		if (batchReqMsg.getMsgType() == OMMMsg.MsgType.NONSTREAMING_REQ 
    				|| batchReqMsg.isSet(512))
            {
                reqToken.setStreaming(false);
            }
    		else
    		{
                reqToken.setStreaming(true);
    		}
    		reqToken.setAttribInfoInUpdates(
    				batchReqMsg.isSet(1));
    		reqToken.setServiceId(((RwfMsgParsed)batchReqMsg).getQuickServiceID());
    		// Each token is stored before its event is dispatched, so the watchlist already holds
    		// the stream when the application sees the request.
    		_streamIdRequestToken.put(listIndex, reqToken);

    		// process the individual request
    		sendOMMItemEvent(individualItemMessage, reqToken);

    		++listIndex;
    		++itemCount;
        }
		return itemCount;
	}
	
	/**
	 * Returns how many listed streams were reissued. Only tokens that exist, are active and belong
	 * to a domain above 5 get a per-stream message; others are skipped without a log. For example,
	 * the list [6, 7, 99] with 99 unknown gives 2.
	 */
	private int internalProcessBatchReissueMsg(OMMMsg batchReqMsg, OMMArray encodedStreamList, OMMData encodedPayloadForItemGroup)
	{
        int itemCount = 0;
        RwfAttribInfoReadOnly batchAttribInfo = (RwfAttribInfoReadOnly)batchReqMsg.getAttribInfo();
        ((RwfMsgParsed)batchReqMsg).validateAttribInfoAvailability(batchAttribInfo);

		Iterator<?> iter = encodedStreamList.iterator();
        while(iter.hasNext())
        {
        	RwfArrayEntry arrayEntry = (RwfArrayEntry) iter.next();
        	OMMNumeric theNumeric = (OMMNumeric)arrayEntry.getData();
            // Stream ids arrive as numerics and are narrowed from long to int.
            int streamId = (int)theNumeric.getLongValue();

            // retrieve the original request token
            RSSLRequestToken originalRequestToken = (RSSLRequestToken) _streamIdRequestToken.get(streamId);
            if (originalRequestToken != null
                    && originalRequestToken.isActive()
                    && originalRequestToken.getDomainType() > 5) // only reissue item domains
            {
                // build a new reissue message based on the original REQUEST
        		OMMMsg individualBatchReissueMsg = ((OMMMsgInt)batchReqMsg).createBatchRequestedItemReq(_channelSessionServer.getFastDataPool(),
        											batchReqMsg, null, (RwfElementList)encodedPayloadForItemGroup, streamId);
        		((RwfMsgParsed)individualBatchReissueMsg).overwriteMsgModelType(originalRequestToken.getDomainType());

                // process the individual request
        		sendOMMItemEvent(individualBatchReissueMsg, originalRequestToken);

                ++itemCount;
            }
        }
        return itemCount;
	}
	
	/**
	 * Closes each listed stream whose token exists and is in a domain above 5; unlike reissue, it
	 * does not need the token to be active. Each match is dispatched first, then deactivated and
	 * removed, and the return value is the number closed.
	 */
	private int internalProcessBatchCloseMsg(OMMMsg batchCloseMsg, OMMArray encodedStreamList)
	{
	    int itemCount = 0;
        Iterator<?> iter = encodedStreamList.iterator();
        while(iter.hasNext())
        {
            RwfArrayEntry arrayEntry = (RwfArrayEntry) iter.next();
            OMMNumeric theNumeric = (OMMNumeric)arrayEntry.getData();
            int streamId = (int)theNumeric.getLongValue();

            // retrieve the original request token
            RSSLRequestToken originalRequestToken = (RSSLRequestToken) _streamIdRequestToken.get(streamId);
            if (originalRequestToken != null && originalRequestToken.getDomainType() > 5)
            {
                // build an individual message to cancel request
                OMMMsg oneCloseMsg =
                    ((OMMMsgInt)batchCloseMsg).createBatchRequestedItemReq(_channelSessionServer.getFastDataPool(),
                               batchCloseMsg, null, (RwfElementList)null, streamId);
                ((RwfMsgParsed)oneCloseMsg).overwriteMsgModelType(originalRequestToken.getDomainType());

                // process the individual request
                sendOMMItemEvent(oneCloseMsg, originalRequestToken);

                originalRequestToken.setInactive();
                _streamIdRequestToken.remove(streamId);

                ++itemCount;
            }
        }
        return itemCount;
	}
	
	/**
	 * Sends a status-type reply (type 7, as in processItemReplyMsg) on the batch request's own
	 * stream, with a text giving the item count. The buffer is sized to the request's encoded
	 * length plus 100. The pool encoder and message are released in finally, and a send
	 * IOException is only logged.
	 */
	private void sendBatchAckReply2Consumer(final OMMMsg batchReqMsg, int streamId, int numItems)
    {
        OMMEncoder encoder = _channelSessionServer.getPool().acquireEncoder();
        OMMMsg msg = _channelSessionServer.getPool().acquireMsg();
		try {
	        TransportData messageBuffer = _conn.getTransportData(batchReqMsg.getEncodedLength() + 100);
	        DataWriter writer = messageBuffer.getWriter();
	        int headerSize = writer.position();
	        ((OMMEncoderInt)encoder).initialize((short)270, writer);
	
	        msg.setMsgModelType(batchReqMsg.getMsgModelType());
	        msg.setMsgType((byte)7);
	        msg.setState((byte)4, (byte)1, (short)0, "Processed "+ numItems + " items from Batch Request");
	
			msg.setAssociatedMetaInfo(getRwfMajorVersion(), getRwfMinorVersion());

	        encoder.encodeMsg(msg);
	
	        // The stream id is patched into the already-encoded header at the header offset, so it
	        // must come after encodeMsg.
	        RwfUtil.writeStreamId(writer, headerSize, ((OMMMsgInt)batchReqMsg).getStreamId());
	        
	        _conn.sendMessage(messageBuffer);
		} catch (IOException e) {
			Logger.log(_channelSessionServer.loggerInstance(), ConnectionKeys.OMM_PUB_ERROR, e.getMessage());
		} finally {
	        _channelSessionServer.getPool().releaseEncoder(encoder);  // release this encoder back to Pool
	        _channelSessionServer.getPool().releaseMsg(msg);
		}

	}

    /**
     * Same layout as the Ack, but the second state byte is 2 instead of 1 and the text comes from
     * the caller.
     */
    private void sendBatchNakReply2Consumer(final OMMMsg batchReqMsg, int streamId,String errorText)
    {
        OMMEncoder encoder = _channelSessionServer.getPool().acquireEncoder();
        OMMMsg msg = _channelSessionServer.getPool().acquireMsg();
		try {
	        TransportData messageBuffer = _conn.getTransportData(batchReqMsg.getEncodedLength() + 100);
	        DataWriter writer = messageBuffer.getWriter();
	        int headerSize = writer.position();
	        ((OMMEncoderInt)encoder).initialize((short)270, writer);

		    msg.setMsgModelType(batchReqMsg.getMsgModelType());
		    msg.setMsgType((byte)7);
		    msg.setState((byte)4, (byte)2, (short)0, errorText);

			msg.setAssociatedMetaInfo(getRwfMajorVersion(), getRwfMinorVersion());
	
	        encoder.encodeMsg(msg);  
	        
	        RwfUtil.writeStreamId(writer, headerSize, ((OMMMsgInt)batchReqMsg).getStreamId());

			_conn.sendMessage(messageBuffer);
		} catch (IOException e) {
			Logger.log(_channelSessionServer.loggerInstance(), ConnectionKeys.OMM_PUB_ERROR, e.getMessage());
		} finally {
			_channelSessionServer.getPool().releaseEncoder(encoder);  // release this encoder back to Pool
			_channelSessionServer.getPool().releaseMsg(msg);
		}

    }

	/**
	 * Creates a token from the first message on a stream. It is non-streaming for a
	 * NONSTREAMING_REQ or flag 512. The token is stored before the event is dispatched.
	 */
	private void processNewIncomingMsg(OMMMsg msg, int streamId)
	{
		RSSLRequestToken reqToken = new RSSLRequestToken();
		reqToken.setClientSessionHandle(_clientSessionHandle);
		reqToken.setStreamId(streamId);
		reqToken.setActive();
		reqToken.setDomainType(msg.getMsgModelType());

		if (msg.getMsgType() == OMMMsg.MsgType.NONSTREAMING_REQ 
				|| msg.isSet(512))
		{
			reqToken.setStreaming(false);
		}
		else
		{
			reqToken.setStreaming(true);
		}
		reqToken.setAttribInfoInUpdates(
				msg.isSet(1));
		reqToken.setServiceId(((RwfMsgParsed)msg).getQuickServiceID());

		_streamIdRequestToken.put(streamId, reqToken);
		sendOMMItemEvent(msg, reqToken);
	}

	/**
	 * Checks a submitted item reply and sends it. Stream-state rules come first (unless turned
	 * off), then a check per type: a refresh or status may end the stream, a status or update
	 * needs attrib info when the request asked for it, and a generic needs an instantiated stream.
	 * Any failure is reported through processOMMCmdFailure and nothing is sent.
	 */
	void processItemReplyMsg(OMMItemPubSubmitMsg omple, RequestMessage ommReq)
	{
		final RwfMsgParsed rwfMsg = omple.getRWFMsg();
		final byte type = rwfMsg.getMsgType();
		final RSSLRequestToken requestToken = omple.getRequestToken();

		if( rwfMsg.has(OMMMsg.HAS_STATE) && !_turnOffSOandASDProvRestrictions )
		{
			final OMMState state = rwfMsg.getState();
			// With SingleOpen set, a closed-recover state (stream state 3) is refused. Only when
			// SingleOpen is off and AllowSuspectData is off is an open (1) stream with data state
			// 2 refused.
			if (_singleOpen)
			{
				if (state.getStreamState() == 3)
				{
					// closed-recover is not allowed with single open
					processOMMCmdFailure(omple, ConnectionKeys.CR_WITH_SO.format(), ommReq);
					return;
				}
			}
			else if (!_allowSuspectData)  // !_singleOpen
			{
				if ((state.getStreamState() == 1)
							&& (state.getDataState() == 2))
				{
					processOMMCmdFailure(omple, ConnectionKeys.SUSP_WITH_ASD.format(), ommReq);
					return;
				}
			}
		}
		switch (type)
		{
			case 6: // refresh
			{
				final RSSLRequestToken token = requestToken;
				// Directory refreshes do not mark the token instantiated, so a generic on that
				// stream still fails until a status arrives.
				if (rwfMsg.getMsgModelType() != RDMMsgTypes.DIRECTORY)
					token.setIsInstantiated(true);
				
				_refreshResponseMessageCount++;
				// The test groups as final, or (flag 4 and a non-streaming token). Either way the
				// stream ends: the token is deactivated and removed before the refresh is sent.
				if (rwfMsg.isFinal() || rwfMsg.isSet(4)
						&& !token.isStreaming())
				{
								
					omple.getRequestToken().setInactive();
   					token.setIsInstantiated(false);
					_streamIdRequestToken.remove(token.getStreamId());
				}
				// The item group is kept on the token so later directory group merges and group
				// closes can find this stream.
				if (rwfMsg.has(OMMMsg.HAS_ITEM_GROUP))
					token.setItemGroup(rwfMsg.igetItemGroup());
							
				sendOMMMsg(omple, token, ommReq);
				break;
			}

			case 7: // status
			{
				final RSSLRequestToken token = requestToken;
				// Tokens whose request carried flag 1 need attrib info on every status and update.
				if ((token.getAttribInfoInUpdates())
							&& (!rwfMsg.has(OMMMsg.HAS_ATTRIB_INFO)))
				{
					processOMMCmdFailure(omple, ConnectionKeys.OMM_PUB_MISSING_ATTRIB_INFO.format(), ommReq);
					return;
				}
				token.setIsInstantiated(true);
				_statusResponseMessageCount++;	
				if (rwfMsg.has(OMMMsg.HAS_ITEM_GROUP))
					   token.setItemGroup(rwfMsg.igetItemGroup());
								
				// A final status is sent first and removed after, while a final refresh is removed
				// before sending; both end with no token left for the stream.
				if (rwfMsg.isFinal())
				{
					token.setInactive();
					token.setIsInstantiated(false);		
					sendOMMMsg(omple, token, ommReq);
					_streamIdRequestToken.remove(token.getStreamId());
				}
				else
                    sendOMMMsg(omple, token, ommReq);
				break;
			}

			case 8: // update
			{
				final RSSLRequestToken token = requestToken;
				if ((token.getAttribInfoInUpdates())
						&& (!rwfMsg.has(OMMMsg.HAS_ATTRIB_INFO)))
				{
					processOMMCmdFailure(omple, ConnectionKeys.OMM_PUB_MISSING_ATTRIB_INFO.format(), ommReq);
					return;
				}
				
				_updateResponseMessageCount++;	
				
				sendOMMMsg(omple, token, ommReq);
				break;
			}
			
			case 10: // generic
			{
				final RSSLRequestToken token = requestToken;
				
				// Generics are allowed only once a non-directory refresh or a status has
				// instantiated the stream.
				if(!token._isInstantiated)
                {
                	processOMMCmdFailure(omple, "Tried to submit a generic message to a stream which has not been fully instantiated", ommReq);
                	return;
                }
				
				sendOMMMsg(omple, token, ommReq);
				break;
			}

			default:
			{
				// Any other message type is refused, and its type name goes into the error text.
				processOMMCmdFailure(omple, ConnectionKeys.OMM_PUB_MSGTYPE_ERROR.format(OMMMsg.MsgType.toString(type)), ommReq);
			}
		}
	}

	/**
	 * An open login reply (stream state 1) sets LOGIN_ACCEPTED and reads SingleOpen and
	 * AllowSuspectData from an attrib list of type 133. It then sends a re-encoded copy with
	 * SupportBatchRequests added and releases the original. Any other attrib type sends the
	 * original unchanged. A non-open reply drops back to PENDING_LOGIN_ACCEPTED, shuts every
	 * stream, tells the dictionary handler the login closed and still sends the reply.
	 */
	public void processLoginReplyMsg(OMMItemPubSubmitMsg omple, RequestMessage ommReq)
	{
		final RwfMsgParsed rwfMsg = omple.getRWFMsg();
		
    	if ((rwfMsg.getState().getStreamState() == 1))  // open
		{
			_state = LOGIN_ACCEPTED;
			// Any open login reply counts as a refresh, whatever its message type.
			_refreshResponseMessageCount++;

			rwfMsg.igetAttribInfo(AIRO);
			OMMAttribInfo attribInfo = AIRO;
				
			if (attribInfo != null
					&& attribInfo.getAttribType() == 133)
			{
				OMMElementList myList = (OMMElementList) attribInfo.getAttrib();
				OMMElementEntry elem = myList.find("SingleOpen");
				if (elem != null)
				{
					// Only extended unsigned integer types are read; any other type keeps the
					// previous value.
					if (RwfUtil.isExtendedUIntValid(elem.getDataType()))
					{
						final long singleOpenVal = ((OMMNumeric) elem.getData()).toLong();
						_singleOpen = (singleOpenVal != 0);
					}
				}

				elem = myList.find("AllowSuspectData");
				if (elem != null)
				{
					if (RwfUtil.isExtendedUIntValid(elem.getDataType()))
					{
						final long allowSuspectVal = ((OMMNumeric) elem.getData()).toLong();
						_allowSuspectData = (allowSuspectVal != 0);
					}
				}
				
                final RwfMsgParsed myRwfMsg = modifyLoginAttrib(omple, ommReq, attribInfo);
                // A null result means re-encoding failed and the failure was already reported, so
                // nothing is sent.
                if (myRwfMsg == null)
                    return;
				final OMMItemPubSubmitMsg omplenew = OMMItemPubSubmitMsg.createNewItemPubMsgWithoutRwfMsg((RwfPool) _channelSessionServer.getPool());
                final RwfMsgParsed rwfParsedMsg = omplenew.getRWFMsg();
                // The new submit message is made without its own RWF message; if one is still
                // attached, it goes back to the pool before the re-encoded one replaces it.
                if(rwfParsedMsg != null)
                    _channelSessionServer.getPool().releaseMsg(rwfParsedMsg);
                
				omplenew.setMsg(myRwfMsg);
				omplenew.setToken(omple.getRequestToken());
				myRwfMsg.setParentPool(omplenew.getParentPool());
				sendOMMMsg(omplenew, omplenew.getRequestToken(), ommReq);
				omple.release();  // release the original submit msg
				if(_dictHandler != null)
                    _dictHandler.processLoginChange(false);
				return;
			}
		}
		else
		{
			_state = PENDING_LOGIN_ACCEPTED;
			shutdownAllStreams();
			Logger.log(_channelSessionServer.loggerInstance(),  ConnectionKeys.CONNECTION_LOGOUT);
			 if(_dictHandler != null)
                    _dictHandler.processLoginChange(true);
		}
		
		sendOMMMsg(omple, omple.getRequestToken(), ommReq);
	}

    /**
     * Rebuilds the login reply so that its attrib element list always advertises
     * SupportBatchRequests. The reply is fully decoded, and its type, domain, flags, response type
     * number, state and the attrib name, name type, id and filter are copied. Every attrib element
     * is re-encoded, with SupportBatchRequests replaced or appended, then any element-list payload
     * is copied. Any exception is reported as a command failure and gives null.
     */
    private RwfMsgParsed modifyLoginAttrib(final OMMItemPubSubmitMsg omple, final RequestMessage ommReq, OMMAttribInfo attribInfo)
	{
		OMMEncoder encoder = _channelSessionServer.getPool().acquireEncoder();
		OMMMsg theMsg = _channelSessionServer.getPool().acquireMsg();
		RwfMsgParsed rwfMsgParsed = omple.getRWFMsg();
		RWF_DECODER.decodeRwfMessage(rwfMsgParsed);
		try 
		{
			// The buffer estimate is the original length plus 150 bytes, leaving room for the
			// added element.
			int sizeEstimate = rwfMsgParsed.getEncodedLength() + 150;

			theMsg.setMsgType(rwfMsgParsed.getMsgType());
			theMsg.setMsgModelType(rwfMsgParsed.getMsgModelType());
			
			theMsg.setIndicationFlags(rwfMsgParsed.indicationFlags());
			
			if(rwfMsgParsed.has(OMMMsg.HAS_RESP_TYPE_NUM))
                theMsg.setRespTypeNum( rwfMsgParsed.getRespTypeNum() );
			
			if(rwfMsgParsed.has(OMMMsg.HAS_STATE))
                theMsg.setState(rwfMsgParsed.getState());

			final OMMAttribInfo symbol = _channelSessionServer.getPool().acquireAttribInfo();
			if( attribInfo.has(OMMAttribInfo.HAS_NAME) )
                symbol.setName(attribInfo.getName());
			if( attribInfo.has(OMMAttribInfo.HAS_NAME_TYPE) )
                symbol.setNameType(attribInfo.getNameType());
			if( attribInfo.has(OMMAttribInfo.HAS_ID) )
                symbol.setId(attribInfo.getId());
			if( attribInfo.has(OMMAttribInfo.HAS_FILTER) )
                symbol.setFilter(attribInfo.getFilter());
			
			theMsg.setAttribInfo(symbol);
			
			encoder.initialize((short)270, sizeEstimate);
			
			short dType = rwfMsgParsed.getDataType();
			if( dType != 128 )
			{
				encoder.encodeMsgInit(theMsg, (short) 133, dType);
			}
			else
            {
                encoder.encodeMsgInit(theMsg, (short) 133, (short) 128);
            }

			boolean added = false;		
			OMMElementList attribList = (OMMElementList)attribInfo.getAttrib();		
			encoder.encodeElementListInit(8, attribList.getListNum(), attribList.getDataDefId());
			for (Iterator iter = attribList.iterator(); iter.hasNext();)
			{
		        OMMElementEntry element = (OMMElementEntry) iter.next();
		        if( element.getName().equals( "SupportBatchRequests" ) )
		        {
		        	// advertise batch support
		        	added = true;
					encoder.encodeElementEntryInit( "SupportBatchRequests", (short) 4);
		        	// The value written is always 7, whatever the application supplied.
		        	encoder.encodeUInt( 7L );
		        }
		        else
		        {
		        	if ( OMMTypes.isAggregate(element.getDataType()) )
		        	{
		        		encoder.encodeElementEntryInit(element.getName(), element.getDataType());
		        		OMMData ad = element.getData();
							OMMMsgReEncoder.initAggregate(ad, encoder); 
							encoder.encodeAggregateEntries(ad);              
							encoder.encodeAggregateComplete();                   
		        	}
		        	else
		        	{
						encoder.encodeElementEntryInit(element.getName(), element.getDataType());
						encoder.encodeData(element.getData());
		        	}
		        }
		    }
			
			// Appended when the application's list lacked the element, so the consumer always
			// receives it.
			if ( !added )
			{
				encoder.encodeElementEntryInit( "SupportBatchRequests", (short) 4);
        		encoder.encodeUInt( 7L );
			}
		    encoder.encodeAggregateComplete();
		    
		    // The payload is copied only when the reply carries data (128 means none). Aggregate
		    // entries here use initAggregateWithSummary, while the attrib copy above uses
		    // initAggregate.
		    if( dType != 128 )
		    {				
               final OMMElementList rwfMsgList = (OMMElementList)rwfMsgParsed.getPayload();
               encoder.encodeElementListInit(RwfUtil.getFlags(rwfMsgList), rwfMsgList.getListNum(), rwfMsgList.getDataDefId());
		    	for (Iterator iter = rwfMsgList.iterator(); iter.hasNext();)
	 			{
		 			final OMMElementEntry element = (OMMElementEntry) iter.next();
		 			if ( OMMTypes.isAggregate(element.getDataType()) )
	 				{
	 					encoder.encodeElementEntryInit(element.getName(), element.getDataType());
	 		        	OMMData ad = element.getData();
							OMMMsgReEncoder.initAggregateWithSummary(ad, encoder);
							encoder.encodeAggregateEntries(ad); 
							encoder.encodeAggregateComplete();
	 				}
	 				else
	 				{
						encoder.encodeElementEntryInit(element.getName(), element.getDataType());	
						encoder.encodeData(element.getData());
	 				}
	 			}
		 		encoder.encodeAggregateComplete();
		    }
		   

			final RwfMsgParsed msgSource = (RwfMsgParsed)encoder.acquireEncodedObject();  // return msg
			_channelSessionServer.getPool().releaseAttribInfo(symbol);  // release temporary attrib info object
			_channelSessionServer.getPool().releaseMsg(theMsg);

			return msgSource;
		} 
		catch (Exception e) 
		{
			processOMMCmdFailure(omple, ConnectionKeys.OMM_PUB_ERROR.format(e.getMessage()), ommReq);
		}
		
		return null;
	}
	
	/**
	 * Before any state change, the login request must pass the provider role check and carry a
	 * well-formed dictionary-download element. A failure sends a reject status on the consumer's
	 * login stream and disconnects while the server still holds this client. On success the state
	 * and message type pick the branch: first request, reissue, priority, logout, or a log for
	 * anything unexpected.
	 */
	private void processLoginReqMsg(OMMMsg msg)
	{
        final String userRoleMD = "Non-Interactive OMMProvider";
        try
        {
            OMMUserConnectionHandler.checkLoginRole(msg, userRoleMD ,0 , null);
            // A malformed SupportProviderDictionaryDownload throws IllegalArgumentException, which
            // takes the same reject path as a role failure.
            _supportDictDownload = retrieveDictDownloadAttrib(msg); 
        } catch (Exception e)
        {
			 String str = ConnectionKeys.INVALID_ROLE_IN_LOGIN.format(RDMUser.Role.toString(0));
             // send a login reject status
             try
             {
	           TransportData messageBuffer = _conn.getTransportData(msg.getEncodedLength() + 100);
	           DataWriter writer = messageBuffer.getWriter();
	           int headerSize = writer.position();
	
	           OMMEncoder encoder = _channelSessionServer.getPool().acquireEncoder();
	           ((OMMEncoderInt)encoder).initialize((short) 270, writer);
	           
	           OMMMsg theMsg = _channelSessionServer.getPool().acquireMsg();
	           theMsg.setMsgModelType((short) 1);
	           theMsg.setMsgType((byte)7);
	           theMsg.setState((byte)4, (byte)2, (short) 4, str);
	           theMsg.setAttribInfo(msg.getAttribInfo());
			   theMsg.setAssociatedMetaInfo(getRwfMajorVersion(), getRwfMinorVersion());
	           encoder.encodeMsg(theMsg);  
	           
	           // The reject goes out on the consumer's login stream id.
	           RwfUtil.writeStreamId(writer, headerSize, ((OMMMsgInt)msg).getStreamId());
	
	           _conn.sendMessage(messageBuffer);
	           _channelSessionServer.getPool().releaseEncoder(encoder);
	           _channelSessionServer.getPool().releaseMsg(theMsg);
             }
             catch(IOException ioe){}

            // close this connection
             if( _channelSessionServer.hasPubClient(this))
             {
			  	_conn.disconnect( str );
             }
             
            return;
        }
                
		final Integer streamIdI = null;
		final int streamId = ((OMMMsgInt) msg).getStreamId();
		RSSLRequestToken token = (RSSLRequestToken) _streamIdRequestToken.get(streamId);
		
		// The first login request while pending creates the login token, counts as streaming and
		// stores the token in _loginRequestToken; the state changes only when the application's
		// reply arrives.
		if (_state == PENDING_LOGIN_ACCEPTED && msg.getMsgType() == OMMMsg.MsgType.REQUEST)
		{
			_streamingRequestMessageCount++;
			RSSLRequestToken reqToken = new RSSLRequestToken();
			reqToken.setActive();
			reqToken.setClientSessionHandle(_clientSessionHandle);
			reqToken.setStreamId(streamId);
	
			reqToken.setAttribInfoInUpdates(msg
							.isSet(1));
			reqToken.setDomainType(msg.getMsgModelType());
			_streamIdRequestToken.put(streamId, reqToken);

			_loginRequestToken = reqToken;
			sendOMMItemEvent(msg, reqToken);
		}
		else if (_state == LOGIN_ACCEPTED
				&& msg.getMsgType() == OMMMsg.MsgType.REQUEST)
		{
			// A repeat login on an existing stream is treated as a reissue. An unknown stream is
			// logged as a multiple login attempt, and an inactive token returns early, which also
			// skips the dictionary notification at the end.
			if(msg.has(1024))
                _streamingRequestMessageCount++;
			else
                _priorityRequestMessageCount++;

			if (token != null)
			{
				if(!token.isActive())
                    return;
				else
                    sendOMMItemEvent(msg, token);
			}
			else
                Logger.log(_channelSessionServer.loggerInstance(),  ConnectionKeys.MULTIPLE_LOGIN_ATTEMPT);
		}
		else if (_state == PENDING_LOGIN_ACCEPTED
				&& msg.getMsgType() == OMMMsg.MsgType.STREAMING_REQ)
		{
			_streamingRequestMessageCount++;
			RSSLRequestToken reqToken = new RSSLRequestToken();
			reqToken.setActive();
			reqToken.setClientSessionHandle(_clientSessionHandle);
			reqToken.setStreamId(streamId);
			reqToken.setDomainType(msg.getMsgModelType());
			reqToken.setAttribInfoInUpdates(msg.isSet(1));
			_streamIdRequestToken.put(streamId, reqToken);

			_loginRequestToken = reqToken;
			sendOMMItemEvent(msg, reqToken);
		}
		else if (_state == LOGIN_ACCEPTED
				&& msg.getMsgType() == OMMMsg.MsgType.STREAMING_REQ)
		{
			_streamingRequestMessageCount++;
			
			if (token != null)
			{
				if(!token.isActive())
                    return;
				else
                    sendOMMItemEvent(msg, token);
			}
			else
                Logger.log(_channelSessionServer.loggerInstance(),  ConnectionKeys.MULTIPLE_LOGIN_ATTEMPT);
		}
		else if (_state == LOGIN_ACCEPTED
				&& msg.getMsgType() == OMMMsg.MsgType.PRIORITY_REQ)
		{
			sendOMMItemEvent(msg, token);
		}
		else if (_state == LOGIN_ACCEPTED
				&& msg.getMsgType() == OMMMsg.MsgType.CLOSE_REQ)
		{
			// The state drops back to pending before the close is dispatched, and every stream,
			// the login one included, is then deactivated and cleared.
			_state = PENDING_LOGIN_ACCEPTED;
			_closeRequestMessageCount++;
			
			sendOMMItemEvent(msg, token);
			shutdownAllStreams();
		}
	
		else if (_state == PENDING_LOGIN_ACCEPTED
				&& msg.getMsgType() == OMMMsg.MsgType.CLOSE_REQ)
		{
			Logger.log(_channelSessionServer.loggerInstance(), ConnectionKeys.CONNECTION_MULTIPLE_LOGOUT);
			_closeRequestMessageCount++;
		}
		else
		{
			Logger.log(_channelSessionServer.loggerInstance(), ConnectionKeys.UNHANDLED_LOGIN_ATTEMPT);
		}
		
		 // The dictionary handler gets true for a close and false otherwise. It is reached by
		 // every branch except the reject path and the inactive-token returns.
		 if(_dictHandler != null)
            _dictHandler.processLoginChange(msg.getMsgType() == OMMMsg.MsgType.CLOSE_REQ);
		
	}

	/**
	 * A directory reply with no data goes straight to processItemReplyMsg. A non-map payload is
	 * refused. A map is re-encoded so that each service name key becomes its numeric id, filter 1
	 * loses its ServiceID element, and the Status in filters 2 and 3 is checked against SingleOpen
	 * and AllowSuspectData. The re-encoded map then updates tokens for deleted or closed services
	 * and group changes before it is sent.
	 */
	void processDirectoryPubSubmitMsg(OMMItemPubSubmitMsg omple, RequestMessage ommReq)
	{
		final RwfMsgParsed sourceMsg = omple.getRWFMsg();
        short dType = sourceMsg.getDataType();
        
        if( dType == 128 ) // no data
        {
        	processItemReplyMsg(omple, ommReq);
        	return;
        }
        else if( dType != 137 ) // not a map
        {
			processOMMCmdFailure(omple, ConnectionKeys.OMM_PUB_SRCDIR_FORMAT_ERROR.format(OMMTypes.toString(dType)), ommReq);
			omple.release();
			return;
        }
        else
            RWF_DECODER.decodeRwfMessage(sourceMsg);
        
        OMMMsg myMsg = _channelSessionServer.getPool().acquireMsg();
        OMMEncoder encoder = _channelSessionServer.getPool().acquireEncoder();
        OMMItemPubSubmitMsg omplenew = OMMItemPubSubmitMsg.createNewItemPubMsgWithoutRwfMsg((RwfPool) _channelSessionServer.getPool());
        omplenew.setToken(omple.getRequestToken());
        
        try 
        {
			// The buffer estimate is the source length plus 100 bytes per service; a 400-byte
			// message with three services gives 700.
			int sizeEstimate = sourceMsg.getEncodedLength() + 100*((OMMMap)sourceMsg.igetPayload()).getCount();

			encoder.initialize((short) 270, sizeEstimate);

			myMsg.setMsgType(sourceMsg.getMsgType());
			myMsg.setMsgModelType(sourceMsg.getMsgModelType());

			myMsg.setIndicationFlags(sourceMsg.indicationFlags());
			
			if(sourceMsg.has(OMMMsg.HAS_RESP_TYPE_NUM))
                myMsg.setRespTypeNum( sourceMsg.getRespTypeNum() );
			if(sourceMsg.has(OMMMsg.HAS_STATE))
                myMsg.setState(sourceMsg.getState());
			if(sourceMsg.has(OMMMsg.HAS_SEQ_NUM))
                myMsg.setSeqNum(sourceMsg.getSeqNum());
			if(sourceMsg.has(OMMMsg.HAS_SECONDARY_SEQ_NUM))
                myMsg.setSecondarySeqNum(sourceMsg.getSecondarySeqNum());
			if(sourceMsg.has(OMMMsg.HAS_CONFLATION_INFO))
                myMsg.setConflationInfo(sourceMsg.getConflationCount(),sourceMsg.getConflationTime());
			if(sourceMsg.has(OMMMsg.HAS_ATTRIB_INFO))
			{
				myMsg.setAttribInfo(sourceMsg.getAttribInfo());
				encoder.encodeMsgInit(myMsg, sourceMsg.getAttribInfo().getAttribType(), sourceMsg.getDataType());
			}
			else
            {
                encoder.encodeMsgInit(myMsg, (short) 128, sourceMsg.getDataType());
            }
				  
			int msg_flags = 0;
			final OMMMap map = ((OMMMap)sourceMsg.getPayload());
			// Only map flag 8 is carried over; other map flags are dropped.
			msg_flags = map.has(8)? 8 : 0;

			encoder.encodeMapInit(msg_flags, (short) 4, map.getDataType(), map.getTotalCountHint(),map.getKeyFieldId());
			
			for (Iterator mapIt = map.iterator(); mapIt.hasNext();)
			{
				OMMMapEntry mapEntry = (OMMMapEntry) mapIt.next();
							
				String sn = mapEntry.getKey().toString();
				
                short id;
                // A name seen for the first time gets a new id from ServiceIdGenerator, recorded
                // in both server maps, so every client of this server sees the same id for a
                // service.
                if(!_channelSessionServer.getServiceNameIdMap().containsKey(sn))
                {
                    // if new, create a new id and add it to both maps
                    id = ServiceIdGenerator.getNextId();
                    _channelSessionServer.getServiceNameIdMap().put(sn, new Integer(id));
                    _channelSessionServer.getServiceIdNameMap().put(id, sn);
                }
                else
                    id = (short) _channelSessionServer.getServiceNameIdMap().get(sn).intValue();
                			
				encoder.encodeMapEntryInit(RwfUtil.getFlags(mapEntry), mapEntry.getAction(), mapEntry.getPermissionData());
 			    // The key is re-encoded as the numeric id, replacing the name the application
 			    // used.
 			    encoder.encodeUInt(id);

 			    // Delete entries (action 3) carry no filter list, so only the entry header is
 			    // written.
 			    if( mapEntry.getAction() != 3 ) // not a delete
 			    {
	 			    final OMMFilterList fList = (OMMFilterList)(mapEntry.getData());
					encoder.encodeFilterListInit(fList.has(2) ? 2 : 0, fList.getDataType(), fList.getTotalCountHint());									
					for (Iterator filterIt = fList.iterator(); filterIt.hasNext();)
		 		    {
		 			final OMMFilterEntry fEntry = (OMMFilterEntry) filterIt.next();
		 			
		 			final int filterId = fEntry.getFilterId();
		 			final int fEntryFlags = fEntry.has(2) ? 2 : 0;
	 				switch( filterId )
	 				{	
		 				// copied unchanged; deleted entries have no data
		 				default:
		 					// Other filters are copied unchanged, and their data is skipped for
		 					// deleted entries.
		 					encoder.encodeFilterEntryInit(fEntryFlags, fEntry.getAction(), filterId, fEntry.getDataType(), null);
							if(fEntry.getAction() != 3)	
								encoder.encodeData(fEntry.getData());
							break;
		 					
	 					// re-encoded without the ServiceID element
	 					case 1:
		 					encoder.encodeFilterEntryInit(fEntryFlags, fEntry.getAction(), filterId, fEntry.getDataType(), null);
	 						if(fEntry.getAction() != 3)
	 						{
								OMMElementList elemList = (OMMElementList)fEntry.getData();
								encoder.encodeElementListInit( 8, (short)0, (short)0);	
								for(Iterator elemListIter = elemList.iterator();elemListIter.hasNext();)
								{
									OMMElementEntry elemEntry = (OMMElementEntry)elemListIter.next();
									if (elemEntry.getName().equals("ServiceID"))
										continue;
									encoder.encodeElementEntryInit(elemEntry.getName(),elemEntry.getDataType());
									encoder.encodeData(elemEntry.getData());
								}
								encoder.encodeAggregateComplete();
	 						}
	 						break;
		 					
		 	 		    // entries carrying a Status element that is checked against SingleOpen/AllowSuspectData
		 				case 2:
	 					case 3:
		 					encoder.encodeFilterEntryInit(fEntryFlags, fEntry.getAction(), filterId, fEntry.getDataType(), null);
	 						if(fEntry.getAction() != 3)
	 						{
		 						OMMElementList elemList = (OMMElementList)fEntry.getData();
		 						
		 						encoder.encodeElementListInit( 8, (short)0, (short)0);
		 						for(Iterator elemListIter = elemList.iterator();elemListIter.hasNext();)
		 						{
		 							final OMMElementEntry elemEntry = (OMMElementEntry)elemListIter.next();
		 							encoder.encodeElementEntryInit(elemEntry.getName(),elemEntry.getDataType());
		 							if( ! elemEntry.getName().equals("Status"))
                                        encoder.encodeData(elemEntry.getData());
		 							else
		 							{
		 								// A Status that is not a state aborts the whole directory
		 								// message: a failure is reported, the original and the
		 								// scratch message are released and nothing is sent.
		 								if (elemEntry.getDataType() != OMMTypes.STATE) // not a state
										{
		 									String [] temp = new String[2];	
		 									temp[0] = "Status";
		 									temp[1] = OMMTypes.toString((short) 13);
		 									
		 									processOMMCmdFailure(omple, ConnectionKeys.OMM_PUB_ERROR.format(OMMKeys.INVALID_CONTAINED_DATA.format(temp)), ommReq);
		 									omple.release();
		 									_channelSessionServer.getPool().releaseMsg(myMsg);
											return;
		 								}
		 								else
		 								{
		 									// The same SingleOpen and AllowSuspectData rule as
		 									// processItemReplyMsg, applied to each service's
		 									// Status; a violation aborts the whole message the
		 									// same way.
		 									if(!_turnOffSOandASDProvRestrictions)
                                            {
                                                final OMMState status = (OMMState)elemEntry.getData();
                                                if (_singleOpen)
                                                {
                                                    if (status.getStreamState() == 3)
                                                    {
                                                        // closed-recover is not allowed with single open
                                                        processOMMCmdFailure(omple, ConnectionKeys.OMM_PUB_ERROR.format(ConnectionKeys.CR_WITH_SO.format()), ommReq);
                                                        
                                                        omple.release();
                                                        _channelSessionServer.getPool().releaseMsg(myMsg);
                                                        
                                                        return;
                                                    }
                                                }
                                                else if (!_allowSuspectData)  // !_singleOpen
                                                {
                                                    if ((status.getStreamState() == 1)
                                                                && (status.getDataState() == 2))
                                                    {
                                                        processOMMCmdFailure(omple, ConnectionKeys.OMM_PUB_ERROR.format(ConnectionKeys.SUSP_WITH_ASD.format()), ommReq);
                                                        
                                                        omple.release();
                                                        _channelSessionServer.getPool().releaseMsg(myMsg);

                                                        return;
                                                    }
                                                }
                                            }
		 									encoder.encodeData(elemEntry.getData());
		 								}
		 							}
		 						}
		 						encoder.encodeAggregateComplete();
	 						}
	 						break;
	 				}
		 		}
 			    
			    encoder.encodeAggregateComplete();  
 			    }
			}
			
			encoder.encodeAggregateComplete();
			
	    	// The re-encoded message replaces the original in a fresh submit message that keeps
	    	// the same token, so the token updates read numeric service ids.
	    	final OMMMsg cloneMsg = (OMMMsg)encoder.getEncodedObject();
			omplenew.setMsg(cloneMsg);
			
			updateItemsStateOrGroupForAllServices((OMMMap)cloneMsg.getPayload());
			processItemReplyMsg(omplenew, ommReq);    
		} 
        catch(Exception e) 
        {
        	// After a failure, control still reaches the releases below, so the original and the
        	// scratch message are released on this path too.
        	processOMMCmdFailure(omple, ConnectionKeys.OMM_PUB_SRCDIR_ERROR.format(e.getMessage()), ommReq);	
		}
        
        _channelSessionServer.getPool().releaseMsg(myMsg);
        omple.release();
	}
	
	/**
	 * Walks the re-encoded directory map whose keys are numeric service ids. A deleted service
	 * removes every token with that id. Entries that are not filter lists are logged and skipped;
	 * the rest go through the per-service group and state checks.
	 */
	private void updateItemsStateOrGroupForAllServices(final OMMMap map)
    {	
		for (Iterator mapIt = map.iterator(); mapIt.hasNext();)
        {
            final OMMMapEntry mapEntry = (OMMMapEntry) mapIt.next();
            final int serviceId = (int)(((OMMNumeric)mapEntry.getKey()).toLong());
            
            if (mapEntry.getAction() == 3) // service deleted
            {
            	updateTokensFromDirectoryClose(serviceId);
                continue;
            }

            if (!ensureEntryDataType(mapEntry, OMMTypes.FILTER_LIST))
                continue;
            
            updateItemsStateOrGroupForSingleService(serviceId, mapEntry);
        }
    }

    /**
     * Filter 2 with a final Status removes every token of the service. Filter 3 first moves tokens
     * from Group to MergedToGroup when a merge is given. A final Status in filter 3 then removes
     * tokens still in Group, or in the default group when Group is absent.
     */
    private void updateItemsStateOrGroupForSingleService(int serviceId, OMMMapEntry mapEntry)
    {
    	for (Iterator filterIt = ((OMMFilterList) mapEntry.getData()).iterator();
        		filterIt.hasNext();)
        {
            final OMMFilterEntry fEntry = (OMMFilterEntry) filterIt.next();
            final int filterId = fEntry.getFilterId();

            if (filterId == 2)
            {
                if (!ensureEntryDataType(fEntry, OMMTypes.ELEMENT_LIST))
                    continue;

                OMMElementList elemList = (OMMElementList) fEntry.getData();
                final OMMElementEntry state = elemList.find("Status");
                if (state == null)
                    continue;

                if (!ensureEntryDataType(state, OMMTypes.STATE))
                    continue;
               
                if (((OMMState) state.getData()).isFinal())
                {
                    updateTokensFromDirectoryClose(serviceId, null, null);
                }
            } 
            else if (filterId == 3)
            {
                if (!ensureEntryDataType(fEntry, OMMTypes.ELEMENT_LIST))
                    continue;

                OMMElementList elemList = (OMMElementList) fEntry.getData();
               
                OMMElementEntry group = elemList.find("Group");
                OMMElementEntry mergedGroup = elemList.find("MergedToGroup");
                // take merging action. Replace old group with new: merged
                if (mergedGroup != null)
                {
                	updateTokensFromDirectoryClose(serviceId, group, mergedGroup);
                }
                
                OMMElementEntry state = elemList.find("Status");
                if (state == null)
                    continue;
                if (!ensureEntryDataType(state, OMMTypes.STATE))
                    continue;
                
                if (((OMMState) state.getData()).isFinal())
                {
                	// close old group
                	updateTokensFromDirectoryClose(serviceId, group, null);
                }
            }
        }
    }
    
    /**
     * Removal goes through the iterator, so the watchlist can shrink while it is being walked.
     */
    private void updateTokensFromDirectoryClose(int serviceId)
    {
        for (Iterator mapIt = _streamIdRequestToken.iterator(); mapIt.hasNext();)
        {
            final RSSLRequestToken requestToken = (RSSLRequestToken) mapIt.next();
            setTokenInactiveAndRemoveIfServiceIDMatch(serviceId, requestToken, mapIt);
        }
    }

    /**
     * The case depends on which groups are given: neither means the whole service closes, both
     * means a merge, and only the old group means that group closes. A merged group with no old
     * group changes nothing.
     */
    private void updateTokensFromDirectoryClose(int serviceId, OMMElementEntry oldGroup, OMMElementEntry newMergedGroup)
    {
        for (Iterator mapIter = _streamIdRequestToken.iterator(); mapIter.hasNext();)
        {
            final RSSLRequestToken requestToken = (RSSLRequestToken) mapIter.next();

            if (oldGroup == null && newMergedGroup == null) // service state is final
            {
            	setTokenInactiveAndRemoveIfServiceIDMatch(serviceId, requestToken, mapIter);
                continue;
            }

            if (oldGroup != null && newMergedGroup != null) // merge group(s) to a new group
            {
            	setTokensNewGroupIfCurrentGroupMatch(serviceId, requestToken, oldGroup, newMergedGroup);
                continue;
            }

            if (oldGroup != null && newMergedGroup == null) // group status is final
            {
            	setTokensInactiveIfServiceIDAndGroupMatch(serviceId, requestToken, oldGroup, mapIter);
            }
        }
    }
    
    private void setTokenInactiveAndRemoveIfServiceIDMatch(int serviceId, RSSLRequestToken requestToken, Iterator<?> mapIter)
    {
        // Tokens of other services are left untouched.
        if (requestToken.getServiceId() == serviceId)
        {
        	requestToken.setInactive();
            mapIter.remove(); 
        }
    }

    private void setTokensNewGroupIfCurrentGroupMatch(int serviceId, RSSLRequestToken requestToken, OMMElementEntry oldGroup, final OMMElementEntry newMergedGroup)
    {
        if (requestToken.getServiceId() == serviceId)
        if (isItemGroupEqual(oldGroup, requestToken.getItemGroup()))
        {
        	// The token takes a new item group built from the merged group's bytes.
        	requestToken.setItemGroup(OMMItemGroup.create(((OMMDataBuffer) newMergedGroup.getData()).getBytes()));
        }
    }
    
    private void setTokensInactiveIfServiceIDAndGroupMatch(int serviceId, RSSLRequestToken requestToken, OMMElementEntry group, Iterator<?> mapIter)
    {
        if (requestToken.getServiceId() == serviceId)
        if (isItemGroupEqual(group, requestToken.getItemGroup()))
        {
            requestToken.setInactive();
            mapIter.remove(); 
        }
    }
    
    private boolean ensureEntryDataType(OMMEntry entry, short dataType)
    {
        if (entry.getDataType() != dataType)
        {
            Logger.log(_channelSessionServer.loggerInstance(), ConnectionKeys.SOURCE_MAP_ENTRY_SKIPPED, entry);
            return false;
        }
        
        return true;  // true if valid entry
    }
    
    /**
     * A null group entry stands for the default group, so closing a service's default group
     * affects tokens carrying OMMItemGroup.DEFAULT.
     */
    private boolean isItemGroupEqual(OMMElementEntry oldGroup, OMMItemGroup itemOldGroup)
    {
        OMMItemGroup oldGroupCopy;
        
        if (oldGroup == null) // no group given: compare against the default group
        {
            oldGroupCopy = OMMItemGroup.DEFAULT;
        }
        else
        {
            oldGroupCopy = OMMItemGroup.create(((OMMDataBuffer) oldGroup.getData()).getBytes());
        }

        if (oldGroupCopy.equals(itemOldGroup))
        {
            return true;
        }

        return false;
    }

	/*
	 * Dispatches a message received from the consumer to the application as a solicited item event.
	 */
	private void sendOMMItemEvent(OMMMsg msg, RSSLRequestToken reqToken)
	{
		// Unless the event is dispatched directly, the consumer message is copied into a message
		// from the fast data pool. Direct dispatch hands over the parsed message itself.
		OMMSolicitedItemEventMsg respMsg = new OMMSolicitedItemEventMsg(_activeClientSessionMsg);
		respMsg.setRequestToken(reqToken);
		if(!respMsg.isDirectDispatch())
		{
			OMMMsg outMsg = _channelSessionServer.getFastDataPool().acquireMsg();

			((RwfMsgImpl) outMsg).initFrom(msg, _useDeprecatedRequestMsgs);
			respMsg.setMsg(outMsg);
		}
		else
        {
            respMsg.setMsg(msg);
        }
		_channelSessionServer.dispatch(respMsg);
	}

	/**
	 * Builds a status (type 7) for a subscription request and dispatches it to the application as
	 * an item event. Only bit 0x80 of the request's indication flags is carried over.
	 */
	public void sendOMMStatusRespItemEvent(OMMSubReqMsg reqMsg,
			byte streamState, byte dataState, short statusCode, String text, boolean directDispatchAllowed)
	{
		OMMMsg msg = _channelSessionServer.getFastDataPool().acquireMsg();
		msg.setMsgType((byte) 7);
		msg.setMsgModelType(reqMsg.getMsgModelType());
		msg.setAttribInfo(reqMsg.getAttribInfo());
		msg.setState(streamState, dataState, statusCode, text);

		if ((reqMsg.getIndicationFlags() & 0x80) != 0)
			msg.setIndicationFlags(0x80);

		OMMItemEventMsg respMsg = OMMItemEventMsg.createOMMItemEventMsg(null, reqMsg,
				directDispatchAllowed, msg, true);
		_channelSessionServer.dispatch(respMsg);
	}
	
	/**
	 * Writes a submitted reply onto the token's stream. The buffer is sized to the message's data
	 * length, and a version marker is written only when the message's RWF version differs from the
	 * connection's. An IOException disconnects and reports a failure, while other exceptions only
	 * report one; the submit message is released on every path.
	 */
	void sendOMMMsg (OMMItemPubSubmitMsg omple, RSSLRequestToken reqToken, RequestMessage ommReq)
	{
		OMMMsg msg = omple.getRWFMsg();
        try
		{
							
			final byte sourceMajVersion = msg.getMajorVersion();
		    final byte sourceMinVersion = msg.getMinorVersion();
			final byte majorVersion = getRwfMajorVersion();
			final byte minorVersion = getRwfMinorVersion();
						
			int sumLen = ((RwfMsgParsed)msg).getDataLength();
	        TransportData messageBuffer = _conn.getTransportData(sumLen);
	
			DataWriter writer = messageBuffer.getWriter();
			int headerSize = writer.position();

			// An HTTP buffer with a 3-byte header reserves six more bytes, moving the message
			// start to 9. The framing below only runs when the header is 9 and rewrites bytes 0 to
			// 5.
			if ((_HTTP) && (headerSize == 3))
			{
				writer.skipBytes(6);
				headerSize = writer.position();
			}
			
			if(majorVersion != sourceMajVersion
					|| minorVersion != sourceMinVersion)
            {
                writer.setAssociatedMetaInfo(majorVersion, minorVersion);
            }

			final RwfMsgParsed myPlainMsg=(RwfMsgParsed) msg;
			
			myPlainMsg.write2Writer(_itemMessageEncoder, writer, reqToken.getStreamId(), headerSize);
			if (_HTTP)
			{
				if (headerSize == 9)
				{
					// login refresh
					if ((myPlainMsg.getMsgType() == OMMMsg.MsgType.REFRESH_RESP)
							&& (myPlainMsg.getMsgModelType() == RDMMsgTypes.LOGIN))
					{
						writer.limit(writer.capacity());
					}
					// write the hex chunk length in front of the message and CRLF after it
					final int msgEndPosition = writer.position();
					writer.position(0);
					final byte[] chunkLengthDigits = Integer.toHexString(msgEndPosition-3-3).getBytes();
					final byte[] chunkLengthField = {';',';',';',';'};
					for (int nummhex = 0; nummhex < chunkLengthDigits.length; nummhex++)
						chunkLengthField[nummhex] = chunkLengthDigits[nummhex];
					writer.writeByte(chunkLengthField[0]);
					writer.writeByte(chunkLengthField[1]);
					writer.writeByte(chunkLengthField[2]);
					writer.writeByte(chunkLengthField[3]);
					writer.writeByte(0x0d);
					writer.writeByte(0x0a);
					writer.position(msgEndPosition);
					writer.writeByte(0x0d);
					writer.writeByte(0x0a);
				}

				// Dictionary-domain messages pass true to sendMessageHTTP; all others pass false.
				if(myPlainMsg.getMsgModelType() != RDMMsgTypes.DICTIONARY) // not dictionary
                    _conn.sendMessageHTTP(messageBuffer, false);
				else
                    _conn.sendMessageHTTP(messageBuffer, true);
			}
			else
			{
				_conn.sendMessage(messageBuffer);
			}
		}
		catch (IOException e)
		{
			_conn.disconnect(ConnectionKeys.OMM_PUB_ERROR.format(e.getMessage()));
			processOMMCmdFailure(omple, ConnectionKeys.OMM_PUB_ERROR.format(e.getMessage()), ommReq);
		}
		catch(Exception e)
		{
			processOMMCmdFailure(omple, ConnectionKeys.OMM_PUB_ERROR.format(e.getMessage()), ommReq);
		}
		
		omple.release();
	}
	
	/*
	 * Used to send OMM message from a stream to the connected consumer. This
	 * message can be a request or a close.
	 */
	void sendOMMMsg(OMMSubReqMsg sourceMsg, int streamId, boolean isReqClose)
	{
		try
		{
	        // Builds a type 5 message when closing and a type 4 otherwise. The request copies the
	        // source's indication flags and attrib info, and its service name becomes the server's
	        // numeric id when the name is known. The stream id is patched in after encoding, and
	        // HTTP sends always pass true.
	        OMMMsg msg = _channelSessionServer.getPool().acquireMsg();
	        msg.setMsgModelType(sourceMsg.getMsgModelType());
	
	        if (isReqClose)
			{
				msg.setMsgType((byte)5);
			}
	        else
			{
				msg.setMsgType((byte)4);
				msg.setIndicationFlags(sourceMsg.getIndicationFlags());
	
				OMMAttribInfo attribInfo = sourceMsg.getAttribInfo();
				msg.setAttribInfo(attribInfo);
				
				if (attribInfo.has(OMMAttribInfo.HAS_SERVICE_NAME))
				{
					final Integer servId = _channelSessionServer.getServiceNameIdMap().get(attribInfo.getServiceName());
					if (servId != null)
						((OMMMsgInt)msg).setServiceId(servId.intValue());
				}
			}
	        final int size = msg.getEncodedLength();
	        final TransportData messageBuffer = _conn.getTransportData(size);
	        final DataWriter writer = messageBuffer.getWriter();
			int headerSize = writer.position();
			if ((_HTTP) && (headerSize == 3))
			{
				writer.skipBytes(6);
				headerSize = writer.position();
			}
	
	        ((OMMMsgInt)msg).write(_itemMessageEncoder, writer);
	
	        RwfUtil.writeStreamId ( writer, headerSize, streamId );
	        
	        if (_HTTP)
			{
				if (headerSize == 9)
				{
					// login refresh
					if ((msg.getMsgType() == OMMMsg.MsgType.REFRESH_RESP)
							&& (msg.getMsgModelType() == RDMMsgTypes.LOGIN))
					{
						writer.limit(writer.capacity());
					}
					// write the hex chunk length in front of the message and CRLF after it
					final int msgEndPosition = writer.position();
					writer.position(0);
					final byte[] chunkLengthDigits = Integer.toHexString(msgEndPosition-3-3).getBytes();
					final byte[] chunkLengthField = {';',';',';',';'};
					for (int nummhex = 0; nummhex < chunkLengthDigits.length; nummhex++)
						chunkLengthField[nummhex] = chunkLengthDigits[nummhex];
					writer.writeByte(chunkLengthField[0]);
					writer.writeByte(chunkLengthField[1]);
					writer.writeByte(chunkLengthField[2]);
					writer.writeByte(chunkLengthField[3]);
					writer.writeByte(0x0d);
					writer.writeByte(0x0a);
					writer.position(msgEndPosition);
					writer.writeByte(0x0d);
					writer.writeByte(0x0a);
				}
                _conn.sendMessageHTTP(messageBuffer, true);
			}
			else
			{
				_conn.sendMessage(messageBuffer);
			}
			_channelSessionServer.getPool().releaseMsg(msg); // return this message to the pool
		}
		catch (IOException e)
		{
			// A send IOException disconnects the client, while any other exception is only logged.
			_conn.disconnect(ConnectionKeys.DICTIONARY_PARSING_FAILURE.format(e.getMessage()));
		}
		catch (Exception e)
		{
			Logger.log(_channelSessionServer.loggerInstance(), ConnectionKeys.DICTIONARY_PARSING_FAILURE, e.getMessage());
		}
	}
	
	/**
	 * The error event is built from the submit message. If that throws NullPointerException, the
	 * message is given this client's RWF decoder and creation is tried again, looping until it
	 * succeeds. The event then carries the submit message's token and is dispatched to the
	 * application.
	 */
	public void processOMMCmdFailure(OMMItemPubSubmitMsg omple, String text, RequestMessage ommReq)
    {
		// create a failure event based on the current msg
        OMMCmdErrorPubEventMsg errorEvent = null;
        boolean pending = true;
        while(pending)
        {
            try
            {
                errorEvent = OMMCmdErrorPubEventMsg.createProvCmdErrorEventFromSubmitMsg(_cmdErrorEventPool, omple, text, ommReq, 1, true);
                pending = false;
            }catch(NullPointerException e)
            {
                omple.getRWFMsg().setDecoder(RWF_DECODER);    // set the decoder and retry
            }
        }
        ((OMMItemCmd)(errorEvent.getCmd())).setToken(omple.getRequestToken());
        _channelSessionServer.dispatch(errorEvent);
    }
	
	public String getClientHostName()
	{
		return _conn.getHostname();
	}
	
	public String getClientIPAddress()
	{
		return _conn.getIPAddress();
	}
	
	public String getClientComponentVersion()
	{
		return _conn.getClientComponentVersion();
	}
	
	/**
	 * Deactivates each token and then clears the map. The application is not told, and
	 * _loginRequestToken is left as it is.
	 */
	private void shutdownAllStreams()
	{
		RSSLRequestToken reqToken;
		for (Iterator iter = _streamIdRequestToken.iterator(); iter.hasNext();)
		{
			reqToken = (RSSLRequestToken) iter.next();
			reqToken.setInactive();
		}
		_streamIdRequestToken.clear();
	}

	public String getLoginStatus() // RSSL Login Status
	{
		switch (_state)
		{
			case PENDING_CONNECTION_ACCEPTED :
				return "PENDING_CONNECTION_ACCEPTED";
			case PENDING_LOGIN_ACCEPTED :
				return "PENDING_LOGIN_ACCEPTED";
			case LOGIN_ACCEPTED :
				return "LOGIN_ACCEPTED";
			case DISCONNECTED :
				return "DISCONNECTED";
			default :
				return "NONE";
		}
	}
    
	/**
	 * Returns one string per known service id in the form name-[id] followed by a newline. The
	 * order is whatever the id map's keys() gives, and the map is the server's, so it lists every
	 * service and not just this client's.
	 */
	public String[] getServiceNameIDMap()    
	{
	    StringBuilder buffer = new StringBuilder(30);
	    int[] set = _channelSessionServer.getServiceIdNameMap().keys();
	    String[] strArray = new String[set.length];
	        
	    for (int x = 0; x < strArray.length; x++)
	    {
	       int value = set[x];
	       String name = (String) _channelSessionServer.getServiceIdNameMap().get(value);
	       buffer.append( name );
	       buffer.append( "-[" );
	       buffer.append( value );
	       buffer.append( "]\n" );
	       strArray[x] = buffer.toString();
	       buffer.setLength(0);
	    }        
	    
	    return strArray;
	}
	
	public String getMBeanObjectName()
	{
	    // The hash code keeps two clients of the same server apart under one connection name.
	    return "com.selnono.rfa:type=ClientSession,Connection=\""
				+ _channelSessionServer.getName() + "\",name=" + this.hashCode();
	}
	
	public byte getRwfMajorVersion()
	{
		// The connection's int versions are narrowed to bytes.
		return (byte)_conn.getRwfMajorVersion();
	}
	
	public byte getRwfMinorVersion()
	{
		return (byte)_conn.getRwfMinorVersion();
	}
	
	/**
	 * Points this client's connection at the new connection's session, then waits one second on
	 * the calling thread before closing the old socket channel. The old session must be a
	 * TunnelChannelSession. Close and interrupt failures are only printed.
	 */
	public void setNewSession(PubConnection newConn)
	{
		TunnelChannelSession oldChannel = (TunnelChannelSession)_conn.getSession();
		
		_conn.setSession(newConn.getSession());
				
		try {
			Thread.sleep(1000);
			oldChannel.getSocketChannel().close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Handles only a ConsumerStatus message with a map payload whose entries are element lists
	 * holding an unsigned SourceMirroringMode. Anything else, or a service id missing from the id
	 * map, gives null. The loop keeps only the last entry's service and mode. The result is a
	 * generic-type (10) message with a one-entry map keyed by service name and carrying that mode.
	 */
	private OMMMsg reencodeSourceMirroringMsg(OMMMsg omple)
	{
 		int mode    = -1;
 		String sn = null ;
 		
 		if(omple.has(OMMMsg.HAS_ATTRIB_INFO))
        {
     		// only ConsumerStatus messages are handled
     		if(omple.getAttribInfo().getName().compareTo("ConsumerStatus") != 0)
                return null;
     		// check type: map
     		if(omple.getDataType() != OMMTypes.MAP)
                return null;
     		
     		// now need to check map contents

     		for (Iterator iter = ((OMMMap)omple.getPayload()).iterator();iter.hasNext();) 
     		{
     			OMMEntry entry;
     			entry = (OMMEntry) iter.next();

     			OMMMapEntry mapEntry = (OMMMapEntry)entry;

     			if (mapEntry.getDataType() != OMMTypes.ELEMENT_LIST)
                    return null;
     			
     			int key = (int)((OMMNumeric)mapEntry.getKey()).toLong();
     			
     			sn = (String) _channelSessionServer.getServiceIdNameMap().get(key);
     			
     			OMMElementList elementList = (OMMElementList) mapEntry.getData();

     			if( elementList == null )
                    return null;
     			
     			OMMElementEntry es = elementList.find("SourceMirroringMode");
     			
     			if( es == null )
                    return null;
     			
     			if (!RwfUtil.isExtendedUIntValid(es.getDataType()))
                    return null;
     			else
                    mode = (int) ((OMMNumeric)es.getData()).toLong();
     		
     		}
        }
 		else
 		{
 			return null;
 		}
 		
 		if ((sn != null) && (mode != -1))
 		{
            OMMPool pool = _channelSessionServer.getPool();
            OMMMsg msg = pool.acquireMsg();
            OMMEncoder enc = pool.acquireEncoder();
            // The encoder gets a fixed 6000-byte buffer, which covers the single entry built here.
            enc.initialize((short)270, 6000);
 		
            msg.setMsgModelType((short) 4);
 			msg.setMsgType((byte)10);
 			msg.setIndicationFlags(4);
 			msg.setAttribInfo(omple.getAttribInfo());

 			enc.encodeMsgInit(omple, (short) 128, (short) 137);
 			enc.encodeMapInit(0, (short) 17, (short) 133, 0, (short)0);
 			enc.encodeMapEntryInit(8, (byte) 2, null);
 			enc.encodeString(sn, (short) 17);              
 			enc.encodeElementListInit(8, (short)0, (short)0);
 	   		enc.encodeElementEntryInit("SourceMirroringMode", (short) 4);
 	 		enc.encodeUInt(mode);
 			enc.encodeAggregateComplete();
 			enc.encodeAggregateComplete();
 			pool.releaseMsg(msg);
 			OMMMsg clone = (OMMMsg)enc.acquireEncodedObject();
 			pool.releaseEncoder(enc);
            return clone;
 		}

 		return null;
	}
	
	public int getProviderClientState()
	{
	    return _state;
	}
	
	public PubConnection getProviderClientConnect()
	{
	    return _conn;
	}
	
    public int getSupportDictDownload()
    {
        return _supportDictDownload;
    }
    
    public RSSLChannelSessionServer getChannelSessServer()
    {
    	return _channelSessionServer;
    }
    
    public int getStreamId()
    {
    	// Hands out -1, -2 and so on. Just before the counter would pass Integer.MIN_VALUE it
    	// resets to 0, so the next id is -1 again.
    	if(_streamId == Integer.MIN_VALUE)
            _streamId = 0;
    	return --_streamId;
    }
    
    /**
     * Returns 0 when the message has no attrib data or no SupportProviderDictionaryDownload
     * element, and otherwise the element's value narrowed to int. It throws
     * IllegalArgumentException if the attrib is not an element list or the value is not an
     * extended unsigned integer; for example, a value of 2 returns 2.
     */
    public static int retrieveDictDownloadAttrib(OMMMsg msg)
    {
        int supportDictDownload = 0;
        if(msg.has(OMMMsg.HAS_ATTRIB_INFO) && msg.getAttribInfo().has(OMMAttribInfo.HAS_ATTRIB))
        {
            OMMData attribData = msg.getAttribInfo().getAttrib();
            if(attribData.getType() != OMMTypes.ELEMENT_LIST)
                throw new IllegalArgumentException(SessionKeys.LOGIN_INVALID.format());
            OMMElementEntry elem = ((OMMElementList)attribData).find("SupportProviderDictionaryDownload");
            
            if(elem != null)
            {
                if(!RwfUtil.isExtendedUIntValid(elem.getDataType()))
                    throw new IllegalArgumentException(SessionKeys.LOGIN_INVALID.format());
               
                supportDictDownload = (int)((OMMNumeric)elem.getData()).toLong();                
            }
        }
        return supportDictDownload;
    }

    public void setNeedRetrieveConnStats(boolean need)
    {
    	_conn.setNeedRetrieveConnStats(need);
    }

	@Override
	public int getProvClientDump()
	{
		return 0;
	}
	
	public long getStatusResponseMessageCount()
	{
		return _statusResponseMessageCount;
	}
	
	public long getRefreshResponseMessageCount()
	{
		return _refreshResponseMessageCount;
	}
	
	public long getUpdateResponseMessageCount()
	{
		return _updateResponseMessageCount;
	}

	public long getPriorityRequestMessageCount()
	{
		return _priorityRequestMessageCount;
	}
	
	public long getCloseRequestMessageCount()
	{
		return _closeRequestMessageCount;
	}
	
	public long getSnapshotRequestCount()
	{
		return _snapshotRequestMessageCount;
	}

	public long getStreamingRequestCount()
	{
		return _streamingRequestMessageCount;
	}
	
	public int getReqTokenCount()
	{
		// Counts the streams currently in the watchlist, batch-created item streams included.
		return _streamIdRequestToken.size();
	}
	
}
