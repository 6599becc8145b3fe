// Stand-in for the RV library, which no registry serves: only the members this project calls.
package com.tibco.tibrv;

import java.util.ArrayDeque;

/**
 * Holds delivered messages until a dispatch hands each to its listener's callback.
 */
public class TibrvQueue
{
	private final ArrayDeque<Object[]> _events = new ArrayDeque<Object[]>();
	private String _name = "";
	private boolean _valid = true;

	public TibrvQueue() throws TibrvException
	{
	}

	public void setName(String name) throws TibrvException
	{
		_name = name;
	}

	public synchronized int getCount() throws TibrvException
	{
		if (!_valid)
			throw new TibrvException("Queue " + _name + " destroyed");
		return _events.size();
	}

	public synchronized void destroy()
	{
		_valid = false;
		_events.clear();
		notifyAll();
	}

	synchronized void post(TibrvListener listener, TibrvMsg msg)
	{
		if (!_valid)
			return;
		_events.add(new Object[] { listener, msg });
		notifyAll();
	}

	/**
	 * Dispatches one event, waiting up to the timeout in seconds (0 polls, a negative timeout waits until an event
	 * comes). Returns false when none came in time.
	 */
	public boolean timedDispatch(double timeout) throws TibrvException, InterruptedException
	{
		Object[] event;
		synchronized (this)
		{
			long end = System.nanoTime() + (long) (timeout * 1e9);
			while (_valid && _events.isEmpty())
			{
				if (timeout >= 0)
				{
					long left = end - System.nanoTime();
					if (left <= 0)
						return false;
					wait(Math.max(1, left / 1000000));
				}
				else
					wait();
			}
			if (!_valid)
				throw new TibrvException("Queue " + _name + " destroyed");
			event = _events.poll();
		}
		((TibrvListener) event[0]).deliver((TibrvMsg) event[1]);
		return true;
	}
}
