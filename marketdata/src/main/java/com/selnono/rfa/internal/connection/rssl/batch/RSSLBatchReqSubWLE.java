/*
 * Watchlist entry for a batch request, built either for a whole feed with a caller-given batch
 * size (type 1) or for a given list of subscriptions (type 2). Each constructor resets the refresh
 * and pause flags, takes streaming from the request's indication flags, and resolves the feed
 * name, falling back to the service name. It then adds itself to the handler's watchlist, gets a
 * batch subscription from RSSLWList.findBatch and attaches to it. addSubscription and cleanup
 * maintain _subList afterwards.
 */
package com.selnono.rfa.internal.connection.rssl.batch;

import com.selnono.rfa.internal.connection.ServiceInfo;
import com.selnono.rfa.internal.connection.SubHandler;
import com.selnono.rfa.internal.connection.rssl.RSSLConnection;
import com.selnono.rfa.internal.connection.rssl.RSSLSubscription;
import com.selnono.rfa.internal.connection.rssl.RSSLWLEntry;
import com.selnono.rfa.internal.connection.rssl.RSSLWList;
import com.selnono.rfa.internal.session.omm.OMMBatchSubReqMsg;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;

import java.util.ArrayList;
import java.util.List;

public class RSSLBatchReqSubWLE extends RSSLWLEntry {

	/**
	 * 1 for a feed batch, 2 for an item-list batch; returned by isBatch.
	 */
	int _batchType;
	boolean _isInitialMsg;
	/**
	 * Caller's count for a feed batch; for a list batch, the list's size.
	 */
	int _batchSize;
	public List<RSSLSubscription> _subList;

	/* batch request on specified feed */
	public RSSLBatchReqSubWLE(SubHandler handler, OMMSubReqMsg msg, int batchSize) {
		super(handler);

		_pendingRefreshCompleteForAnotherEntry = false;
		// Only the feed form waits for a solicited refresh; the list form sets both of these to
		// false.
		_needsSolicitedInitialRefresh = true;
		_needsSolicitedRefreshComplete = true;
		_hasReceivedInitialRefresh = false;
		_hasReceivedRefreshComplete = false;
		_paused = false;
		_needsToPause = false;

		_requestMsg = msg; 
		/* 0x200 marks a non-streaming request */
		_streaming = (_requestMsg.getIndicationFlags() & 0x200) == 0;
		_indicationFlags = msg.getIndicationFlags();
		setIndicationFlags(_indicationFlags);

		String feedName = ServiceInfo.getFeedNameForService(_requestMsg.getServiceName());
		if (feedName == null)
			feedName = _requestMsg.getServiceName();

		_handler.watchlist().add(this);

		// msg must really be an OMMBatchSubReqMsg, or this cast throws ClassCastException.
		_isInitialMsg = ((OMMBatchSubReqMsg)msg)._isInitialMsg;
		_batchSize = batchSize;

		_subscription = ((RSSLWList)_handler.watchlist()).findBatch((RSSLConnection)_handler.connection(), feedName, this, _batchSize);
		/* Add the subscription to the service watchlist. */
		_subscription.add(this, feedName);

		/* batch on a feed */
		_batchType = 1;
		_subList = new ArrayList<RSSLSubscription>();
	}
	
	/* batch request on specified list of items */
	public RSSLBatchReqSubWLE(SubHandler handler, OMMSubReqMsg msg, List<RSSLSubscription> subList) {
		super(handler);

		_pendingRefreshCompleteForAnotherEntry = false;
		_needsSolicitedInitialRefresh = false;
		_needsSolicitedRefreshComplete = false;
		_hasReceivedInitialRefresh = false;
		_hasReceivedRefreshComplete = false;
		_paused = false;
		_needsToPause = false;

		_requestMsg = msg; 
		/* 0x200 marks a non-streaming request */
		_streaming = (_requestMsg.getIndicationFlags() & 0x200) == 0;
		_indicationFlags = msg.getIndicationFlags();
		setIndicationFlags(_indicationFlags);

		String feedName = ServiceInfo.getFeedNameForService(_requestMsg.getServiceName());
		if (feedName == null)
			feedName = _requestMsg.getServiceName();

		_handler.watchlist().add(this);

		_isInitialMsg = ((OMMBatchSubReqMsg)msg)._isInitialMsg;
		// For example, a list of 3 subscriptions gives _batchSize 3, while findBatch below is
		// still passed 0.
		_batchSize = subList.size();

		_subscription = ((RSSLWList)_handler.watchlist()).findBatch((RSSLConnection)_handler.connection(), feedName, this, 0);
		/* Add the subscription to the service watchlist. */
		_subscription.add(this, feedName);
		_subscription.setKeyFlags(0);

		/* batch on a list of items */
		_batchType = 2;
		// Copies the list, so later changes to the caller's list do not reach this entry.
		_subList = new ArrayList<RSSLSubscription>(subList);
	}

	@Override
	public int isBatch() {
		return _batchType;
	}

	public boolean isInitialMsg() {
		return _isInitialMsg;
	}

	public int getBatchSize() {
		return _batchSize;
	}

	public void addSubscription(RSSLSubscription subInfo) {
		// The contains check is a linear scan that keeps a subscription from being listed twice.
		if (!_subList.contains(subInfo))
			_subList.add(subInfo);
	}

	/**
	 * After cleanup _subList is null, so a later addSubscription would throw NullPointerException;
	 * a second cleanup does nothing.
	 */
	public void cleanup() {
		if (_subList != null) {
			_subList.clear();
			_subList = null;
		}
	}
	
} /* RSSLBatchReqSubWLE */
