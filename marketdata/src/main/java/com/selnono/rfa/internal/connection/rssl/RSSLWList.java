/*
 * Indexes an RSSL connection's subscriptions three ways: watchlist entries by handle,
 * subscriptions by service id then domain then item name, and subscriptions by stream id. Entries
 * are added by handle, while the find methods create the service level on first use and delegate
 * to it to reuse or create a subscription. Removal by service or by item group updates the service
 * tree and the stream-id index together. The nested iterators walk one service's tree down to
 * single subscriptions.
 */
package com.selnono.rfa.internal.connection.rssl;

import com.selnono.rfa.common.Handle;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.connection.Watchlist;
import com.selnono.rfa.internal.connection.WatchlistEntry;
import com.selnono.rfa.omm.OMMItemGroup;
import com.selnono.util.IntHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The Watchlist maintains references to subscriptions.
 * 
 * There is a table between our handles and RFA requests and a table
 * between names and subscriptions
 */
public class RSSLWList implements Watchlist {
	// Subscriptions indexed by handle
	public Map<HandleInt, WatchlistEntry> _handleWatchlist;

	// watchlist of subscriptions arranged by service and name
	public IntHashMap _services;

	// watchlist of subscriptions arranged by stream id
	public IntHashMap _streamIdWatchlist;

	public RSSLWList(int initialSize) {
		_handleWatchlist = new HashMap<HandleInt, WatchlistEntry>(initialSize);
		_services = new IntHashMap(16);
		_streamIdWatchlist = new IntHashMap(initialSize);
	}

	// Support to add subs to streamid watchlist when a new sub is created
	public void add2StreamIdWatchlist(RSSLSubscription s) {
		// Keyed by the subscription's current _streamId, so that id must already be set when this
		// is called.
		_streamIdWatchlist.put(s._streamId, s);
	}

	@Override
	public int getCount() {
		// Counts subscriptions by stream id, not entries by handle, so several entries sharing one
		// subscription count once.
		return _streamIdWatchlist.size();
	}

	@Override
	public void add(WatchlistEntry ent) {
		// Keyed by the entry's request handle; a later entry with the same handle replaces the
		// earlier one.
		_handleWatchlist.put((HandleInt) ((RSSLWLEntry) ent).getHandle(), ent);
	}

	public RSSLSubscription find(RSSLConnection connection, String dataFormat,
			WatchlistEntry ent, int streamId) {
		RSSLWLEntry rrwlent = (RSSLWLEntry) ent;
		// The handler turns the name passed as dataFormat into a service id, and the ServiceMap
		// for that id is created on first use.
		int serviceId = ((RSSLSubHandler) ent._handler)
				.getServiceId(dataFormat);
		ServiceMap service = (ServiceMap) _services.get(serviceId);
		if (service == null) {
			service = new ServiceMap();
			_services.put(serviceId, service);
		}
		return service.find(connection, rrwlent, streamId);
	}

	public RSSLSubscription find(RSSLConnection connection, String dataFormat,
			WatchlistEntry ent) {
		RSSLWLEntry rrwlent = (RSSLWLEntry) ent;
		int serviceId = ((RSSLSubHandler) ent._handler)
				.getServiceId(dataFormat);

		ServiceMap service = (ServiceMap) _services.get(serviceId);
		if (service == null) {
			service = new ServiceMap();
			_services.put(serviceId, service);
		}
		return service.find(connection, rrwlent);
	}

	public RSSLSubscription findBatch(RSSLConnection connection,
			String dataFormat, WatchlistEntry ent, int batchSize) {
		RSSLWLEntry rrwlent = (RSSLWLEntry) ent;
		int serviceId = ((RSSLSubHandler) ent._handler)
				.getServiceId(dataFormat);

		ServiceMap service = (ServiceMap) _services.get(serviceId);
		if (service == null) {
			service = new ServiceMap();
			_services.put(serviceId, service);
		}
		return service.findBatch(connection, rrwlent, batchSize);
	}

	/**
	 * Returns false when the service has no map, without creating one.
	 */
	public boolean hasItem(String serviceName, String itemName,
			RSSLSubHandler subHandler, short mmt) {
		int serviceId = subHandler.getServiceId(serviceName);
		ServiceMap serviceMap = (ServiceMap) _services.get(serviceId);
		if (serviceMap == null) {
			return false;
		}
		return serviceMap.hasItem(itemName, mmt);
	}

	@Override
	public void clearWatchlist() {
		_handleWatchlist.clear();
		_services.clear();
		_streamIdWatchlist.clear();
	}

	public RSSLSubscription get(int streamId) {
		return (RSSLSubscription) _streamIdWatchlist.get(streamId);
	}

	public boolean containsKey(int streamId) {
		return _streamIdWatchlist.containsKey(streamId);
	}

	@Override
	public WatchlistEntry get(Handle handle) {
		return _handleWatchlist.get(handle);
	}

	@Override
	public Iterator<WatchlistEntry> iterator() {
		return _handleWatchlist.values().iterator();
	}

	@Override
	public Iterator<Handle> keyIterator() {
		// Copies the keys so the caller can remove handles from the watchlist while iterating.
		List<Handle> keys = new ArrayList<Handle>(_handleWatchlist.keySet());
		return keys.iterator();
	}

	public void remove(RSSLSubscription sub) {
		removeFromServiceList(sub);
		_streamIdWatchlist.remove(sub._streamId);
	}

	public void removeStreamId(RSSLSubscription sub) {
		_streamIdWatchlist.remove(sub._streamId);
	}

	/**
	 * Detaches the whole service first, then walks its subscriptions to drop each stream id and
	 * remove its entries.
	 */
	public void remove(int serviceId) {
		ServiceMap service = (ServiceMap) _services.remove(serviceId);
		if (service == null) {
			return;
		}
		Iterator<RSSLSubscription> i = new ServiceIterator(service);
		while (i.hasNext()) {
			RSSLSubscription sub = i.next();
			_streamIdWatchlist.remove(sub._streamId);
			sub.removeEntries();
		}
	}

	public void remove(int serviceId, OMMItemGroup newGroup) {
		// Works in two passes: matching subscriptions are collected while the stream-id index is
		// iterated, and their stream ids are removed only afterwards, so that index is not changed
		// during its own iteration.
		LinkedList<RSSLSubscription> subs = new LinkedList<RSSLSubscription>();
		Iterator<RSSLSubscription> i = _streamIdWatchlist.iterator();
		while (i.hasNext()) {
			RSSLSubscription sub = i.next();
			// Item groups are matched by identity, not by equality.
			if (sub._itemGroup == newGroup && sub._key._serviceId == serviceId) {
				subs.add(sub);
				removeFromServiceList(sub);
				sub.removeEntries();
			}
		}
		i = subs.iterator();
		while (i.hasNext()) {
			RSSLSubscription sub = i.next();
			_streamIdWatchlist.remove(sub._streamId);
		}
	}

	/**
	 * Drops the service's map once it holds no domains; a missing map is a no-op.
	 */
	void removeIfEmpty(int serviceId) {
		ServiceMap map = (ServiceMap) _services.get(serviceId);
		if (map == null) {
			return;
		}
		if (map.getDomains().size() == 0) {
			_services.remove(serviceId);
		}
	}

	/**
	 * Removes the service map itself once taking out this subscription leaves it with no domains.
	 */
	private void removeFromServiceList(RSSLSubscription sub) {
		sub.doRemove();
		int serviceId = sub._key._serviceId;

		ServiceMap map = (ServiceMap) _services.get(serviceId);
		if (map == null) {
			return;
		}
		map.remove(sub);
		if (map.getDomains().size() == 0) {
			_services.remove(serviceId);
		}

	}

	@Override
	public WatchlistEntry remove(Handle key) {
		return _handleWatchlist.remove(key);
	}

	public boolean hasService(int serviceId) {
		return _services.containsKey(serviceId);
	}

	public Iterator<?> groupIterator(int serviceId, OMMItemGroup itemGroup) {
		return new GroupIterator(serviceId, itemGroup);
	}

	public Iterator<RSSLSubscription> serviceIterator(int serviceId) {
		ServiceMap service = (ServiceMap) _services.get(serviceId);
		return new ServiceIterator(service);
	}

	/**
	 * Returns RSSLSubscription objects for the service.
	 */
	class ServiceIterator implements Iterator<RSSLSubscription> {
		Iterator<DomainMap> _domainIterator;
		Iterator<RSSLWLNameEntry> _nameIterator;
		Iterator<RSSLSubscription> _subIterator;

		DomainMap _currentDomain;
		RSSLWLNameEntry _currentNames;

		ServiceIterator(ServiceMap service) {
			_domainIterator = service.getDomains().iterator();
		}

		@Override
		public boolean hasNext() {
			return _domainIterator.hasNext()
					|| (_nameIterator != null && _nameIterator.hasNext())
					|| (_subIterator != null && _subIterator.hasNext());
		}

		/**
		 * Continues the current item's list first; otherwise it advances domains until one yields
		 * names, then names until one yields subscriptions.
		 */
		@Override
		public RSSLSubscription next() {
			if (_subIterator != null && _subIterator.hasNext())
				return _subIterator.next();

			while (_nameIterator == null || !_nameIterator.hasNext()) {
				_currentDomain = _domainIterator.next();
				_nameIterator = _currentDomain._names.values().iterator();
			}
			while (_subIterator == null || !_subIterator.hasNext()) {
				_currentNames = _nameIterator.next();
				_subIterator = _currentNames._entries.iterator();
			}
			return _subIterator.next();
		}

		/**
		 * Removes the last returned subscription, then prunes its name entry, and after that its
		 * domain, when each becomes empty.
		 */
		@Override
		public void remove() {
			_subIterator.remove();
			if (_currentNames != null && _currentNames.isEmpty()) {
				_nameIterator.remove();
				_currentNames = null;
				if (_currentDomain != null && _currentDomain.isEmpty()) {
					_domainIterator.remove();
					_currentDomain = null;
				}
			}
		}
	}

	/**
	 * Returns RSSLSubscription objects for the group
	 */
	class GroupIterator implements Iterator<Object> {
		Iterator<RSSLSubscription> _iterator;
		OMMItemGroup _itemGroup;

		Object _next;
		Object _current;

		/**
		 * Runs the first search in the constructor, so hasNext is correct before next is ever
		 * called.
		 */
		GroupIterator(int serviceId, OMMItemGroup itemGroup) {
			_iterator = serviceIterator(serviceId);
			_itemGroup = itemGroup;
			searchForNext();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean hasNext() {
			return _next != null;
		}

		@Override
		public Object next() {
			_current = _next;
			searchForNext();
			return _current;
		}

		/**
		 * Looks one match ahead: _next holds the next subscription in the group, or null, which is
		 * what hasNext tests.
		 */
		protected void searchForNext() {
			_next = null;
			while (_iterator != null && _iterator.hasNext()) {
				RSSLSubscription sub = _iterator.next();
				if (sub._itemGroup == _itemGroup) {
					_next = sub;
					break;
				}
			}
		}

	} // class GroupIterator

}
