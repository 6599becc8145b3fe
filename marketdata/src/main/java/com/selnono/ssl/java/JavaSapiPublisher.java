/*
 * Serves one publisher session over a PubConnection. It registers as the connection's
 * TransportClient, so every inbound message reaches processTransportData. While the session is
 * unmounted, each message is treated as a mount request and reported to the server's client.
 * Posting a message with event type 17, 21 or 19 accepts, rejects or dismounts the session; other
 * events are encoded to the connection only after acceptance. After the session is mounted,
 * received data goes to the SapiClient given to setClient. cleanup releases the timer, the
 * connection and the server entry; a reject, a dismount or a transport disconnect triggers it. One
 * released SSLMsg is cached for reuse.
 */
package com.selnono.ssl.java;

import com.selnono.io.DataReader;
import com.selnono.io.OutOfBoundsException;
import com.selnono.ipc.PubConnection;
import com.selnono.ipc.TraceLogger;
import com.selnono.ipc.TransportClient;
import com.selnono.ipc.TransportData;
import com.selnono.ipc.TransportException;
import com.selnono.rfa.internal.rwf.ReadArgs;
import com.selnono.rfa.session.event.ConnectionStatus;
import com.selnono.ssl.SSL;
import com.selnono.ssl.SSLMessageKey;
import com.selnono.ssl.SSLMsg;
import com.selnono.ssl.SapiClient;
import com.selnono.ssl.SapiException;
import com.selnono.ssl.SapiPublishServer;
import com.selnono.ssl.SapiPublisher;
import com.selnono.util.Now;

import java.io.IOException;

public class JavaSapiPublisher
		implements SapiPublisher, TransportClient
{

	/**
	 * Copied from the server at construction; cleanup sets it to null.
	 */
	TraceLogger _logger;

	int _trace;

	/* This JavaSapiPublisher is only mounted if _isMounted is true. */
	boolean _isMounted = false;

	/**
	 * Created on acceptance; cleanup tells it the session is disconnected.
	 */
	PingReqTimer _pingReqTimer;

	/**
	 * Starts at 0 and changes only in processMountReq, when the request carries a non-zero
	 * interval.
	 */
	int _pingInterval;

	/**
	 * Taken from each parsed message and used for all encoding.
	 */
	byte _protocolVersion;

	byte _protocolType;

	DataReader _reader;

	String _remoteUser;

	PubConnection _clientSession;

	/**
	 * The low byte of the request id; it is echoed in the mount acknowledgement.
	 */
	byte _muxTag;

	String _appName;

	String _instanceId;

	int _sessionOptions;

	/* Released message kept for reuse by getSSLMsg. */
	SSLMsg _sslPostMsg;

	/**
	 * Receives data and disconnection notices; cleanup clears it.
	 */
	SapiClient _client;

	JavaSapiPublishServer _server;

	public JavaSapiPublisher(JavaSapiPublishServer server,
			PubConnection connection)
	{
		_server = server;
		_logger = _server._logger;
		_trace = _server._trace;
		_clientSession = connection;
		_instanceId = "";
		// Registers this object as the connection's client, so inbound data and disconnects arrive
		// here.
		connection.setClient(this);
	}

	// ////////////////////////////
	// SapiPublisher
	// ////////////////////////////
	public SapiPublishServer getServer()
	{
		return _server;
	}

	public boolean isConnected()
	{
		// Reflects acceptance of the session, not transport state.
		return _isMounted;
	}

	public String getRemoteHost()
	{
		return _clientSession.getRemoteHost();
	}

	public String getRemoteUser()
	{
		return _remoteUser;
	}

	public int getSessionOptions()
	{
		return _sessionOptions;
	}

	public synchronized SSLMsg getSSLMsg()
	{
		SSLMsg sslMsg = (SSLMsg) null;
		// At most one message is cached. Without one, a new SSLMsg is created.
		if (_sslPostMsg != null)
		{
			sslMsg = _sslPostMsg;
			_sslPostMsg = null;
		}
		else
		{
			sslMsg = new SSLMsg();
		}
		return sslMsg;
	}

	private void setLatency(SSLMsg msg, TransportData data)
	{
		long time = data.getCreationTime();
		// A positive transport timestamp wins. Otherwise the time is stamped only when the
		// server's latency setting is exactly 1, and is left untouched in every other case.
		if (time > 0)
		{
			msg.creationTime = time;
		}
		else if (_server._latencyMeasure == 1)
		{
			msg.creationTime = Now.now();
		}
	}

	public synchronized void release(SSLMsg msg)
	{
		// Only one message is kept; further released messages are not cached. The message is reset
		// before being cached.
		if (_sslPostMsg == null)
		{
			/* Keep for reuse by getSSLMsg. */
			msg.reset();
			_sslPostMsg = msg;
		}
	}

	public void postMsg(SSLMsg msg) throws SapiException
	{

		/*
		 * Catch and handle special message that doesn't go alongside the flow
		 * of data messages.
		 */

		if (msg.eventType == 17)
		{
			// These events return before the service table and mount checks; each handler checks
			// the session state itself.
			acceptSession(msg.openLimit, msg.option);
			return;
		}
		else if (msg.eventType == 21)
		{
			rejectSession(msg.statusCode, msg.text);
			return;
		}
		else if (msg.eventType == 19)
		{
			dismountSession(msg.text);
			return;
		}

		if (msg.eventType == 45)
		{
			// An id of 0 means the name is unknown, so a new id is allocated. The entry is then
			// added whether or not the name was known.
			msg.serviceId = _server._serviceTable.getServiceId(msg.serviceName);
			if (msg.serviceId == 0)
			{
				msg.serviceId = ServiceTable.getNextId();
			}
			_server._serviceTable.addServiceTableEntry(msg);
		}

		// With enhancement on, event 0 always takes the table id. Event 1 takes it only if
		// dataLength + name length + 8 is below the maximum: with a maximum of 1000, data of 950
		// and a name of 50 chars, the sum is 1008, so the id is left unchanged. Without
		// enhancement every id, including that of event 45, becomes 0.
		if (_server._bandwidthEnhancement)
		{
			if (msg.eventType == 0)
			{
				msg.serviceId = _server._serviceTable.getServiceId(msg.serviceName);
			}
			else if (msg.eventType == 1)
			{
				/*
				 * Only use the service id when the message fits within the
				 * maximum user message size.
				 */
				if (msg.dataLength + msg.itemName.length()
						+ 8 < _server._maxUserMsgSize)
				{
					msg.serviceId = _server._serviceTable.getServiceId(msg.serviceName);
				}
			}
		}
		else
		{
			msg.serviceId = 0;
		}

		// This check runs after the table update, so event 45 on an unmounted session still
		// changes the shared table before throwing.
		if (!_isMounted)
		{
			throw new SapiException(SSLMessageKey.SEND_WHEN_NOT_CONNECTED.format());
		}

		if (_logger.shouldTrace(_trace, SSL.TRACE_MSG_OUT))
		{
			_logger.traceData(msg.toString(2, _trace));
		}

		Pt1Pt4Encoder.encodePubMsg(_clientSession, _protocolVersion, msg);
		// The message is cached for reuse right after encoding, so callers must not touch msg once
		// postMsg returns.
		release(msg);
	}

	public void postPingReq() throws SapiException
	{
		if (!_isMounted)
		{
			throw new SapiException(SSLMessageKey.SEND_WHEN_NOT_CONNECTED.format());
		}

		try
		{
			Pt1Pt4Encoder.encodePingReq(_protocolVersion, _clientSession);
		}
		catch (IOException ex)
		{
			throw new SapiException(ex);
		}
	}

	void acceptSession(int openLimit, int option) throws SapiException
	{

		// A second accept is refused.
		if (_isMounted)
		{
			throw new SapiException(SSLMessageKey.ALREADY_ACCEPTED.format());
		}

		// The flag is set before the acknowledgement is encoded, so an IOException leaves the
		// session marked mounted with its timer created.
		_isMounted = true;

		_pingReqTimer = new PingReqTimer(this, _server._mainloop, _pingInterval);

		// The host name from the server's options is sent in the acknowledgement.
		String hostName = _server._mountOptions.getIpcServerName();

		_sessionOptions = option;

		try
		{
			Pt1Pt4Encoder.encodeSinkMountAck(_protocolVersion, _clientSession,
					openLimit, _muxTag, _instanceId, _appName,
					(short) _pingInterval, (short) option, hostName);
		}
		catch (IOException e)
		{
			throw new SapiException(e);
		}
	}

	void rejectSession(int code, String reason) throws SapiException
	{
		// A reject needs only the connection, so it works before acceptance; once cleanup has run,
		// it throws.
		if (_clientSession == null)
		{
			throw new SapiException(SSLMessageKey.SEND_WHEN_NOT_CONNECTED.format());
		}

		SSLMsg msg = new SSLMsg();
		msg.eventType = 21;
		msg.text = reason;
		msg.statusCode = (byte) code;

		try
		{
			Pt1Pt4Encoder.encodeSessionRejected(_protocolVersion, _clientSession, msg);

			if (_logger.shouldTrace(_trace, SSL.TRACE_MSG_OUT))
			{
				_logger.traceData(msg.toString(2, _trace));
			}
		}
		catch (IOException ex)
		{
			throw new SapiException(ex);
		}
		finally
		{
			// Runs whether or not encoding succeeded, so a rejected session is always torn down.
			cleanup(reason);
		}
	}

	void dismountSession(String reason) throws SapiException
	{
		if (!_isMounted)
		{
			throw new SapiException(SSLMessageKey.SEND_WHEN_NOT_CONNECTED.format());
		}

		SSLMsg msg = new SSLMsg();
		msg.text = reason;

		try
		{
			Pt1Pt4Encoder.encodeSessionDismount(_protocolVersion,
					_clientSession, msg);

			if (_logger.shouldTrace(_trace, SSL.TRACE_MSG_OUT))
			{
				_logger.traceData(msg.toString(2, _trace));
			}
		}
		catch (IOException ex)
		{
			throw new SapiException(ex);
		}
		finally
		{
			// As with a reject, the session is cleaned up even if encoding fails.
			cleanup(reason);
		}
	}

	public void setClient(SapiClient client)
	{
		_client = client;
	}

	// ////////////////////////////////////
	// TransportClient
	// ////////////////////////////////////
	protected void processMountReq(SSLMsg msg) throws SapiException
	{
		/* Protocol versions 6 and 7 are answered as version 4. */
		if (_protocolVersion == 6
				|| _protocolVersion == 7)
		{
			// Applies to the version stored from this message; the next parsed message sets it
			// again.
			_protocolVersion = 4;
		}

		_sessionOptions = msg.mount_flags;

		_remoteUser = msg.userName;

		// The request id is truncated to a byte, so 300 becomes 44.
		_muxTag = (byte) msg.requestId;

		_appName = msg.applicationName;

		_instanceId = msg.instanceId;

		int pingInterval = _server._mountOptions.getInt((byte) 7);

		/*
		 * Use the smaller of the requested and the configured ping interval;
		 * a request of zero leaves it unchanged.
		 */
		if (msg.pingInterval != 0)
		{
			// For example, a request of 30 against a configured 20 gives 20. A request of 0 keeps
			// the previous value, which is initially 0.
			_pingInterval = Math.min(msg.pingInterval, pingInterval);
		}

		if (_logger.shouldTrace(_trace, SSL.TRACE_MSG_IN))
		{
			_logger.traceData(SSLMessageKey.RECEIVED_MOUNT_REQ.format(IpcMsgs.protocolVersionString(_protocolVersion)));
		}
	}

	public void processTransportData(TransportData transportData)
			throws TransportException
	{

		DataReader reader = transportData.getReader();
		_reader = reader;
		// Before mounting, a fresh message is used; after mounting, the message is borrowed from
		// the client's getSSLMsg.
		SSLMsg msg = _isMounted ? _client.getSSLMsg() : (new SSLMsg());

		setLatency(msg, transportData);

		try
		{
			_protocolVersion = Pt1Pt4Parser.parsePT1Message(_reader, msg);

			_protocolType = msg.prot_type;

			if (_logger.shouldTrace(_trace, SSL.TRACE_MSG_IN))
			{
				_logger.traceData(msg.toString(1, _trace));
			}

			// Every message received while unmounted is handled as a mount request, so a repeat
			// before acceptance reports the session again.
			if (!_isMounted)
			{
				processMountReq(msg);
				_server._client.processSessionRequest(this);
			}
			else if (msg.msg_type == 24)
			{
				// A type 24 request is answered with the service table and is not forwarded.
				Pt1Pt4Encoder.encodeSrcTable(_protocolVersion, _clientSession,
						_server._serviceTable);
				return;
			}
			else if (msg.msg_type == 23
					|| msg.msg_type == 12)
			{
				if (_logger.shouldTrace(_trace, SSL.TRACE_PING))
				{
					_logger.traceData(SSLMessageKey.RECEIVED_PING.format());
				}
			}
			else if (msg.shouldBeDispatched)
			{
				// Only messages that the parser flagged reach the client, and the flag is cleared
				// before they are handed over.
				msg.shouldBeDispatched = false;
				_client.processDataReceived(msg);
			}
		}
		catch (SapiException ex)
		{
			throw new TransportException(ex);
		}
		catch (IOException ex)
		{
			throw new TransportException(ex);
		}

	}

	public void processTransportConnected()
	{
		/* NO-OP */
	}

	public void processTransportDisconnected(String reason)
	{
		// Captured before cleanup clears _client, so the notice still reaches it.
		final SapiClient client = _client;
		cleanup(reason);

		if (client != null)
		{
			client.processDisconnected(reason);
		}
	}

	protected void cleanup(String reason)
	{
		/* Release reference to objects that need to be closed */
		_logger = null;
		if (_pingReqTimer != null)
		{
			_pingReqTimer.setDisconnected();
		}
		_pingReqTimer = null;
		_sslPostMsg = null;
		_isMounted = false;
		_client = null;
		if (_clientSession != null)
		{
			// Closes the transport with the same reason.
			_clientSession.disconnect(reason);
		}
		_clientSession = null;
		if (_server != null)
		{
			// Removes this publisher from the server's list; the server's cleanup iterates over a
			// copy because of this.
			_server._publishers.remove(this);
		}
		_server = null;
		_reader = null;
	}

	public void processTransportStatus(String status)
	{
		/* NO-OP */
	}

	public void processConnectionStatus(ConnectionStatus connectionStatus)
	{
		/* NO-OP */
	}

	public void processTransportDataAvoidTryCatch(TransportData data, ReadArgs args)
			throws OutOfBoundsException, TransportException
	{
		/* NO-OP */
	}
}
