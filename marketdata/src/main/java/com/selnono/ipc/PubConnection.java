/*
 * Server-side end of one accepted client socket: it reads the client's connect request, negotiates
 * protocol, compression and ping interval, writes a connect ack, and then may consume a client key
 * before passing further reads to the inherited dispatcher. Incoming data comes through
 * readDispatch or readDispatchHTTP, and two flags pick the branch: _isConnected, which stays false
 * until accept or setConnected, and _isClientKeyPending. readConnect hands the connection to the
 * Server's ServerClient, and accept writes the ack and sets _isConnected. A zero-offset timer
 * connects the transport session after construction, and cleanup unregisters the connection from
 * its Server.
 */
package com.selnono.ipc;

import com.selnono.io.DataReader;
import com.selnono.io.DataWriter;
import com.selnono.io.OutOfBoundsException;
import com.selnono.mainloop.DispatchException;
import com.selnono.mainloop.MainLoop;
import com.selnono.mainloop.Session;
import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;

import java.io.IOException;

public class PubConnection extends ConnectionImpl
{
	/**
	 * Unique per instance, taken from the shared static counter at construction.
	 */
	int _id;
	
	String _hostname="";
	String _ipaddress="";
	int _pingInterval=0;
	boolean _isConnected=false;
	
	protected Server _server;
	/**
	 * Next id to hand out; starts at 1 and is advanced only under the class lock in getNextId.
	 */
	static int Id=1;
	
	/**
	 * Set when the connect request arrives through readDispatchHTTP; it makes accept wrap the ack
	 * in a chunk frame and makes readConnect notify the server through the HTTP callback.
	 */
	boolean _httpOnlyServer=false;

	// client key exchange state
	boolean _isClientKeyPending = true;
	/**
	 * Byte count reported for the decoded client key; the dispatch methods use it as the reader
	 * offset where any trailing message data in the same read begins.
	 */
	int _clientKeySize = 0;
		
	/**
	 * Copies limits from the server options, starts the connection-timeout timer, and queues a
	 * zero-delay timer so the transport session is connected on a later main-loop turn rather than
	 * inside the constructor.
	 */
	public PubConnection(Server server,Session session,ProtocolManager manager)
	{
		super(manager,server._options.logger,server._options.trace,server._options.tunnelingType);

		_latencyMeasure = server._options.latencyMeasure;
		_maxUserMsgSize = server._options.maxUserMsgSize;
		
		_transportSession = session;
		_server=server;
		_id = getNextId();
		_timer = new ConnectionTimer(this, _server._mainloop, server._options.connectionTimeout, server._options.pingInterval);
		_timer.scheduleConnectionTimeoutTimer();
		new NullConnectTimer(this);
	}
	
	/**
	 * Nulling _server after removing this connection from the server's list makes a second call
	 * skip the removal; Server.cleanup relies on this by nulling _server first.
	 */
	protected void cleanup()
	{
		_isConnected = false;

		if(_server != null)
		{
			_server._clientConnections.remove(this);
			_server=null;
		}
		
		_uncompressedWriter = null;
		_uncompressedData = null;
			
		super.cleanup();
	}
	
	/**
	 * Only valid while attached to a server, since cleanup sets _server to null.
	 */
	public int getOutBufferSize()
	{
		return _server._options.outBufSize;
	}
	
	/**
	 * Synchronized because every instance shares the static counter; ids wrap to negative after
	 * Integer.MAX_VALUE.
	 */
	static synchronized int getNextId()
	{
		return Id++;
	}

	public void setClient(TransportClient c)
	{
		_rfaTransportClient = c;
	}

	public void unsetClient()
	{
		_rfaTransportClient = null;
	}
	
	/**
	 * Compares by reference, not with equals.
	 */
	public boolean hasClient(TransportClient c)
		{
			return _rfaTransportClient==c;
		}

	public boolean isConnected()
	{
		return _isConnected;
	}
	
	public void setIsConnected()
	{
		_isConnected=true;
	}

	/**
	 * Connects the underlying transport session.
	 */
	public void connect()
	{
		_transportSession.connect(this);
	}
	
	/**
	 * Writes the connect ack for the protocol chosen in readConnect and marks the connection
	 * connected. With key exchange it then waits for readClientKey. Without it, it starts the ping
	 * timer and fixes the negotiated RWF version at once.
	 */
	public void accept()
	throws java.io.IOException
	{

		// The session reference is dropped by disconnectDispatch when the socket closes before the
		// handshake completes.
		if (_transportSession == null){
			throw new java.io.IOException(TransportMessageKey.ACCEPT_DISCONNECTED_SOCKET.format());
		}
		int size = _protocol.ipcAckSize();
		DataWriter writer = _transportSession.getWriter(size);

		int position = writer.position();
		int end;
		
		int offset = 0;
		
		_protocol.clientComponentVersion(_server._options.clientComponentVersionInfo);
		
		// we have to offset the ConnectAck if an HTTP only transport
		// because the decoder expects the chunkHeader length + flags + the connAck
		if(_httpOnlyServer)
		{
			// Reserves two bytes for a hex chunk length, then CRLF; after the ack another CRLF
			// closes the chunk.
			writer.skipBytes(2);			
			writer.writeByte( '\r' );
			writer.writeByte( '\n' );
			_protocol.encodeConnectAck(writer, _compressionType, COMPRESSION_LEVEL, _pingInterval, _server._options.maxUserMsgSize);
			writer.writeByte( '\r' );
			writer.writeByte( '\n' );
			end = writer.position();
			writer.position(position);
			// Subtracts the two length bytes and both CRLF pairs, leaving the ack's length; a
			// 40-byte ack gives end - position = 46, 46 - 6 = 40, hex "28".
			byte[] hexLen = Integer.toHexString(end - position-6).getBytes();
			// Prefilled with ';' so a one-digit length such as "f" for 15 is written as 'f' then
			// ';'; only the first two entries fill the reserved bytes.
			byte[] lengthDigits = {';',';',';',';'};
			for(int i=0;i< hexLen.length;i++)
			{
				lengthDigits[i]=hexLen[i];
			}		
			writer.writeByte(lengthDigits[0]);
			writer.writeByte(lengthDigits[1]);
			// Moves back past the trailing CRLF so the whole frame is written.
			writer.position(end);	
		}
		else
		{		
			_protocol.encodeConnectAck(writer, _compressionType, COMPRESSION_LEVEL, _pingInterval, _server._options.maxUserMsgSize);
			end = writer.position();		
		}
		
		if (_shouldTraceOutIpcData)
		{
			traceHexData(TransportMessageKey.SENDING_IPC_ACCEPT.format(), writer, position, end);
		}			

		_transportSession.write(writer);
		_isConnected = true;

		// With key exchange, the ping timer and RWF version stay unset until readClientKey decodes
		// the key.
		if (_protocol.iskeyExchangeSupported())
		{
			_isClientKeyPending = true;
		}
		else
		{
			/*********************************
			 * No client key to follow
			 *********************************/
			_isClientKeyPending = false;
			// Handle ping timer
			_timer.setConnected(_pingInterval);
			_rwfMajorVersion = _protocol.getRwfMajorVersion();
			_rwfMinorVersion = _protocol.getRwfMinorVersion();
			// _isConnected is true here, so the next dispatchMessage switches the session to this
			// version.
			_negotiatedVersion = _isConnected;
		}
	}	

	/**
	 * Starts the ping timer and marks the connection connected without writing an ack.
	 */
	public void setConnected(int pingInterval)
	{
		_timer.setConnected(pingInterval);
		_isConnected = true;
	}
	
	/**
	 * Routes each read by handshake stage: parse the connect request, decode a pending client key,
	 * or dispatch normally. Transport and IO errors are wrapped in DispatchException.
	 */
	public void readDispatch(Session session,DataReader reader)
	throws DispatchException
	{
		if (!_isConnected){
			try
			{
				readConnect(reader);
			}
			catch (TransportException e)
			{
				throw new DispatchException(e);
			}
			catch (IOException e)
			{
				throw new DispatchException(e);
			}
		}
		else if(_isClientKeyPending)
		{
			/*****************************************
			 * Client key exchange
			 *****************************************/
			try
			{
				readClientKey(reader);
			}
			catch (TransportException e)
			{
				e.getMessage();
				throw new DispatchException(e);
			}
			catch (IOException e)
			{
				throw new DispatchException(e);
			}
			
			// A read holding only the key ends here; a 10-byte key in a 30-byte read leaves
			// offsets 10 to 29 for dispatch.
			if(_clientKeySize < reader.limit())
			{
				try
				{
					reader.position(_clientKeySize);
					
					dispatchMessage(session, reader);
				}
				catch (OutOfBoundsException e)
				{
					throw new DispatchException(e);
				}
			}
		}
		else
		{
			dispatchMessage(session, reader);
		}
	}
	
	/**
	 * Matches readDispatch except that a connect request seen here first marks the connection
	 * HTTP-only, which changes accept's framing and readConnect's server callback.
	 */
	public void readDispatchHTTP(Session session,DataReader reader)
	throws DispatchException
	{
		if (!_isConnected)
		{
			try
			{
				_httpOnlyServer = true;
				readConnect(reader);
			}
			catch (TransportException e)
			{
				throw new DispatchException(e);
			}
			catch (IOException e)
			{
				throw new DispatchException(e);
			}
		}
		else if(_isClientKeyPending)
		{
			/*****************************************
			 * Client key exchange
			 *****************************************/
			try
			{
				readClientKey(reader);
			}
			catch (TransportException e)
			{
				e.getMessage();
				throw new DispatchException(e);
			}
			catch (IOException e)
			{
				throw new DispatchException(e);
			}
			
			if(_clientKeySize < reader.limit())
			{
				try
				{
					reader.position(_clientKeySize);
					
					dispatchMessage(session, reader);
				}
				catch (OutOfBoundsException e)
				{
					throw new DispatchException(e);
				}
			}
		}
		else
		{
			dispatchMessage(session, reader);
		}
	}
	
	/**
	 * On the first message after negotiation, guarded by the session's own flag, switches the
	 * session readers and writers to the negotiated RWF version and rebuilds compression state
	 * before the base class dispatches.
	 */
	void dispatchMessage(Session session,DataReader reader)
	throws DispatchException
	{		
		if(!session.isUpdatedReaderWriter() && _negotiatedVersion)
		{
			session.updateReaderWriters((byte)_rwfMajorVersion, (byte)_rwfMinorVersion);
			reinitializeDecompressionAndCompression();
			updateReaderWriters();
		}
		super.readDispatch(session, reader);
	}
	
	/**
	 * Decodes the key only while one is pending, then starts the ping timer and records the RWF
	 * version; a later call only traces.
	 */
	void readClientKey(DataReader reader)
	throws java.io.IOException,TransportException
	{
		if (_shouldTraceInIpcData)
		{
			traceHexData(TransportMessageKey.READ_PUB_CONNECT_IPC_DATA.format(),
				reader, reader.available());
		}

		if (_protocol == null){
			throw new TransportException( TransportMessageKey.COULD_NOT_DETERMINE_TRANPSPORT.format());
		}

		if(_isClientKeyPending)
		{
			_clientKeySize = _protocol.decodeClientKey(reader);
			_isClientKeyPending = false;
	
			// Handle ping timer
			_timer.setConnected(_pingInterval);
			_rwfMajorVersion = _protocol.getRwfMajorVersion();
			_rwfMinorVersion = _protocol.getRwfMinorVersion();
			_negotiatedVersion = _isConnected;
		}
	}
	
	/**
	 * Chooses the protocol from the incoming bytes and decodes the connect request; an unsupported
	 * protocol type gets a connect nak and then a TransportException. On success it settles
	 * compression and ping interval, stores the client's address, hostname and component version,
	 * and notifies the server.
	 */
	void readConnect(DataReader reader)
	throws java.io.IOException, TransportException
	{
		if (_shouldTraceInIpcData){
			traceHexData(TransportMessageKey.READ_PUB_CONNECT_IPC_DATA.format(),
				reader, reader.available());
		}

		try{
			_protocol = _protocolManager.determineClientProtocol(reader);	
		}
		catch(TransportException e)
		{
			_logger.traceError(e.getMessage());
			throw e;
		}
		if (_protocol != null){
			initFragmentedBuffers();

			if (_shouldTraceConnect){
				String pVersion = _protocolManager.protocolString(_protocol.connectionVersion());
				_logger.traceFunction(getClass(),
						TransportMessageKey.READING_CONNECT.format(pVersion));
			}
			
			ConnectReqData conReqData = new ConnectReqData();
			_protocol.decodeConnectReq(reader,conReqData);
			
			if (_protocol.validProtocolType() == false)
			{
				DataWriter writer = _transportSession.getWriter(27);
				_protocol.encodeConnectNak(writer, "Connection refused.");
				
				_transportSession.write(writer);
				
				if (_shouldTraceConnect)
				{
					_logger.traceFunction(getClass(), TransportMessageKey.PROTOCOL_TYPE_NOT_SUPPORTED.format(
							_protocol.protocolType()));
				}
				
				throw new TransportException( TransportMessageKey.PROTOCOL_TYPE_NOT_SUPPORTED.format(
														_protocol.protocolType()));
			}
			
			// check compression support
			int compressionType = _server._options.compressionType & conReqData.compressionType;
			
			// if client and server are both supporting complression (no matter what type) then
			// create the buffers
			if(conReqData.compressionType != 0
				&& compressionType != 0)
			{
				if (_shouldTraceCompression)
				{
					_logger.traceData(TransportMessageKey.COMPRESSION_ON.format());
				}

				// Compression is on only when the AND of the server and client type masks is
				// nonzero; server 0x3 and client 0x2 give 0x2. initForCompression receives the
				// client's requested type.
				initForDecompression();
				initForCompression(conReqData.compressionType, _server._options.compressionThreshold);

			}
			else
			{
				if (_shouldTraceCompression)
				{
					_logger.traceData(TransportMessageKey.COMPRESSION_OFF.format());
				}
				clearCompression();
			}
			
			_ipaddress=conReqData.address;
			_hostname=conReqData.hostname;
			// Clamped in order, the last step winning: server value raised to the protocol
			// minimum, capped by the client's request, raised to the server minimum, capped by the
			// protocol maximum. Server 30, protocol min 1, client 20, server min 5, protocol max
			// 255 gives 30, 20, 20, 20.
			_pingInterval = Math.max(_server._options.pingInterval, _protocol.minPingInterval());
			_pingInterval = Math.min(_pingInterval, conReqData.pingInterval);
			_pingInterval = Math.max(_pingInterval, _server._options.minPingInterval);
			_pingInterval = Math.min(_pingInterval, _protocol.maxPingInterval());
			_clientComponentVersion=conReqData._receivedComponentVersion;

			if(!_httpOnlyServer)
			{
				_server.dispatchNewSession(this);
			}
			else
			{
				_server.dispatchNewSessionHTTP(this);
			}

		}else{
			// Reached when the protocol manager returns no protocol.
			throw new TransportException(
				TransportMessageKey.COULD_NOT_DETERMINE_TRANPSPORT.format());
		}			
	}

	public String getRemoteHost()
	{
		// Empty once the session reference has been dropped.
		return _transportSession == null ? "" : _transportSession.getRemoteHost();
	}
	
	public void connectDispatch(Session session)
	{
	}
	
	/**
	 * Before the handshake completes, only the session reference is dropped, so a later accept
	 * throws IOException; afterwards it traces and runs the inherited disconnect.
	 */
	public void disconnectDispatch(Session session,String nativeInfo,String text)
	{
		if(!_isConnected)
		{
			_transportSession = null;
			return;
		}
		if (_shouldTraceConnect){
			_logger.traceData(TransportMessageKey.SOCKET_DISCONNECTED.format(
				text));
		}
		disconnect(text);
	}
	

	
	/**
	 * True for any positive negotiated compression type.
	 */
	boolean shouldCompress()
	{
		return _compressionType > 0;
	}
	
	public MainLoop getMainLoop()
	{
		return _server.getMainLoop();
	}
	
	// in sending PING to client
	public int getPingInterval()
	{
		return _pingInterval;
	}
	
	public String getHostname(){
		return _hostname;
	}
	
	public String getIPAddress(){
		return _ipaddress;
	}
	
	public String getClientComponentVersion()
	{
		return _clientComponentVersion;
	}
	
	/**
	 * One-shot timer armed with zero offset in its constructor; when the main loop fires it, it
	 * connects the enclosing connection's transport session.
	 */
	class NullConnectTimer implements TimerClient
	{
		PubConnection _connection;
		
		NullConnectTimer(PubConnection connection)
		{
			_connection = connection;
			TimerCmd cmd = _server._mainloop.createTimerCmd(this);
			cmd.setOffset(0);
			cmd.activate();
		}
		
		public void timerDispatch(TimerCmd cmd)
		{
		    PubConnection.this.connect();
		}
	}
	
}
