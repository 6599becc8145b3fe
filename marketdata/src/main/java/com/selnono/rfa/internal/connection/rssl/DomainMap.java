/*
 * Groups watchlist subscriptions by item name. Each name maps to an RSSLWLNameEntry, and the find
 * methods create that entry on first lookup before handing the subscription search to it. remove
 * undoes this, dropping a name once its last subscription leaves.
 */
package com.selnono.rfa.internal.connection.rssl;

import java.util.HashMap;
import java.util.Map;

class DomainMap
{
	/**
	 * Keyed by RSSLWLEntry.getItemName when adding, but remove looks up the subscription key's
	 * _name, so the two must agree for a removal to find its entry.
	 */
	public Map<String,RSSLWLNameEntry> _names = new HashMap<String,RSSLWLNameEntry>(64);
	
	public boolean isEmpty()
	{
		return _names.isEmpty();
	}
	
	public boolean hasItem(String name)
	{
		return _names.get(name) != null;
	}
	
	/**
	 * A subscription whose name has no entry is ignored.
	 */
	void remove(RSSLSubscription subscription)
	{
		String name = subscription._key._name;
		RSSLWLNameEntry item = _names.get(name);
		if (item == null){
			return;
		}
		item._entries.remove(subscription);
		// Dropping the emptied entry makes hasItem turn false for that name and lets isEmpty
		// become true once every name is gone.
		if (item._entries.size() == 0){
			_names.remove(name);
		}
	}
	
	/**
	 * Passes the stream id on to RSSLWLNameEntry.find. Both find overloads get-or-create the name
	 * entry, so a lookup alone adds the name to the map.
	 */
	public RSSLSubscription find(RSSLConnection connection, RSSLWLEntry wlEntry, int streamId)
	{
		RSSLWLNameEntry item = _names.get(wlEntry.getItemName());
		if (item == null){
			item = new RSSLWLNameEntry();
			_names.put(wlEntry.getItemName(),item);
		}
		return item.find(connection, wlEntry, streamId);
	}
	
	public RSSLSubscription find(RSSLConnection connection, RSSLWLEntry wlEntry)
	{
		RSSLWLNameEntry item = _names.get(wlEntry.getItemName());
		if (item == null){
			item = new RSSLWLNameEntry();
			_names.put(wlEntry.getItemName(),item);
		}
		return item.find(connection, wlEntry);
	}
	
	/**
	 * Only a positive batchSize shares the per-name entry. Zero or below makes a new subscription
	 * on every call, registered only in the stream-id watchlist and never put in _names.
	 */
	public RSSLSubscription findBatch( RSSLConnection connection, RSSLWLEntry wlEntry, int batchSize)
	{
		RSSLSubscription subscription = null;
		if (batchSize > 0){
			String name = wlEntry.getItemName();
			RSSLWLNameEntry item = _names.get(name);
			if (item == null){
				item = new RSSLWLNameEntry();
				_names.put(name,item);
			}
			subscription = item.findBatch(connection, wlEntry, batchSize);
		}else{
			subscription = new RSSLSubscription(connection, wlEntry.getItemName(), batchSize);
			RSSLWList wl = (RSSLWList)connection._subHandler.watchlist();
			wl.add2StreamIdWatchlist(subscription);
		}	
		return subscription;
	}

}
