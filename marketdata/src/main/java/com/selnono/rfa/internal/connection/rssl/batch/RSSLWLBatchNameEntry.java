package com.selnono.rfa.internal.connection.rssl.batch;

import com.selnono.rfa.internal.connection.rssl.RSSLConnection;
import com.selnono.rfa.internal.connection.rssl.RSSLSubscription;
import com.selnono.rfa.internal.connection.rssl.RSSLWLEntry;
import com.selnono.rfa.internal.connection.rssl.RSSLWLNameEntry;
import com.selnono.rfa.internal.connection.rssl.RSSLWList;

/* Has list of subscriptions for the same item. */
public class RSSLWLBatchNameEntry extends RSSLWLNameEntry {

	/**
	 * Reuses a subscription with an equal key, or else creates one. Returns null when no flag
	 * other than 0x80 is set, when a private stream comes before any match, or when the item is
	 * not an RSSLBatchReqSubWLE.
	 */
	@Override
	public RSSLSubscription find(RSSLConnection connection, RSSLWLEntry item)
	{
		/* no flags other than 0x80 set: nothing to share or create */
		if ((item._indicationFlags & ~0x80) == 0)
		{
			return null;
		}

		/* look for existing subscription */
		for (int i = 0; i < _entries.size(); ++i)
		{
			RSSLSubscription s = _entries.get(i);
			if (s._isPrivateStream)
			{
				/* The first private stream results in no sharing. */
				return null;
			}
			if (s.equalKey(item))
			{
				return s;
			}
		}
		
		RSSLSubscription sub; 
		// If the item is not a batch entry the cast throws, null is returned, and nothing is
		// registered or added to _entries.
		try {
			/* batch subscription must use a contiguous block of streamIds */
			int streamId = connection.getStartContigousStreamIds(((RSSLBatchReqSubWLE)item).getBatchSize());
			sub = new RSSLSubscription(connection, true, item.getItemName());
			sub.overrideStreamId(streamId);
		} catch (ClassCastException e) {return null;}
		
		((RSSLWList)connection._subHandler.watchlist()).add2StreamIdWatchlist(sub);
		_entries.add(sub);

		return sub;
	} /* find */

} /* RSSLWLBatchNameEntry */
