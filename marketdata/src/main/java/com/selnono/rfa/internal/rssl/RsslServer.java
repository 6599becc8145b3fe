package com.selnono.rfa.internal.rssl;

import com.selnono.ipc.PubConnection;
import com.selnono.ipc.Server;
import com.selnono.ipc.TraceLogger;
import com.selnono.ipc.TransportException;
import com.selnono.mainloop.MainLoop;
import com.selnono.mainloop.ServerSession;
import com.selnono.mainloop.Session;
import com.selnono.rfa.internal.rssl.ipc.RipcProtocolManager;

import java.util.HashMap;

/**
 * 
 * Provides RFA Server functionality using RSSL, a request/reply protocol.
 * It contains methods to perform listening for new client connections, and
 * sending messages to clients on established connections.
 */
public class RsslServer extends Server
{
    TraceLogger             _logger;
    
    String _tunnelingType;
    boolean _tunneling = false;
    /**
     * Shared by all servers. getNextId is synchronized so that servers built at the same time get
     * distinct ids.
     */
    static int Id = 0;
    
    /**
     * Construct a RSSL Server with interface options and callback
     * client.
     *
     * @param options the Options instance, which must contain a port number
     */
    public RsslServer(RsslServerOptions options, MainLoop mainLoop)
    {
        super(options, mainLoop, new RipcProtocolManager());
        
        // The id must be assigned before the logger is created, because the logger is built with
        // it.
        options.id = getNextId();
        options.logger = new TraceLogger("com.selnono.rsslp", options.id, options.loggerFilename); // $NON-NLS-1$
        _logger = options.logger;
        
        _tunnelingType = options.tunnelingType;  
        // tunnelingType must not be null here. validate() replaces null with "None".
        if(_tunnelingType.equalsIgnoreCase("http")) // $NON-NLS-1$
        {
        	_tunneling = true;
        	_httpPubConn_TCSessionIDmap = new HashMap<>(); 
        }
    }

    /**
     * Accepts calls from ServerSessions, with new sessions.
     */
    public void accept(ServerSession serverSession, Session session)
    {
        RsslPubConnection connection = new RsslPubConnection(this, session, _protocolManager);
        _clientConnections.add(connection);
        // Only tunneling servers index connections by session ID, so session ID lookups find only
        // those connections.
        if(_tunneling)
        	_httpPubConn_TCSessionIDmap.put(session.getSessionID(), connection);
    }
	
   /**
    * getPubConnection from given sessionID
    */
    public PubConnection getPubConnection(int sessionID)
    {
    	// Returns null when no connection is registered under the ID.
    	return (RsslPubConnection) _httpPubConn_TCSessionIDmap.get(sessionID); 
    }
	
   /**
    * Removes PubConnection from HashMap
    */
    public void removePubConnection(int sessionID)
    {
    	_httpPubConn_TCSessionIDmap.remove(sessionID);
    }
 
	// Traces newly accepted client connections when mount tracing is on.
	protected void dispatchNewSession(PubConnection conn) throws TransportException
	{
		if(((RsslServerOptions)_options).mountTrace)
			_logger.traceData(RsslMessageKey.PUB_CLIENT_CONNECTED.format(conn.getRemoteHost()));
		super.dispatchNewSession(conn);
	}
	
	static synchronized int getNextId() {
		return Id++;
	}
        
    public void cleanup() {
        // The logger is cleaned up before the base class cleanup runs.
        if (_logger  != null) {
            _logger.cleanup();
        }
        super.cleanup();
    }
}
