package com.selnono.mainloop.channel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;

/**
 * TLS over a non-blocking SocketChannel for a TunnelChannelSession. The session's reads and writes
 * go through read() and write(), which encrypt and decrypt with an SSLEngine. The handshake runs
 * as data arrives: data written before it completes is held and sent once it has.
 */
class CryptoHelper
{
	CryptoHelper(TunnelChannelSession session, SSLContext context, SocketChannel channel)
	{
		_channel = channel;
		// a session without a server session is the client end, which checks that the server's
		// certificate is for the host it connects to
		_engine = session._serverSession == null
				? context.createSSLEngine(session.getRemoteHost(), session._saveOptions.portNumber) : context.createSSLEngine();
		_engine.setUseClientMode(session._serverSession == null);
		if (_engine.getUseClientMode())
		{
			SSLParameters parameters = _engine.getSSLParameters();
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			_engine.setSSLParameters(parameters);
		}

		int packetSize = _engine.getSession().getPacketBufferSize();
		int appSize = _engine.getSession().getApplicationBufferSize();
		_netIn = ByteBuffer.allocate(packetSize);
		_netOut = ByteBuffer.allocate(packetSize);
		_netOut.flip();
		_appIn = ByteBuffer.allocate(appSize);
		_pending = ByteBuffer.allocate(appSize);
	}

	void setChannel(SocketChannel channel)
	{
		_channel = channel;
	}

	/**
	 * Starts the handshake and sends the first handshake message, if the engine has one.
	 */
	void startHandshake() throws IOException
	{
		_engine.beginHandshake();
		handshake();
	}

	/**
	 * Encrypts and sends all of src. While the handshake is still running, src is held and sent
	 * when it completes. Returns the number of bytes taken from src.
	 */
	int write(ByteBuffer src) throws IOException
	{
		int count = src.remaining();
		if (isHandshaking())
		{
			if (_pending.remaining() < count)
			{
				ByteBuffer larger = ByteBuffer.allocate(_pending.position() + count);
				_pending.flip();
				larger.put(_pending);
				_pending = larger;
			}
			_pending.put(src);
			handshake();
			return count;
		}
		wrapAndSend(src);
		return count;
	}

	/**
	 * Reads what the channel has, moves the handshake on and decrypts application data into dsts.
	 * Returns the number of bytes placed in dsts, 0 when none is ready yet, or -1 at end of stream
	 * with nothing left to deliver.
	 */
	long read(ByteBuffer[] dsts, int offset, int length) throws IOException
	{
		boolean endOfStream = _channel.read(_netIn) < 0;

		if (isHandshaking())
			handshake();

		while (!isHandshaking() && _netIn.position() > 0)
		{
			_netIn.flip();
			SSLEngineResult result = _engine.unwrap(_netIn, _appIn);
			_netIn.compact();

			SSLEngineResult.Status status = result.getStatus();
			if (status == SSLEngineResult.Status.CLOSED)
			{
				endOfStream = true;
				break;
			}
			if (status != SSLEngineResult.Status.OK)
				break;
			if (isHandshaking())
				handshake();
			if (result.bytesConsumed() == 0 && result.bytesProduced() == 0)
				break;
		}

		long copied = 0;
		_appIn.flip();
		for (int i = offset; i < offset + length && _appIn.hasRemaining(); i++)
		{
			ByteBuffer dst = dsts[i];
			while (dst.hasRemaining() && _appIn.hasRemaining())
			{
				dst.put(_appIn.get());
				copied++;
			}
		}
		_appIn.compact();

		if (copied == 0 && endOfStream)
			return -1;
		return copied;
	}

	/**
	 * Sends the TLS close message when it can be sent at once.
	 */
	void cleanup() throws IOException
	{
		_engine.closeOutbound();
		if (_channel == null || !_channel.isOpen() || !_channel.isConnected())
			return;
		_netOut.clear();
		_engine.wrap(EMPTY, _netOut);
		_netOut.flip();
		_channel.write(_netOut);
	}

	private boolean isHandshaking()
	{
		HandshakeStatus status = _engine.getHandshakeStatus();
		return status != HandshakeStatus.NOT_HANDSHAKING && status != HandshakeStatus.FINISHED;
	}

	/**
	 * Runs the handshake as far as the data at hand allows, then sends any held data once it has
	 * completed.
	 */
	private void handshake() throws IOException
	{
		while (true)
		{
			switch (_engine.getHandshakeStatus())
			{
			case NEED_TASK:
				Runnable task;
				while ((task = _engine.getDelegatedTask()) != null)
					task.run();
				break;
			case NEED_WRAP:
				_netOut.clear();
				SSLEngineResult wrapped = _engine.wrap(EMPTY, _netOut);
				_netOut.flip();
				flush();
				if (wrapped.getStatus() == SSLEngineResult.Status.CLOSED)
					throw new SSLException("TLS connection closed during the handshake");
				break;
			case NEED_UNWRAP:
			case NEED_UNWRAP_AGAIN:
				if (!unwrapHandshake())
					return;
				break;
			default:
				// handshake complete
				if (_pending.position() > 0)
				{
					_pending.flip();
					ByteBuffer held = _pending;
					_pending = ByteBuffer.allocate(_appIn.capacity());
					wrapAndSend(held);
				}
				return;
			}
		}
	}

	/**
	 * Unwraps one handshake record, reading the channel when none is complete. Returns false when
	 * more data must arrive first.
	 */
	private boolean unwrapHandshake() throws IOException
	{
		while (true)
		{
			_netIn.flip();
			SSLEngineResult result = _engine.unwrap(_netIn, _appIn);
			_netIn.compact();

			switch (result.getStatus())
			{
			case OK:
				return true;
			case BUFFER_UNDERFLOW:
				int read = _channel.read(_netIn);
				if (read < 0)
					throw new SSLException("Channel closed during the TLS handshake");
				if (read == 0)
					return false;
				break;
			case BUFFER_OVERFLOW:
				return false;
			default:
				throw new SSLException("TLS connection closed during the handshake");
			}
		}
	}

	private void wrapAndSend(ByteBuffer src) throws IOException
	{
		while (src.hasRemaining())
		{
			_netOut.clear();
			SSLEngineResult result = _engine.wrap(src, _netOut);
			_netOut.flip();
			flush();
			if (result.getStatus() == SSLEngineResult.Status.CLOSED)
				throw new SSLException("TLS connection closed");
		}
	}

	/**
	 * Writes all encrypted bytes to the channel.
	 */
	private void flush() throws IOException
	{
		while (_netOut.hasRemaining())
		{
			if (_channel.write(_netOut) == 0)
				Thread.yield();
		}
	}

	private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

	private final SSLEngine _engine;
	private SocketChannel _channel;
	/** encrypted bytes read from the channel, in write mode */
	private ByteBuffer _netIn;
	/** encrypted bytes to send, in read mode */
	private ByteBuffer _netOut;
	/** decrypted bytes not yet delivered, in write mode */
	private ByteBuffer _appIn;
	/** application data written before the handshake completed, in write mode */
	private ByteBuffer _pending;
}
