/*
 * Adds optional RSSL message tracing and ping handling to a server-side subscriber connection,
 * then hands each operation to PubConnection. Incoming data is traced before the base dispatch,
 * and outgoing messages are traced before the base send, using the Tracer held in
 * RsslServerOptions. The _setConnected flag makes the first read after a connect or disconnect
 * notify the PingTimer, and disconnectDispatch notifies it again and clears the flag. As the
 * Pinger, sendPing picks the plain or HTTP send path from _http, which the first HTTP read sets.
 */
package com.selnono.rfa.internal.rssl;

import com.selnono.io.DataReader;
import com.selnono.ipc.ProtocolManager;
import com.selnono.ipc.PubConnection;
import com.selnono.ipc.TraceLogger;
import com.selnono.ipc.TransportData;
import com.selnono.ipc.TransportException;
import com.selnono.mainloop.DispatchException;
import com.selnono.mainloop.Session;

import java.io.IOException;

/**
 * PubConnection is typically a server-side representation of a connection
 * from subscriber
 */
class RsslPubConnection extends PubConnection
    implements Pinger
{

    /**
     * Stays true once an HTTP read has been seen, and selects sendPingHTTP in sendPing.
     */
    private boolean _http = false;
    /**
     * Makes readDispatch and readDispatchHTTP notify the ping timer only once per connected
     * period.
     */
    private boolean _setConnected; 
    
    private final PingTimer _pingTimer;

    /**
     * Both trace flags are fixed in the constructor, so later changes to options.trace have no
     * effect on this connection.
     */
    private boolean _shouldTraceRsslIn;
    private boolean _shouldTraceRsslOut;

    /**
     * Construct a PubConnection from a transport Session and a 
     * ProtocolManager.
     * @param session underlying low-level Session
     */
    public RsslPubConnection(RsslServer server, Session session, ProtocolManager pm)
    {
        super(server, session, pm);
        // Passes this connection to the timer as its Pinger.
        _pingTimer = new PingTimer(this, _server.getMainLoop());
        _setConnected = false;
        // trace levels: 1 = incoming, 2 = outgoing
        _shouldTraceRsslIn = _logger.shouldTrace(server.getOptions().trace, Rssl.TRACE_IN);
        _shouldTraceRsslOut = _logger.shouldTrace(server.getOptions().trace, Rssl.TRACE_OUT);
    }
    protected void dispatchTransportData() throws TransportException {
       
        /* Optionally trace the message. */
        if (_shouldTraceRsslIn)
        {
           // The cast requires the server's options to be RsslServerOptions, and a null tracer
           // disables tracing even when the trace bit is set.
           Tracer rsslTracer = ((RsslServerOptions) _server.getOptions()).tracer;
            if (rsslTracer != null) {
              rsslTracer.traceIn(_indata, RsslMessageKey.RSSL_CLIENT_MESSAGE.format(), _logger, _server.getOptions());
            }
        }
        super.dispatchTransportData();

    }
    
	public void sendMessage(TransportData req) throws IOException {
		if (_shouldTraceRsslOut)
		{
        	Tracer rsslTracer =  ((RsslServerOptions) _server.getOptions()).tracer;
		    if (rsslTracer != null) {
               rsslTracer.traceOut(req, calculateStartBufferPosition(req), RsslMessageKey.RSSL_SERVER_MESSAGE.format(), _logger, _server.getOptions(), false, false);
		    }
		}
        super.sendMessage(req);
	}
	public void sendMessageHTTP(TransportData req, boolean dispatchFlush) throws IOException {
		if (_shouldTraceRsslOut)
		{
           Tracer rsslTracer = ((RsslServerOptions) _server.getOptions()).tracer;
       	   if (rsslTracer != null) {
        	   // The flush argument is the inverse of dispatchFlush, so it is true only when
        	   // dispatchFlush is false.
        	   if (dispatchFlush)
                   rsslTracer.traceOut(req, calculateStartBufferPosition(req), RsslMessageKey.RSSL_SERVER_MESSAGE.format(), _logger, _server.getOptions(), false, false);
        	   else
                   rsslTracer.traceOut(req, calculateStartBufferPosition(req), RsslMessageKey.RSSL_SERVER_MESSAGE.format(), _logger, _server.getOptions(), true, false);
            }
		}
        super.sendMessageHTTP(req, dispatchFlush);
	}
    public TraceLogger getLogger()
    {
        return _logger;
    }

	/**
	 * For example, _trace 0x401 returns true and 0x001 returns false.
	 */
	public boolean tracePing()
	{
		// ping trace bit
		return (_trace & 0x400) != 0;
	}
	
	public void setConnected()
	{
		_pingTimer.setConnected();
	}

	public void setDisconnected()
	{
		_pingTimer.setDisconnected();
	}
	
    public void readDispatch(Session session, DataReader in) throws DispatchException {
    	super.readDispatch(session, in);
    	// This runs after the base read, so the timer is notified only once a read has been
    	// dispatched without throwing.
    	if(!_setConnected)
    	{
    		setConnected();
    		_setConnected = true;
    	}
	}
	
    public void readDispatchHTTP(Session session, DataReader in) throws DispatchException {
    	super.readDispatchHTTP(session, in);
       	if(!_setConnected)
    	{
    		setConnected();
    		_setConnected = true;
    	}
    	_http = true;
	}
	
    public void disconnectDispatch(Session session, String disconnectType, String errorText){
    	setDisconnected();

    	_setConnected = false;
	    String connectError = null;
    	if(_server != null && ((RsslServerOptions)_server.getOptions()).mountTrace)
		   _logger.traceData(RsslMessageKey.PUB_CLIENT_DISCONNECT.format(disconnectType, errorText));
		// Otherwise connectError stays null, and the base class receives no error text.
		if(isConnected() || _shouldTraceConnect)
	    	connectError = RsslMessageKey.PUB_CLIENT_DISCONNECT.format(disconnectType, errorText);

		super.disconnectDispatch(session, disconnectType, connectError);
	}
    
    public void sendPing()
    {
		try 
         {
	         TransportData pingReq = getTransportData(0);
	         if(!_http)
	           super.sendMessage(pingReq);
	         else
	        	 super.sendPingHTTP(pingReq);
		 }
		 catch(IOException e) {}
	 }

    public int getSessionID()
    {  
    	return _transportSession.getSessionID();
    }

}
