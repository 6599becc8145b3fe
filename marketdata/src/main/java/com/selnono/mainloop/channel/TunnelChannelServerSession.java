/*
 * Listens on a TCP port for HTTP-tunnelled connections and turns each accepted socket into a
 * TunnelChannelSession. connect binds a non-blocking server channel and registers it with the main
 * loop for accept events. acceptSelected then numbers each new session, stores it in a map under
 * that number, sizes its buffers from values set earlier by initBuffers, and passes it to the
 * AcceptClient. The pub-connection methods forward to that AcceptClient, so they need connect to
 * have run first.
 */
package com.selnono.mainloop.channel;

import com.selnono.ipc.Options;
import com.selnono.ipc.PubConnection;
import com.selnono.mainloop.AcceptClient;
import com.selnono.mainloop.Session;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.HashMap;

import javax.net.ssl.SSLContext;

class TunnelChannelServerSession extends ChannelServerSession
{
	// Instance variables
	int				_port;
	public String	_host;
	AcceptClient	_acceptClient;
	ChannelMainLoop	_mainloop;
	ServerSocketChannel	_channel;
	boolean			_connected;
	boolean			_tcpNoDelay;
	int				_numInBuf;
	int				_inBufSize;
	int				_numOutBuf;
	int				_outBufSize;
	Options			_options;
	private String	_tunnelingType=null;
	/**
	 * The counter starts at 1 and only goes up, so the first accepted session gets ID 1, the
	 * second gets 2, and so on.
	 */
	private int		_nextHTTPsessionID = 1;

	// TLS specific variables
	SSLContext		_javaSSLcontext;
	protected HashMap<Integer,Session>	_TCSession_sessionIDmap;

	public TunnelChannelServerSession(ChannelMainLoop mainloop, int port, String host, boolean tcpNoDelay, Options options)
	{
		_mainloop = mainloop;
		_port = port;
		_host = host;
		_tcpNoDelay = tcpNoDelay;
		_options = options;
		_tunnelingType = options.tunnelingType;
		_TCSession_sessionIDmap = new HashMap<Integer,Session>();
	}	

	@Override
	public void connect(AcceptClient acceptClient) throws IOException
	{
		// Only the "http" tunnelling type is accepted, in any letter case; any other type fails
		// before a socket is opened.
		if (!_tunnelingType.equalsIgnoreCase("http") )
		{
			IOException e = new IOException();
			throw e;
		}
		
		_acceptClient = acceptClient;
		
		InetSocketAddress address = null;
		
		if (_host == null)
			address = new InetSocketAddress(_port);
		else
			address = new InetSocketAddress(_host, _port);

		if (address.getAddress() == null)
		{
			// The host could not be resolved; report it with an unchecked exception.
			throw new UnresolvedAddressException();
		}

		_channel = ServerSocketChannel.open();
	
		try 
		{
			_channel.socket().bind(address);
		} catch (Throwable e) 
		{
			// A bind failure of any kind, checked or not, reaches callers as an IOException that
			// carries only the cause's message.
			throw new IOException(e.getMessage());
		}

		// A selector can only watch a non-blocking channel, so this must come before the OP_ACCEPT
		// registration.
		_channel.configureBlocking(false);

		_mainloop.addOption(this, _channel,	SelectionKey.OP_ACCEPT);
		_connected = true;
	}

	@Override
	public boolean isConnected()
	{
		// The answer comes from the channel's own state, not from _connected.
		return (_channel != null && _channel.isOpen() && _channel.socket().isBound());
	}

	@Override
	public void cleanup() 
	{
		_acceptClient = null;
		_connected = false;
		
		try 
		{
			// The channel is removed from the main loop before it is closed and both references
			// are dropped.
			if (_mainloop != null)
			{
				if (_channel != null)
					_mainloop.removeOption(this, _channel, SelectionKey.OP_ACCEPT);
				_mainloop = null;
			}
			if (_channel != null) 
			{
				_channel.close();
				_channel = null;
			}
		} catch (IOException e) 
		{
			// already closed ?
		}

	}

	@Override
	protected Session acceptSelected() 
	{
		Session clientSession = new TunnelChannelSession(_mainloop, this, _tcpNoDelay, _options);		
		((TunnelChannelSession)clientSession).setSessionID(_nextHTTPsessionID);
		_TCSession_sessionIDmap.put(_nextHTTPsessionID,clientSession);
		_nextHTTPsessionID++;
		// If initBuffers was never called, all four values are still the int default of 0.
		clientSession.initBuffers(_numInBuf, _inBufSize, _numOutBuf, _outBufSize);		
		_acceptClient.accept(this,clientSession);	
		return clientSession;
	}

	public TunnelChannelSession getTCSession(int sessionID) {
		// An unknown ID gives null.
		return (TunnelChannelSession) _TCSession_sessionIDmap.get(sessionID);
	}
	
	public void removeTCSession (int sessionID)
	{
		// Removing an ID that is not in the map does nothing.
		_TCSession_sessionIDmap.remove(sessionID);
	}

	public PubConnection getPubConnection(int connectionID) {		
		return _acceptClient.getPubConnection(connectionID);
	}
	
	public void removePubConnection(int connectionID)
	{		
		_acceptClient.removePubConnection(connectionID);
	}
	
	public void setNewSession(PubConnection oldConn, PubConnection conn) 
	{
		_acceptClient.setNewSession(oldConn, conn);
	}
	
	@Override
	public void initBuffers(int numInBuf, int inBufSize, int numOutBuf, int outBufSize)
	{
		_numInBuf = numInBuf;
		_inBufSize = inBufSize;
		_numOutBuf = numOutBuf;
		_outBufSize = outBufSize;
	}	
}
