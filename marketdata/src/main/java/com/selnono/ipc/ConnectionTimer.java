/*
 * Drives one main-loop timer through two phases: until setConnected is called it waits
 * connectionTimeout seconds and then disconnects the transport as a failed connect attempt. After
 * that it fires every ping interval and counts missed pings, which resetPing clears, and it
 * disconnects once too many build up. scheduleConnectionTimeoutTimer returns it to the first
 * phase, setDisconnected cancels it, and its tracing follows the transport's ping trace flag.
 */
package com.selnono.ipc;

import com.selnono.mainloop.MainLoop;
import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;

class ConnectionTimer implements TimerClient
{
	/**
	* Constructor for this class.
	*/
	public ConnectionTimer(ConnectionImpl transport,MainLoop mainLoop, int connectionTimeout,int defaultPingInterval)
	{
		// The ping trace flag also turns on the traces of this ping timer
		if(transport.logger().shouldTrace(transport._trace,Connection.TRACE_PING))
		{
			_shouldTraceTimers = true;
			transport.logger().traceData(TransportMessageKey.TIMER_INTERVALS.format(defaultPingInterval,connectionTimeout));
		}

		_transport = transport;

		// The inputs are seconds and the timer works in milliseconds, so 30 becomes 30000.
		_pingIntervalMS = defaultPingInterval * 1000;
		_connectionTimeoutMS = connectionTimeout * 1000;

		_cmd = mainLoop.createTimerCmd(this);

		// A timeout of zero or less leaves the connect phase with no timer.
		if(_connectionTimeoutMS > 0)
		{
			_cmd.setOffset(_connectionTimeoutMS);
			_cmd.activate();
		}
	}


	public void scheduleConnectionTimeoutTimer()
	{
		_connected = false;

		if(_cmd != null)
			_cmd.cancel();

		if(_connectionTimeoutMS > 0)
		{
			_cmd.setOffset(_connectionTimeoutMS);
			_cmd.activate();
		}
	}


	public void setConnected(int heartbeat)
	{
		// -1 keeps the current interval; a heartbeat of 10 sets 10000 ms.
		if(heartbeat != -1)
			_pingIntervalMS  = heartbeat * 1000;

		_connected = true;

	   if(_cmd != null) 
		  _cmd.cancel();

		if(_pingIntervalMS > 0)
		{
			_cmd.setOffset(_pingIntervalMS);
			_cmd.activate();
		}
	}


	public void resetPing()
	{
		_missedPings = 0;

		if(_shouldTraceTimers)
			if(_pingIntervalMS > 0)
				_transport.logger().traceData(TransportMessageKey.PING_RESET.format());
	}


	/**
	* Cancels the pending timer.
	*/
	public void setDisconnected()
	{
		_cmd.cancel();
	}


	public void timerDispatch(TimerCmd cmd)
	{
		if(_connected)
		{
			// Counts 0, 1 and 2 are traced and the timer is re-armed; the fourth firing with no
			// resetPing in between sees 3 and disconnects.
			if (_missedPings > 2)
			{
				_transport.disconnect(TransportMessageKey.CONNECTION_PING_TIMEOUT.format());

				_missedPings = 0;
			}
			else
			{
				if(_shouldTraceTimers)
					_transport.logger().traceData(TransportMessageKey.MISSED_PING.format(_missedPings));

				_missedPings++;

				if(_pingIntervalMS > 0)
					_cmd.activate();
			}
		}
		else
			_transport.disconnect(TransportMessageKey.CONNECT_ATTEMPT_TIMEOUT.format());
	}

	TimerCmd _cmd;
	boolean _connected = false;
	int _missedPings = 0;
	int _connectionTimeoutMS, _pingIntervalMS;
	ConnectionImpl _transport;
	boolean _shouldTraceTimers = false;
}
