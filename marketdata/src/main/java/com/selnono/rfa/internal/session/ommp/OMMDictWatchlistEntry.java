/*
 * Holds the bookkeeping for one dictionary subscription request: the request message, a timestamp,
 * an optional timer, a request state and a timeout interval. It has no logic of its own, and
 * callers set and read each value through the accessors. A new entry starts in the RECOVERY state
 * with a zero interval, and both its timer and connection are null.
 */
package com.selnono.rfa.internal.session.ommp;

import com.selnono.mainloop.TimerCmd;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;

public class OMMDictWatchlistEntry
{
	/**
	 * Values for _requestState. The constructor always starts an entry at RECOVERY, and only
	 * setRequestState moves it to another value.
	 */
	final public static short RECOVERY = 1;
	final public static short DISCOVERY = 3;

	protected OMMSubReqMsg	  _requestMsg;
	protected long			  _timestamp;
	protected TimerCmd		  _timer;
	protected short			  _requestState;
	protected int			  _requestTimeoutInterval;
	/**
	 * Set to null in the constructor and has no accessor in this class.
	 */
	protected ConnectionImpl  _connection;

	public OMMDictWatchlistEntry(OMMSubReqMsg reqMsg)
    {
        _requestMsg = reqMsg;
        _requestState = RECOVERY;
        _requestTimeoutInterval = 0;
        _connection = null;
        _timer = null;
    }

	public void setTimeStamp(long ts)
	{
		_timestamp = ts;
	}

	public long getTiemStamp()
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

	public void setReqTimeoutInterval(int interval)
	{
		_requestTimeoutInterval = interval;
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

	public void setRequestMsg(OMMSubReqMsg reqMsg)
	{
		_requestMsg = reqMsg;
	}

	public OMMSubReqMsg getRequestMsg()
	{
		return _requestMsg;
	}
}
