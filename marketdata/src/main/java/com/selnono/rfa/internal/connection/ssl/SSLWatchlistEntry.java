/*
 * Binds one market-data request to a shared SSLSubscription and turns incoming SSL messages into
 * MarketDataItemEventMsg objects, which it dispatches on the handler's connection. makeRequest
 * finds or creates the subscription through the watchlist and then either registers the entry or
 * reports an immediate response; closeImpl detaches it again. processDataReceived runs entitlement
 * checks against the subscription's lock, picks the message type, closes the entry on snapshot
 * images, closed states or renames, and then sends the data. The entry is also a DList link, and
 * its entitlement data is the shared subscription's lock.
 */
package com.selnono.rfa.internal.connection.ssl;

import com.selnono.rfa.common.Handle;
import com.selnono.rfa.internal.common.DList;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.connection.ServiceInfo;
import com.selnono.rfa.internal.connection.md.LockUtility;
import com.selnono.rfa.internal.connection.md.MDSubHandler;
import com.selnono.rfa.internal.connection.md.MDWatchlistEntry;
import com.selnono.rfa.internal.connection.md.NPartSubjectHandler;
import com.selnono.rfa.internal.connection.md.SSLConversions;
import com.selnono.rfa.internal.session.md.MarketDataItemEventMsg;
import com.selnono.rfa.internal.session.md.SubOpenReqMsg;
import com.selnono.rfa.session.MarketDataItemSub;
import com.selnono.rfa.session.event.MarketDataItemEvent;
import com.selnono.rfa.session.event.MarketDataItemStatus;
import com.selnono.ssl.SSLMsg;

// Watchlist entry that wraps a sub.
class SSLWatchlistEntry extends MDWatchlistEntry implements DList.Link
{
	protected int _requestId;
	/**
	 * Static counter shared by all entries and advanced once per construction, without
	 * synchronization.
	 */
	static int ReqId = 0;

	DList.Link	_next;
	DList.Link	_previous;

	//Underlying subscription for this item.
	SSLSubscription _subscription;

	public SSLWatchlistEntry(SSLSubHandler handler, SubOpenReqMsg msg)
	{
		super(handler, msg);

		// Wraps from Integer.MAX_VALUE back to 1, so ids stay positive. Since the counter starts
		// at 0, the first id is 1.
		if (ReqId == Integer.MAX_VALUE) {
			ReqId = 1;
		} else {
			ReqId++;
		}
		_requestId = ReqId;
		initIsHeadline();
	}

	//Add as watcher for this item & request item.
	protected synchronized void makeRequest()
	{
		// The subscription is keyed by the feed name, not the request's service name, so services
		// that map to one feed share a subscription.
		String feedName = ServiceInfo.getFeedNameForService(_requestMsg.getServiceName());
		_subscription = ((SSLWatchlist) _handler.watchlist()).getSubscription(feedName, _requestMsg.getItemName());
		// True means this entry joins the handle map and waits for data; false means the handler
		// is told at once that a response was received.
		boolean needReq = _subscription.requestWatchlistEntry((SSLConnection)(_handler.connection()), this);
		if (needReq)
		{
			_handler.watchlist().add(this);
		}
		else // emulate immediate response
		{
			_handler.indicateReceived(true);
		}
	}

	//Remove watcher and cancel item request if necessary.
	public synchronized void closeImpl()
	{
		// Nothing to undo if makeRequest never set a subscription.
		if (_subscription == null)
		{
			return;
		}

		_subscription.closeWatchlistEntry((SSLConnection) _handler.connection(), this);
	}

	SSLSubscription getSubscription()
	{
		return _subscription;
	}

	/**
	 * True only for event types 2 or 0, while the entry still awaits both its image and its lock
	 * and the subscription already holds a lock.
	 */
	protected boolean shouldDispatchLock(SSLMsg nmm)
	{
		return (nmm.eventType == 2
				|| nmm.eventType == 0)
				&& _pending && _pendingLock && _subscription._lock != null;
	}

	// Returns true when the entry has been closed, false otherwise.
	public boolean processDataReceived(SSLMsg nmm)
	{
		// Returns true once the entry has been closed.
		boolean doClose = false;
		HandleInt hr = _requestMsg.getHandle();
		_headlineUpdateEntitled = false;

		if (!hr.isActive())
		{
			return doClose;
		}

		// Event type 24 and the pending-lock case take the real entitlement check; every other
		// message takes the ordinary path.
		if (nmm.eventType != 24 && !shouldDispatchLock(nmm))
		{
			// For headline items with news CBE on and event type 1, a lock is built from the
			// message data and checked. On failure, a permission-failure open message may be
			// dispatched, and the message is dropped without closing the entry.
			if (_isHeadline && mdconnection().isNewsCbeEnabled() && nmm.eventType == 1)
			{
				boolean runCheck = false;
				_headlineUpdateEntitled = true;
				_subscription._lock = LockUtility.generateHeadlineLock(
						_requestMsg.getServiceName(),
						_requestMsg.getItemName(),
						nmm.data);
				runCheck = _userProfile.checkSubscriptionCBE(this, true);

				if (!runCheck)
				{
					if( mdconnection().logNewsPermFailures() )
					{
						ResponseMessage resp = _handler.createPermFailureOpenMessage(_userProfile.getLastAuthText(), _requestMsg, false);
						_handler.connection().dispatch(resp);
					}
					return false;
				}
			}
		}
		else // now we need to run a real CBE check
		{
			// determine if we received the lock in the real responses
			boolean receivedLock = !_pendingLock;

			// Cleared before the check so that later messages take the ordinary path.
			_pendingLock = false;
			// check if feed has data entitlement turned on
			boolean protect = mdconnection().isSubEntitled();
			// When subscription entitlement is on and the check fails, the permission failure
			// closes and removes the entry, and true is returned.
			if (protect && !_userProfile.checkSubscriptionCBE(this, receivedLock))
			{
				sendPermissionFailed(_userProfile.getLastAuthText());
				doClose = true;
				return doClose;
			}
			else // send permission data in all other cases
			{
				sendPermissionData();
				// Event type 24 stops after the permission data and sends no data message.
				if (nmm.eventType == 24)
				{
					return doClose;
				}
			}
		}

		MarketDataItemStatus status = SSLConversions.getMarketDataItemStatus(nmm.statusState, nmm.statusCode, nmm.text);
		MarketDataItemEvent.MarketDataMessageType mdmt = SSLConversions.getMarketDataMsgType(nmm.eventType);

		// dataLength > 4 guarantees that indexes 0 to 3 exist. When the first three bytes match,
		// the fourth byte turns an UPDATE into CLOSING_RUN or CORRECTION.
		if (mdmt == MarketDataItemEvent.UPDATE && ((SSLSubHandler) _handler)._useMarketfeedUpdateType
				&& (nmm.dataTypeFormat == 2
						|| nmm.dataTypeFormat == 3)
						&& nmm.dataLength > 4 && nmm.data[0] == 28 && nmm.data[1] == '3'
								&& nmm.data[2] == '1')
		{
			if (nmm.data[3] == '2')
				mdmt = MarketDataItemEvent.CLOSING_RUN;
			else if (nmm.data[3] == '7')
				mdmt = MarketDataItemEvent.CORRECTION;
		}

		// A lock still pending when an IMAGE arrives is checked here; the result is ignored and
		// the pending flag is cleared.
		if (mdconnection().isSubEntitled() && _pendingLock && mdmt == MarketDataItemEvent.IMAGE)
		{
			//we handle the lock in an image
			_userProfile.checkSubscriptionCBE(this, false);
			_pendingLock = false;
		}

		// && binds tighter than ||, so this fires for a snapshot image, or for either closed state
		// on any message.
		if (((MarketDataItemSub) hr.getInterestSpec()).isSnapshotReq() && mdmt == MarketDataItemEvent.IMAGE
				|| status.getState() == MarketDataItemStatus.CLOSED
				|| status.getState() == MarketDataItemStatus.CLOSED_RECOVER)
		{
			_handler.remove(_requestMsg.getHandle());
			if (!doClose)
			{
				close();
				doClose = true;
			}
		}

		if (mdmt == MarketDataItemEvent.RENAME)
		{
			_handler.remove(_requestMsg.getHandle());
			// The doClose guard stops close() from running a second time when the close above has
			// already fired.
			if (!doClose)
			{
				close();
				doClose = true;
			}
			_isRenameItem = true;
		}

		// The first image clears _pending and notifies the handler, unless the entry has just
		// closed.
		if (_pending && mdmt == MarketDataItemEvent.IMAGE)
		{
			_pending = false;
			if (!doClose)
			{
				_handler.indicateReceived();
			}
		}

		// doClose travels with the message, so its receiver can tell this is the last one.
		sendDataMsg(nmm, status, mdmt, doClose);

		return doClose;
	}

	/**
	 * Sends a PERMISSION_DATA event with status OK, passing the subscription lock as both data and
	 * lock; the data format is taken from the handler, based on the lock.
	 */
	protected void sendPermissionData()
	{
		String iname = NPartSubjectHandler.makeSubject(_subscription._serviceName,
				_subscription._itemName, "ANY", "NaE");
		int dataType  = ((MDSubHandler) _handler).getDataFormat(_requestMsg.getServiceName(), _subscription._lock);
		MarketDataItemStatus status = new MarketDataItemStatus(MarketDataItemStatus.OK,
				MarketDataItemStatus.NONE, "NONE");
		MarketDataItemEventMsg mdimmsg = new MarketDataItemEventMsg(_requestMsg, iname,
				((MDSubHandler) _handler).getQualityOfService(_requestMsg.getServiceName()),
				dataType, MarketDataItemEvent.PERMISSION_DATA, status, _subscription._lock, _subscription._lock,
				false, false);

		_handler.connection().dispatch(mdimmsg);
	}

	private void sendDataMsg(SSLMsg nmm, MarketDataItemStatus status, MarketDataItemEvent.MarketDataMessageType mdmt, boolean doClose)
	{
		String iname;
		// Event type 42 builds the subject from nextName instead of itemName.
		if (nmm.eventType == 42)
		{
			iname  = NPartSubjectHandler.makeSubject(nmm.serviceName, nmm.nextName, "ANY", "NaE");
		}
		else
		{
			iname  = NPartSubjectHandler.makeSubject(nmm.serviceName, nmm.itemName, "ANY", "NaE");
		}

		int dataType;
		// A nonzero format in the message wins; otherwise the handler derives the format from the
		// data bytes.
		if (nmm.dataTypeFormat != 0)
		{
			dataType = SSLConversions.convertToMarketDataEnums(nmm.dataTypeFormat);
		}
		else dataType = ((MDSubHandler) _handler).getDataFormat(_requestMsg.getServiceName(), nmm.data );
		MarketDataItemEventMsg mdimmsg = new MarketDataItemEventMsg(_requestMsg, iname,
				((MDSubHandler) _handler).getQualityOfService(_requestMsg.getServiceName()),
				dataType, mdmt, status, nmm.data, _subscription._lock, doClose, false);

		if (nmm.prevName != null || nmm.nextName != null)
		{
			mdimmsg.setPrevNext(nmm.prevName, nmm.nextName);
		}

		if (nmm.eventType == 34)
		{
			mdimmsg.setGroupID(nmm.group2);
		}

		// A creation time is set only when it is positive.
		if(nmm.creationTime>0)
		{
			mdimmsg.setCreationTime(nmm.creationTime);
		}

		_handler.connection().dispatch(mdimmsg);
	}

	// Request item permission denied
	protected void sendPermissionFailed(String lastErrMsg)
	{
		// The response is built first, then the entry is closed and removed from the handler, and
		// only then is the failure dispatched.
		ResponseMessage resp = _handler.createPermFailureMessage(lastErrMsg, _requestMsg, false);

		close();
		_handler.remove(requestMsg().getHandle());

		_handler.connection().dispatch(resp);
	}

	// Methods from MDWatchlistEntry
	public byte[] getEntitlementData()
	{
		// Null until makeRequest has attached a subscription.
		if (_subscription == null)
		{
			return null;
		}

		return _subscription._lock;
	}

	/**
	 * Writes the shared subscription's lock, so every entry on that subscription sees it; ignored
	 * before makeRequest.
	 */
	public void setEntitlementData(byte[] lock)
	{
		if (_subscription == null)
		{
			return;
		}

		_subscription._lock = lock;
	}

	public boolean isSnapshot() {
		return ((MarketDataItemSub)_requestMsg.getHandle().getInterestSpec()).isSnapshotReq();
	}

	// Methods from Link
	public DList.Link previous()
	{
		return _previous;
	}

	public DList.Link next()
	{
		return _next;
	}

	public void setNext(DList.Link next)
	{
		_next = next;
	}

	public void setPrevious(DList.Link previous)
	{
		_previous = previous;
	}

	public Object object()
	{
		return this;
	}

	public Handle getHandle()
	{
		return _requestMsg.getHandle();
	}

	public String getServiceName() {return _requestMsg.getServiceName();}
	public String getItemName() {return _requestMsg.getItemName();}
}
