package com.selnono.ipc;

import com.selnono.io.DataReader;
import com.selnono.io.DataWriter;
import com.selnono.io.OutOfBoundsException;
import com.selnono.mainloop.MainLoop;
import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;
import com.selnono.rfa.internal.rssl.ipc.RipcProtocolManager;
import com.selnono.rfa.internal.rwf.ReadArgs;
import com.selnono.rfa.session.event.ConnectionStatus;
import com.selnono.util.ServerInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * A Server with the RIPC protocol manager and a SubConnection exchange messages over 127.0.0.1
 * on one ChannelMainLoop.
 */
public class TransportLoopbackTest
{
	/**
	 * This is the default maximum user message size for both ends. A test can raise the server's
	 * value through _serverMaxUserMsgSize.
	 */
	static final int MAX_USER_MSG_SIZE = 6144;

	MainLoop _mainLoop;
	Thread _loopThread;
	Server _server;
	SubConnection _client;
	/**
	 * The client's events and the events of the server's accepted connection are kept apart, so
	 * exchange can poll the receiving side.
	 */
	final Client _clientEvents = new Client();
	final Client _serverEvents = new Client();
	/**
	 * It is written on the loop thread when the server accepts a session and read on the test
	 * thread, so it is volatile.
	 */
	volatile PubConnection _pubConnection;
	/**
	 * connect copies this value into the server's options only; the client keeps
	 * MAX_USER_MSG_SIZE.
	 */
	int _serverMaxUserMsgSize = MAX_USER_MSG_SIZE;

	@Before
	public void startLoop()
	{
		_mainLoop = MainLoop.create("Channel");
		_loopThread = new Thread(_mainLoop, "loopback-mainloop");
		// As a daemon, a loop thread that is still running cannot keep the JVM alive.
		_loopThread.setDaemon(true);
		_loopThread.start();
	}

	@After
	public void stopLoop() throws Exception
	{
		// Disconnect and cleanup run on the loop thread like all other transport calls. The client
		// is disconnected only if it is still connected.
		onLoop(() -> {
			if (_client != null && _client.isConnected())
				_client.disconnect("test end");
			if (_server != null)
				_server.cleanup();
			return null;
		});
		_mainLoop.stop();
		// join waits at most 2 s, so a loop that does not stop cannot hang the teardown.
		_loopThread.join(2000);
	}

	@Test
	public void plainZlibAndLz4CarrySmallAndFragmentedMessages() throws Exception
	{
		// Each compression type gets a new loop, server and client: the calls at the end of each
		// pass tear down the old ones first.
		for (int compression : new int[] { Protocol.COMP_NONE, Protocol.COMP_ZLIB, Protocol.COMP_LZ4 })
		{
			connect(new RipcProtocolManager(), compression);
			// When the server uses the full RIPC manager, the connection version is 23, the
			// version that the fallback test refuses.
			Assert.assertEquals(23, _client.getProtocol().connectionVersion());
			// The server offers all compression bits, so the type chosen by the client is the one
			// both ends report.
			Assert.assertEquals(compression, _client._compressionType);
			Assert.assertEquals(compression, _pubConnection._compressionType);

			exchange(_client, _serverEvents, payload(100));
			// 20000 bytes exceed the 6144-byte maximum user message size, which is what makes
			// these the fragmented cases.
			exchange(_client, _serverEvents, payload(20000));
			exchange(_pubConnection, _clientEvents, payload(20000));
			// Ten bytes is below the compressionThreshold of 30 set in options.
			exchange(_pubConnection, _clientEvents, payload(10));

			stopLoop();
			startLoop();
		}
	}

	@Test
	public void version14KeyExchangeGivesBothEndsTheSameKey() throws Exception
	{
		connect(new RipcProtocolManager(), Protocol.COMP_NONE);
		Assert.assertTrue(_client.isSupportExchangeKey());
		// the first message follows the client key, so the server holds the key once it arrives
		exchange(_client, _serverEvents, payload(50));

		byte[] token = "login token".getBytes();
		// Both ends encrypt the same token. Equal outputs show that they hold the same key, and
		// output that differs from the token shows it was changed. Each encryptBuffer call must
		// return null.
		byte[] clientOut = onLoop(() -> {
			byte[] out = new byte[_client.calculateEncryptedSize(token)];
			Assert.assertNull(_client.encryptBuffer(token, out.length, out));
			return out;
		});
		byte[] serverOut = onLoop(() -> {
			Protocol protocol = _pubConnection.getProtocol();
			byte[] out = new byte[protocol.calculateEncryptedSize(token)];
			Assert.assertNull(protocol.encryptBuffer(out.length, token, out));
			return out;
		});
		Assert.assertArrayEquals(clientOut, serverOut);
		Assert.assertFalse(Arrays.equals(token, clientOut));
	}

	@Test
	public void clientFallsBackWhenTheServerRefusesVersion14() throws Exception
	{
		RipcProtocolManager ripc = new RipcProtocolManager();
		// Delegates to RIPC but returns null whenever the client's protocol is version 23, so the
		// server refuses that version.
		ProtocolManager olderOnly = new ProtocolManager()
		{
			public Protocol nextProtocol(Protocol protocol)
			{
				return ripc.nextProtocol(protocol);
			}

			public Protocol determineClientProtocol(DataReader reader) throws OutOfBoundsException, TransportException
			{
				Protocol protocol = ripc.determineClientProtocol(reader);
				return (protocol != null && protocol.connectionVersion() == 23) ? null : protocol;
			}

			public String protocolString(int connectionVersion)
			{
				return ripc.protocolString(connectionVersion);
			}
		};
		connect(olderOnly, Protocol.COMP_ZLIB);

		// After the refusal, the client settles on version 22, which offers no key exchange, and a
		// compressed 20000-byte message still arrives whole.
		Assert.assertEquals(22, _client.getProtocol().connectionVersion());
		Assert.assertFalse(_client.isSupportExchangeKey());
		exchange(_client, _serverEvents, payload(20000));
	}

	@Test
	public void messagesLongerThan32767BytesArriveWhole() throws Exception
	{
		// Raising the server's limit to 60000 lets a 40000-byte message exceed 32767, the largest
		// signed 16-bit value, in both directions.
		_serverMaxUserMsgSize = 60000;
		connect(new RipcProtocolManager(), Protocol.COMP_NONE);

		exchange(_pubConnection, _clientEvents, payload(40000));
		exchange(_client, _serverEvents, payload(40000));
	}

	/**
	 * An https tunneling client trusts the server's certificate, made for localhost: it goes on
	 * to send its request when it connects to localhost, and fails the handshake when it connects
	 * to 127.0.0.1, which the certificate does not name.
	 */
	@Test
	public void httpsClientRefusesACertificateForAnotherHost() throws Exception
	{
		File keystore = keystoreForLocalhost();
		try
		{
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(keystore))
			{
				ks.load(in, "secret".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "secret".toCharArray());
			// The server context gets key managers only, and the client trusts the certificate
			// through the keystore named in its options.
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);

			for (String host : new String[] { "localhost", "127.0.0.1" })
			{
				try (ServerSocket listener = context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress()))
				{
					Options options = httpsOptions(listener.getLocalPort(), keystore);
					onLoop(() -> {
						_client = new SubConnection(options, _mainLoop, new RipcProtocolManager(), new ServerInfo(host, listener.getLocalPort()));
						_client.setClient(_clientEvents);
						return null;
					});
					String received;
					try (Socket socket = listener.accept())
					{
						// The 10 s socket timeout bounds the read. Reading on this TLS socket runs
						// the handshake, and a handshake failure surfaces as the IOException
						// recorded as "refused".
						socket.setSoTimeout(10000);
						try
						{
							received = new String(socket.getInputStream().readNBytes(4), "US-ASCII");
						}
						catch (IOException e)
						{
							received = "refused";
						}
						// The client is disconnected on the loop thread while the accepted socket
						// is still open.
						onLoop(() -> {
							_client.disconnect("test end");
							return null;
						});
					}
					// The host serves as the failure message, so a failure shows which case went
					// wrong.
					Assert.assertEquals(host, host.equals("localhost") ? "POST" : "refused", received);
				}
			}
		}
		finally
		{
			keystore.delete();
		}
	}

	/**
	 * An https tunneling client that is disconnected while its socket connect is still pending
	 * closes without an error.
	 */
	@Test
	public void httpsClientDisconnectsBeforeItsConnectCompletes() throws Exception
	{
		File keystore = keystoreForLocalhost();
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			Options options = httpsOptions(listener.getLocalPort(), keystore);
			// FutureTask.get rethrows any exception from disconnect as an ExecutionException,
			// which is how an error during disconnect would fail this test.
			FutureTask<Void> disconnect = new FutureTask<Void>(() -> _client.disconnect("test end"), null);
			onLoop(() -> {
				_client = new SubConnection(options, _mainLoop, new RipcProtocolManager(), new ServerInfo("localhost", listener.getLocalPort()));
				_client.setClient(_clientEvents);
				// runs right after the connect timer that the constructor starts
				TimerCmd cmd = _mainLoop.createTimerCmd(timerCmd -> disconnect.run());
				cmd.setOffset(0L);
				cmd.activate();
				return null;
			});
			// The test fails if the disconnect has not finished within 10 s.
			disconnect.get(10, TimeUnit.SECONDS);
		}
		finally
		{
			keystore.delete();
		}
	}

	/**
	 * A PKCS12 keystore, password "secret", with a key and a certificate for localhost made by
	 * keytool.
	 */
	static File keystoreForLocalhost() throws Exception
	{
		// nanoTime makes the file name unique in the temp directory, and callers delete the file
		// in finally.
		File keystore = new File(System.getProperty("java.io.tmpdir"), "loopback-" + System.nanoTime() + ".p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "server",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2")
				.redirectErrorStream(true).start();
		// Draining the merged output keeps keytool from blocking on a full pipe, and an exit code
		// of 0 is required.
		keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
		Assert.assertEquals(0, keytool.waitFor());
		return keystore;
	}

	Options httpsOptions(int port, File keystore)
	{
		Options options = options(port);
		options.tunnelingType = "https";
		options.tunnelingKeystoreType = "PKCS12";
		options.tunnelingKeystoreFile = keystore.getPath();
		options.tunnelingKeystorePasswd = "secret";
		options.tunnelingSecurityProtocol = "TLS";
		options.tunnelingSecurityProvider = "SunJSSE";
		options.tunnelingKeyManagerAlgorithm = "";
		options.tunnelingTrustManagerAlgorithm = "";
		options.tunnelingObjectName = "";
		return options;
	}

	void connect(ProtocolManager serverProtocols, int compression) throws Exception
	{
		int port;
		// The probe socket is closed before the server binds, so the port is free but nothing
		// listens on it yet.
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}

		Options serverOptions = options(port);
		// The server accepts every compression type, which leaves the choice to the client's
		// options.
		serverOptions.compressionType = Protocol.COMP_ALL_BITS;
		serverOptions.maxUserMsgSize = _serverMaxUserMsgSize;
		Options clientOptions = options(port);
		clientOptions.compressionType = compression;

		// Clearing the queues and _pubConnection keeps a previous pass from leaving events,
		// messages or a connection behind.
		_clientEvents.reset();
		_serverEvents.reset();
		_pubConnection = null;
		onLoop(() -> {
			_server = new Server(serverOptions, _mainLoop, serverProtocols);
			_server.setClient(new ServerClient()
			{
				public void processNewSession(PubConnection pubConn) throws TransportException
				{
					pubConn.setClient(_serverEvents);
					try
					{
						// accept's IOException is wrapped as a TransportException, and
						// _pubConnection is set only after accept succeeds.
						pubConn.accept();
					}
					catch (java.io.IOException e)
					{
						throw new TransportException(e);
					}
					_pubConnection = pubConn;
				}

				public void processNewSessionHTTP(PubConnection pubConn)
				{
				}

				public void setNewSession(PubConnection oldConn, PubConnection newConn)
				{
				}
			});
			_server.connect();
			// The client is created in the same job after server.connect, so the server is already
			// connecting when the client starts.
			_client = new SubConnection(clientOptions, _mainLoop, new RipcProtocolManager(), new ServerInfo("127.0.0.1", port));
			_client.setClient(_clientEvents);
			return null;
		});

		// The only wait is for the client's "connected" event, polled for up to 10 s.
		Assert.assertEquals("connected", _clientEvents._events.poll(10, TimeUnit.SECONDS));
	}

	Options options(int port)
	{
		Options options = new Options();
		options.logger = new TraceLogger("com.selnono.test", 0, "none");
		options.portNumber = port;
		options.interfaceName = "127.0.0.1";
		options.tunnelingType = "None";
		options.numInBuf = 2;
		options.inBufSize = 65536;
		options.numOutBuf = 50;
		options.outBufSize = 8192;
		options.maxUserMsgSize = MAX_USER_MSG_SIZE;
		options.pingInterval = 30;
		options.connectionTimeout = 10;
		options.compressionThreshold = 30;
		return options;
	}

	/**
	 * Sends data from one end and checks that the other end's client receives it whole.
	 */
	void exchange(ConnectionImpl from, Client to, byte[] data) throws Exception
	{
		onLoop(() -> {
			// The whole send runs as one job on the loop thread, with a buffer sized to the data.
			TransportData out = from.getTransportData(data.length);
			DataWriter writer = out.getWriter();
			writer.write(data);
			from.sendMessage(out);
			return null;
		});
		// A null result means nothing arrived within 10 s, which the next assertion reports with
		// the size.
		byte[] received = to._messages.poll(10, TimeUnit.SECONDS);
		Assert.assertNotNull("no message of " + data.length + " bytes arrived", received);
		Assert.assertArrayEquals(data, received);
	}

	/**
	 * Compressible data: runs of repeated bytes.
	 */
	static byte[] payload(int length)
	{
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++)
			data[i] = (byte)(i / 13);
		return data;
	}

	/**
	 * Runs the job on the mainloop thread and returns its result.
	 */
	<T> T onLoop(Callable<T> job) throws Exception
	{
		// FutureTask carries the job's result or exception back to the test thread, where get
		// rethrows an exception as an ExecutionException.
		FutureTask<T> task = new FutureTask<T>(job);
		TimerCmd cmd = _mainLoop.createTimerCmd(new TimerClient()
		{
			public void timerDispatch(TimerCmd timerCmd)
			{
				task.run();
			}
		});
		// An offset of 0 makes the timer run the job on the loop thread without delay. get throws
		// a TimeoutException if the job does not finish within 10 s.
		cmd.setOffset(0L);
		cmd.activate();
		return task.get(10, TimeUnit.SECONDS);
	}

	static class Client implements TransportClient
	{
		/**
		 * The loop thread adds to these queues and the test thread polls them, which is why they
		 * are blocking queues.
		 */
		final BlockingQueue<String> _events = new LinkedBlockingQueue<String>();
		final BlockingQueue<byte[]> _messages = new LinkedBlockingQueue<byte[]>();

		void reset()
		{
			_events.clear();
			_messages.clear();
		}

		public void processTransportConnected()
		{
			_events.add("connected");
		}

		public void processTransportData(TransportData data) throws TransportException
		{
			DataReader reader = data.getReader();
			// empty messages are pings
			if (reader.available() == 0)
				return;
			try
			{
				// Copies every remaining byte, and an OutOfBoundsException is rethrown as a
				// TransportException.
				_messages.add(reader.readByteArray(reader.available()));
			}
			catch (OutOfBoundsException e)
			{
				throw new TransportException(e);
			}
		}

		/**
		 * Only connect, data and disconnect events are recorded; the other callbacks ignore their
		 * input.
		 */
		public void processTransportDataAvoidTryCatch(TransportData data, ReadArgs readArgs)
		{
		}

		public void processTransportDisconnected(String reason)
		{
			_events.add("disconnected: " + reason);
		}

		public void processTransportStatus(String status)
		{
		}

		public void processConnectionStatus(ConnectionStatus status)
		{
		}
	}
}
