/*
 * Keeps the watchlist in a HashMap keyed by request handle, so add, get and remove are single
 * lookups. iterator walks the live map values, while keyIterator walks a list of handles copied
 * when it is called.
 */
package com.selnono.rfa.internal.connection;

import com.selnono.rfa.common.Handle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Watchlist kept in a hash map keyed by each entry's request handle. A second entry with the same
 * handle replaces the first.
 */
public class HashWatchlist implements Watchlist
{
    protected HashMap<Handle, WatchlistEntry> _watchlist;

    public HashWatchlist(int initialSize)
    {
        _watchlist = new HashMap<Handle, WatchlistEntry>(initialSize);
    }

    public int getCount()
    {
        return _watchlist.size();
    }

    public void add(WatchlistEntry entry)
    {
        // The key is taken from the entry's own request message through getHandle, so the entry
        // needs its request message before it is added.
        _watchlist.put(entry.getHandle(), entry);
    }

    public WatchlistEntry get(Handle handle)
    {
        return _watchlist.get(handle);
    }

    public WatchlistEntry remove(Handle handle)
    {
        return _watchlist.remove(handle);
    }

    public Iterator<WatchlistEntry> iterator()
    {
        return _watchlist.values().iterator();
    }

    public Iterator<Handle> keyIterator()
    {
        // Handles added after this call are not seen by the returned iterator.
        List<Handle> keys = new ArrayList<Handle>(_watchlist.keySet());
        return keys.iterator();
    }

    public void clearWatchlist()
    {
        _watchlist.clear();
    }
}
