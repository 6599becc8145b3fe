/*
 * Keeps two indexes of subscription state: a map from request handle to watchlist entry, and a
 * per-service map from item name to SSLSubscription. Entries are added and found by handle.
 * getSubscription creates service and subscription records on demand, so every caller asking for
 * the same service and item gets one shared SSLSubscription. The per-service index is walked by
 * serviceIterator, or filtered by item group through GroupIterator. clearWatchlist empties both
 * indexes, cleaning up each subscription first.
 */
package com.selnono.rfa.internal.connection.ssl;

import com.selnono.rfa.common.Handle;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.connection.Watchlist;
import com.selnono.rfa.internal.connection.WatchlistEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class is used to manage a collection of watchlist entries.
 **/
public class SSLWatchlist implements Watchlist
{
	// All Items
	public HashMap<HandleInt,WatchlistEntry>  _watchlist = new HashMap<HandleInt,WatchlistEntry>(503);

	// Items by Service
	public HashMap<String,SSLWatchlist.Service> _services = new HashMap<String,SSLWatchlist.Service>(19);

	public int getCount()
	{
		return _watchlist.size();
	}

	public Iterator<WatchlistEntry> iterator()
	{
		return _watchlist.values().iterator();
	}

	public Iterator<Handle> keyIterator()
	{
		// Copies the keys into a list, so the returned iterator is not backed by the map and
		// entries can be removed while it is walked.
		ArrayList<HandleInt> keylist = new ArrayList<HandleInt>(_watchlist.keySet());

		// Iterator<HandleInt> cannot be cast straight to Iterator<Handle>, so the cast goes
		// through the raw Iterator type.
		return (Iterator<Handle>) (Iterator) keylist.iterator();
	}

	public void add(WatchlistEntry ce)
	{
		// Keyed by the request handle; adding a second entry with the same handle replaces the
		// first.
		_watchlist.put(ce.requestMsg().getHandle(), ce);
	}

	public boolean hasService(String serviceName)
	{
		return _services.containsKey(serviceName);
	}

	public WatchlistEntry remove(Handle rkey)
	{
		return _watchlist.remove(rkey);
	}

	/**
	 * Touches only the per-service index, never the handle map; returns null when the service was
	 * never created.
	 */
	public SSLSubscription remove(SSLSubscription ce)
	{
		SSLWatchlist.Service service = _services.get(ce._serviceName);
		if (service == null)
		{
			return null;
		}
		else
		{
			return service.subs.remove(ce._itemName);
		}
	}

	public WatchlistEntry get(Handle rkey)
	{
		return _watchlist.get(rkey);
	}

	public SSLSubscription get(String serviceName, String itemName)
	{
		SSLWatchlist.Service service = _services.get(serviceName);
		if (service == null)
		{
			return null;
		}
		else
		{
			SSLSubscription sslsub = service.subs.get(itemName);
			if (sslsub == null)
			{
				return null;
			}

			return sslsub;
		}
	}

	/**
	 * Never returns null: a missing service or item is created and stored, so repeated calls with
	 * the same names return the same object.
	 */
	public SSLSubscription getSubscription(String serviceName, String itemName)
	{
		SSLWatchlist.Service service = _services.get(serviceName);
		if (service == null)
		{
			service = new SSLWatchlist.Service();
			_services.put(serviceName, service);
		}

		SSLSubscription sslsub = service.subs.get(itemName);
		if (sslsub == null)
		{
			sslsub = new SSLSubscription(serviceName, itemName);
			service.subs.put(itemName, sslsub);
		}

		return sslsub;
	}

	public Iterator<?> serviceIterator(String serviceName)
	{
		SSLWatchlist.Service service = _services.get(serviceName);
		if (service != null)
		{
			return service.subs.values().iterator();
		}

		// Null for an unknown service; GroupIterator copes with this by reporting no elements.
		return null;
	}

	public Iterator<?> groupIterator(String serviceName, long itemGroup)
	{
		return new GroupIterator(serviceName, itemGroup);
	}

	class Service
	{
		public HashMap<String,SSLSubscription> subs = new HashMap<String,SSLSubscription>(503);

		void cleanup()
		{
			subs.clear();
		}
	}

	/**
	 * Look-ahead iterator: _next always holds the next match found in advance, so hasNext only
	 * tests it for null and next returns it and searches again.
	 */
	class GroupIterator implements Iterator<Object>
	{
		Iterator<?> _iterator;
		long _group;
		Object _next;
		SSLSubscription _sslsub;

		GroupIterator(String service, long group)
		{
			_iterator = serviceIterator(service);
			_group = group;
			searchForNext();
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}

		public boolean hasNext()
		{
			return _next != null;
		}

		public Object next()
		{
			Object tmp = _next;
			searchForNext();
			return tmp;
		}

		/**
		 * Skips subscriptions whose _groupId differs; for group 5 over items in groups 3, 5, 5, it
		 * yields the last two and then leaves _next null.
		 */
		protected void searchForNext()
		{
			_next = null;
			while (_iterator != null && _iterator.hasNext())
			{
				_sslsub = (SSLSubscription) _iterator.next();
				if (_sslsub._groupId == _group)
				{
					_next = _sslsub;
					break;
				}
			}
		}
	}

	/**
	 * Subscriptions and services are cleaned up before the service map is cleared, because the map
	 * is the only route to reach them.
	 */
	public void clearWatchlist()
	{
		_watchlist.clear();
		Iterator<SSLWatchlist.Service> servit = _services.values().iterator();
		while (servit.hasNext())
		{
			SSLWatchlist.Service service = servit.next();
			Iterator<SSLSubscription> subit = service.subs.values().iterator();
			while ( subit.hasNext())
			{
				SSLSubscription sub = subit.next();
				sub.cleanup();
			}
			service.cleanup();
		}
		_services.clear();
	}
}
