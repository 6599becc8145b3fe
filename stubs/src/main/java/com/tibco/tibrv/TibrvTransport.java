// Stand-in for the RV library, which no registry serves: only the members this project calls.
package com.tibco.tibrv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A transport joins a bus named by its service. A message sent on any transport of a bus reaches every listener
 * of that bus whose subject matches, through the listener's queue.
 */
public abstract class TibrvTransport
{
	private static final Map<String, List<TibrvListener>> _buses = new HashMap<String, List<TibrvListener>>();

	private final String _bus;
	private boolean _valid = true;

	TibrvTransport(String bus)
	{
		_bus = bus;
	}

	public void send(TibrvMsg msg) throws TibrvException
	{
		if (!_valid)
			throw new TibrvException("Transport destroyed");
		String subject = msg.getSendSubject();
		if (subject == null)
			throw new TibrvException("Message has no send subject");
		List<TibrvListener> listeners;
		synchronized (_buses)
		{
			List<TibrvListener> bus = _buses.get(_bus);
			listeners = bus == null ? new ArrayList<TibrvListener>() : new ArrayList<TibrvListener>(bus);
		}
		for (TibrvListener listener : listeners)
		{
			if (matches(listener.getSubject(), subject))
				listener.getQueue().post(listener, new TibrvMsg(msg));
		}
	}

	public void destroy()
	{
		_valid = false;
		synchronized (_buses)
		{
			List<TibrvListener> bus = _buses.get(_bus);
			if (bus != null)
				bus.removeIf(l -> l.getTransport() == this);
		}
	}

	void addListener(TibrvListener listener) throws TibrvException
	{
		if (!_valid)
			throw new TibrvException("Transport destroyed");
		synchronized (_buses)
		{
			_buses.computeIfAbsent(_bus, k -> new ArrayList<TibrvListener>()).add(listener);
		}
	}

	void removeListener(TibrvListener listener)
	{
		synchronized (_buses)
		{
			List<TibrvListener> bus = _buses.get(_bus);
			if (bus != null)
				bus.remove(listener);
		}
	}

	/**
	 * Subjects are elements separated by dots; in a listening subject "*" matches one element and a final ">"
	 * matches one or more.
	 */
	static boolean matches(String pattern, String subject)
	{
		String[] p = pattern.split("\\.", -1);
		String[] s = subject.split("\\.", -1);
		for (int i = 0; i < p.length; i++)
		{
			if (p[i].equals(">") && i == p.length - 1)
				return s.length > i;
			if (i >= s.length || !(p[i].equals("*") || p[i].equals(s[i])))
				return false;
		}
		return p.length == s.length;
	}
}
