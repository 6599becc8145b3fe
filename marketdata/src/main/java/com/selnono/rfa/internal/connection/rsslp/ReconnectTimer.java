/*
 * Reopens a listener on the server each time its timer fires, using a clone of the listener
 * request taken at construction or by setListenerMsg. activate restarts the countdown, and cleanup
 * releases the timer.
 */
package com.selnono.rfa.internal.connection.rsslp;

import com.selnono.mainloop.MainLoop;
import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;
import com.selnono.rfa.internal.session.msg.ListenerReqMsg;

public class ReconnectTimer implements TimerClient
{
	RSSLChannelSessionServer _server;
	TimerCmd _cmd;
	ListenerReqMsg _msg;
	
	public ReconnectTimer(RSSLChannelSessionServer server, MainLoop mainLoop, ListenerReqMsg msg)
	{
		_server = server;
		_cmd = mainLoop.createTimerCmd(this);
		_msg = (ListenerReqMsg)msg.clone();
	}
	
	public void timerDispatch(TimerCmd timeCommand)
	{
		_server.openListener(_msg);
	}
	
	public void cleanup()
	{
		if (_cmd != null)
		{
			if (_cmd.isActive())
				_cmd.cancel();

			_cmd = null;
		}
	}

	/**
	 * Must not be called after cleanup, which sets _cmd to null. A timer that is already running
	 * is cancelled before being activated again with the new offset.
	 */
	public void activate(int cxnRetryInterval) 
	{
		_cmd.setOffset(cxnRetryInterval);
		if (_cmd.isActive())
			_cmd.cancel();
		
		_cmd.activate();
	}

	public void deactivate() 
	{
		if (_cmd != null && _cmd.isActive())
			_cmd.cancel();
	}

	public void setListenerMsg(ListenerReqMsg msg) 
	{
		_msg = (ListenerReqMsg)msg.clone();
	}
}
