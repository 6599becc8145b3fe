/*
 * Holds the state for one dictionary request: its subscription request message, a timestamp, a
 * timer, a request state, a timeout interval and the connection it uses. Each field is read and
 * written only through plain getters and setters, with no checks or locking. A new entry starts in
 * the RECOVERY state with a zero timeout and no timer or connection.
 */
package com.selnono.rfa.internal.session.omm;

import com.selnono.mainloop.TimerCmd;
import com.selnono.rfa.internal.connection.ConnectionImpl;

public class OMMDictWatchlistEntry 
{
	/**
	 * Values that setRequestState can use; nothing in this class moves an entry between them.
	 */
	public static final short RECOVERY 	= 1;
	public static final short DISCOVERY = 3;
	
	protected OMMSubReqMsg _requestMsg;
	protected long _timestamp;
	protected TimerCmd _timer;
	protected short _requestState;
	protected int _requestTimeoutInterval;
	protected ConnectionImpl _connection;

	public OMMDictWatchlistEntry(OMMSubReqMsg requestMsg) 
	{
		_requestMsg = requestMsg;
		_requestState = RECOVERY;
		_requestTimeoutInterval = 0;
		_connection = null;
		_timer = null;
	}

	public void setTimeStamp(long timestamp) 
	{
		_timestamp = timestamp;
	}

	public long getTimeStamp() 
	{
		return _timestamp;
	}

	public void setRequestState(short state)
	{
		_requestState = state;
	}

	public short getRequestState() 
	{
		return _requestState;
	}

	public void setReqTimeoutInterval(int timeout) 
	{
		_requestTimeoutInterval = timeout;
	}

	public int getReqTimeoutInterval()
	{
		return _requestTimeoutInterval;
	}

	public void setTimer(TimerCmd timer) 
	{
		_timer = timer;
	}

	public TimerCmd getTimer() 
	{
		return _timer;
	}

	public void setRequestMsg(OMMSubReqMsg requestMsg)
	{
		_requestMsg = requestMsg;
	}

	public OMMSubReqMsg getRequestMsg() 
	{
		return _requestMsg;
	}

	public void setConnection(ConnectionImpl connection) 
	{
		_connection = connection;
	}
	
	public ConnectionImpl getConnection()
	{
		return _connection;
	}
}
