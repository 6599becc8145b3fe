/*
 * Tests the socket transport over loopback. A server binds a free port, a client connects, and a
 * selector waits for the pending connection before accept. Both channels are then driven through
 * init until they are active. Over that link the test sends a plain message, a packed buffer that
 * arrives as two messages, and a ping, then reads the server's buffer usage. A second test checks
 * that connecting to a closed port fails at once, and a third checks case-folding string
 * comparison on buffers. Each transport test calls uninitialize in a finally block after
 * initialize.
 */
package com.dortevan.rssl.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

import org.junit.Test;

public class RsslTransportTest
{
	@Test(timeout = 10000)
	public void clientAndServerExchangeMessagesAndPings() throws Exception
	{
		RsslError error = new RsslError();
		// NONE locking is enough here because every call runs on the test thread.
		assertEquals(RsslTransportReturnCodes.SUCCESS, RsslTransport.initialize(RsslLockingTypes.NONE, error));
		RsslServer server = null;
		RsslChannel client = null;
		RsslChannel accepted = null;
		Selector selector = Selector.open();
		try
		{
			RsslBindOptions bindOpts = new RsslBindOptions();
			// Service "0" lets the bind pick a free port, and the client reads that port back from
			// server.portNumber.
			bindOpts.serviceName = "0";
			bindOpts.majorVersion = RsslTransport.RWF_MAJOR_VERSION;
			bindOpts.minorVersion = RsslTransport.RWF_MINOR_VERSION;
			server = RsslTransport.bind(bindOpts, error);
			assertNotNull(error.text, server);

			RsslUnifiedNetwork connectTo = new RsslUnifiedNetwork();
			connectTo.address = "127.0.0.1";
			connectTo.serviceName = String.valueOf(server.portNumber);
			RsslConnectOptions connectOpts = new RsslConnectOptions();
			connectOpts.connectionInfo = new RsslConnectionInfo(connectTo);
			connectOpts.majorVersion = RsslTransport.RWF_MAJOR_VERSION;
			connectOpts.minorVersion = RsslTransport.RWF_MINOR_VERSION;
			client = RsslTransport.connect(connectOpts, error);
			assertNotNull(error.text, client);
			// Connect returns before the handshake is done, so the client starts in INITIALIZING.
			assertEquals(RsslChannelState.INITIALIZING, client.state);

			server.srvrScktChannel.register(selector, SelectionKey.OP_ACCEPT);
			// Waits up to 5 s for the incoming connection, so accept has something to take.
			selector.select(5000);
			accepted = server.accept(new RsslAcceptOptions(), error);
			assertNotNull(error.text, accepted);

			RsslInProgInfo inProg = new RsslInProgInfo();
			// Each side's init is called only until that side is active, and a negative return
			// fails the test. The 1 ms sleep lets the other side's bytes arrive, and the 10 s test
			// timeout bounds the loop.
			while (client.state != RsslChannelState.ACTIVE || accepted.state != RsslChannelState.ACTIVE)
			{
				if (accepted.state != RsslChannelState.ACTIVE)
					assertTrue(error.text, accepted.init(inProg, error) >= 0);
				if (client.state != RsslChannelState.ACTIVE)
					assertTrue(error.text, client.init(inProg, error) >= 0);
				Thread.sleep(1);
			}

			write(client, "Hello World!", null);
			assertEquals("Hello World!", read(accepted).getAsString());

			// a packed buffer: each part arrives as its own message
			write(accepted, "part one", "part two");
			assertEquals("part one", read(client).getAsString());
			assertEquals("part two", read(client).getAsString());

			assertTrue(error.text, client.ping(error) >= 0);
			// A ping is read as READ_PING, which read() turns into null.
			assertNull(read(accepted));

			RsslServerInfo serverInfo = new RsslServerInfo();
			assertEquals(RsslTransportReturnCodes.SUCCESS, server.getInfo(serverInfo, error));
			// At this point the server side holds no buffer, and it never held more than one at a
			// time.
			assertEquals(0, serverInfo.currentBufferUsage);
			assertEquals(1, serverInfo.peakBufferUsage);
		}
		finally
		{
			// Every step may fail before its channel exists, so each close is guarded by a null
			// check. Closing runs in the reverse order of creation.
			selector.close();
			if (accepted != null)
				accepted.close(error);
			if (client != null)
				client.close(error);
			if (server != null)
				server.close(error);
			RsslTransport.uninitialize();
		}
	}

	@Test(timeout = 10000)
	public void connectWhereNothingListensFails() throws Exception
	{
		int port;
		// Opening and closing an ephemeral server socket yields a port with nothing listening on
		// it when connect runs.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		RsslError error = new RsslError();
		// The return code is not checked here; the test relies on the connect failure alone.
		RsslTransport.initialize(RsslLockingTypes.NONE, error);
		try
		{
			RsslUnifiedNetwork connectTo = new RsslUnifiedNetwork();
			connectTo.address = "127.0.0.1";
			connectTo.serviceName = String.valueOf(port);
			RsslConnectOptions connectOpts = new RsslConnectOptions();
			connectOpts.connectionInfo = new RsslConnectionInfo(connectTo);

			// The failure is reported synchronously: no channel is returned, the error ID is
			// FAILURE, and the error refers to no channel.
			assertNull(RsslTransport.connect(connectOpts, error));
			assertEquals(RsslTransportReturnCodes.FAILURE, error.errorId);
			assertNull(error.channel);
		}
		finally
		{
			RsslTransport.uninitialize();
		}
	}

	@Test
	public void compareStringIgnoreCaseFoldsLetterCase()
	{
		RsslBuffer upper = new RsslBuffer();
		upper.setToString("IBM.N");
		RsslBuffer lower = new RsslBuffer();
		lower.setToString("ibm.n");
		assertEquals(0, RsslBuffer.compareStringIgnoreCase(upper, lower));
		// The case-sensitive compare orders 'I' (73) before 'i' (105), so upper sorts first and
		// the result is -1.
		assertEquals(-1, RsslBuffer.compareString(upper, lower));
		lower.setToString("ibm.o");
		// Ignoring case, "ibm.n" and "ibm.o" match up to the last letter, and n comes before o, so
		// the result is -1.
		assertEquals(-1, RsslBuffer.compareStringIgnoreCase(upper, lower));
	}

	/** Writes one message, or two when packed is given, and flushes until all is sent. */
	private static void write(RsslChannel channel, String text, String packed)
	{
		RsslError error = new RsslError();
		// The second argument to getBuffer is true exactly when a second part will be packed. The
		// 100 bytes must hold both parts.
		RsslBuffer buffer = channel.getBuffer(100, packed != null, error);
		assertNotNull(error.text, buffer);
		buffer.setToString(text);
		buffer.setLength(text.length());
		if (packed != null)
		{
			// packBuffer closes the first part and returns the buffer that the second part is
			// written into, so the reader sees two separate messages.
			buffer = channel.packBuffer(buffer, error);
			buffer.setToString(packed);
			buffer.setLength(packed.length());
		}
		int ret = channel.write(buffer, RsslWriteFlags.NO_FLAGS, RsslWritePriorities.LOW, new RsslBytesWritten(), error);
		// A positive return means bytes are still queued, so flush repeats until the first
		// non-positive return, which must be SUCCESS.
		while (ret > 0)
			ret = channel.flush(error);
		assertEquals(error.text, RsslTransportReturnCodes.SUCCESS, ret);
	}

	/** The next message, or null for a ping; waits while the read would block. */
	private static RsslBuffer read(RsslChannel channel) throws InterruptedException
	{
		RsslError error = new RsslError();
		RsslReadReturnValue ret = new RsslReadReturnValue();
		while (true)
		{
			RsslBuffer buffer = channel.read(ret, error);
			// A ping returns null and any non-negative return yields the message. Any other
			// negative code must be READ_WOULD_BLOCK, which is retried after 1 ms.
			if (ret.readRet == RsslTransportReturnCodes.READ_PING)
				return null;
			if (ret.readRet >= 0)
				return buffer;
			assertEquals(error.text, RsslTransportReturnCodes.READ_WOULD_BLOCK, ret.readRet);
			Thread.sleep(1);
		}
	}
}
