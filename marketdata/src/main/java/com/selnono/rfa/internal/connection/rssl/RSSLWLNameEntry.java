/*
 * Holds the subscriptions that share one item name and creates a new one when none can be reused.
 * Each find variant registers a newly created subscription in the connection watchlist's stream-id
 * index and appends it here before returning it.
 */
package com.selnono.rfa.internal.connection.rssl;

import com.selnono.rfa.internal.connection.rssl.mcast.MCastSubscription;

import java.util.ArrayList;

public class RSSLWLNameEntry
{
    public ArrayList<RSSLSubscription> _entries = new ArrayList<RSSLSubscription>(2);
    
    public boolean isEmpty() {
        return _entries.isEmpty();
    }

	/**
	 * Always creates a new subscription on the given stream id, never reusing one, and hands it
	 * the entry's request payload and flags.
	 */
	public RSSLSubscription find(RSSLConnection connection, RSSLWLEntry entry,
			int streamId) {
		RSSLSubscription sub = new RSSLSubscription(connection,
				entry.getItemName(), streamId, true);
		// add  to streamid watchlist
		((RSSLWList) connection._subHandler.watchlist()).add2StreamIdWatchlist(sub);
		
		 _entries.add(sub);

		sub.setReqPayLoad(entry._requestMsg.getData(), entry._requestMsg.getDataType(),
				false, entry._indicationFlags, entry, null);
		return sub;
	}

    public RSSLSubscription find(RSSLConnection connection, RSSLWLEntry entry) {
    	// When bit 0x80 is set in the entry's flags, no existing subscription is reused and a new
    	// one is always created.
    	boolean doSharedStreams = (entry.getIndicationFlags() & 0x80) == 0;
        for (int i = 0; i < _entries.size(); i++) {
            RSSLSubscription sub = _entries.get(i);
            // Private-stream subscriptions are never shared; the first non-private subscription
            // with an equal key is returned.
            if ( !sub._isPrivateStream && doSharedStreams && sub.equalKey(entry))
                return sub;
        }
        RSSLSubscription sub;
        
        // Support MCAST 
    	if(!connection.getClass().getName().equals("com.selnono.rfa.internal.connection.rssl.mcast.MCastConnection"))
    		sub = new RSSLSubscription(connection, entry.getItemName());
    	else
    		sub = new MCastSubscription(connection, entry.getItemName());
        
        // add  to streamid watchlist
        ((RSSLWList)connection._subHandler.watchlist()).add2StreamIdWatchlist(sub);
        
        // add this subscription to the name's list
        _entries.add(sub);
        return sub;
    }

	/**
	 * Batch requests always get a new subscription built with batchSize, never a reused one.
	 */
	public RSSLSubscription findBatch(RSSLConnection connection,
			RSSLWLEntry entry, int batchSize) {
		
		RSSLSubscription sub = new RSSLSubscription(connection, entry.getItemName(),
				batchSize);
		// add  to streamid watchlist
		((RSSLWList) connection._subHandler.watchlist()).add2StreamIdWatchlist(sub);
		_entries.add(sub);
		return sub;
	}
}
