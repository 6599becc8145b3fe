/*
 * Listens for TCP connections on a non-blocking ServerSocketChannel registered with a
 * ChannelMainLoop for OP_ACCEPT. When the mainloop's selection finds the key acceptable, it calls
 * acceptSelected. That method builds a ChannelSession using the buffer sizes saved by initBuffers
 * and passes it to the AcceptClient given to connect. So initBuffers should run before connections
 * arrive, and connect must run before any accept. cleanup removes the registration and closes the
 * channel.
 */
package com.selnono.mainloop.channel;

import com.selnono.mainloop.AcceptClient;
import com.selnono.mainloop.ServerSession;
import com.selnono.mainloop.Session;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.UnresolvedAddressException;

class ChannelServerSession implements ServerSession {

	int _port;
	String _host;
	AcceptClient _acceptClient;
	
	ChannelMainLoop _mainloop;
	
	ServerSocketChannel _channel;
	boolean _connected;
	boolean _tcpNoDelay;

	int _numInBuf;
	int _inBufSize;
	int _numOutBuf;
	int _outBufSize;

	public ChannelServerSession () {
		
	}

	public ChannelServerSession(ChannelMainLoop mainloop, int port, String host,
			boolean tcpNoDelay) {
		_mainloop = mainloop;
		_port = port;
		_host = host;
		_tcpNoDelay = tcpNoDelay;
	}

	public void connect(AcceptClient acceptClient) throws IOException {
		
		_acceptClient = acceptClient;


		InetSocketAddress addr;
		
		// A null host binds the wildcard address on every local interface.
		if (_host == null) {
			
			addr = new InetSocketAddress (_port);
		}
		else {
			
			addr = new InetSocketAddress (_host, _port);
		}
		// Throw here if it's a bogus host name.
		if (addr.getAddress() == null) {
			
			// The address is null when the host name did not resolve, so this fails before any
			// channel is opened.
			throw new UnresolvedAddressException();
		}
	
		_channel = ServerSocketChannel.open();
		
		try {
			_channel.socket().bind(addr);
			
		} catch (Throwable e) {
			
			throw new IOException (e.getMessage());
		}
		
		// Must be non-blocking before the selector registration that follows, or registering
		// throws.
		_channel.configureBlocking (false);
		
		// Register for socket activity

		_mainloop.addOption(this, _channel, SelectionKey.OP_ACCEPT);
		
		_connected = true;
	}
	
	public boolean isConnected() {
		
		// Reports the channel's real state rather than the _connected flag.
		return _channel != null && _channel.isOpen() && _channel.socket().isBound();
		
	}

	
	/**
	 * Stop listening and release the channel.
	 */
	public void cleanup() {
		
		_acceptClient = null;
		_connected = false;
		
		try {
			if (_mainloop != null) {
			
				if (_channel != null) {
					
					_mainloop.removeOption(this, _channel, SelectionKey.OP_ACCEPT);
				}
				// Clearing the mainloop makes a repeated cleanup skip deregistration.
				_mainloop = null;
			}
		
			if (_channel != null) {
			
				_channel.close();
				_channel = null;
			}

		} catch (IOException ignore) {}
	}


	protected Session acceptSelected() {

		ChannelSession session = new ChannelSession (_mainloop, this, _tcpNoDelay);
		session.initBuffers(_numInBuf, _inBufSize, _numOutBuf, _outBufSize);
		// Needs the _acceptClient set by connect.
		_acceptClient.accept(this, session);
		
		return session;
	}

	public void initBuffers(int numInBuf, int inBufSize, int numOutBuf, int outBufSize) {
		
		// Zero until called; each later accepted session receives these values.
		_numInBuf = numInBuf;
		_inBufSize = inBufSize;
		_numOutBuf = numOutBuf;
		_outBufSize = outBufSize;
	}

}
