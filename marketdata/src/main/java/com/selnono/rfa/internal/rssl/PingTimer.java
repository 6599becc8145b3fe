package com.selnono.rfa.internal.rssl;

import com.selnono.mainloop.MainLoop;
import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;

/**
 * Sends a ping on a connected Pinger once every ping interval in which it sent nothing else, so
 * the peer's connection timer (ipc.ConnectionTimer) always sees traffic.
 */
class PingTimer implements TimerClient
{
	PingTimer(Pinger pinger, MainLoop mainLoop)
	{
		_pinger = pinger;
		_cmd = mainLoop.createTimerCmd(this);
	}

	/**
	 * Starts pinging with the Pinger's current ping interval; an interval of 0 or less sends no
	 * pings.
	 */
	void setConnected()
	{
		if (_cmd == null)
			return;
		_cmd.cancel();
		_sentMessage = false;
		int interval = _pinger.getPingInterval();
		if (_pinger.tracePing())
			_pinger.getLogger().traceData(RsslMessageKey.PING_STARTED.format(interval));
		if (interval > 0)
		{
			_cmd.setOffset(interval * 1000L);
			_cmd.activate();
		}
	}

	void setDisconnected()
	{
		if (_cmd != null && _cmd.cancel() && _pinger.tracePing())
			_pinger.getLogger().traceData(RsslMessageKey.PING_STOPPED.format());
	}

	/**
	 * Tells the timer that a message went out, so no ping is needed in this interval.
	 */
	void setSentMessage()
	{
		_sentMessage = true;
	}

	void cleanup()
	{
		if (_cmd != null)
		{
			_cmd.cancel();
			_cmd = null;
		}
	}

	public void timerDispatch(TimerCmd cmd)
	{
		if (!_sentMessage)
		{
			_pinger.sendPing();
			if (_pinger.tracePing())
				_pinger.getLogger().traceData(RsslMessageKey.PING_SENT.format());
		}
		_sentMessage = false;
		cmd.activate();
	}

	private final Pinger _pinger;
	private TimerCmd _cmd;
	private boolean _sentMessage;
}
