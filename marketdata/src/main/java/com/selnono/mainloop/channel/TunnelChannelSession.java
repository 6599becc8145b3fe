/*
 * Carries a transport connection over a plain TCP socket, a TLS-wrapped socket, or an HTTP POST
 * tunnel. It works on the client side, connecting out and optionally going through an HTTP proxy
 * CONNECT exchange, or on the server side, accepted from a TunnelChannelServerSession. The
 * constructors and init(Options) fix the mode flags, and connect() opens or accepts the
 * non-blocking channel and registers it with the ChannelMainLoop, whose selector then drives
 * connectSelected(), readSelected() and writeSelected(). Reads fill two rotating ByteBuffers that
 * postRead() exposes to readers and postReadDispatch() compacts after the ConnectClient has
 * consumed what it can, while writes go through getWriter() and write() and queue unsent buffers
 * until writeSelected() drains them. A reconnect state lets a client open a new tunnel while the
 * old channel is still drained and dispatched.
 */
package com.selnono.mainloop.channel;

import com.selnono.io.ByteRoutines;
import com.selnono.io.DataBufferReader;
import com.selnono.io.DataBufferWriter;
import com.selnono.io.DataDoubleReader;
import com.selnono.io.DataReader;
import com.selnono.io.DataWriter;
import com.selnono.io.OutOfBoundsException;
import com.selnono.ipc.Options;
import com.selnono.ipc.PubConnection;
import com.selnono.ipc.TransportMessageKey;
import com.selnono.mainloop.ConnectClient;
import com.selnono.mainloop.DispatchException;
import com.selnono.mainloop.MainLoop;
import com.selnono.mainloop.Session;
import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;
import com.selnono.proxy.authentication.CredentialsFactory;
import com.selnono.proxy.authentication.ICredentials;
import com.selnono.proxy.authentication.IProxyAuthenticator;
import com.selnono.proxy.authentication.IProxyAuthenticatorResponse;
import com.selnono.proxy.authentication.ProxyAuthenticationException;
import com.selnono.proxy.authentication.ProxyAuthenticatorFactory;
import com.selnono.proxy.authentication.ResponseCodeException;
import com.selnono.util.HexDump;
import com.selnono.util.ServerInfo;
import com.selnono.util.StackTrace;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.bind.DatatypeConverter;

/**
* Channel session that carries the transport through an HTTP, HTTPS or
* encrypted tunnel, optionally via an HTTP proxy.
*/

public class TunnelChannelSession extends ChannelSession
{
	// marks the end of the proxy's response headers
	private static final String END_OF_RESPONSE = "\r\n\r\n";
	/**
	 * Collects the proxy's CONNECT reply text across reads until END_OF_RESPONSE appears; it is
	 * cleared after each complete reply is processed and by both init methods.
	 */
	private final StringBuilder _proxyConnectResponse = new StringBuilder();
	/**
	 * Number of proxy replies that lacked a response code; readCONNECThttpResponse compares it
	 * against Options.maxIgnoredAuthenticationResponses.
	 */
	private int _ignoredConnectResponses = 0;
	
	/**
	 * Upper bound on channel reads per readSelected() or httpReconnectReadDispatch() call; the
	 * loop goes round again only while the last read buffer came back full.
	 */
	private static final int MAX_READS = 4;

	/**
	 * Free write buffers kept for reuse by getWriter(); holds at most _numOutBuf entries, filled
	 * from index 0 up to _buffersAvailable - 1.
	 */
	ByteBuffer[] _bufferPool;
	int _buffersAvailable = 0;

	private boolean _tcpNoDelay;
	private int _numInBuf;
	private int _numOutBuf;
	private int _outBufSize;
	private int _inBufSize;

	/**
	 * The two input buffers a scatter read fills; _tmpReadBuffers is the spare pair that
	 * postReadDispatch() copies leftover bytes into before the two arrays are swapped.
	 */
	ByteBuffer[] _readBuffers;
	ByteBuffer[] _tmpReadBuffers;

	/**
	 * For each read buffer, the index where undispatched data begins; postRead() rewinds each
	 * buffer to this index so bytes left over from the last pass are read again together with new
	 * ones.
	 */
	int[] _starts;

	/**
	 * Buffers waiting to be written, oldest first; only the first _writeBufferCount slots are in
	 * use.
	 */
	ByteBuffer[] _writeBuffers;
	int _writeBufferCount;

	DataBufferWriter _writer;
   
	/**
	 * True while queued output exists and OP_WRITE is registered; write() then queues new buffers
	 * behind the pending ones so bytes leave in the order they were written.
	 */
	boolean _needsFlush;

	private boolean updateReaderWriter;

	/**
	 * Readers over _readBuffers[0] and [1]; _readers spans both when data straddles them, so
	 * dispatch uses _readers only when _reader1 holds data.
	 */
	DataBufferReader _reader0; 
	DataBufferReader _reader1;
	DataDoubleReader _readers;  

	SocketChannel _channel; 
	/**
	 * TLS wrapper used in https and Encrypted modes; it stays null unless initializeTLS ran or a
	 * non-http server session creates one on its first read.
	 */
	CryptoHelper _crypto;

	SocketAddress _address;
	ChannelMainLoop _mainloop;

	TunnelChannelServerSession _serverSession;

	ConnectClient _connectClient;

/*
*  _NormalClient is true when _tunnelingType is set to "None"
*  _httpOnlyClient is true when _tunnelingType is set to "http"
*  _httpsHandshakingClient is true when _tunnelingType is set to "https";
*  such a client runs a TLS handshake before sending its HTTP POST.
*  _httpTunnelingTypeServer is true when _tunnelingType is set to "http" and a
*  (ChannelServerSession) _serverSession is in existence
*  _httpOnlyServer is true once the tunnel server has received the client
*  HTTP POST message.
*/

	boolean _NormalClient = false;
	String  _additionalHttpConnectParams = null;
	boolean _httpOnlyClient = false;
	boolean _httpsHandshakingClient = false;
	boolean _httpTunnelingTypeServer = false;
	boolean _httpOnlyServer = false;

	/**
	 * Mode name taken from Options: "None", "http", "https" or "Encrypted", always compared
	 * case-insensitively.
	 */
	private String _tunnelingType = null;

	KeyStore ClientKS = null;
	KeyManagerFactory ClientKMF = null;
	TrustManagerFactory ClientTMF = null;


	private String _host;
	private int _port;
	/**
	 * Read-phase flags for readSelected(): firstRead covers the first reply after connecting (the
	 * proxy CONNECT reply or the POST reply), and secondRead covers the POST reply that follows an
	 * authenticated proxy CONNECT.
	 */
	private boolean firstRead = true;
	private boolean secondRead = true;
	private boolean _serverCryptoCreated = false;

	private boolean _httpProxy;   
	private String _httpProxyHost;
	private int _httpProxyPort;
	/**
	 * Four-byte session ID: the server writes it into its OK reply, the client stores it when
	 * reading that reply, and the client repeats it in the reconnect POST header.
	 */
	byte[] _httpSessionIDbytes;
	byte[] _pidBytes;
	byte[] _ipAddressBytes;

	/**
	 * Seconds between client reconnections; TunnelReconnectionTimer multiplies it by 1000 for its
	 * timer offset.
	 */
	private long _tunnelingReconnectionTime;
	TunnelReconnectionTimer _tunnelReconnectionTimer = null;

	/**
	 * While true, readSelected() hands every read to the reconnect handlers; _oldChannel and
	 * _oldCrypto keep the previous connection open so its remaining data can still be drained and
	 * dispatched.
	 */
	boolean _httpReconnectState = false;
	SocketChannel _oldChannel;
	CryptoHelper _oldCrypto;

	final ICredentials _proxyCredentails;
	final IProxyAuthenticator _proxyAuthenticator;

	/**
	 * Reconnect progress: the old channel reached end of stream, the new channel's acknowledgement
	 * arrived, and the proxy answered the reconnect CONNECT; readSelected() leaves the reconnect
	 * state once the first two are true.
	 */
	boolean _rcvCloseOldChannel = false;
	boolean _rcvACKnewChannel = false;
	boolean _rcvHTTPproxyReconnectOK = false;

	Options _saveOptions;
	/**
	 * Bytes written on the current connection by write() and writeSelected(); reaching
	 * MAX_BYTES_WRITTEN_PER_CONNECTION disconnects, and forceReconnect() and the reconnection
	 * timer reset it to zero.
	 */
	long _totalWriteTunnelCount = 0;
	/**
	 * Also sent as the Content-Length of every client POST, so the declared POST body size matches
	 * the count at which writing stops.
	 */
	static final int MAX_BYTES_WRITTEN_PER_CONNECTION = 2147473647;
	static final String MAX_BYTES_DISCONNECT_MSG = "Closing the current connection because we crossed the \"max bytes written\" threshold.";
	
	/**
	 * Message of an initializeTLS failure during init(Options); connect() reports it through
	 * disconnect() instead of opening a socket.
	 */
	String _initializeTLSerror = null;
	boolean _POSTreceivedWithout13bytes = false;

	/**
	 * Channel state for paired streaming and control sessions on the server; the control-reconnect
	 * case of handle13bytesAfterPOST hands the new channels over and httpReconnectServer installs
	 * them.
	 */
	SocketChannel _oldWinINETreconnect_str_channel = null;
	SocketChannel _oldWinINETreconnect_ctrl_channel = null;
	SocketChannel _newWinINETstreamChannel;
	SocketChannel _newWinINETcontrolChannel;
	boolean _rcvCloseOldControlChannel = false;
	boolean _isWinINETstreamingChannel = false;
	boolean _isWinINETcontrolChannel = false;
	TunnelChannelSession _correspondingWinINETtcsession = null;

	// defines for the HTTP op codes
	static final int OLD_RIPC_JAVA_WITH_HTTP_TUNNELING = 0x60;
	static final int OLD_RIPC_JAVA_WITH_HTTP_TUNNELING_RECONNECT = 0x64;
	static final int RIPC_JAVA_WITH_HTTP_TUNNELING = 0x80;
	static final int RIPC_JAVA_WITH_HTTP_TUNNELING_RECONNECT = 0x84;
	static final int RIPC_WININET_STREAMING = 0x40;
	static final int RIPC_WININET_CONTROL = 0x41;
	static final int RIPC_WININET_STREAMING_RECONNECT = 0x42;
	static final int RIPC_WININET_CONTROL_RECONNECT = 0x43;
	
	private static final String CHAR_ENCODING = "US-ASCII";
	private static final String USER_AGENT = "User-Agent: RFA/Java\r\n";
	private static final String PROXY_CONNECTION_KEEP_ALIVE = "Proxy-Connection: Keep-Alive\r\n";
	private static final String PRAGMA_NO_CACHE = "Pragma: no-cache\r\n";
	private static final String EOL = "\r\n";
	private static final String POST = "POST";
	private static final String HTTP_ID = "HTTP/1.1 200";
	/**
	 * Scratch array for debugDumpIncomingData; it is only ever replaced by a larger one.
	 */
	byte[] _iData = null;

	/**
	 * Set once the blank line ending an HTTP header has been seen; it persists across reads so a
	 * header split over several reads is scanned only once, and _endOfHeaderPosition records the
	 * reader position just after that blank line.
	 */
	boolean _bReceivedEndOfHeader = false;
	int _endOfHeaderPosition;

	/**
	 * Server-side constructor for an accepted connection; no host or port is stored here, so
	 * getRemoteHost() takes the host from the server session, and the authenticator is created
	 * without a proxy host.
	 */
	public TunnelChannelSession(ChannelMainLoop mainloop, TunnelChannelServerSession serverSession, 
		boolean tcpNoDelay, Options opts)
	{
		_mainloop = mainloop;
		_trace = _mainloop.getTrace();
		_serverSession =  serverSession;
		_tcpNoDelay = tcpNoDelay;
		_proxyCredentails = readProxyCredentails(opts);
		_proxyAuthenticator = ProxyAuthenticatorFactory.create(_proxyCredentails);
		_httpProxy = opts.tunnelingHTTPproxy;
		// init() builds the writer and reader objects first; init(Options) then sets the mode
		// flags and, for https or Encrypted, builds the TLS context.
		init ();
		init (opts);
	}

	/**
	 * Client-side constructor; the socket address is the proxy when tunnelingHTTPproxy is set and
	 * the target otherwise, while _host and _port always name the target and go into the CONNECT
	 * and POST headers.
	 */
	public TunnelChannelSession(ChannelMainLoop mainloop, Options opts, ServerInfo serverInfo)
	{
		_mainloop = mainloop;
		_trace = _mainloop.getTrace();
		_host = serverInfo.getHostname();
		_port = serverInfo.getPort();
		// opts is kept and modified in place: its hostName and portNumber are overwritten with the
		// server's values, and later code reads the tunneling options and the HTTP op code from
		// it.
		_saveOptions = opts;
		_saveOptions.hostName = _host;
		_saveOptions.portNumber = _port;
		_httpProxy = opts.tunnelingHTTPproxy;
		_httpProxyHost = opts.tunnelingHTTPproxyHostName;
		_httpProxyPort = opts.tunnelingHTTPproxyPort;
		if (_httpProxy)
		{
			_address = new InetSocketAddress (_httpProxyHost, _httpProxyPort);
		}
		else
		{
			_address = new InetSocketAddress (_host, _port);
		}
		if (( _trace & MainLoop.TRACE_CONNECT) != 0)
		{
			System.out.println("TunnelChannelSession(ChannelMainLoop, Options, ServerInfo)  _address: " +  _address.toString());
		}
		_proxyCredentails = readProxyCredentails(opts);
		_proxyAuthenticator = ProxyAuthenticatorFactory.create(_proxyCredentails, _httpProxyHost);
		_tunnelingReconnectionTime = opts.tunnelingReconnectionTime;
		init ();
		init (opts);

	}

	/**
	 * Builds proxy credentials from the tunneling options, adding each key only when its option is
	 * non-null and non-empty; the password option is Base64-decoded and turned into a String with
	 * the platform default charset before it is stored.
	 */
	protected ICredentials readProxyCredentails(Options opts)
	{
		ICredentials credentials = CredentialsFactory.create();
		if (opts.tunnelingHTTPproxyDomain != null && !opts.tunnelingHTTPproxyDomain.isEmpty())
		{
			credentials.set("domain", opts.tunnelingHTTPproxyDomain);
		}
		if (opts.tunnelingHTTPproxyUsername != null && !opts.tunnelingHTTPproxyUsername.isEmpty())
		{
			credentials.set("username", opts.tunnelingHTTPproxyUsername);
		}
		if (opts.tunnelingHTTPproxyPasswd != null && !opts.tunnelingHTTPproxyPasswd.isEmpty()) 
		{
			byte[] password = DatatypeConverter.parseBase64Binary(opts.tunnelingHTTPproxyPasswd);
			credentials.set("password", new String(password));
		}
		if (opts.tunnelingHTTPproxyLocalHostname != null && !opts.tunnelingHTTPproxyLocalHostname.isEmpty())
		{
			credentials.set("localhostname", opts.tunnelingHTTPproxyLocalHostname);
		}
		if (opts.tunnelingHTTPproxyKRB5configFile != null && !opts.tunnelingHTTPproxyKRB5configFile.isEmpty())
		{
			credentials.set("krb5.ini", opts.tunnelingHTTPproxyKRB5configFile);
		}
		return credentials;
	}
	
	/**
	 * Resets the proxy reply buffer and counter, the read position and the flush flag, and
	 * replaces the writer and both readers with new instances, so no reader state from an earlier
	 * connection survives.
	 */
	public void init ()
	{
		_proxyConnectResponse.setLength(0);
		_ignoredConnectResponses = 0;
		_lastPosition = 0;
		_needsFlush = false;
		_writer = new DataBufferWriter (true);
		_readers = new DataDoubleReader();
		_reader0 = new DataBufferReader (true);
		_reader1 = new DataBufferReader (true);
	}

	/**
	 * Chooses the mode flags. A client session (no server session) sets exactly one of
	 * _httpOnlyClient, _httpsHandshakingClient or _NormalClient when the type matches, and a
	 * server session sets _httpTunnelingTypeServer only for "http". An "Encrypted" client sets
	 * none of them, and connectSelected() recognises it by the type name instead.
	 */
	public void init (Options opts)
	{
		_proxyConnectResponse.setLength(0);
		_ignoredConnectResponses = 0;
		_httpSessionIDbytes = new byte[4];

		if (( _trace & MainLoop.TRACE_CONNECT) != 0)
		{
			System.out.println ("TunnelChannelsSession::init(Options)  options:");
			System.out.println(opts.toString());
		}
		_tunnelingType = opts.tunnelingType;
		if (_tunnelingType.equalsIgnoreCase ("Encrypted") ||
			_tunnelingType.equalsIgnoreCase ("https"))
		{
			try
			{
				initializeTLS(opts);
			}
			catch (IOException e)
			{
				// report error when connecting. can't report it now.
				// set error message so that it can be reported when connecting
				_initializeTLSerror = e.getMessage();
			}
		}
		if (_serverSession == null)
		{
			if (_tunnelingType.equalsIgnoreCase("http"))
				_httpOnlyClient = true;
			if (_tunnelingType.equalsIgnoreCase ("https"))
				_httpsHandshakingClient = true;
			if (_tunnelingType.equalsIgnoreCase ("None"))
				_NormalClient = true;
			if (_tunnelingReconnectionTime >= 60)
			{
			}
		}
		else if (_tunnelingType.equalsIgnoreCase("http"))
			_httpTunnelingTypeServer = true;

		// get the pid and the local IP address bytes
		// for the header that we send to the tunneling server.
		Long pid = Long.valueOf(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
		// The pid is the part of the runtime MXBean name before the first '@'; Long.valueOf throws
		// NumberFormatException if that part is not numeric, and only the value's low 16 bits
		// survive shortValue().
		_pidBytes = new byte[2];  // pid gets truncated to the lower 2 bytes
		ByteRoutines.putShort(_pidBytes, 0, pid.shortValue());
		try 
		{
			// The address bytes are written into the POST header from index 3 down to 0, so at
			// least four bytes are needed; if the lookup fails, the session is disconnected.
			_ipAddressBytes = InetAddress.getLocalHost().getAddress(); 
			if (( _trace & MainLoop.TRACE_CONNECT) != 0)
			{
				System.out.println("TunnelChannelsSession::init(Options)   ipAddressBytes:");
				System.out.println(_ipAddressBytes[0]);
				System.out.println(_ipAddressBytes[1]);
				System.out.println(_ipAddressBytes[2]);
				System.out.println(_ipAddressBytes[3]);
			}
		} 
		catch (IOException e) 
		{
			System.out.println("TunnelChannelsSession::init(Options)  IOException during InetAddress.getLocalHost().getAddress()");
			disconnect(e.getMessage());
		}
	}

	/**
	 * A client session opens a non-blocking socket and either finishes at once through
	 * connectSelected() or registers OP_CONNECT so the main loop calls connectSelected() later. A
	 * server session accepts the pending connection from the server session's channel and
	 * registers OP_READ. Any IOException ends in disconnect().
	 */
	public void connect(ConnectClient connectClient)
	{
		if (( _trace & MainLoop.TRACE_CONNECT) != 0)
		{
			System.out.println("TunnelChannelSession::connect(ConnectClient)");
		}
	   
		_connectClient = connectClient; 

		try
		{
			int ops = 0; 
			if (_serverSession == null)
			{
				if (( _trace & MainLoop.TRACE_CONNECT) != 0)
				{
					System.err.println("Connecting to " + _address.toString());
				}
				// A TLS setup error deferred by init(Options) is reported here, now that
				// _connectClient is set, and then cleared so a later connect() does not report it
				// again.
				if (_httpOnlyClient == false && _initializeTLSerror != null)
				{
					disconnect(_initializeTLSerror);
					_initializeTLSerror = null;
				}
				else
				{
					_channel = SocketChannel.open();
					_channel.configureBlocking(false); 
					_channel.socket().setTcpNoDelay(_tcpNoDelay); 
					// The CryptoHelper was built before this socket existed, so it is bound to the
					// new channel here; forceReconnect() and the reconnection timer rebuild TLS
					// and call connect() again, which rebinds it the same way.
					if (_httpOnlyClient == false)
					{
						if (_crypto != null)  	
							_crypto.setChannel(_channel); 
					}

					try
					{
						if (_channel.connect(_address))
						{
							System.out.println("tunnel channel session calling connect selected in thread " + Thread.currentThread().getId());
							connectSelected();
						}
						else
						{
							if (( _trace & MainLoop.TRACE_CONNECT) != 0)
							{
								System.out.println("TunnelChannelSession::connect(ConnectClient)   _channel.connect(_address) connection in progress");
							}
							_mainloop.addOption(this, _channel, ops | SelectionKey.OP_CONNECT);
						}
					}
					catch (IllegalArgumentException ex)
					{ 
						System.out.println(ex.toString()+ " during connect to " + _address.toString());
						disconnect (ex.getMessage());
						return;
					}

				}
			}
			else
			{
				_channel = _serverSession._channel.accept();

				_channel.socket().setTcpNoDelay(_tcpNoDelay); 
				_channel.configureBlocking(false);
				// The peer address replaces _address so that disconnect() can name the remote end.
				_address = _channel.socket().getRemoteSocketAddress();
				if (( _trace & MainLoop.TRACE_CONNECT) != 0)
				{
					System.err.println("Accepted " + _address.toString());
				}
				_mainloop.addOption(this, _channel, ops | SelectionKey.OP_READ);
			}
		}
		catch (IOException ex)
		{
			if (( _trace & MainLoop.TRACE_CONNECT) != 0)
			{
				System.out.println("TunnelChannelSession::connect()   IOException");
			}
			disconnect (ex.getMessage());
		}
	}

	public ConnectClient getConnectClient()
	{
		return _connectClient;
	}

	/**
	 * Called by the main loop when OP_WRITE fires. It gathers all queued buffers into one channel
	 * write, adds the count to the per-connection total, returns drained buffers at the front of
	 * the queue to the pool and shifts the rest down; once nothing remains it clears _needsFlush
	 * and unregisters OP_WRITE. Example: with three queued buffers where the first two drain,
	 * firstPending becomes 2, the count drops to 1, and the third buffer moves into slot 0 of a
	 * new array of length 3.
	 */
	protected void writeSelected()
	{
		try
		{
			if (( _trace & MainLoop.TRACE_WRITE_BUFFER_QUEUE) != 0)
			{
				System.err.println("write select triggered write of " + _writeBufferCount + " buffers");
			}
			long bytesWritten = _channel.write(_writeBuffers, 0, _writeBufferCount);
			_connectClient.setBytesWritten(bytesWritten);
						
			_totalWriteTunnelCount += bytesWritten;
			// The limit is checked after the bytes are counted, so the write that crosses it still
			// goes out; disconnect() runs before the IOException is thrown to the catch below.
			if (_totalWriteTunnelCount >= MAX_BYTES_WRITTEN_PER_CONNECTION) 
			{
				disconnect(MAX_BYTES_DISCONNECT_MSG);
				throw new IOException(MAX_BYTES_DISCONNECT_MSG);
			}
			
			if(bytesWritten > 0)
			{
				// Starts at the queue length so that, if every buffer drained, the subtraction
				// below leaves a count of zero.
				int firstPending = _writeBufferCount;
				if (( _trace & MainLoop.TRACE_WRITE_BUFFER_QUEUE) != 0)
				{
					System.err.print("wrote: ");
					System.err.println(bytesWritten);
					System.err.print("remaining: ");
					for (int i = 0; i < _writeBufferCount; ++i)
					{
						ByteBuffer buf = _writeBuffers[i];
						System.err.print(buf.remaining() + " ");
					}
					System.err.println();
				}
				// find first writebuffer that is not drained of all bytes
				for (int i = 0; i < _writeBufferCount; ++i)
				{
					ByteBuffer buf = _writeBuffers[i];
					if (buf.remaining() > 0) // this buffer still has bytes left
					{
						firstPending = i; // set loop termination condition 
						// Setting i to the count ends the loop at the first buffer with bytes
						// left; buffers after it are not pooled, which keeps the queue in order.
						i = _writeBufferCount; // loop terminates
					}
					else
					{
						_writeBuffers[i] = null;
						poolBuffer(buf);
					}
				}
				_writeBufferCount -= firstPending;
				if ((_trace & MainLoop.TRACE_WRITE_BUFFER) != 0)
				{
					System.err.println("indexWithBytesLeft " + firstPending);
					System.err.println("new writeBufferCount " + _writeBufferCount);
				}
				if (_writeBufferCount > 0)
				{
					// The new array keeps two spare slots beyond the live count so queueBuffer()
					// can append without resizing at once.
					ByteBuffer[] tmp = new ByteBuffer[_writeBufferCount + 2];
					System.arraycopy(_writeBuffers, firstPending, tmp, 0, _writeBufferCount);
					_writeBuffers = tmp;
				}
				else
				{
					_needsFlush = false;
					_mainloop.removeOption(this, _channel, SelectionKey.OP_WRITE);
				}
			}
		}
		catch (IOException ex)
		{
			disconnect(ex.getMessage());
		}
	}

	/**
	 * Builds the SSLContext for https and Encrypted modes. It loads the key store file with the
	 * keystore password and initialises a trust manager factory and a key manager factory from
	 * that same store, where empty algorithm options select the platform defaults. The context is
	 * wrapped in a new CryptoHelper bound to the current _channel, which may still be null at this
	 * point. Every checked security exception is rethrown as an IOException whose message names
	 * the step that failed.
	 */
	private void initializeTLS(Options opts) throws IOException
	{
		char[] passphrase = opts.tunnelingKeystorePasswd.toCharArray();

		try
		{

			if (opts.tunnelingKeystoreType.equals (""))
			{
				ClientKS = KeyStore.getInstance(KeyStore.getDefaultType());
			}
			else
			{
				ClientKS = KeyStore.getInstance(opts.tunnelingKeystoreType);
			}
		}
		catch (KeyStoreException e)
		{
			throw new IOException("Error when getting keystore type  " + e.getMessage());
		}

		// try-with-resources closes the key store file stream whether or not load() succeeds.
		try (FileInputStream keystoreStream = new FileInputStream(opts.tunnelingKeystoreFile))
		{
			ClientKS.load(keystoreStream, passphrase);
		}
		catch (IOException e)
		{
			throw new IOException ( "Error when loading keystore from certificate file  " + e.getMessage());
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IOException ( "Error when loading keystore from certificate file  " + e.getMessage());
		}
		catch (CertificateException e)
		{
			throw new IOException ( "CertificateException when loading keystore from certificate file  " + e.getMessage());
		}


		

		try
		{
			if (opts.tunnelingTrustManagerAlgorithm.equals (""))
			{
				ClientTMF = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(), opts.tunnelingSecurityProvider);
			}
			else
			{
				ClientTMF = TrustManagerFactory.getInstance(opts.tunnelingTrustManagerAlgorithm, opts.tunnelingSecurityProvider);
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IOException ( "Error when creating TrustManagerFactory:  " + e.getMessage());
		}
		catch (NoSuchProviderException e)
		{
			throw new IOException ( "Error when creating TrustManagerFactory: " + e.getMessage());
		}


		
		try
		{
			ClientTMF.init(ClientKS);
		}
		catch (KeyStoreException e)
		{
			throw new IOException ( "Error when initializing TrustManagerFactory:  " + e.getMessage());
		}

		
		try
		{
			SSLContext ctx = SSLContext.getInstance(opts.tunnelingSecurityProtocol);
			if (opts.tunnelingKeyManagerAlgorithm.equals (""))
			{
				ClientKMF = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), opts.tunnelingSecurityProvider);
			}
			else
			{
				ClientKMF = KeyManagerFactory.getInstance(opts.tunnelingKeyManagerAlgorithm, opts.tunnelingSecurityProvider);
			}

			ClientKMF.init(ClientKS, passphrase);
				
			ctx.init(ClientKMF.getKeyManagers(), ClientTMF.getTrustManagers(), null);

			_crypto = new CryptoHelper(this, ctx, _channel);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IOException ( "Error when initializing SSLContext:  " + e.getMessage());
		}
		catch (NoSuchProviderException e)
		{
			throw new IOException ( "Error when initializing SSLContext:  " + e.getMessage());
		}
		catch (KeyStoreException e)
		{
			throw new IOException ( "Error when initializing SSLContext:  " + e.getMessage());
		}
		catch (UnrecoverableKeyException e)
		{
			throw new IOException ( "UnrecoverableKeyException when initializing SSLContext:  " + e.getMessage());
		}
		catch (KeyManagementException e)
		{
			throw new IOException ( "KeyManagementException when initializing SSLContext:  " + e.getMessage());
		}

	}

	/**
	 * A server session reports the host held by its TunnelChannelServerSession, and a client
	 * reports the target host from ServerInfo, never the proxy.
	 */
	public String getRemoteHost()
	{
		if (_serverSession == null)
			return _host;
		else
			return _serverSession._host;
	}

	/**
	 * Asks the default ProxySelector, with system proxies enabled, which proxies apply to a fixed
	 * http URI. For each returned Proxy, a null address (a direct connection) leaves the proxy or
	 * target address from the options in place. A real address switches the session to proxy mode
	 * and records that host and port both here and in _saveOptions. With several entries the last
	 * one wins, and any exception is printed and otherwise ignored.
	 */
	public void getProxyInfoFromBrowser(Options opts)
	{
		System.setProperty("java.net.useSystemProxies","true");
		try 
		{
			Iterator<Proxy> iter = ProxySelector.getDefault().select(new URI("http://www.yahoo.com")).iterator();
			while (iter.hasNext()) 
			{
				Proxy proxy = iter.next();
				_address = (InetSocketAddress) proxy.address();
				if (_address == null)
				{
					if (_httpProxy)
						_address = new InetSocketAddress (_httpProxyHost, _httpProxyPort);
					else
						_address = new InetSocketAddress (_host, _port);
				}
				else
				{
					_httpProxy = true;
					_httpProxyHost = ((InetSocketAddress) _address).getHostName();
					_httpProxyPort = ((InetSocketAddress) _address).getPort();
					_saveOptions.tunnelingHTTPproxyHostName = ((InetSocketAddress) _address).getHostName();
					_saveOptions.tunnelingHTTPproxyPort = ((InetSocketAddress) _address).getPort();
				}
			}
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs when OP_CONNECT fires or directly from connect(). After finishConnect() the session
	 * swaps OP_CONNECT for OP_READ and starts its mode's opening exchange. A None client is
	 * reported connected at once, a proxied client sends the CONNECT request, an http client
	 * writes the POST with its 13-byte header, an https client starts the TLS handshake and passes
	 * the POST to _crypto, and an Encrypted client starts the handshake and is reported connected
	 * without a POST. The proxy branch is tested before the http and https ones, so every proxied
	 * session sends CONNECT first.
	 */
	protected void connectSelected()
	{
		if (( _trace & MainLoop.TRACE_READ_FUNCTION) != 0)
		{
			System.err.println(traceFunction(""));
		}
		
		try
		{
			_channel.finishConnect();
			if (_NormalClient)
			{
				_mainloop.addOption(this, _channel, SelectionKey.OP_READ);	
				_mainloop.removeOption(this, _channel, SelectionKey.OP_CONNECT);	

				_connectClient.connectDispatch(this);
			}
			else if (_httpProxy)
			{
				// Any authorization header produced by an earlier proxy reply is appended once,
				// and the printed copy has its Proxy-Authorization value masked.
				String httpsConnect = buildHttpConnectRequest();
				System.out.println(maskProxyAuthorization(httpsConnect));
				_channel.write(ByteBuffer.wrap(httpsConnect.toString().getBytes(CHAR_ENCODING)));
				_mainloop.addOption(this, _channel, SelectionKey.OP_READ);	
				_mainloop.removeOption(this, _channel, SelectionKey.OP_CONNECT);	
			}
			else if (_httpOnlyClient)
			{
				// In reconnect state the POST carries the reconnect op code and the stored session
				// ID, so the server can tie the new channel to the old session.
				if (_httpReconnectState)
				{
					ByteBuffer buffer = ByteBuffer.allocateDirect(512);
					setupClientReconnectPOSThttpRequest(buffer);

					_channel.write(buffer);
					_mainloop.addOption(this, _channel, SelectionKey.OP_READ);	
					_mainloop.removeOption(this, _channel, SelectionKey.OP_CONNECT);
				}
				else
				{
					ByteBuffer buffer = ByteBuffer.allocateDirect(512);

					setupClientPOSThttpRequest(buffer);

					_channel.write(buffer);
					_mainloop.addOption(this, _channel, SelectionKey.OP_READ);	
					_mainloop.removeOption(this, _channel, SelectionKey.OP_CONNECT);
				}
			}
			else if (_httpsHandshakingClient)
			{
				if (_httpReconnectState)
				{
					ByteBuffer buffer = ByteBuffer.allocateDirect(512);
					setupClientReconnectPOSThttpRequest(buffer);

					// OP_READ is registered before the handshake starts so the server's handshake
					// replies reach readSelected(); the POST is then handed to _crypto.write after
					// startHandshake().
					_mainloop.addOption(this, _channel, SelectionKey.OP_READ);	
					_mainloop.removeOption(this, _channel, SelectionKey.OP_CONNECT);

					_crypto.startHandshake();
					_crypto.write(buffer);
				}
				else
				{
					ByteBuffer buffer = ByteBuffer.allocateDirect(512);

					setupClientPOSThttpRequest(buffer);

					_mainloop.addOption(this, _channel, SelectionKey.OP_READ);	
					_mainloop.removeOption(this, _channel, SelectionKey.OP_CONNECT);

					_crypto.startHandshake();
					_crypto.write(buffer);
				}
			}
			else if (_tunnelingType.equalsIgnoreCase("Encrypted"))
			{
				_mainloop.addOption(this, _channel, SelectionKey.OP_READ);	
				_mainloop.removeOption(this, _channel, SelectionKey.OP_CONNECT);

				_crypto.startHandshake();
				_connectClient.connectDispatch(this);
			}
			else
			{
				throw new IOException("Unknown tunnelingType: " + _tunnelingType);
			}

		}
		catch (IOException e)
		{
			if (( _trace & MainLoop.TRACE_CONNECT) != 0)
			{
				System.out.println("TunnelChannelSession::connectSelected()   IOException");
			}
			disconnect(e.getMessage());
		}
		catch (DispatchException e)
		{
			if (( _trace & MainLoop.TRACE_CONNECT) != 0)
			{
				System.out.println("TunnelChannelSession::connectSelected()   DispatchException");
			}
			disconnect(e.getMessage());
		}
		catch (BufferUnderflowException e)
		{
			if (( _trace & MainLoop.TRACE_CONNECT) != 0)
			{
				System.out.println("TunnelChannelSession::connectSelected()   BufferUnderflowException");
			}
			disconnect ("Tunneling connection failed during initial TLS handshake");
		}
	}

	/**
	 * Returns a drained write buffer to the pool. Buffers larger than _outBufSize, which
	 * getWriter() allocates for large messages, are dropped, and so are buffers that arrive when
	 * the pool already holds _numOutBuf entries.
	 */
	private void poolBuffer(ByteBuffer buf)
	{
		if (buf.capacity() > _outBufSize)
		{
			return;
		}
		if (_buffersAvailable == _numOutBuf)
		{
			return;
		}
		buf.clear();
		_bufferPool[_buffersAvailable++] = buf;
	}

	/**
	 * Parses the POST reply from whichever reader holds the data; _reader1 is empty unless the
	 * bytes spill into the second buffer. postReadDispatch() then keeps any unconsumed bytes, and
	 * only a complete reply, which carries the session ID, makes the client be told it is
	 * connected.
	 */
	void readPostAndDispatch() throws DispatchException
	{
		boolean complete;
		if(_reader1.available() == 0)
		{
			complete = readPOSThttpResponse(_reader0);
		}
		else
		{
			complete = readPOSThttpResponse(_reader1);
		}
		// until the POST response is complete, the next read goes on reading it: through a
		// proxy in the state that follows the CONNECT, otherwise in the first read
		if (_httpProxy)
			secondRead = !complete;
		else
			firstRead = !complete;
		postReadDispatch();
		if (complete)
		{
			_connectClient.connectDispatch(this);
		}
	}

	/**
	 * Main read handler, run as a state machine over the session flags. In reconnect state it
	 * delegates and returns. Otherwise the firstRead phase handles the opening reply for the mode
	 * (proxy CONNECT reply, POST reply, or the server's check for a client POST), the secondRead
	 * phase handles the POST reply after a proxied CONNECT, and later calls fall into a loop of up
	 * to MAX_READS reads, each followed by postRead(), readDispatch() and postReadDispatch(). Most
	 * phases return early, but some branches fall through to the loop.
	 */
	@SuppressWarnings("unused")
	public void readSelected()
	{
		if (_httpReconnectState)
		{
			if (_serverSession == null)
			{
				// Client reconnect reads run only while the authenticator reports authenticated;
				// the reconnect state ends once the old channel has closed and the new channel's
				// acknowledgement has arrived.
				if(_proxyAuthenticator.isAuthenticated())
				{
					System.out.println("TunnelChannelSession::readSelected() calling");
					httpReconnectClient();
				}
				if (_rcvCloseOldChannel && _rcvACKnewChannel)
					_httpReconnectState = false;
			}
			else
				httpReconnectServer();
			return;
		}

		if (firstRead) 
		{
			try
			{
				long bytesRead = 0;
				if (_serverSession == null)
				{
					// Cleared before reading so the next call moves on; the proxy branches set it
					// back to true while the proxy has not yet authenticated, so the next reply is
					// again parsed as a CONNECT reply.
					firstRead = false;
					if (_httpProxy)
					{
						if (_httpOnlyClient)
						{
							bytesRead = _channel.read(_readBuffers);
							if ((_trace & MainLoop.TRACE_BYTES) != 0)
							{
								System.err.println(traceFunction ("Bytes read in TunnelChannelSession::readSelected(): " + bytesRead));
							}
							if (bytesRead == -1)
							{
								disconnect("Channel disconnected");
								return;
							} 
							else
							{
								_connectClient.setBytesRead(bytesRead);
								postRead();
								if(_reader1.available() == 0)
								{
									readCONNECThttpResponse(_reader0);
								}
								else
								{
									readCONNECThttpResponse(_reader1);
								}
								postReadDispatch();
								// Only after the proxy accepts the CONNECT is the POST written on
								// the same socket; secondRead is still true, so the next read
								// parses the POST reply.
								if (_proxyAuthenticator.isAuthenticated())
								{
									ByteBuffer buffer = ByteBuffer.allocateDirect(512);
									setupClientPOSThttpRequest(buffer);
									_channel.write(buffer);
								}
								else
								{
									firstRead = true;
								}
							}
							return;
						}
						else if (_httpsHandshakingClient)
						{
							// read the proxy's response to the CONNECT request; once
							// authenticated, start the TLS handshake and send the POST
							bytesRead = _channel.read(_readBuffers);
							if (bytesRead == -1)
							{
								disconnect("Channel disconnected");
								return;
							}
							_connectClient.setBytesRead(bytesRead);
							postRead();
							if(_reader1.available() == 0)
							{
								readCONNECThttpResponse(_reader0);
							}
							else
							{
								readCONNECThttpResponse(_reader1);
							}
							postReadDispatch();
							if (_proxyAuthenticator.isAuthenticated())
							{
								ByteBuffer buffer = ByteBuffer.allocateDirect(512);
								setupClientPOSThttpRequest(buffer);

								// start the TLS handshake and queue the POST behind it
								_crypto.startHandshake();
								_crypto.write(buffer);
							}
							else
							{
								firstRead = true;
							}
							return;
						}
						else
						{
							// encrypted tunneling through the proxy: the CONNECT exchange
							// is unencrypted, then the TLS handshake is started
							bytesRead = _channel.read(_readBuffers);
							if (bytesRead == -1)
							{
								disconnect("Channel disconnected");
								return;
							}
							_connectClient.setBytesRead(bytesRead);
							postRead();
							if(_reader1.available() == 0)
							{
								readCONNECThttpResponse(_reader0);
							}
							else
							{
								readCONNECThttpResponse(_reader1);
							}
							postReadDispatch();
							// Encrypted mode sends no POST, so the client is reported connected
							// right after the handshake starts.
							if (_proxyAuthenticator.isAuthenticated())
							{
								_crypto.startHandshake();
								_connectClient.connectDispatch(this);
							}
							else
							{
								firstRead = true;
							}
							return;
						}
					}
					else 
					{
						if (_httpOnlyClient)
						{
							bytesRead = _channel.read(_readBuffers);
							if ((_trace & MainLoop.TRACE_BYTES) != 0)
							{
								System.err.println(traceFunction ("Bytes read in TunnelChannelSession::readSelected(): " + bytesRead));
							}
							if (bytesRead == -1)
							{
								disconnect("Channel disconnected");
								return;
							} 
							else
							{
								_connectClient.setBytesRead(bytesRead);
								postRead();
								readPostAndDispatch();
							}
							return;
						}
						else if (_httpsHandshakingClient)
						{
							// Without a proxy, connectSelected() has already started the
							// handshake, so the POST reply is read through _crypto; even a
							// zero-byte read runs readPostAndDispatch(), which leaves firstRead
							// set while the reply is incomplete.
							bytesRead = _crypto.read(_readBuffers, 0, _readBuffers.length);
							if ((_trace & MainLoop.TRACE_BYTES) != 0)
							{
								System.err.println(traceFunction ("Bytes first read in TunnelChannelSession::readSelected(): " + bytesRead));
							}
							if (bytesRead == -1)
							{
								disconnect("Channel disconnected");
								return;
							} 
							else if (bytesRead == 0)
							{
								_connectClient.setBytesRead(bytesRead);
								postRead();
								readPostAndDispatch();
							}
							else
							{
								_connectClient.setBytesRead(bytesRead);
								postRead();
								readPostAndDispatch();
							}
							return;
						}
						else // encrypted tunneling without a proxy
						{
							// firstRead stays set for Encrypted clients, so every call takes this
							// branch, reads through _crypto into the buffers and then falls
							// through to the main loop below, which reads again and dispatches.
							firstRead = true;

							bytesRead = _crypto.read(_readBuffers, 0, _readBuffers.length);
							_connectClient.setBytesRead(bytesRead);
						}
					}
				}
				else    // _serverSession is not null
				{
					// An http-tunneling server waits for the client's POST. A zero-byte read
					// leaves firstRead set; otherwise readDispatchPossiblePOSThttpRequest handles
					// the POST and its 13-byte header, dispatches non-POST data directly, or
					// returns false when more bytes are needed, which restores firstRead.
					if (_httpTunnelingTypeServer)
					{
						firstRead = false;
						bytesRead = _channel.read(_readBuffers);
						if ((_trace & MainLoop.TRACE_BYTES) != 0)
						{
							System.err.println(traceFunction ("Bytes first read in TunnelChannelSession::readSelected(): " + bytesRead));
						}
						if (bytesRead == -1)
						{
							disconnect("Channel disconnected");
							return;
						} 
						else if (bytesRead == 0)
						{
							firstRead = true;
							return;
						}
						else
						{
							_connectClient.setBytesRead(bytesRead);
							postRead();
							
							// handle the client's POST request
							try
							{
								if(_reader1.available() == 0)
								{
									if (readDispatchPossiblePOSThttpRequest(_reader0) == false)
										firstRead = true;
								}
								else
								{
									if (readDispatchPossiblePOSThttpRequest(_reader1) == false)
										firstRead = true;
								}
							}
							catch (RuntimeException e)
							{
								disconnect(e.getClass().getName() + ": " + e.getMessage());
							}
							postReadDispatch();
						}
						return;
					}
					else    // server that is not of _httpTunnelingTypeServer
					{
						// Other servers build their CryptoHelper from the server session's SSL
						// context on the first read, and _serverCryptoCreated stops it being
						// rebuilt; firstRead stays set and the read falls through to the loop.
						firstRead = true;
						if (!_serverCryptoCreated)
						{
							_crypto = new CryptoHelper(this, _serverSession._javaSSLcontext, _channel); 
							_serverCryptoCreated = true;
						}
						bytesRead = _crypto.read(_readBuffers, 0, _readBuffers.length);
						_connectClient.setBytesRead(bytesRead);
					}
				}
			}
			catch (IOException e)
			{
				disconnect (e.getMessage());
				return;
			}
			catch (DispatchException e)
			{
				disconnect (e.getMessage());
				return;
			}
		}
		if (secondRead)
		{
			// None clients clear secondRead at once, and other clients keep it until a proxied
			// POST reply arrives; for unproxied clients and for servers the checks below match
			// nothing, so the call continues to the loop.
			if (_NormalClient)
			{
				secondRead = false;
			}
			try
			{
				if (_serverSession == null)
				{
					if (_httpProxy && _httpOnlyClient)
					{ 
						secondRead = false;
						long bytesRead = _channel.read(_readBuffers);
						if ((_trace & MainLoop.TRACE_BYTES) != 0)
						{
							System.err.println(traceFunction ("Bytes read in TunnelChannelSession::readSelected(): " + bytesRead));
						}
						if (bytesRead == -1)
						{
							disconnect("Channel disconnected");
							return;
						} 
						else
						{
							_connectClient.setBytesRead(bytesRead);
							postRead();
							readPostAndDispatch();
						}
						return;
					}
					else if (_httpProxy && _httpsHandshakingClient)
					{ 
						secondRead = false;
						long bytesRead = _crypto.read(_readBuffers, 0, _readBuffers.length);
						if ((_trace & MainLoop.TRACE_BYTES) != 0)
						{
							System.err.println(traceFunction ("Bytes read in TunnelChannelSession::readSelected(): " + bytesRead));
						}
						if (bytesRead == -1)
						{
							disconnect("Channel disconnected");
							return;
						} 
						else
						{
							_connectClient.setBytesRead(bytesRead);
							postRead();
							readPostAndDispatch();
						}
						return;
					}
				}
			}
			catch (IOException e)
			{
				disconnect (e.getMessage());
				return;
			}
			catch (DispatchException e)
			{
				disconnect (e.getMessage());
				return;
			}
		}
		if (( _trace & MainLoop.TRACE_READ_FUNCTION) != 0)
		{
			System.err.println(traceFunction("start"));
		}

		// Main data loop: it reads at most MAX_READS times and goes round again only when the last
		// read buffer was filled completely, since more data may then be waiting. Client reads go
		// through _crypto except in http-only mode, and servers always read the raw channel here.
		boolean again = true;
		int i = MAX_READS;
		while (again && i-- > 0)
		{
			again = false;

			if (( _trace & MainLoop.TRACE_READ_FUNCTION) != 0)
			{
				System.err.println(traceFunction("loop"));
			}
			if ((_trace & MainLoop.TRACE_READ_BUFFER) != 0)
			{
				System.err.print("Before read starts: ");
				System.err.print(_starts[0] + " ");
				System.err.println(_starts[1] + " ");
				traceBuffers("Before read", _readBuffers);
			}

			try
			{
				long bytesRead;
				if (_serverSession == null)
				{
					if (!_httpOnlyClient)
					{

						bytesRead = _crypto.read(_readBuffers, 0, _readBuffers.length);
					}
					else
					{
						bytesRead = _channel.read(_readBuffers);
					}
				}
				else
				{
					bytesRead = _channel.read(_readBuffers);
				}

				// Only positive counts are reported to the client; -1 is handled below as a
				// disconnect.
				if (bytesRead > 0)
				{
					_connectClient.setBytesRead(bytesRead);
				}
				
				// This branch applies to every client and to servers, except when a POST arrived
				// before its 13-byte header.
				if (_NormalClient || _serverSession == null || _POSTreceivedWithout13bytes == false)
				{
					if ((_trace & MainLoop.TRACE_BYTES) != 0)
					{
						System.err.println(traceFunction ("Bytes read in TunnelChannelSession::readSelected(): " + bytesRead));
					}
					if (bytesRead == -1)
					{
						disconnect ("Channel disconnected");
						return;
					}

					if (_readBuffers[_numInBuf - 1].remaining() == 0)
					{
						// the last read buffer is full, so more data may be waiting
						if ((_trace & MainLoop.TRACE_READ_BUFFER) != 0)
						{
							System.err.print("read() could not read everything, will need to read again");
						}
						again = true;
					}
					// continue skips dispatch for an empty read; since again was cleared at the
					// top of the pass, the loop ends there unless the last buffer was full.
					if (bytesRead == 0)
					{
						continue;
					}
				}
				else
				{
					// the POST arrived earlier without its 13 byte header;
					// handle the header now

					_POSTreceivedWithout13bytes = false;
					long numBytes = bytesRead;
					postRead();
					if(_reader1.available() == 0)
					{
						handle13bytesAfterPOST(_reader0); 
					}
					else
					{
						handle13bytesAfterPOST(_reader1); 
					}

					// After the late header is handled the session is marked an http-only server,
					// so readDispatch() uses readDispatchHTTP from then on; this branch returns
					// after postReadDispatch() instead of looping.
					_httpOnlyServer = true;
					if (numBytes == -1)
					{
						disconnect("Channel disconnected");
						return;
					}
					if(_readBuffers[_numInBuf - 1].remaining() == 0)
						again = true;
					if (numBytes == 0)
					{
						continue;
					}
					postReadDispatch();
					return;
				}
			}
			catch (java.lang.NullPointerException e)
			{
				disconnect (e.getMessage());
				return;
			}
			catch (IOException e)
			{
				// When the session is not http-only and the exception has no message, a fixed "IO
				// Error" reason is used instead, so the client always gets some text.
				if (!_httpOnlyClient && e.getMessage() == null)  // disconnect if TLS problem
				{
					disconnect ("IO Error");
					return;
				}
				disconnect (e.getMessage());
				return;
			}

			// postRead() exposes the new bytes to the readers, readDispatch() hands them to the
			// client, and postReadDispatch() keeps whatever was not consumed; the order matters
			// because each step reinterprets the buffer indexes set by the previous one.
			postRead();
			readDispatch();
			postReadDispatch();
		}
		if (( _trace & MainLoop.TRACE_READ_FUNCTION) != 0)
		{
			System.err.println(traceFunction("end"));
		}
	}

	/**
	 * Starts a new connection from the saved options. With closeCurrent the present socket is
	 * closed outright, which readCONNECThttpResponse uses when the proxy asks to close during
	 * authentication. Otherwise the socket and its CryptoHelper become _oldChannel and _oldCrypto,
	 * and the session enters reconnect state so the old channel can be drained. TLS is rebuilt
	 * before connect() because connect() binds _crypto to the newly opened channel, and the byte
	 * counter restarts in both cases.
	 */
	private void forceReconnect(boolean closeCurrent)
	{
		if (closeCurrent)
		{
			try
			{
				_channel.close();
			} 
			catch (IOException e)
			{
				System.err.println("forceReconnect(): " + e.getMessage());
			}
		}
		else
		{
			_oldChannel = _channel;
			if (_httpOnlyClient == false)
			{
				_oldCrypto = _crypto;
				_oldCrypto.setChannel(_oldChannel);
			}
		}
		if (_httpOnlyClient == false)
		{
			try
			{
				initializeTLS(_saveOptions);
			} 
			catch (IOException e)
			{
				System.err.println("forceReconnect(): " + e.getMessage());
			}
		}
		connect (_connectClient);
		if (closeCurrent == false)
		{
			_httpReconnectState = true;
			_rcvCloseOldChannel = false;
			_rcvACKnewChannel = false;
			_rcvHTTPproxyReconnectOK = false;
		}
		_totalWriteTunnelCount = 0;
	}

	/**
	 * Client side of the reconnect exchange, called from readSelected(). Without a proxy it goes
	 * straight to the handler for its mode. With a proxy, the first reply on the new socket is the
	 * CONNECT reply; once it is processed _rcvHTTPproxyReconnectOK is set and, if the proxy has
	 * authenticated, the reconnect POST is sent, through TLS for https and Encrypted. Later calls
	 * go to the mode handler that drains the old channel and waits for the acknowledgement.
	 */
	private void httpReconnectClient()
	{
		if(_proxyAuthenticator.isAuthenticated())
		{
			System.out.println("entering httpReconnectClient(): we are authenticated");
		}
		else
		{
			System.out.println("entering httpReconnectClient(): we are NOT authenticated");
		}

		try
		{
			if (_httpProxy == false)
			{
				if (_httpOnlyClient)
					handleHTTPreconnectStateClientRead();
				else if (_httpsHandshakingClient)
					handleHTTPSreconnectStateClientRead();
				else
					handleEncryptedReconnectStateClientRead();
				return;
			}
			long bytesRead;

			if (_httpOnlyClient)
			{
				if (_rcvHTTPproxyReconnectOK == false)
				{
					bytesRead = _channel.read(_readBuffers);
					if ((_trace & MainLoop.TRACE_BYTES) != 0)
					{
						System.err.println(traceFunction("Bytes read in TunnelChannelSession::readSelected(): " + bytesRead));
					}
					if (bytesRead == -1)
					{
						disconnect("Channel disconnected");
						return;
					} 

					postRead();
					if(_reader1.available() == 0)
					{
						readCONNECThttpResponse(_reader0);
					}
					else
					{
						readCONNECThttpResponse(_reader1);
					}
					// Set even when authentication is still pending, so later calls skip this
					// CONNECT parsing and go to handleHTTPreconnectStateClientRead.
					_rcvHTTPproxyReconnectOK = true;
					postReadDispatch();
					if (_proxyAuthenticator.isAuthenticated())
					{
						System.out.println("httpReconnectClient(): we are authenticated");
						// Write a reconnect POST
						ByteBuffer buffer = ByteBuffer.allocateDirect(512);
						setupClientReconnectPOSThttpRequest(buffer);
						_channel.write(buffer);

						_mainloop.addOption(this, _channel, SelectionKey.OP_READ);	
						_mainloop.removeOption(this, _channel, SelectionKey.OP_CONNECT);
					}
				}
				else
				{
					handleHTTPreconnectStateClientRead();
				}
			}
			else if (_httpsHandshakingClient)
			{
				if (_rcvHTTPproxyReconnectOK == false)
				{
					bytesRead = _channel.read(_readBuffers);
					if ((_trace & MainLoop.TRACE_BYTES) != 0)
					{
						System.err.println(traceFunction("Bytes read in TunnelChannelSession::readSelected(): " + bytesRead));
					}
					if (bytesRead == -1)
					{
						disconnect("Channel disconnected");
						return;
					} 

					postRead();
					if(_reader1.available() == 0)
					{
						readCONNECThttpResponse(_reader0);
					}
					else
					{
						readCONNECThttpResponse(_reader1);
					}
					_rcvHTTPproxyReconnectOK = true;
					postReadDispatch();
					if (_proxyAuthenticator.isAuthenticated())
					{
						System.out.println("httpReconnectClient(): we are authenticated");
						// Write a reconnect POST
						ByteBuffer buffer = ByteBuffer.allocateDirect(512);
						setupClientReconnectPOSThttpRequest(buffer);

						_crypto.startHandshake();
						_crypto.write(buffer);

						_mainloop.addOption(this, _channel, SelectionKey.OP_READ);	
						_mainloop.removeOption(this, _channel, SelectionKey.OP_CONNECT);
					}
					else
						System.out.println("httpReconnectClient(): we are NOT authenticated");
				}
				else
				{
					handleHTTPSreconnectStateClientRead ();
				}
			}
			
			else // encrypted tunneling
			{
				if (_rcvHTTPproxyReconnectOK == false)
				{
					bytesRead = _channel.read(_readBuffers, 0, _readBuffers.length);
					if ((_trace & MainLoop.TRACE_BYTES) != 0)
					{
						System.err.println(traceFunction("Bytes read in TunnelChannelSession::readSelected(): " + bytesRead));
					}
					if (bytesRead == -1)
					{
						disconnect("Channel disconnected");
						return;
					} 

					postRead();
					if(_reader1.available() == 0)
					{
						readCONNECThttpResponse(_reader0);
					}
					else
					{
						readCONNECThttpResponse(_reader1);
					}
					_rcvHTTPproxyReconnectOK = true;
					postReadDispatch();
					if (_proxyAuthenticator.isAuthenticated())
					{
						// Write a reconnect POST
						ByteBuffer buffer = ByteBuffer.allocateDirect(512);
						setupClientReconnectPOSThttpRequest(buffer);

						_crypto.startHandshake();
						_crypto.write(buffer);
					}
					// Unlike the http and https branches, these selector updates run whether or
					// not the proxy has authenticated.
					_mainloop.addOption(this, _channel, SelectionKey.OP_READ);	
					_mainloop.removeOption(this, _channel, SelectionKey.OP_CONNECT);
				}
				else
				{
					handleEncryptedReconnectStateClientRead ();
				}
			}
		}
		catch (IOException e)
		{
			disconnect (e.getMessage());
			return;
		}
	}

	/**
	 * Server side of a reconnect, run on the control session. It reads the old control channel
	 * only to detect end of stream. When that comes, it closes the channel, closes the old
	 * streaming channel of the session whose ID is one lower, installs the new streaming and
	 * control channels handed over by handle13bytesAfterPOST, and leaves reconnect state. I/O
	 * errors here are ignored.
	 */
	private void httpReconnectServer()
	{
		try
		{
			long bytesRead;
			if (_rcvCloseOldControlChannel == false)
			{
				bytesRead = _channel.read(_readBuffers);
				if (bytesRead != 0)
				{
					if (bytesRead == -1)
					{
						_channel.close();
						_rcvCloseOldControlChannel = true;

						// update the streaming channel session in the main loop
						_channel = null;
						// The paired streaming session is looked up by this session's ID minus
						// one, matching the lookup in the RIPC_WININET_CONTROL_RECONNECT case.
						TunnelChannelSession tcsession = _serverSession.getTCSession(getSessionID() - 1);

						// close the old streaming channel
						tcsession.getSocketChannel().close();

						// switch both sessions of this connection to the new channels
						tcsession.setSocketChannel(_newWinINETstreamChannel);
						setSocketChannel(_newWinINETcontrolChannel);

						_httpReconnectState = false;
					} 
				}
			}
		} 
		catch (IOException e)
		{
			// ignored
		}
	}

	/**
	 * Reconnect step for http-only clients. Data still arriving on the old channel goes through
	 * httpReconnectReadDispatch so it is still delivered, and end of stream closes that channel
	 * and sets _rcvCloseOldChannel. Until the acknowledgement arrives, the new channel is read and
	 * readReconnectResponse looks for the reconnect reply; once it is found, OP_WRITE is dropped
	 * for the old channel. An IOException closes the old channel and marks it closed without
	 * disconnecting the session.
	 */
	private void handleHTTPreconnectStateClientRead ()
	{
		// Handle Reconnect
		try
		{
			long bytesRead;
			if (_rcvCloseOldChannel == false)
			{
				bytesRead = _oldChannel.read(_readBuffers);
				if (bytesRead != 0)
				{
					if (bytesRead == -1)
					{
						_oldChannel.close();
						_rcvCloseOldChannel = true;
						_oldChannel = null;
					}
					else
						httpReconnectReadDispatch (bytesRead);
				}
			}

			// Once the acknowledgement has been seen, the new channel is left to the normal read
			// path, which resumes after readSelected() clears the reconnect state.
			if (_rcvACKnewChannel)
				return;

			bytesRead = _channel.read(_readBuffers);
			if (bytesRead == 0)
				return;

			if (bytesRead == -1)
			{
				disconnect ("new Channel disconnected");
				return;
			}

			postRead();
			boolean rc = false;
			if(_reader1.available() == 0)
			{
				rc = readReconnectResponse(_reader0);
			}
			else
			{
				rc = readReconnectResponse(_reader1);
			}
			postReadDispatch();
			if (rc)
			{
				_rcvACKnewChannel = true;
				_mainloop.removeOption(this, _oldChannel, SelectionKey.OP_WRITE);	
			}
		}
		catch (IOException e)
		{
			if (_rcvCloseOldChannel == false)
			{
				try
				{
					_oldChannel.close();
				} catch (IOException e2) {
					// Ignore failures on close of the old channel
				}
				_rcvCloseOldChannel = true;
			}
			return;
		}
	}

	/**
	 * Same sequence as the http handler, but both channels are read through their CryptoHelpers;
	 * unlike the http handler, it returns after dispatching old-channel data, so the new channel
	 * is checked on a later call.
	 */
	private void handleHTTPSreconnectStateClientRead ()
	{
		// Handle Reconnect
		try
		{
			long bytesRead;
			if (_rcvCloseOldChannel == false)
			{
				bytesRead = _oldCrypto.read(_readBuffers, 0, _readBuffers.length);
				if (bytesRead != 0)
				{
					if (bytesRead == -1)
					{
						_oldChannel.close();
						_rcvCloseOldChannel = true;
						_oldChannel = null;
					}
					else
					{
						httpReconnectReadDispatch (bytesRead);
						return;
					}
				}
			}

			if (_rcvACKnewChannel)
				return;

			bytesRead = _crypto.read(_readBuffers, 0, _readBuffers.length);
			if (bytesRead == 0)
				return;

			if (bytesRead == -1)
			{
				disconnect ("new Channel disconnected");
				return;
			}

			postRead();
			boolean rc = false;
			if(_reader1.available() == 0)
			{
				rc = readReconnectResponse(_reader0);
			}
			else
			{
				rc = readReconnectResponse(_reader1);
			}
			postReadDispatch();
			if (rc)
			{
				_rcvACKnewChannel = true;
				// remove callback for old channel
				_mainloop.removeOption(this, _oldChannel, SelectionKey.OP_WRITE);	
			}
		}
		catch (IOException e)
		{
			if (_rcvCloseOldChannel == false)
			{
				try
				{
					_oldChannel.close();
				} catch (IOException e2) {
					// Ignore failures on close of the old channel
				}
				_rcvCloseOldChannel = true;
				_oldChannel = null;
			}
			return;
		}
	}

	/**
	 * Same flow as the https handler, used by Encrypted clients.
	 */
	private void handleEncryptedReconnectStateClientRead ()
	{
		// Handle Reconnect
		try
		{
			long bytesRead;
			if (_rcvCloseOldChannel == false)
			{
				bytesRead = _oldCrypto.read(_readBuffers, 0, _readBuffers.length);
				if (bytesRead != 0)
				{
					if (bytesRead == -1)
					{
						_oldChannel.close();
						_rcvCloseOldChannel = true;
						_oldChannel = null;
					}
					else
					{
						httpReconnectReadDispatch (bytesRead);
						return;
					}
				}
			}

			if (_rcvACKnewChannel)
				return;

			bytesRead = _crypto.read(_readBuffers, 0, _readBuffers.length);
			if (bytesRead == 0)
				return;

			if (bytesRead == -1)
			{
				disconnect ("new Channel disconnected");
				return;
			}

			postRead();
			boolean rc = false;
			if(_reader1.available() == 0)
			{
				rc = readReconnectResponse(_reader0);
			}
			else
			{
				rc = readReconnectResponse(_reader1);
			}
			postReadDispatch();
			if (rc)
			{
				_rcvACKnewChannel = true;
				// remove callback to old channel
				_mainloop.removeOption(this, _oldChannel, SelectionKey.OP_WRITE);	
			}
		}
		catch (IOException e)
		{
			if (_rcvCloseOldChannel == false)
			{
				try
				{
					_oldChannel.close();
				} catch (IOException e2) {
					// Ignore failures on close of the old channel
				}
				_rcvCloseOldChannel = true;
				_oldChannel = null;
			}
			return;
		}
	}

	/**
	 * Dispatch loop for old-channel data during a reconnect. The first pass uses the byte count
	 * the caller already read, and later passes read again from _oldCrypto or, in http-only mode,
	 * _oldChannel, with the same MAX_READS limit and full-buffer test as readSelected(). The local
	 * firstRead shadows the field and leaves the session's read phase untouched.
	 */
	private void httpReconnectReadDispatch (long origBytesRead)
	{
		if (( _trace & MainLoop.TRACE_READ_FUNCTION) != 0)
		{
			System.err.println(traceFunction("start"));
		}

				boolean again = true;
				int i = MAX_READS;
				boolean firstRead = true;
				while ( again && i-- > 0)
				{
					again = false;

					if (( _trace & MainLoop.TRACE_READ_FUNCTION) != 0)
					{
						System.err.println(traceFunction("loop"));
					}

					if ((_trace & MainLoop.TRACE_READ_BUFFER) != 0)
					{
						System.err.print("Before read starts: ");
						System.err.print(_starts[0] + " ");
						System.err.println(_starts[1] + " ");
						traceBuffers("Before read", _readBuffers);
					}

					try
					{
						long bytesRead;
						if(firstRead)
						{
							firstRead = false;
							bytesRead = origBytesRead;
						}
						else if (_httpOnlyClient == false)
						{
							bytesRead = _oldCrypto.read(_readBuffers, 0, _readBuffers.length);
						}
						else
							bytesRead = _oldChannel.read(_readBuffers);

						if ((_trace & MainLoop.TRACE_BYTES) != 0)
						{
							System.err.println(traceFunction ("Bytes read in TunnelChannelSession::readSelected(): " + bytesRead));
						}
						if (bytesRead == -1)
						{
							disconnect ("Channel disconnected");
							return;
						}

						if(_readBuffers[_numInBuf - 1].remaining() == 0)
						{
							// the last read buffer is full, so more data may be waiting
							if ((_trace & MainLoop.TRACE_READ_BUFFER) != 0)
							{
								System.err.print("read() could not read everything, will need to read again");
							}
							again = true;
						}

						if (bytesRead == 0)
						{
							continue;
						}
					}
					catch (NullPointerException e)
					{
						disconnect (e.getMessage());
						return;
					}
					catch (IOException e)
					{
						disconnect (e.getMessage());
						return;
					}

					postRead();
					readDispatch();
					postReadDispatch();
				}
				if (( _trace & MainLoop.TRACE_READ_FUNCTION) != 0)
				{
					System.err.println(traceFunction("end"));
				}
	}

    /**
     * Builds the CONNECT request line and fixed headers for the target host and port without the
     * final blank line, so buildHttpConnectRequest() can still append authorization headers.
     */
    private final String buildHttpConnectRequestPrefix() {
        StringBuilder httpsConnect = new StringBuilder();
        httpsConnect.append("CONNECT ");
        httpsConnect.append(_host).append(":").append(_port).append(" HTTP/1.1\r\n");
        httpsConnect.append(USER_AGENT);
        httpsConnect.append(PROXY_CONNECTION_KEEP_ALIVE);
        httpsConnect.append("Content-Length: 0\r\n");
        httpsConnect.append("Host: ");
        httpsConnect.append(_host).append(":").append(_port).append("\r\n");
        httpsConnect.append(PRAGMA_NO_CACHE);
        return httpsConnect.toString();
    }

    /**
     * Ends the CONNECT request with the blank line; any extra headers are used for one request
     * only.
     */
    private String buildHttpConnectRequest() {
        StringBuilder httpsConnect = new StringBuilder();
        httpsConnect.append(buildHttpConnectRequestPrefix());

        if (_additionalHttpConnectParams != null && _additionalHttpConnectParams.length() > 0) {
            httpsConnect.append(_additionalHttpConnectParams);
            _additionalHttpConnectParams = null;      // Avoid appending this again!
        }

        httpsConnect.append("\r\n");
        return httpsConnect.toString();
    }

    // hides proxy credentials before a request is printed
    private static String maskProxyAuthorization(String request) {
        // The pattern is multi-line and case-insensitive, so each line starting with
        // Proxy-Authorization: keeps its name and has the rest replaced; for example
        // "Proxy-Authorization: Basic abc" prints as "Proxy-Authorization: ***".
        return request.replaceAll("(?im)^(Proxy-Authorization:)[^\r\n]*", "$1 ***");
    }

	/**
	 * Writes the initial POST into buffer and flips it for sending: ASCII headers whose
	 * Content-Length is MAX_BYTES_WRITTEN_PER_CONNECTION, followed by the 13-byte tunnel header.
	 * The caller's 512-byte buffer must hold both, or put() throws BufferOverflowException.
	 */
	private void setupClientPOSThttpRequest(ByteBuffer buffer)
	{
		StringBuffer httpPostRequest;

		if (_saveOptions.tunnelingObjectName.equals(""))
		{
			httpPostRequest = new StringBuffer ("POST / HTTP/1.1\r\n");
		}
		else
		{
			httpPostRequest = new StringBuffer("POST /" + _saveOptions.tunnelingObjectName + " HTTP/1.1\r\n");
		}
		httpPostRequest.append("Accept: application/octet-stream\r\n");
		httpPostRequest.append("User-Agent: RFA\r\n");
		httpPostRequest.append("Host: " + _host + ":"+ _port +"\r\n");
		httpPostRequest.append("Content-Length: ");
		httpPostRequest.append(TunnelChannelSession.MAX_BYTES_WRITTEN_PER_CONNECTION);
		httpPostRequest.append("\r\n");
		httpPostRequest.append("Cache-Control: no-cache\r\n");
		httpPostRequest.append("\r\n");

		int httpOpCode = _saveOptions.httpOpCode;
		
		// Header layout, 13 bytes: a zero byte, the length 13, the op code from the options, four
		// zero bytes, two pid bytes, then the four address bytes in reverse order; address bytes
		// a, b, c, d are sent as d, c, b, a.
		byte[] tunnelClientHttpHeaderAndProxyBytes = {  0,				// reserved
				13,					// header length
				(byte) httpOpCode,
				0, 0, 0, 0,			// reserved
				_pidBytes[0], _pidBytes[1],				
				_ipAddressBytes[3],_ipAddressBytes[2],_ipAddressBytes[1],_ipAddressBytes[0]
		};

		try
		{
			if (( _trace & MainLoop.TRACE_CONNECT) != 0)
			{
				System.out.println ("TunnelChannelSession::setupClientPOSThttpRequest(ByteBuffer)  httpPostRequest:");
				System.out.println(httpPostRequest.toString());
			}
			buffer.put(httpPostRequest.toString().getBytes(CHAR_ENCODING));
			buffer.put(tunnelClientHttpHeaderAndProxyBytes);
			buffer.flip ();
		}
		catch (IOException e)
		{
			disconnect (e.getMessage());
		}
	}

	private void setupClientReconnectPOSThttpRequest(ByteBuffer buffer)
	{
		StringBuffer httpPostRequest;

		if (_saveOptions.tunnelingObjectName.equals(""))
		{
			httpPostRequest = new StringBuffer ("POST / HTTP/1.1\r\n");
		}
		else
		{
			httpPostRequest = new StringBuffer("POST /" + _saveOptions.tunnelingObjectName + " HTTP/1.1\r\n");
		}

		httpPostRequest.append("Accept: application/octet-stream\r\n");
		httpPostRequest.append("User-Agent: RFA\r\n");
		httpPostRequest.append("Host: " + _host + ":"+ _port +"\r\n");
		httpPostRequest.append("Content-Length: ");
		httpPostRequest.append(TunnelChannelSession.MAX_BYTES_WRITTEN_PER_CONNECTION);
		httpPostRequest.append("\r\n");
		httpPostRequest.append("Cache-Control: no-cache\r\n");
		httpPostRequest.append("\r\n");

		// Same 13-byte layout as the initial POST, but the four reserved bytes carry the session
		// ID from the server's OK reply, and the op code works out to 0x84 & 0x7F | 0x80 = 0x84,
		// the reconnect code itself; the server reads those four bytes as the old session's ID.
		byte[] tunnelClientHttpReconnectHeaderBytes = {  0,				// reserved
				13, (byte) (TunnelChannelSession.RIPC_JAVA_WITH_HTTP_TUNNELING_RECONNECT & 0x7F | 0x80),	// header length, reconnect op code
				_httpSessionIDbytes[0], _httpSessionIDbytes[1], _httpSessionIDbytes[2], _httpSessionIDbytes[3],
				_pidBytes[0], _pidBytes[1],				
				_ipAddressBytes[3],_ipAddressBytes[2],_ipAddressBytes[1],_ipAddressBytes[0]
		};

		try
		{
			buffer.put(httpPostRequest.toString().getBytes(CHAR_ENCODING));
			buffer.put(tunnelClientHttpReconnectHeaderBytes);
			buffer.flip ();
		}
		catch (IOException e)
		{
			disconnect (e.getMessage());
		}
	}

	/**
	 * Server reply to a POST: a chunked 200 OK whose first chunk is the size line "7", seven bytes
	 * (0, 7, 0, then the four-byte session ID) and a closing CRLF. The client's
	 * readPOSThttpResponse skips the size line, steps three bytes in and reads the ID, which is
	 * why it needs nine bytes after that line.
	 */
	private void setupServerOKResponse(ByteBuffer buffer)
	{
		StringBuffer httpPostRequest = new StringBuffer("HTTP/1.1 200 OK\r\n");
		httpPostRequest.append("Transfer-Encoding: chunked\r\n");
		httpPostRequest.append("Content-Type: application/octet-stream\r\n");
		httpPostRequest.append("\r\n");

		// chunk size of the 7 byte message below
		httpPostRequest.append("7\r\n");
		ByteRoutines.putInt (_httpSessionIDbytes, 0, _sessionID);

		byte[] tunnelClientHttpHeaderBytes = {  0,
				7, 0,
				_httpSessionIDbytes[0], _httpSessionIDbytes[1], _httpSessionIDbytes[2], _httpSessionIDbytes[3]	// session id
		};

		try
		{
			buffer.put(httpPostRequest.toString().getBytes(CHAR_ENCODING));
			buffer.put(tunnelClientHttpHeaderBytes);
			buffer.put("\r\n".getBytes(CHAR_ENCODING));
			buffer.flip ();
		}
		catch (IOException e)
		{
			disconnect (e.getMessage());
		}
	}

	/**
	 * Reconnect reply for a streaming session: the same chunked header followed by a one-byte
	 * chunk holding 1.
	 */
	private void setupServerOKReconnectResponse(ByteBuffer buffer)
	{
		StringBuffer httpPostRequest = new StringBuffer("HTTP/1.1 200 OK\r\n");
		httpPostRequest.append("Transfer-Encoding: chunked\r\n");
		httpPostRequest.append("Content-Type: application/octet-stream\r\n");
		httpPostRequest.append("\r\n");

		// chunk size of the 1 byte message below
		httpPostRequest.append("1\r\n");

		byte[] tunnelClientHttpHeaderBytes = {  1
		};

		try
		{
			buffer.put(httpPostRequest.toString().getBytes(CHAR_ENCODING));
			buffer.put(tunnelClientHttpHeaderBytes);
			buffer.put("\r\n".getBytes(CHAR_ENCODING));
			buffer.flip ();
		}
		catch (IOException e)
		{
			disconnect (e.getMessage());
		}
	}

	/**
	 * Bare chunk that acknowledges a reconnect: the size '1', CRLF, the byte 0x03 and CRLF, six
	 * bytes in all; the client's readReconnectResponse needs those six bytes, skips three and
	 * expects 0x03.
	 */
	private void setupServerReconnectionACKresponse(ByteBuffer buffer)
	{
		byte[] tunnelServerGoodReconnectResponseBytes = { '1', 13, 10,	// ASCII 0x31 (i.e the '1' character)
				0x03, 13, 10
		};

		buffer.put(tunnelServerGoodReconnectResponseBytes);
		buffer.flip ();
	}

	/**
	 * Handles the proxy's reply to CONNECT. All available bytes are consumed as text and appended
	 * to _proxyConnectResponse, and nothing is evaluated until the blank line ending the headers
	 * has arrived. The complete reply goes to the authenticator. A reply without a response code
	 * is dropped while the count stays below maxIgnoredAuthenticationResponses and is rethrown
	 * after that. If authentication is still incomplete, the authenticator's next
	 * Proxy-Authorization value is queued, and either the connection is rebuilt because the proxy
	 * asked to close, or a new CONNECT is written on the same socket.
	 */
	private void readCONNECThttpResponse(DataReader reader)
	{
		if (( _trace & MainLoop.TRACE_READ_FUNCTION) != 0)
		{
			System.err.println(traceFunction("about to readDispatchCONNECThttp()"));
		}

		int offset = reader.position();
		int limit = reader.limit();
		int remaining = limit - offset;
		
		try
		{
			// first get the available HTTP response as a String
			String response = reader.readString(remaining);
			
			System.out.println("-- begin response -- ");
			System.out.println(response);
			System.out.println("-- end response --");
			_proxyConnectResponse.append(response);
			
			// Responses from the proxy without a response code are ignored
			// up to a configured limit.
			if (!_proxyAuthenticator.isAuthenticated())
			{
				IProxyAuthenticatorResponse proxyRsp;

				// wait for the proxyConnectResponse to be complete (with the blank line)
				if (_proxyConnectResponse.toString().contains(END_OF_RESPONSE))
				{
					try
					{
						proxyRsp = _proxyAuthenticator.processResponse(_proxyConnectResponse.toString(), _saveOptions);
					}
					catch (ResponseCodeException rce)
					{
						_ignoredConnectResponses++;
						if (_ignoredConnectResponses < _saveOptions.maxIgnoredAuthenticationResponses)
						{
							System.out.println(String.format("Ignoring a response from the proxy that did not contain a response code (%d/%d)", 
								_ignoredConnectResponses, _saveOptions.maxIgnoredAuthenticationResponses));
							_proxyConnectResponse.setLength(0);
							// Moving to the limit marks all bytes as consumed, so
							// postReadDispatch() does not keep them.
							reader.position(limit);
							return;
						}
						else
						{
							throw rce;
						}
					}

					// Authenticator typically requires multiple responses from the proxy to authenticate.
					if (_proxyAuthenticator.isAuthenticated())
					{
						System.out.println("Connection established to " + _httpProxyHost + ":" + _httpProxyPort);
					}
					else
					{
						_additionalHttpConnectParams = proxyRsp.getProxyAuthorization();

						if (proxyRsp.isProxyConnectionClose()) 
						{
							System.out.println("*** The proxy requested a close (during authentication). Reconnecting. ***\n");
							forceReconnect(true);
						}
						else 
						{
							// Send another CONNECT request
							String httpsConnect = buildHttpConnectRequest();
							System.out.println(maskProxyAuthorization(httpsConnect));
							_channel.write(ByteBuffer.wrap(httpsConnect.toString().getBytes(CHAR_ENCODING)));
						}
					}
					// clear the _proxyConnectResponse for additional responses over the connection
					_proxyConnectResponse.setLength(0);
				}
			}
			// The bytes are consumed even when the reply is still incomplete, because its text is
			// already held in _proxyConnectResponse.
			reader.position(limit);
		}
		catch (ProxyAuthenticationException e)
		{
			System.out.println("Proxy auth exception: " + e);
			disconnect(e.getMessage());
		}
		catch (IOException e)
		{
			disconnect(e.getMessage());
		}
	}
	
	// Dumps the incoming data as hex without moving the reader position
	void debugDumpIncomingData(DataReader reader, int dataLen)
 	{
 		int offset = reader.position();

 		try
 		{
			// The scratch array is reused unless dataLen exceeds it; after the read the position
			// goes back to where it was, so parsing is unaffected.
			if( _iData == null || dataLen > _iData.length)
			{
				_iData = new byte[dataLen];
			}
	  		reader.readFully(_iData, dataLen);
			reader.position (offset);
		}
		catch (OutOfBoundsException e)
		{
			e.printStackTrace();
		}
		String hexDump = HexDump.hexDump(_iData, dataLen);

		System.err.println(hexDump);
 	}

	/**
	 * Client parse of the server's POST reply. It checks that the bytes start with HTTP_ID when
	 * more than its length is available, scans for the blank line ending the header, then skips
	 * the chunk-size line and reads the session ID. When the header or the ID is not yet complete,
	 * the reader is reset to its start and false is returned, leaving the bytes for the next read.
	 * _bReceivedEndOfHeader and _endOfHeaderPosition let that next call jump straight past the
	 * header.
	 */
	private boolean readPOSThttpResponse(DataReader reader)
	{
		if (( _trace & MainLoop.TRACE_READ_FUNCTION) != 0)
		{
			System.err.println(traceFunction("about to readPOSThttpResponse()"));
		}

		boolean fResponse = false;
		int offset = reader.position();
		int limit = reader.limit();
		int remaining = limit - offset;

		try
		{
			
			if ((_trace & MainLoop.TRACE_CONNECT) != 0)
			{
	 			debugDumpIncomingData(reader, remaining);
			}
			
			if (_bReceivedEndOfHeader == false)
			{
				if (remaining > HTTP_ID.length())
				{
					byte [] b = reader.readByteArray ( HTTP_ID.length());
					String id = new String (b);
					if (!id.startsWith(HTTP_ID))
					{
						throw new IOException( "Unable to tunnel through " 
							+ _host 
							+ ":"  
							+ _port  
							+ ".  POST response starts with \"" 
							+ id
							+ "\"");
					}
					remaining -= HTTP_ID.length();
				}
				
				int startOfPrevLine = 0;
				while (remaining > 0)
				{
					byte nextByte = reader.readByte();
					remaining--;
					
					// An empty line is found when a CRLF ends exactly two bytes after the previous
					// one. Example: for "HTTP/1.1 200 OK\r\n\r\n" at offset 0, the ID takes 12
					// bytes and " OK" three more; the first CRLF ends at 17, not 0 + 2, so
					// startOfPrevLine becomes 17, and the second ends at 19 = 17 + 2, which marks
					// the header end at 19.
					if (nextByte == '\r' && remaining > 0)
					{
						nextByte = reader.readByte();
						remaining--;
						
						if (nextByte == '\n')
						{
							// Check of two consecutive sequences of CR + LF
							if (reader.position() == startOfPrevLine + 2)
							{
								// End of HTTP header
								_bReceivedEndOfHeader = true;
								_endOfHeaderPosition = reader.position();
								break;
							}
							else
							{
								startOfPrevLine = reader.position();
							}
						}
					}
				}
			}
			else
			{
				// jump past the HTTP header into the data area
				reader.position(_endOfHeaderPosition);
				// remaining is recomputed from the saved header end, so the chunk scan below
				// starts just after the header.
				remaining = limit - _endOfHeaderPosition;
			}
						
			if (_bReceivedEndOfHeader == false)
			{
				reader.position(offset);
				return false;
			}
			
			// skip to the end of the chunk-size line
			int startOfPrevLine = 0;
			while (remaining > 0)
			{
				byte nextByte = reader.readByte();
				remaining--;
				
				if (nextByte == '\r' && remaining > 0)
				{
					nextByte = reader.readByte();
					remaining--;
					
					if (nextByte == '\n')
					{
						startOfPrevLine = reader.position();
						break;
					}
				}
			}
			
			// the session id starts 3 bytes into the chunk data
			if (remaining >= 9)
			{
				// The nine bytes are the seven-byte chunk and its trailing CRLF; the ID sits three
				// bytes into the chunk, and skipBytes(2) then steps over the CRLF.
				reader.position(startOfPrevLine + 3);
				_sessionID = reader.readInt();
				ByteRoutines.putInt (_httpSessionIDbytes, 0, _sessionID);
				reader.skipBytes(2);
				fResponse = true;
			}

			if (fResponse)
			{
				reader.position(limit);
				return fResponse;
			}
			else
			{
				reader.position(offset);
				return fResponse;
			}
		}
		catch (IOException e)
		{
			System.out.println("TunnelChannelSession::readPOSThttpResponse()   IOException");
			disconnect(e.getMessage());
			return fResponse;
		}
	}

	/**
	 * Checks the server's reconnect acknowledgement. Fewer than six bytes returns false and leaves
	 * the reader untouched; otherwise it skips the size line ('1' CR LF), requires the op code
	 * 0x03 and consumes everything up to the limit. Any other code disconnects and returns false.
	 */
	private boolean readReconnectResponse(DataReader reader)
	{
		boolean fResponse = false;

		if ((_trace & MainLoop.TRACE_READ_FUNCTION) != 0)
		{
			System.err.println(traceFunction("about to readReconectResponse()"));
		}

		int offset = reader.position();
		int limit = reader.limit();
		int remaining = limit - offset;

		try
		{
			if(remaining < 6)
			{
				fResponse = false;
			}
			else
			{
				reader.skipBytes(3);
				int opCode = reader.readByte();
				if(opCode != 0x03)
				{
					throw new IOException("Unable to reconnect tunnel. Response to Reconnect POST is: " + opCode + "Expected value of 3");
				}
				reader.position(limit);
				fResponse = true;
			}
		}
		catch (IOException e)
		{
			disconnect(e.getMessage());
			return false;
		}

		return fResponse;
	}

	/**
	 * Server parse of the first bytes on an http-tunneling connection. If they do not start with
	 * POST, they are dispatched as ordinary transport data. Otherwise the HTTP header is scanned
	 * for its blank line and, once at least 13 bytes follow it, handle13bytesAfterPOST reads the
	 * tunnel header, the session becomes an http-only server, and all bytes up to the limit are
	 * consumed. A false result restores the reader so the next read retries.
	 */
	@SuppressWarnings("unused")
	private boolean readDispatchPossiblePOSThttpRequest(DataReader reader)
	{
		boolean fResponse = false;

		int offset = reader.position();
		int limit = reader.limit();
		int remaining = limit - offset;

		try
		{
			if ((_trace & MainLoop.TRACE_CONNECT) != 0)
			{
	 			debugDumpIncomingData(reader, remaining);
			}

			if (_bReceivedEndOfHeader)
			{
				if (remaining > _endOfHeaderPosition)
				{
					// jump to the first byte after the HTTP header
					reader.position(_endOfHeaderPosition);
				}
			}
			else
			{
				String id = "";
				try
				{
					byte [] b = reader.readByteArray (4);
					id = new String (b);

					if (id.startsWith(POST))
					{
						// Only an HTTP POST is searched for the end of its header.
						if (remaining > POST.length())
						{
							// Only the four bytes of POST have been read, so remaining drops by
							// that much before the header scan; with nothing after POST the reader
							// is restored and the caller waits for more data.
							remaining -= POST.length();
						}
						// nothing follows POST yet
						else
						{
							reader.position(offset);
							return false;
						}
					}
					else
					{
						reader.position(offset);
						readDispatch();
						return true;
					}
				}
				catch (IOException e)
				{
					disconnect(e.getMessage());
				}
			}

			int startOfPrevLine = 0;
			if (!_bReceivedEndOfHeader)
			{
				while (remaining > 0)
				{
					byte nextByte = reader.readByte();
					remaining--;

					if (nextByte == '\r' && remaining > 0)
					{
						nextByte = reader.readByte();
						remaining--;

						if (nextByte == '\n')
						{
							// Check of two consecutive sequences of CR + LF
							if (reader.position() == startOfPrevLine + 2)
							{
								// End of HTTP header
								_bReceivedEndOfHeader = true;
								_endOfHeaderPosition = reader.position();
								break;
							}
							else
							{
								startOfPrevLine = reader.position();
							}
						}
					}
				}
			}

			if (_bReceivedEndOfHeader == false)
			{
				reader.position(offset);
				return false;
			}

			// the 13 byte tunnel header follows the HTTP header
			if (remaining >= 13)
			{
				handle13bytesAfterPOST(reader);
				fResponse = true;
			}

			if (fResponse)
			{
				_httpOnlyServer = true;
				reader.position(limit);
				return fResponse;
			}
			else
			{
				reader.position(offset);
				return fResponse;
			}
		}
		catch (IOException e)
		{
			System.out.println("TunnelChannelSession::readPOSThttpResponse()   IOException");
			disconnect(e.getMessage());
			return fResponse;
		}
	}

	// skips up to and including the first empty line (CR LF CR LF)
	@SuppressWarnings("unused")
	private void skipHTTPheaders (DataReader reader)
	{
		// Each pass reads one byte, and only a CR, then an LF, then a short equal to 0x0d0a ends
		// the search; because && short-circuits, a mismatch consumes one, two or four bytes.
		boolean	searching = true;

		try
		{
			while (searching && reader.available() > 0)
			{
				if (reader.readByte() == 0x0d && reader.readByte() == 0x0a && reader.readShort() == 0x0d0a)
				{
					searching = false;
				}
			}
		}
		catch (IOException e)
		{
			disconnect(e.getMessage());
		}
	}


	/**
	 * Reads the 13-byte header that follows a client POST: two skipped bytes, an op code, then a
	 * four-byte field, two pid bytes and four address bytes. Plain tunneling op codes get the OK
	 * reply carrying this session's ID. Streaming and control codes mark the session's role and
	 * tie a control session to its streaming one. Reconnect codes send the acknowledgement and
	 * hand the old session's connection over to this one. An unknown op code consumes three bytes
	 * and sends nothing.
	 */
	private void handle13bytesAfterPOST(DataReader reader)
	{
		try
		{
			reader.skipBytes(2);
			short protocol = (short) reader.readByte();
			int protocolId = protocol & 0xff;
			switch (protocolId)
			{
			case RIPC_WININET_STREAMING:
				{
					setWinINETStreaming();

					reader.skipBytes(4);
					reader.skipBytes(2);	// pid
					reader.skipBytes(4);	// ip address

					//send back server OK response
					ByteBuffer buffer = ByteBuffer.allocateDirect(512);
					setupServerOKResponse(buffer);
					_channel.write(buffer);
					return;					
				}
			
			case RIPC_WININET_CONTROL:
				{
					setWinINETControl();

					// the control channel shares the client of its streaming session
					int streamingSessionID = reader.readInt();
					TunnelChannelSession tcsession = _serverSession.getTCSession(streamingSessionID);
					_connectClient = tcsession.getConnectClient();
					PubConnection pubConnection = _serverSession.getPubConnection(_sessionID);
					pubConnection.setConnected(Integer.MAX_VALUE);

					reader.skipBytes(2);	// pid
					reader.skipBytes(4);	// ip address

					// When data already follows the header, the session switches to http-only
					// dispatch and hands that data to the client after sending the OK reply;
					// otherwise only the reply is sent.
					if( reader.available() > 0)
					{
					//send back server OK response
					_httpOnlyServer = true;
					ByteBuffer buffer = ByteBuffer.allocateDirect(512);
					setupServerOKResponse(buffer);
					_channel.write(buffer);

					readDispatch();
					break;
					}
					else
					{
						//send back server OK response
                                                ByteBuffer buffer = ByteBuffer.allocateDirect(512);
                                                setupServerOKResponse(buffer);
                                                _channel.write(buffer);
                                                return;
					}
				}

			case RIPC_WININET_STREAMING_RECONNECT:
                                {
					setWinINETStreaming();

                                        reader.skipBytes(4);

					PubConnection pubConnection = _serverSession.getPubConnection(_sessionID);
					pubConnection.setConnected(Integer.MAX_VALUE);

                                        reader.skipBytes(2);	// pid
                                        reader.skipBytes(4);	// ip address

                                        //send back server OK response
                                        ByteBuffer buffer = ByteBuffer.allocateDirect(512);
                                        setupServerOKReconnectResponse(buffer);
                                        _channel.write(buffer);
                                        return;
                                }

			case RIPC_WININET_CONTROL_RECONNECT:
                                {
					setWinINETControl();

					// need to get old channel so we can do the full Reconnect sequence
                                        int streamingSessionID = reader.readInt();
					PubConnection pubConnection = _serverSession.getPubConnection(_sessionID);
					pubConnection.setConnected(Integer.MAX_VALUE);

					// The streaming session is looked up as the one whose ID is one below this
					// control session; the acknowledgement must go out on its channel, which is
					// why _channel is swapped to it for the write and swapped back afterwards.
					TunnelChannelSession winINETStreamingtcsession = _serverSession.getTCSession(_sessionID-1);
					winINETStreamingtcsession.setCorrespondingWinINETtcsession( this);

					// next line gets the streaming channel
					_newWinINETstreamChannel = winINETStreamingtcsession.getSocketChannel();
					
					// swap _channels
					SocketChannel swap = _channel;
					_channel = _newWinINETstreamChannel;

					//send back reconnect server OK response
                                        ByteBuffer buffer = ByteBuffer.allocateDirect(512);
                                        setupServerReconnectionACKresponse(buffer);
                                        _channel.write(buffer);

					// swap _channels
					_channel = swap;

					// set variable of corresponding streaming tcsession
					TunnelChannelSession tcsession = _serverSession.getTCSession(streamingSessionID + 1);

					// The session one above the old streaming ID is put into reconnect state with
					// both new channels, so its next read runs httpReconnectServer and installs
					// them.
					tcsession._httpReconnectState = true;
					tcsession._newWinINETstreamChannel = _newWinINETstreamChannel;
					tcsession._newWinINETcontrolChannel = _channel;
                                        return;
                                }

			case OLD_RIPC_JAVA_WITH_HTTP_TUNNELING:
			case RIPC_JAVA_WITH_HTTP_TUNNELING:
				{
				//send back server OK response
				ByteBuffer buffer = ByteBuffer.allocateDirect(512);
				setupServerOKResponse(buffer);
				_channel.write(buffer);
				return;
				}

			case OLD_RIPC_JAVA_WITH_HTTP_TUNNELING_RECONNECT:
			case RIPC_JAVA_WITH_HTTP_TUNNELING_RECONNECT:
				{
					// tunneling reconnect

					// need to get old channel so we can do the full Reconnect sequence
					int oldChannelSessionID = reader.readInt();

					//send back reconnect server OK response
					ByteBuffer buffer = ByteBuffer.allocateDirect(512);
					setupServerReconnectionACKresponse(buffer);
					_channel.write(buffer);

					// The new session skips both opening read phases; its PubConnection takes the
					// old one's protocol before setNewSession links the two, and the entry under
					// this session's own ID is then removed.
					firstRead = false;
					secondRead = false;

					PubConnection pubConnection = _serverSession.getPubConnection(_sessionID);
					pubConnection.setIsConnected();
					
					PubConnection originalPubConnection = _serverSession.getPubConnection(oldChannelSessionID);
					pubConnection.setProtocol(originalPubConnection.getProtocol());
					_serverSession.setNewSession (originalPubConnection, pubConnection);
					_serverSession.removePubConnection(_sessionID);
					return;
				}
			}
		}
		catch (IOException e)
		{
			disconnect (e.getMessage());
		}
	}
		
	private void setCorrespondingWinINETtcsession (TunnelChannelSession tcsession)
	{
		_correspondingWinINETtcsession = tcsession;
	}

	public TunnelChannelSession getCorrespondingWinINETtcsession()
	{
		return _correspondingWinINETtcsession;
	}
		
	/**
	 * Hands the buffered bytes to the ConnectClient: readDispatchHTTP for http and https clients
	 * and for servers that accepted a POST, plain readDispatch for None clients and other servers,
	 * using _reader0 alone unless _reader1 holds data. Dispatch and runtime errors disconnect with
	 * the exception class in the reason.
	 */
	private void readDispatch()
	{
		if (( _trace & MainLoop.TRACE_READ_FUNCTION) != 0)
		{
			System.err.println(traceFunction("about to readDispatch()"));
		}

		try
		{
			if (_serverSession == null)
			{
				if (_NormalClient)
				{
					if(_reader1.available() == 0)
						_connectClient.readDispatch(this, _reader0); 
					else
						_connectClient.readDispatch(this, _readers); 
				}
				else if (_httpProxy)
				{
					if (_httpOnlyClient)
					{
						if (_reader1.available() == 0)
							_connectClient.readDispatchHTTP(this, _reader0); 
						else
							_connectClient.readDispatchHTTP(this, _readers); 
					}
					else if (_httpsHandshakingClient)
					{
						if (_reader1.available() == 0)
							_connectClient.readDispatchHTTP(this, _reader0); 
						else
							_connectClient.readDispatchHTTP(this, _readers); 
					}
				}
				else
				{
					if (_httpOnlyClient)
					{
						if (_reader1.available() == 0)
							_connectClient.readDispatchHTTP(this, _reader0); 
						else
							_connectClient.readDispatchHTTP(this, _readers); 
					}
					else if (_httpsHandshakingClient)
					{
						if (_reader1.available() == 0)
							_connectClient.readDispatchHTTP(this, _reader0); 
						else
							_connectClient.readDispatchHTTP(this, _readers); 
					}
				}
			}
			else
			{
				if (_httpOnlyServer)
				{
					if(_reader1.available() == 0)
						_connectClient.readDispatchHTTP(this, _reader0); 
					else
						_connectClient.readDispatchHTTP(this, _readers); 
				}
				else
				{
					if(_reader1.available() == 0)
						_connectClient.readDispatch(this, _reader0); 
					else
						_connectClient.readDispatch(this, _readers); 
				}
			}
		}
		catch (DispatchException e)
		{
			disconnect (e.getClass().getName() + ": " + e.getMessage());
			return;
		}
		catch (RuntimeException e)
		{
			disconnect (e.getClass().getName() + ": " + e.getMessage());
			return;
		}

		if (( _trace & MainLoop.TRACE_READ_FUNCTION) != 0)
		{
			System.err.println(traceFunction("after readDispatch()"));
		}
	}

	/**
	 * Keeps undispatched bytes for the next read. shiftCopy moves the unread bytes into the spare
	 * buffer pair, the arrays are swapped, and _starts records where unread data now begins in
	 * each buffer. A buffer with leftovers gets position = limit and limit = capacity so the next
	 * channel read appends after them, while an empty buffer is cleared. Example: if buffer 0 then
	 * holds 20 unread bytes from index 0, _starts[0] is 0, the next read appends from index 20,
	 * and postRead() rewinds to 0.
	 */
	private void postReadDispatch()
	{
		if ((_trace & MainLoop.TRACE_READ_BUFFER) != 0)
		{
			traceBuffers("postReadDispatch", _readBuffers);
		}

		int shift = 0;       // No need to move any data anywhere
		if(_readBuffers[0].remaining() > 0)
		{
			// Partial data exists in first buffer, so slide that to position 0
			// and sacrifice the other buffer.
			shift = 0;
		}
		else if (_readBuffers[1].remaining() > 0)
		{
			// Partial data exists in second buffer, so slide that to position 0
			// and sacrifice the other buffer.
			shift = 1;
		}

		// Slide data down to position 0 and overwrite everything else
		ByteRoutines.shiftCopy(_readBuffers, _tmpReadBuffers, shift);

		// Swap buffers
		ByteBuffer[] readBuffers = _readBuffers;
		_readBuffers = _tmpReadBuffers;
		_tmpReadBuffers = readBuffers;

		if ((_trace & MainLoop.TRACE_READ_BUFFER) != 0)
		{
			traceBuffers("After shifting", _readBuffers);
		}

		if (_readBuffers[0].remaining() > 0)
		{
			_starts[0] = _readBuffers[0].position();
		}
		else
		{
			_starts[0] = 0;
		}
		if (_readBuffers[1].remaining() > 0)
		{
			_starts[1] = _readBuffers[1].position();
		}
		else
		{
			_starts[1] = 0;
		}

		if ((_trace & MainLoop.TRACE_READ_BUFFER) != 0)
		{
			System.err.print("Saved starts: ");
			System.err.print(_starts[0] + " ");
			System.err.print(_starts[1] + " ");
			System.err.println();
		}

		ByteBuffer buf;

		// clear or compact the first buffer
		buf = _readBuffers[0];
		if (buf.remaining() == 0)
		{
			buf.clear();
		}
		else
		{
			buf.position(buf.limit());
			buf.limit(buf.capacity());
		}

		// clear or compact the second buffer
		buf = _readBuffers[1];
		if (buf.remaining() == 0)
		{
			buf.clear();
		}
		else
		{
			buf.position(buf.limit());
			buf.limit(buf.capacity());
		}

		if ((_trace & MainLoop.TRACE_READ_BUFFER) != 0)
		{
			traceBuffers("After postReadDispatch reset", _readBuffers);
		}
	}

	/**
	 * Switches both read buffers from filling to reading: each limit becomes the fill position and
	 * each position goes back to its _starts entry, so leftover and new bytes are read together,
	 * and total sums both spans for the double reader. Example: buffer 0 filled to 100 from start
	 * 0, with buffer 1 untouched, gives limits 100 and 0 and a total of 100, so _reader1 is empty
	 * and callers use _reader0 alone.
	 */
	private void postRead()
	{
		if ((_trace & MainLoop.TRACE_READ_BUFFER) != 0)
		{
			traceBuffers("postRead", _readBuffers);
		}

		// get buffer 0 ready for reader
		int total = 0;
		ByteBuffer buf = _readBuffers[0];
		buf.limit(buf.position());
		buf.position(_starts[0]);
		total += buf.limit() - buf.position();
		buf.mark();

		// get buffer 1 ready for reader
		buf = _readBuffers[1];
		buf.limit(buf.position());
		buf.position(_starts[1]);
		total += buf.limit() - buf.position();
		buf.mark();

		if ((_trace & MainLoop.TRACE_READ_BUFFER) != 0)
		{
			traceBuffers("postRead reset", _readBuffers);
		}

		_reader0.setData(_readBuffers[0]);
		_reader1.setData(_readBuffers[1]);
		_readers.setData(_reader0, _reader1, total);
	}

	/**
	* Return a DataBufferWriter that has at least <code>minSize</code> of availabilty
	* after its current write position.  Clients wanting to write to the transport should
	* call getWriter() to obtain a DataBufferWriter for use.  The client should NOT
	* call flip() on this returned object.
	* @param minSize The minimum needed availability
	* @return a DataWriter suitable for writing to the transport.  The client
	* does NOT call flip on DataWriter..
	* @see DataWriter
	* @see #write(DataWriter)
	**/
	@Override
	public DataWriter getWriter (int minSize) throws IOException
	{
		if (( _trace & MainLoop.TRACE_WRITE_FUNCTION) != 0)
		{
			System.err.println(traceFunction(""));
		}

		DataBufferWriter writer = null;
		ByteBuffer buf;

		// See if we left a little bit of writer space unused at the end
		// of the last buffer that we wrote, provided its large enough.
		if (_writeBufferCount > 0)
		{
			buf = _writeBuffers[_writeBufferCount - 1];
			if (( _trace & MainLoop.TRACE_WRITE_BUFFER_QUEUE) != 0)
			{
				System.err.println("trying from part buf " + (_writeBufferCount - 1));
			}
			// Free space is counted from the limit, since bytes between position and limit are
			// still queued for sending. Example: capacity 6144, limit 6000 and minSize 100 leave
			// 144 bytes, so the buffer is taken back off the queue and extended.
			int avail = buf.capacity() - buf.limit();
			if (avail >= minSize)
			{
				if (( _trace & MainLoop.TRACE_WRITE_BUFFER_QUEUE) != 0)
				{
					traceIndexes("part buf was", buf);
				}

				// reclaim the partially used buffer, we will give it back later
				--_writeBufferCount;

				// set the writer indexes
				int oldPos = buf.position();
				int oldLim = buf.limit();
				buf.position(buf.limit());
				buf.limit(buf.capacity());

				if (( _trace & MainLoop.TRACE_WRITE_BUFFER_QUEUE) != 0)
				{
					traceIndexes("part buf now", buf);
				}

				// The writer's begin is the old position, so the unsent bytes stay inside the
				// region that write() will flip and requeue, and new data starts at the old limit.
				_writer.setData(buf);
				_writer.begin(oldPos);
				_writer.offset(oldLim);
				_writer.position(oldLim);
				writer = _writer;

				if (( _trace & MainLoop.TRACE_WRITE_BUFFER_QUEUE) != 0)
				{
					traceIndexes("writer for part buf is", writer);
				}

				return writer;
			}
			else if (( _trace & MainLoop.TRACE_WRITE_BUFFER_QUEUE) != 0)
			{
				traceIndexes("part buf can write " + avail + " but needs " + minSize, buf);
			}
		}

		// The last outbound buffer did not have enough room so we back up
		// another step and take one from the pool large enough.
		// This could result in unused space
		// in the buffer getting wasted as we cannot count on a continuation call
		// to getWriter() to fill it.
		buf = null;
		// A request larger than _outBufSize gets a one-off buffer that poolBuffer() will not keep.
		// Otherwise a pooled buffer is reused, and a new one is allocated only while fewer than
		// _numOutBuf buffers are queued; beyond that, an IOException reports write buffer
		// overflow.
		if (minSize > _outBufSize)
		{
			if (( _trace & MainLoop.TRACE_BUFFER_ALLOCATION) != 0)
			{
				System.err.println("Need large write buffer, allocating " + minSize);
			}
			buf = ByteBuffer.allocateDirect(minSize);
		}
		else if (_buffersAvailable > 0)
		{
			buf = _bufferPool[--_buffersAvailable];
			_bufferPool[_buffersAvailable] = null;
		}
		else
		{
			if (_writeBufferCount >= _numOutBuf)
			{
				throw new IOException(TransportMessageKey.WRITE_BUFFER_OVERFLOW.format(_numOutBuf));
			}
			if (( _trace & MainLoop.TRACE_BUFFER_ALLOCATION) != 0)
			{
				System.err.println("Empty write pool, allocating " + _outBufSize);
			}
			buf = ByteBuffer.allocateDirect(_outBufSize);
		}
		_writer.setData(buf);
		writer = _writer;
		return writer;
	}

	/**
	 * Sends the writer's buffer. With output already pending it is queued behind it to keep order;
	 * otherwise it is written at once, through _crypto for https clients and for client sessions
	 * that are neither http-only nor None, and straight to the socket otherwise. A partial write
	 * queues the buffer and registers OP_WRITE so writeSelected() finishes it, and a full write
	 * returns the buffer to the pool. A null channel, as after cleanup(), makes this a no-op.
	 */
	@Override
	public void write(DataWriter writer) throws IOException
	{
		if(_channel == null)
		{
			return;
		}

		if (( _trace & MainLoop.TRACE_WRITE_FUNCTION) != 0)
		{
			System.err.println(traceFunction(""));
		}
		if ((( _trace & MainLoop.TRACE_WRITE_BUFFER) != 0) || ((( _trace & MainLoop.TRACE_WRITE_BUFFER_QUEUE) != 0) && _needsFlush))
		{
			traceIndexes("writer ", writer);
		}

		// The flip uses the session's own _writer, not the argument, so callers must pass the
		// writer returned by getWriter().
		_writer.flip();
		ByteBuffer buf = _writer.getBuffer();

		if ((( _trace & MainLoop.TRACE_WRITE_BUFFER) != 0) || ((( _trace & MainLoop.TRACE_WRITE_BUFFER_QUEUE) != 0) && _needsFlush))
		{
			traceIndexes("write flipped buf ", buf);
		}

		if (_needsFlush)
		{
			queueBuffer(buf);
		}
		else
		{
			int avail = buf.remaining();
			int written;

			if (_httpsHandshakingClient || (_serverSession == null && !_httpOnlyClient && !_NormalClient))
			{
				// https and encrypted tunneling write through the TLS engine
				written = _crypto.write(buf);
			}
			else
			{
				written = _channel.write(buf);
			}

			_connectClient.setBytesWritten(written);		
			_totalWriteTunnelCount += written;
			if (_totalWriteTunnelCount >= MAX_BYTES_WRITTEN_PER_CONNECTION) 
			{
				disconnect(MAX_BYTES_DISCONNECT_MSG);
				throw new IOException(MAX_BYTES_DISCONNECT_MSG);
			}
			
			if (written < avail)
			{
				queueBuffer(buf);
				if (( _trace & MainLoop.TRACE_WRITE_BUFFER_QUEUE) != 0)
				{
					System.err.println("wrote " + written + " of " + avail);
				}
				if (!_needsFlush)
				{
					_mainloop.addOption(this, _channel, SelectionKey.OP_WRITE);	
					_needsFlush = true;
				}
			}
			else
			{
				if (( _trace & MainLoop.TRACE_BYTES) != 0)
				{
					System.err.println("Bytes written " + written);
				}
				if (_needsFlush)
				{
					_needsFlush = false;
					_mainloop.removeOption(this, _channel, SelectionKey.OP_WRITE);	
				}
				poolBuffer(buf);
			}
		}
	}

	/**
	 * Appends to the pending queue and grows the array by two slots when it is full.
	 */
	private void queueBuffer(ByteBuffer buf)
	{
		if (( _trace & MainLoop.TRACE_WRITE_BUFFER_QUEUE) != 0)
		{
			traceIndexes("queued buf", buf);
			System.err.println("   writeBufferCount " + _writeBufferCount);
		}
		if (_writeBufferCount == _writeBuffers.length)
		{
			resizeWriteBuffers();
		}
		_writeBuffers[_writeBufferCount++] = buf;
	}

	/**
	 * Releases the session's resources: cancels an active reconnection timer, cleans up TLS,
	 * closes the socket and removes the session from its server session, then clears references,
	 * so later calls find nulls (write() checks _channel for this).
	 */
	protected void cleanup()
	{

		if ( _tunnelReconnectionTimer != null &&
			((_tunnelReconnectionTimer._cmd).isActive() ))
			(_tunnelReconnectionTimer._cmd).cancel();
	
		if (_crypto != null)
		{
			try
			{
				_crypto.cleanup();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		SocketChannel sockChan = _channel;
		_channel = null;
		try
		{
			if (sockChan != null)
			{
				sockChan.close();
			}
		}
		catch (java.io.IOException ex)
		{
			// ignored
		}
		if (_serverSession != null)
		{
			_serverSession.removeTCSession(getSessionID());
		}

		_connectClient = null;
		_serverSession = null;
		_mainloop = null;
		_address = null;
		_crypto = null;
		_initializeTLSerror = null;
	}

	@Override
	public void disconnect(String reason)
	{
		if ((_trace & MainLoop.TRACE_READ_FUNCTION) != 0)
		{
			System.err.println(traceFunction(reason));
		}

		// The client and the peer address are captured first because cleanup() sets both fields to
		// null; the client is then told about the disconnect with the reason text.
		ConnectClient client = _connectClient;
		String host = null;

		if (_address != null)
		{
			host = _address != null ? _address.toString() : "";
		}
		cleanup();

		if (client != null)
		{
			if (( _trace & MainLoop.TRACE_CONNECT) != 0)
			{
				System.out.println("TunnelChannelSession::disconnect calling client.disconnectDispatch(this, remoteHost, text)");
			}
			client.disconnectDispatch(this, host, reason);
		}
	}

	/**
	 * Grows the queue array by two slots and keeps the existing entries in place.
	 */
	private void resizeWriteBuffers()
	{
		ByteBuffer[] tmp = _writeBuffers;
		_writeBuffers = new ByteBuffer[tmp.length + 2];
		System.arraycopy(tmp, 0, _writeBuffers, 0, tmp.length);
		if (( _trace & MainLoop.TRACE_BUFFER_ALLOCATION) != 0)
		{
			System.err.println("Write buffer pool resized to " + _writeBuffers.length);
		}
	}

	/**
	 * Builds a trace text from the thread name, the caller found by StackTrace.writeCaller, and
	 * the optional message.
	 */
	protected String traceFunction(String name)
	{
		StringWriter writer = new StringWriter();
		writer.write("\nThread: ");
		writer.write(Thread.currentThread().getName());
		writer.write('\n');
		StackTrace.writeCaller(getClass().getName(), "traceFunction", writer);
		if (name != null && name.length() > 0)
		{
			writer.write('\n');
			writer.write(name);
		}
		return writer.getBuffer().toString();
	}

	protected void traceIndexes(String label, DataWriter writer)
	{
		System.err.println(label
				+ " beg: " + writer.begin()
				+ " off: " + writer.offset()
				+ " pos: " + writer.position()
				+ " lim: " + writer.limit()
				+ " cap: " + writer.capacity());
	}

	protected void traceIndexes(String label, ByteBuffer buf)
	{
		System.err.println(label
				+ " pos: " + buf.position()
				+ " lim: " + buf.limit()
				+ " cap: " + buf.capacity());
	}

	// only for debugging buffers
	private void traceBuffers(String label, ByteBuffer[] buffers)
	{
		System.err.print(label);
		System.err.print(" (pos, lim, rem): ");
		System.err.print(System.identityHashCode(buffers[0]));
		System.err.print("(" + buffers[0].position() + ", " + buffers[0].limit() + ", " + buffers[0].remaining() + ") ");
		System.err.print(System.identityHashCode(buffers[1]));
		System.err.print("(" + buffers[1].position() + ", " + buffers[1].limit() + ", " + buffers[1].remaining() + ") ");
		System.err.println();
	}

	/**
	 * @return the socket channel of this session
	 */
	public SocketChannel getSocketChannel()
	{
		return _channel;
	}

	public void setSocketChannel (SocketChannel socketChannel)
	{
		_channel = socketChannel;
	}

	/**
	 * numInBuf is ignored: there are always two input buffers, because postRead() and
	 * postReadDispatch() handle exactly indexes 0 and 1. The write queue starts with two slots and
	 * grows as needed, and the pool starts empty but has room for _numOutBuf buffers.
	 */
	public void initBuffers(int numInBuf, int inBufSize, int outbuf, int outbufsize)
	{
		_numInBuf = 2;
		_outBufSize = outbufsize;
		_numOutBuf = outbuf;
		_inBufSize = inBufSize;

		_readBuffers = new ByteBuffer[_numInBuf];
		_tmpReadBuffers = new ByteBuffer[_numInBuf];
		_starts = new int[_numInBuf];
		_starts[0] = 0;
		_readBuffers[0] = ByteBuffer.allocateDirect(_inBufSize);
		_starts[1] = 0;
		_readBuffers[1] = ByteBuffer.allocateDirect(_inBufSize);

		if ( (MainLoop.TRACE_BUFFER_ALLOCATION & _trace) != 0 )
		{
			System.err.println("Allocating 2 write buffers of size " + _outBufSize);
		}
		_writeBuffers = new ByteBuffer[2];

		_bufferPool = new ByteBuffer[_numOutBuf];
	}

	/**
	 * Rebuilds both readers and the writer for the new protocol version only when it differs from
	 * _reader0's; the updated flag is set in either case.
	 */
	@Override
	public void updateReaderWriters(byte major, byte minor){
		if (major != _reader0.getMajorVersion() || minor != _reader0.getMinorVersion()) 
		{
			_reader0.setReader(_reader0.getBuffer(), major, minor);
			_reader1.setReader(_reader1.getBuffer(), major, minor);
			_writer.setWriter(_writer.getBuffer(), major, minor);
		}
		updateReaderWriter = true;
	}

	@Override
	public boolean isUpdatedReaderWriter(){
		return updateReaderWriter;
	}

	/**
	 * Only server sessions record the streaming or control role; on client sessions these setters
	 * do nothing and both queries return false.
	 */
	public void setWinINETControl()
	{
		if (_serverSession != null) // Server ChannelSession
		{
			_isWinINETstreamingChannel = false;
			_isWinINETcontrolChannel = true;
		}
	}
	
	public void setWinINETStreaming()
	{
		if (_serverSession != null) // Server ChannelSession
		{
			_isWinINETstreamingChannel = true;
			_isWinINETcontrolChannel = false;
		}
	}
		
	public boolean isWinINETStreaming()
	{
		if (_serverSession != null) // Server ChannelSession
		{
			if (_isWinINETstreamingChannel)
				return true;
			else
				return false;
		}

		return false;
	}
		
	public boolean isWinINETControl()
	{
		if (_serverSession != null) // Server ChannelSession
		{
			if (_isWinINETcontrolChannel)
				return true;
			else
				return false;
		}

		return false;
	}

	/**
	 * Repeating timer for client reconnection, armed by its constructor to fire after
	 * _tunnelingReconnectionTime seconds. Each firing keeps the current socket and CryptoHelper as
	 * the old connection, rebuilds TLS, opens a new connection through connect(), enters reconnect
	 * state and re-arms itself. Server sessions do nothing when it fires.
	 */
	class TunnelReconnectionTimer implements TimerClient
	{
		Session _tunnelChannelSession;
		TimerCmd _cmd;

		TunnelReconnectionTimer (Session session)
		{
			_tunnelChannelSession = session;
			_cmd = _mainloop.createTimerCmd(this);
			_cmd.setOffset(_tunnelingReconnectionTime*1000);
			_cmd.activate();
		}


		@Override
		public void timerDispatch(TimerCmd cmd)
		{
			Date now = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss");
			String dtStr = sdf.format(now);
			System.out.println("\n" +dtStr+"    HTTP reconnect\n");

			if (_serverSession == null) // client socket
			{
				_oldChannel = _channel;
				if (_httpOnlyClient == false)
				{
					_oldCrypto = _crypto;
					_oldCrypto.setChannel(_oldChannel);
				}
				// A null channel means cleanup() has run, so there is nothing to reconnect and the
				// timer cancels itself.
				if (_channel != null) {
					if (_httpOnlyClient == false)
					{
						try
						{
							initializeTLS(_saveOptions);
						} 
						catch (IOException e)
						{
							// ignored
						}
					}
					TunnelChannelSession client_session = (TunnelChannelSession) _tunnelChannelSession;
					client_session.connect(_connectClient);
					_httpReconnectState = true;
					_rcvCloseOldChannel = false;
					_rcvACKnewChannel = false;
					_rcvHTTPproxyReconnectOK = false;
					_totalWriteTunnelCount = 0;

					_cmd.activate ();
				} 
				else
					_cmd.cancel();
			}
		}
	}
}
