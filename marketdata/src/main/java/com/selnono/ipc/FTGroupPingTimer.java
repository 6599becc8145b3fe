/*
 * Applies the inherited ping counting to the group identified by _FTGroupId: after more than two
 * missed pings only that group is disconnected, and a firing before connection does nothing.
 */
package com.selnono.ipc;

import com.selnono.mainloop.MainLoop;
import com.selnono.mainloop.TimerCmd;

public class FTGroupPingTimer extends ConnectionTimer
{
	public FTGroupPingTimer(ConnectionImpl transport,MainLoop mainLoop, int connectionTimeout, int defaultPingInterval,int id)
	{
		super(transport, mainLoop, connectionTimeout, defaultPingInterval);

		_FTGroupId = id;
	}


	public void timerDispatch(TimerCmd cmd)
	{
		if(_connected)
		{
			// The transport must be a TransportUPAConsumerConnection for the cast below.
			if (_missedPings > 2)
			{
				((TransportUPAConsumerConnection)_transport).disconnectFTGroup( _FTGroupId);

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
	}


	public void resetPing()
	{
		_missedPings = 0;
	}

	int _FTGroupId;
}
