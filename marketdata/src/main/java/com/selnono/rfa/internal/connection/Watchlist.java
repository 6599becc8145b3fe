package com.selnono.rfa.internal.connection;

import com.selnono.rfa.common.Handle;

import java.util.Iterator;

/**
 * The open requests of a sub handler, indexed by request handle.
 */
public interface Watchlist
{
    public int getCount();

    public void add(WatchlistEntry entry);

    public WatchlistEntry get(Handle handle);

    /**
     * Removes and returns the entry of the handle, or null when there is none.
     */
    public WatchlistEntry remove(Handle handle);

    public Iterator<WatchlistEntry> iterator();

    /**
     * Iterates over a copy of the handles, so callers may remove entries while iterating.
     */
    public Iterator<Handle> keyIterator();

    public void clearWatchlist();
}
