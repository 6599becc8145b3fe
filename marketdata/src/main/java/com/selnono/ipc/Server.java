/*
 * Listening endpoint that opens a plain or tunneling server session, creates a PubConnection for
 * each accepted socket and keeps them in _clientConnections. Each connection's handshake result is
 * forwarded to the registered ServerClient, so setClient must be called before a connect request
 * arrives. connect must run before isConnected or cleanup, both of which use _serverSession.
 */
package com.selnono.ipc;

import com.selnono.mainloop.AcceptClient;
import com.selnono.mainloop.MainLoop;
import com.selnono.mainloop.ServerSession;
import com.selnono.mainloop.Session;

import java.io.IOException;
import java.nio.channels.UnresolvedAddressException;
import java.util.HashMap;
import java.util.LinkedList;

public class Server implements AcceptClient
{
	ServerSession _serverSession;
	ServerClient _client;
	protected Options _options;
	protected MainLoop _mainloop;
	protected ProtocolManager _protocolManager;
	protected LinkedList<ConnectionImpl> _clientConnections;
	protected HashMap<Integer,PubConnection> _httpPubConn_TCSessionIDmap;
	
	public Server(Options options, MainLoop mainloop, ProtocolManager protMgr)
	{
		_protocolManager = protMgr;
	    _mainloop = mainloop;
	    _options = options;
		_clientConnections = new LinkedList<ConnectionImpl>();
	}
	
	public MainLoop getMainLoop ()
	{
		return _mainloop;
	}

	public void setClient (ServerClient client)
	{
		_client = client;
	}

	public void connect ()
		throws TransportException
	{
		// Any tunneling type other than "None", in any case, uses the tunneling session, which
		// also receives the options.
		if(_options.tunnelingType.equalsIgnoreCase("None"))
		{
			_serverSession =_mainloop.createServerSession(_options.interfaceName,_options.portNumber,_options.tcpNoDelay);
		}
		else
		{
			_serverSession =_mainloop.createTunnelingServerSession(_options.interfaceName,_options.portNumber,_options.tcpNoDelay,_options);
		}
		
		_serverSession.initBuffers(_options.numInBuf,_options.inBufSize,_options.numOutBuf,_options.outBufSize);
		try
		{
			_serverSession.connect(this);

		}
		catch (IOException e)
		{
			throw new TransportException(
					TransportMessageKey.COULD_NOT_OPEN_SERVER_SOCKET.format(
						_options.portNumber),e);
		}
		catch(UnresolvedAddressException e)
		{
			throw new TransportException(
					TransportMessageKey.UNRESOLVED_INTERFACE.format(
							_options.interfaceName));
		}
	}
	
	boolean isConnected()
	{
		return _serverSession.isConnected();
	}
	
	
	public void accept(ServerSession serverSession,Session session)
	{
		// Listed so PubConnection.cleanup can remove it and Server.cleanup can release it.
		PubConnection conn=new PubConnection(this,session,_protocolManager);
		_clientConnections.add(conn);
	}
	
	protected void dispatchNewSession(PubConnection pc)throws TransportException
	{
		_client.processNewSession(pc);
	}

	protected void dispatchNewSessionHTTP(PubConnection pc) throws TransportException
	{
		_client.processNewSessionHTTP(pc);
	}

	@Override
	public PubConnection getPubConnection(int tcSessionID) 
	{
		return null;
	}

	@Override
	public void setNewSession(PubConnection oldConn, PubConnection newConn) 
	{
		_client.setNewSession(oldConn, newConn);
	}

	@Override
	public void removePubConnection(int tcSessionID) 
	{
	}
	
	public Options getOptions()
	{
		return _options;
	}
	
	public void cleanup()
	{
	    _serverSession.cleanup();
	    _client = null;
		    _options=null;
		    _mainloop=null;
		if(_clientConnections != null)
		{
		// Each connection's _server is nulled before its cleanup, so the connection skips removing
		// itself from the list being iterated; the list is cleared afterwards.
		for (PubConnection conn : (LinkedList<PubConnection>) (LinkedList) _clientConnections)
		{
		    conn._server = null;
		    conn.cleanup();
		}
			_clientConnections.clear();
		}
		_clientConnections=null;
	}


}
