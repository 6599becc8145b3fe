// Stand-in for the RV library, which no registry serves: only the members this project calls.
// Messages travel inside this process; nothing is sent over a network.
package com.tibco.tibrv;

public final class Tibrv
{
	private static int _openCount;

	private Tibrv()
	{
	}

	public static synchronized void open(int implementation) throws TibrvException
	{
		_openCount++;
	}

	public static synchronized void close() throws TibrvException
	{
		if (_openCount == 0)
			throw new TibrvException("Tibrv is not open");
		_openCount--;
	}

	static synchronized boolean isOpen()
	{
		return _openCount > 0;
	}

	public static String getVersionString()
	{
		return "in-process stand-in";
	}
}
