package com.selnono.ssl.java;

import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;
import com.selnono.ssl.SSLMessageKey;
import com.selnono.ssl.SapiException;

/**
 * Schedules the subscriber's reconnects. A reconnect that is not immediate waits the remount
 * delay, which starts at MinRemountDelay, doubles after each delayed reconnect up to
 * MaxRemountDelay and drops back to the minimum once mounted.
 */
final class ReconnectDelayTimer implements TimerClient
{
	private final JavaSapiSubscriber _subscriber;

	private TimerCmd _cmd;

	/* Delays in milliseconds. */
	private long _minDelay;

	private long _maxDelay;

	private long _delay;

	ReconnectDelayTimer(JavaSapiSubscriber subscriber)
	{
		_subscriber = subscriber;
	}

	/**
	 * Reads the remount delays (seconds) from the subscriber's mount options.
	 */
	void init() throws SapiException
	{
		_minDelay = _subscriber._mountOptions.getInt((byte) 17) * 1000L;
		_maxDelay = _subscriber._mountOptions.getInt((byte) 16) * 1000L;
		_delay = _minDelay;
	}

	void setConnected()
	{
		_delay = _minDelay;
	}

	/**
	 * Schedules a reconnect.
	 * @param immediate reconnect on the next main loop pass rather than after the remount delay
	 */
	void setDisconnected(boolean immediate)
	{
		cleanup();
		long offset = 0;
		if (!immediate)
		{
			offset = _delay;
			_delay = Math.min(_delay * 2, _maxDelay);
		}
		if (_subscriber._traceMount)
			_subscriber._logger.traceData(SSLMessageKey.WILL_TRY_TO_RECONNECT.format(offset / 1000));
		_cmd = _subscriber._mainloop.createTimerCmd(this);
		_cmd.setOffset(offset);
		_cmd.activate();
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
		_cmd = null;
		if (_subscriber._traceMount)
			_subscriber._logger.traceData(SSLMessageKey.RECONNECT_FIRED.format());
		_subscriber.createTransport();
	}
}
