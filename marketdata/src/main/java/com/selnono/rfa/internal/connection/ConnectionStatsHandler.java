package com.selnono.rfa.internal.connection;

import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.session.msg.ConnectionStatsMsg;
import com.selnono.rfa.internal.session.msg.ConnectionStatsOpenReqMsg;
import com.selnono.rfa.session.omm.OMMConnectionStatsIntSpec;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The ConnectionStatsHandler class is used as a reusable code
 * for interested classes to manage ConnectionStatistics retrieval
 */

public class ConnectionStatsHandler
{
	/**
	 * Used when the interest spec asks for an interval of 0.
	 */
	private static final long DEFAULT_CONN_STATS_INTERVAL = 1000;
	
	protected ConnectionImpl _client;

	/**
	 * True while at least one stats timer exists. The client is told only when this changes.
	 */
	boolean _needConnStats;
	
	// application can request connection stats with different intervals.
	protected HashMap<HandleInt, RsslClientConnectionStatsTimer> _handleConnStatsTimerMap;
	/**
	 * Shared by every loop below, and each loop starts a fresh iterator.
	 */
	protected Iterator<RsslClientConnectionStatsTimer> _connStatsTimerIter;
	
	public ConnectionStatsHandler(ConnectionImpl client)
	{
		_client = client;
		_handleConnStatsTimerMap = new HashMap<HandleInt, RsslClientConnectionStatsTimer>(1);
	}
	
    /**
     * Checks whether RSSL ConnectionHandler needs to retrieve conneciton stats 
     */
	public boolean getNeedConnStats()
	{
		return _needConnStats;
	}
	
    
    /**
     * Cleanup connection statistics reporting
     */
	public void cleanup()
	{
        if (_handleConnStatsTimerMap != null)
        {
        	_connStatsTimerIter = _handleConnStatsTimerMap.values().iterator();
        	while (_connStatsTimerIter.hasNext())
        	{
        		_connStatsTimerIter.next().cleanup();
        	}
        	_handleConnStatsTimerMap.clear();
        	// The map is dropped rather than emptied, which ends this handler's use.
        	_handleConnStatsTimerMap = null;
        }
	}

    /**
     * process connection stats open request message
     */
	public void processConnectionStatsOpenReqMsg(RequestMessage reqMsg)
	{
		// create connection stats timer for this connection statistics request
		createConnStatsTimer(reqMsg);
	}
	
    /**
     * process connection stats close request message
     */
	public void processConnectionStatsCloseReqMsg(HandleInt handle)
	{
		// destroy connection stats timer for this connection statistics request
		destroyConnStatsTimer(handle);
	}
	
    /**
     * process transport bytes read for all connection statistic requests
     */
	public void processTransportBytesRead(long bytes)
	{
		// increment the bytes read
		_connStatsTimerIter = _handleConnStatsTimerMap.values().iterator();
		while (_connStatsTimerIter.hasNext())
		{
			// Every open request accumulates the same bytes, and each request resets on its own
			// timer.
			_connStatsTimerIter.next()._connBytesRead += bytes;
		}
	}
	
    /**
     * process transport bytes written for all connection statistic requests 
     */
	public void processTransportBytesWritten(long bytes)
	{
		// increment the bytes written
		_connStatsTimerIter = _handleConnStatsTimerMap.values().iterator();
		while (_connStatsTimerIter.hasNext())
		{
			_connStatsTimerIter.next()._connBytesWritten += bytes;
		}
	}
	
  
    /**
     * process connection stats request
     */
	public void processConnectionStats(RequestMessage reqMsg, long bytesRead, long bytesWritten)
	{
		ConnectionStatsMsg connStatsMsg = new ConnectionStatsMsg(_client, bytesRead, bytesWritten, reqMsg);
    	connStatsMsg.setHandleInt(((ConnectionStatsOpenReqMsg)reqMsg).getHandle());
    	connStatsMsg.dispatch();
	}
	
    /**
     * rest the running byte count for all connection statistic requests 
     */
	public void resetBytes()
	{
		_connStatsTimerIter = _handleConnStatsTimerMap.values().iterator();
		while (_connStatsTimerIter.hasNext())
		{
			_connStatsTimerIter.next().resetBytes();
		}
	}
	

    /**
     * create connection stats timer and add it to the connection stats handler 
     */
	public void createConnStatsTimer(RequestMessage reqMsg)
	{
		HandleInt handle = ((ConnectionStatsOpenReqMsg)reqMsg).getHandle();
		OMMConnectionStatsIntSpec intSpec = (OMMConnectionStatsIntSpec)handle.getInterestSpec();
		RsslClientConnectionStatsTimer rsslClientConnStatsTimer = _handleConnStatsTimerMap.get(handle);
		long connStatsInterval = 0;
		
		if (intSpec.getStatsInterval() == 0) {
		    connStatsInterval = DEFAULT_CONN_STATS_INTERVAL;
		} else {
		    connStatsInterval = intSpec.getStatsInterval();
		}

		// A repeated open for the same handle reuses its timer. The timer is only re-armed with
		// the new interval and its counts zeroed.
		if (rsslClientConnStatsTimer == null)
		{
			rsslClientConnStatsTimer = new RsslClientConnectionStatsTimer(this, reqMsg, connStatsInterval);
			_handleConnStatsTimerMap.put(handle, rsslClientConnStatsTimer);
			if (!_needConnStats)
			{
				_needConnStats = true;
				_client.setNeedRetrieveConnStats(true);
			}
		}
		
		rsslClientConnStatsTimer.activate(connStatsInterval);
	}
	
    /**
     * destroy a connection stats timer from the connection stats handler 
     */
	public void destroyConnStatsTimer(HandleInt handle)
	{
		// A null handle closes every stats request at once.
		if (handle == null)
		{
        	_connStatsTimerIter = _handleConnStatsTimerMap.values().iterator();
			while (_connStatsTimerIter.hasNext())
			{
				_connStatsTimerIter.next().cleanup();
			}
			_handleConnStatsTimerMap.clear();
		}
		else
		{
			RsslClientConnectionStatsTimer rsslClientConnStatsTimer = _handleConnStatsTimerMap.get(handle);
			if (rsslClientConnStatsTimer != null)
			{
				rsslClientConnStatsTimer.cleanup();
				rsslClientConnStatsTimer = null;
				_handleConnStatsTimerMap.remove(handle);
			}
		}
		
		// Clears the flag once the last timer is gone, mirroring the set in createConnStatsTimer.
		if (_handleConnStatsTimerMap.isEmpty() && _needConnStats)
		{
			_needConnStats = false;
			_client.setNeedRetrieveConnStats(false);
		}
	}
	
	/**
	 * One timer per handle. Each firing reports the bytes counted since the last report, then arms
	 * itself again.
	 */
	public class RsslClientConnectionStatsTimer implements TimerClient 
	{
		TimerCmd 				_cmd;
		ConnectionStatsHandler _statsHandler;
		long 						_connBytesRead;
		long 						_connBytesWritten;
		RequestMessage 				_reqMsg;
		
		public RsslClientConnectionStatsTimer(ConnectionStatsHandler statsHandler,
									   RequestMessage reqMsg,
									   long interval)
		{
			_statsHandler = statsHandler;
			_cmd = _statsHandler._client.mainLoop().createTimerCmd( (TimerClient)this );
			_cmd.setOffset(interval);
			_reqMsg = reqMsg;
		}
		
		public void timerDispatch( TimerCmd cmd ) 
		{
			// The report is sent before the counters are zeroed, so no counted bytes are lost.
			_statsHandler.processConnectionStats(_reqMsg, _connBytesRead, _connBytesWritten);
			_connBytesRead = 0;
			_connBytesWritten = 0;
			_cmd.activate();
		}
		
		// sets new interval if needed
		public void activate(long interval)
		{
			if (_cmd != null)
			{
				_connBytesRead = 0;
				_connBytesWritten = 0;
				// Cancelling first keeps a second activation from stacking on a pending one.
				_cmd.cancel();
				_cmd.setOffset(interval);
				_cmd.activate();
			}
		}
		
		public void resetBytes()
		{
			_connBytesRead = 0;
			_connBytesWritten = 0;
		}
		
		public void activate() {
			if (_cmd != null) {
				_connBytesRead = 0;
				_connBytesWritten = 0;
				_cmd.cancel(); // Deactivate just to be sure we don't get stacked

				_cmd.activate();
			}
		}
	
		public void deactivate() {
			if (_cmd != null)
				_cmd.cancel();
		}
	
		public void cleanup() {
			if (_cmd != null) {
				_cmd.cancel();
				// With _cmd set to null, later activate and deactivate calls do nothing.
				_cmd = null;
			}
		}
	}
}
