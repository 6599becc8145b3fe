/*
 * Timer whose worker thread takes the given name: each constructor queues a zero-delay task that
 * renames whatever thread runs it, which is the timer's own thread.
 */
package com.selnono.util;

import java.util.Timer;
import java.util.TimerTask;

public class NamedTimer extends Timer
{
	String _name;

	public NamedTimer(String name)
	{
		_name = name;

		schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				Thread.currentThread().setName(_name);
			}
		}, 0);
	}

	public NamedTimer(String name, boolean isDaemon)
	{
		super(isDaemon);

		_name = name;

		schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				Thread.currentThread().setName(_name);
			}
		}, 0);
	}
}
