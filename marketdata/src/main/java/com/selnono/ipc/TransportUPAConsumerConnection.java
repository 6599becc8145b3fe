/*
 * Consumer-side connection that hands all socket I/O to a UPA session created by the main loop and
 * forwards incoming data and status to the RFA transport client. connect builds and connects that
 * session, and getTransportData and sendMessage both depend on it afterwards.
 * notifyTransportEstablished marks the connection live, and until then readAndProcess ignores
 * input. When the options select the "rrcp_cons" connection type, the connection also keeps one
 * ping timer per fault-tolerance group in a map. addFTGroupPing, notifyPingReceived(int) and
 * disconnectFTGroup add to, refresh and remove from that map.
 */
package com.selnono.ipc;

import com.selnono.common.RwfDataConstants;
import com.selnono.io.DataReader;
import com.selnono.io.DataWriter;
import com.selnono.io.OutOfBoundsException;
import com.selnono.mainloop.DispatchException;
import com.selnono.mainloop.MainLoop;
import com.selnono.mainloop.Session;
import com.selnono.mainloop.channel.TransportUPAChannelSession;
import com.selnono.rfa.internal.rssl.RsslClientConnection;
import com.selnono.rfa.internal.rwf.ReadArgs;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.session.event.ConnectionStatus;
import com.selnono.util.MDJAVDevTools;
import com.selnono.util.Now;
import com.selnono.util.ServerInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TransportUPAConsumerConnection extends SubConnection
{
	//hashmap<ftgroupid, FTGroupPingTimer>
	Map<Integer, FTGroupPingTimer> _FTGroupsPingTimers = null;
	
    boolean _isMcastConsumer = false;
	
	public TransportUPAConsumerConnection(Options options, MainLoop mainloop, ProtocolManager protocoltype_i, ServerInfo serverInfo)
	{
        super(options, mainloop, protocoltype_i, serverInfo);

        // If bUPA is false, the && short-circuits and the connection type string is never
        // compared.
        if ((_options.bUPA) && (_options.sUPAConnectionType.equals("rrcp_cons")))
        {
        	_isMcastConsumer = true; 
        	_FTGroupsPingTimers = new HashMap<>();
        }

        if ((_trace & TRACE_IPC_DATA) != 0)
        {
            MDJAVDevTools.printTrace();
        }
        _protocol = null;
    }
	
	 @Override
	 public void connect()
	 {
        // Host and port are copied into the options because createUPASession receives only the
        // options object.
        _options.hostName = _connectedServer.getHostname();
        _options.portNumber = _connectedServer.getPort();

        // request the default rwf version
        _options._majorV = RwfDataConstants.DEFAULT_MAJOR_VERSION;
        // This only sets the version requested. The version actually in use is stored separately
        // through setRWFVersionUsed.
        _options._minorV = RwfDataConstants.DEFAULT_MINOR_VERSION;

        _transportSession = _mainloop.createUPASession(_options);

        // The session is initialized before connect is called, and this connection is passed to
        // it.
        _transportSession.initialize();
        _transportSession.connect(this);
	 }
	 
	 public void setRWFVersionUsed(int major, int minor)
	 {
		 _rwfMajorVersion = major;
		 _rwfMinorVersion = minor;
	 }
	 
	 public void notifyTransportEstablished() throws TransportException
	 {
		 // readAndProcess discards every buffer until this flag is true.
		 _isConnected = true;
		 _connectAcked = true;
		 _rfaTransportClient.processTransportConnected();
	 }
	 
	 public void notifyTransportVersionInfoUpdate(ConnectionStatus status )
	 {
		 _rfaTransportClient.processConnectionStatus(status);
	 }
	  
	@Override
	public void disconnectDispatch(Session session, String descr, String message)
	{
	        // Without a main loop the method returns at once, so neither the timer nor the client
	        // is told.
	        if (_mainloop == null)
	            return;
	        if (_shouldTraceConnect)
	        {
	            _logger.traceData(TransportMessageKey.SOCKET_DISCONNECTED.format(message));
	        }
	        // The ping timer is stopped first, then multicast clients get their own notification,
	        // and the generic disconnect runs last.
	        _timer.setDisconnected();
	        if (isMcastConsumer())
	        {
	        	((RsslClientConnection) _rfaTransportClient).processMcastTransportDisconnected();
	        }
	        disconnect(message);   	        
	}

	 public void processTransportStatus(String msg)
     {
		 _rfaTransportClient.processTransportStatus(msg);
     }
	 
	 @Override
	 public TransportData getTransportData(int msgSize) throws IOException 
	 {
       // The limit caps writes at msgSize bytes past the current position. For example, position
       // 10 and msgSize 100 give limit 110 and offset 10. The same _outdata object is returned on
       // every call, so only one message can be prepared at a time.
       DataWriter w = _transportSession.getWriter(msgSize);
       w.limit(w.position() + msgSize);
       _outdata.setOffset(w.position());
       _outdata.setSessionWriter(false);
       _outdata.setWriter(w);
       return _outdata;
	 }
	 
	 @Override
	 public void sendMessage(TransportData transportData) throws IOException 
	 {
        DataWriter buf = transportData.getWriter();
        _transportSession.write(buf);
     }
	 
	 public void readAndProcess(Session session, DataReader buffer, ReadArgs in_readArgs_p) throws DispatchException, TransportException, OutOfBoundsException 
	 {
	        // The buffer is dropped with only a debug line and is not consumed.
	        if (!_isConnected)  // not connected yet or already disconnected
	        {
	            MDJAVDevTools.dumpline(" rp 1");
	            
	            return;
	        }
	        if (_shouldTraceInIpcData)
	        {
	            try
	            {
	                traceHexData(TransportMessageKey.READ_DISPATCH_IPC_DATA.format(), buffer, buffer.available());  	                
	            }
	            catch(TransportException e)
	            {
	                // Only the trace step's TransportException is wrapped, to fit the method's
	                // dispatch error contract.
	                throw new DispatchException(e);
	            }
	        }
	        if(_shouldTraceInBuffer)
	        {
	            /* present the position and limit prior to processing the data */
	             int position = buffer.position();
	             int limit = buffer.limit();
	             int available = buffer.available();

	             // The array order must match the three arguments that BUFFER_STATE3 expects.
	             String [] tmpstr = new String[3];
	             
	             tmpstr[0] = Integer.toString(position);
	             tmpstr[1] = Integer.toString(limit);
	             tmpstr[2] = Integer.toString(available);

	             _logger.traceData(TransportMessageKey.BUFFER_STATE3.format(tmpstr));  
	        }
	        
	        if (_shouldTraceIn)
	        {
	        	if(_shouldTraceData)
	        	{
	                // A buffer with no bytes is a ping, so it is traced as a ping instead of being
	                // hex-dumped.
	                if (buffer.available() == 0)  // empty message is a ping
	                {
	                    if(_logger.shouldTrace(_trace, TRACE_PING))
	                    {
	                        _logger.traceData(TransportMessageKey.RECEIVED_PING.format());
	                    }
	                }
	                else
	                {
	              	   traceHexData(TransportMessageKey.DISPATCHING_TRANSPORT_CLIENT.format(), buffer, buffer.available());  
	                }
	        	}
	        	else
	        	{
	              	_logger.traceData(TransportMessageKey.DISPATCHING_TRANSPORT_CLIENT.format());  
	        	}
	        }  
	        // Any read that reaches this point, including an empty ping buffer, counts as liveness
	        // and restarts the ping timeout.
	        _timer.resetPing();
	        if (_latencyMeasure)
	        {
	            // The arrival time is stamped only when latency measurement is enabled.
	            _indata.setCreationTime(Now.now());
	        }
	        
	        // The reused _indata object carries the buffer to the client, which must read it
	        // before the next call replaces it.
	        _indata.setReader(buffer);
	        if (_rfaTransportClient != null)
			{
	        	_rfaTransportClient.processTransportDataAvoidTryCatch(_indata, in_readArgs_p);
			}
	 }

	 public void disconnectFTGroup(int ftGroupId)
	{
	 	if (_shouldTraceIn || _shouldTraceConnect)
		{
            _logger.traceData("TransportUPAConsumer disconnectFTGroup:   FTGroupId " + ftGroupId);
        }
		
		// The group's timer is dropped before the client is told the group is down.
		_FTGroupsPingTimers.remove(ftGroupId);
		
		if (_rfaTransportClient != null)
		{
        	((RsslClientConnection) _rfaTransportClient).FTGroupDown(ftGroupId);
        }
	}
	
    public int getHashAndRegister(OMMAttribInfo info, boolean case_sensitive)
    {
		// Works only when the transport session is a TransportUPAChannelSession, because the cast
		// fails for any other session type.
		return ((TransportUPAChannelSession)_transportSession).getHashAndRegister(info, case_sensitive);
	}
    
    public void unregisterHash(int hash)
    {
		((TransportUPAChannelSession)_transportSession).unregisterHash(hash);
	}
    
    public void setPingInterval(int pingInterval)
    {
    	// Storing the interval in the options means FT group timers added later by addFTGroupPing
    	// use the same interval.
    	_options.pingInterval = pingInterval;
    	_timer.setConnected(pingInterval);
    }
    
    @Override
    public void sendPing()
    {
    	_transportSession.sendPing();
    }
    
    public void notifyPingReceived()
    {
    	_timer.resetPing();
    }
    
    public void notifyPingReceived(int ftGroupId)
    {
    	// Pings from groups with no registered timer, and pings on a non-multicast connection, are
    	// ignored.
    	if((isMcastConsumer()) && (_rfaTransportClient != null) && (_FTGroupsPingTimers != null))
    	{
    		//notify FT group ping timer 
    		FTGroupPingTimer groupTimer = _FTGroupsPingTimers.get(ftGroupId);
    		
    		if (groupTimer != null)
    		{
    			groupTimer.resetPing();
    		}
    	}
    }
    
    public void notifyGapDetected(String message)
    {
    	if((isMcastConsumer()) && (_rfaTransportClient != null))
    	{
	    	if (_shouldTraceIn || _shouldTraceConnect)
			{
	            _logger.traceData("TransportUPAConsumer message:   " + message);
	        }
	    	((RsslClientConnection) _rfaTransportClient).processMcastGapDetected();
    	}
    }
    
    public void addFTGroupPing(int ftGroupId)
    {
    	// Each group timer shares the connection's transport and main loop and takes its timeout
    	// and interval from the options. A second call for the same group id replaces the earlier
    	// map entry.
    	FTGroupPingTimer groupTimer = new FTGroupPingTimer(_timer._transport, _mainloop, 
    			_options.connectionTimeout, _options.pingInterval, ftGroupId);
    	
    	//start the timer
    	groupTimer.scheduleConnectionTimeoutTimer();
    	
    	//set connection established
    	groupTimer.setConnected(_options.pingInterval); 
    	
    	_FTGroupsPingTimers.put(ftGroupId, groupTimer);
    }

    public boolean isMcastConsumer()
    {
    	return _isMcastConsumer;
    }
}
