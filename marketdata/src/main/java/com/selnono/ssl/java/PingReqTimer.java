package com.selnono.ssl.java;

import com.selnono.mainloop.MainLoop;
import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;
import com.selnono.ssl.SSL;
import com.selnono.ssl.SSLMessageKey;
import com.selnono.ssl.SapiException;

/**
 * Sends a ping request to the sink of a mounted session every ping interval, until the session
 * goes down. An interval of 0 sends none.
 */
final class PingReqTimer implements TimerClient
{
	private JavaSapiPublisher _publisher;

	private TimerCmd _cmd;

	/**
	 * @param pingInterval interval in seconds
	 */
	PingReqTimer(JavaSapiPublisher publisher, MainLoop mainloop, int pingInterval)
	{
		_publisher = publisher;
		if (pingInterval <= 0)
			return;
		if (_publisher._logger.shouldTrace(_publisher._trace, SSL.TRACE_PING))
			_publisher._logger.traceData(SSLMessageKey.PING_TIMER_INTERVAL.format(pingInterval));
		_cmd = mainloop.createTimerCmd(this);
		_cmd.setOffset(pingInterval * 1000L);
		_cmd.activate();
	}

	/**
	 * Stops the pings.
	 */
	void setDisconnected()
	{
		if (_cmd != null)
		{
			_cmd.cancel();
			_cmd = null;
		}
		_publisher = null;
	}

	public void timerDispatch(TimerCmd cmd)
	{
		if (_cmd != cmd || _publisher == null)
			return;
		try
		{
			if (_publisher._logger.shouldTrace(_publisher._trace, SSL.TRACE_PING))
				_publisher._logger.traceData(SSLMessageKey.SEND_PING_REQ.format());
			_publisher.postPingReq();
		}
		catch (SapiException e)
		{
			_cmd = null;
			return;
		}
		_cmd.activate();
	}
}
