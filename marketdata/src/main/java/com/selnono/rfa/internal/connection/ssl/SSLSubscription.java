/*
 * Tracks one service and item pair on an SSL connection and decides which open, priority and close
 * messages to post as watchlist entries arrive and leave. Entries sit in one of three DLists.
 * Pending entries have a request outstanding. Active entries are streaming entries whose response
 * has arrived. Held entries are streaming requests deferred while only a snapshot is pending.
 * _priorityCount is the count of streaming entries sent with opens and priority messages, and the
 * two stored request IDs let a response be matched to the outstanding snapshot or streaming open.
 * SSLSubHandler feeds processDataReceived and keeps the subscription on its timeout list through
 * the DList.Link methods.
 */
package com.selnono.rfa.internal.connection.ssl;

import com.selnono.io.ByteRoutines;
import com.selnono.rfa.internal.common.DList;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.connection.md.LockUtility;
import com.selnono.rfa.res.ConnectionKeys;
import com.selnono.ssl.SSLMsg;
import com.selnono.ssl.SapiException;

class SSLSubscription
    implements
        SSLSubscriptionMBean,
        DList.Link
{
    SSLSubscription(String serviceName, String itemName) {
        _serviceName = serviceName;
        _itemName = itemName;

        _pendingEntries = new DList();
        _watchlistEntries = new DList();
        _holdingEntries = new DList();
    }

    public String getMBeanObjectName() {
        // For example, service SVC and item ITEM give
        // com.selnono.rfa:type=SSLSubscription,name="SVC,ITEM".
        return "com.selnono.rfa:type=SSLSubscription" + ",name=\""
            + _serviceName + "," + _itemName + "\"";
    }

    /**
     * The lists are set to null, so the size getters and the request and close paths cannot be
     * used after this; the handler calls it only when all three lists are empty.
     */
    void cleanup() {
        _pendingEntries.clear();
        _pendingEntries = null;
        _watchlistEntries.clear();
        _watchlistEntries = null;
        _holdingEntries.clear();
        _holdingEntries = null;
    }

    String sendOpen(SSLConnection connection, boolean isSnapshot,
            int requestId) {
        int requestType;
        // A snapshot is sent as request type 0 and a streaming open as request type 2; the ID is
        // stored so that responses carrying it can be routed later.
        if (isSnapshot) {
            requestType = 0;
            _nonStreamingRequestId = requestId;
        } else {
            requestType = 2;
            _streamingRequestId = requestId;
        }

        try {
            SSLMsg requestMsg = connection._sapi.getSSLMsg();

            requestMsg.serviceName = _serviceName;
            requestMsg.itemName = _itemName;
            requestMsg.requestType = requestType;
            requestMsg.requestId = requestId;
            requestMsg.priorityClass = 1;
            requestMsg.priorityCount = _priorityCount;
            requestMsg.eventType = 35;

            connection._sapi.postMsg(requestMsg);
        } catch (SapiException sapiEx) {
            // On failure the count is lowered by one and the error text is returned; a null return
            // means the message was posted.
            _priorityCount--;
            return sapiEx.getMessage();
        }

        return null;
    }

    String sendClose(SSLConnection connection) {
        try {
            SSLMsg closeMsg = connection._sapi.getSSLMsg();

            closeMsg.serviceName = _serviceName;
            closeMsg.itemName = _itemName;
            // Event type 26 closes the whole item; callers send it only when no streaming entry is
            // left.
            closeMsg.eventType = 26;

            connection._sapi.postMsg(closeMsg);
        } catch (SapiException sapiEx) {
            return sapiEx.getMessage();
        }

        return null;
    }

    /**
     * Example: one active streaming entry with a count of 1 and no pending entries. A new
     * streaming entry raises the count to 2, sends a priority message carrying 2, then sends a
     * snapshot open with its own request ID, joins pending, and goes on the timeout list. Any
     * error undoes the count change and dispatches a recovery message, and false is returned.
     */
    boolean requestWatchlistEntry(SSLConnection connection,
            SSLWatchlistEntry watchlistEntry) {
        // add to pending list. Control send based on first its pend or active
        String errorText = null;

        // Saved so that any failure below leaves the count exactly as it was before this call.
        int priorityBackup = _priorityCount;

        if (_pendingEntries.isEmpty()) {
            boolean isSnapshot = false;
            // While the item is already streaming, the open for a newcomer is always a snapshot; a
            // streaming newcomer also raises the priority.
            if (!_watchlistEntries.isEmpty()) // item is active
            {
                isSnapshot = true;
                if (!watchlistEntry.isSnapshot()) {
                    _priorityCount++;
                    errorText = sendPriority(connection);
                }
            } else {
                if (!watchlistEntry.isSnapshot()) {
                    _priorityCount++;
                } else {
                    isSnapshot = true;
                }
            }
            if (errorText == null) {
                errorText = sendOpen(connection, isSnapshot,
                        watchlistEntry._requestId);
            }

            // Only a newly sent open starts a deadline; entries that join an existing pending
            // request rely on that request's deadline.
            if (errorText == null) {
                ((SSLSubHandler) (connection._subHandler))
                        .addToSubTimeoutList(this); // add to timeout list
            }
        } else {
            // A streaming open is outstanding or active, so a streaming newcomer only raises the
            // priority and waits on it; a snapshot newcomer just joins pending.
            if (hasRealtimeOpened()) {
                if (!watchlistEntry.isSnapshot()) {
                    _priorityCount++;
                    errorText = sendPriority(connection);
                }
            } else {
                if (watchlistEntry.isSnapshot()) {
                    // Streaming request is only which in pending list
                } else {
                    // Only a snapshot is pending, so a streaming request is held unsent until
                    // pending drains in closeWatchlistEntry.
                    _holdingEntries.add(watchlistEntry);
                    return true;
                }
            }
        }
        if (errorText == null) {
            _pendingEntries.add(watchlistEntry);
            return true;
        } else {
            _priorityCount = priorityBackup;
            SSLSubHandler subHandler = (SSLSubHandler) (watchlistEntry._handler);
            ResponseMessage rspn = subHandler.createRecoveryMessage(
                errorText, watchlistEntry.requestMsg());
            subHandler.connection().dispatch(rspn);
            return false;
        }
    }

    /**
     * Held entries were never sent, so closing one sends nothing. Closing a streaming entry lowers
     * the priority; for example, a count of 3 becomes 2 and a priority message carrying 2 is sent.
     * The last streaming close sends a close message once no active entries remain, unless the
     * entry is still pending a lock; snapshots still pending on that open are then sent a snapshot
     * open of their own. When pending drains, held entries are resubmitted, and any that fail are
     * removed from their handler.
     */
    String closeWatchlistEntry(SSLConnection connection,
            SSLWatchlistEntry entry) {
        // remove from either pending or active
        // (1) remove from pending (check if it is between open request and
        // opened)
        // remove from holding
        // (2) remove from active
        // remove from active list, control if send cancel or priority based on
        // streaming requests
        if (entry.isPending()) {
            // Held entries were never sent, so no priority change is made when one of them closes.
            if (_holdingEntries.contains(entry)) {
                _holdingEntries.remove(entry); // just remove from this list no
                                               // need to send the close
                return null;
            } else {
                _pendingEntries.remove(entry);
                // reset _nonStreamingRequestId
                if (_pendingEntries.size() == 0) {
                    // Clearing the ID stops later responses that carry it from being routed to
                    // pending entries.
                    _nonStreamingRequestId = 0;
                }
            }
        } else {
            _watchlistEntries.remove(entry);
        }

        String errorString = null;

        if (!entry.isSnapshot()) // streaming request
        {
            if (_priorityCount == 1) {
                _priorityCount--;
                if (_watchlistEntries.isEmpty()
                    && !(entry.isPendingLock() && entry.isPending())) {
                    errorString = sendClose(connection);
                    // snapshots that joined the closed open get an open of their own
                    if (errorString == null && entry.isPending() && !_pendingEntries.isEmpty()) {
                        errorString = sendOpen(connection, true,
                                ((SSLWatchlistEntry) _pendingEntries.get(0))._requestId);
                        // The count is reset to 0 because a failed sendOpen would leave it at -1.
                        _priorityCount = 0;
                    }
                    return errorString;
                }
            } else if (_priorityCount > 1) {
                _priorityCount--;
                errorString = sendPriority(connection);
            }
        }

        // After the removal try to see for any streaming request in holding
        // pending list
        if (_pendingEntries.isEmpty()) {
            SSLConnection connection2 = null;

            SSLWatchlistEntry entry2 = null;
            while (!_holdingEntries.isEmpty()) {
                entry2 = (SSLWatchlistEntry) _holdingEntries.get(0);
                // Removed before resubmitting, so requestWatchlistEntry never finds the entry
                // still in holding.
                _holdingEntries.remove(entry2);
                if (connection2 == null) {
                    connection2 = (SSLConnection) entry2._handler.connection();
                }
                if (!requestWatchlistEntry(connection2, entry2)) {
                    // A resubmission that fails has already dispatched its recovery message; the
                    // entry is then dropped from its handler and counted as received.
                    entry2._handler.remove(entry2.requestMsg().getHandle());
                    entry2._handler.indicateReceived();
                }
            }
        }

        return errorString;
    }

    protected void processTimeout() {
        if ((_pendingEntries == null) || (_pendingEntries.size() == 0)) {
            return;
        }

        SSLWatchlistEntry watchlistEntry = null;
        // The count is taken first, and each pass reads the head, relying on closeImpl to take
        // that entry off the pending list.
        int count = _pendingEntries.size();

        // The handler of the first pending entry is used for every entry in this timeout.
        SSLSubHandler subHandler = (SSLSubHandler) ((SSLWatchlistEntry) _pendingEntries
                .get(0))._handler;
        // Indicate receive only after all items are processed
        for (int i = 0; i < count; i++) {
            watchlistEntry = (SSLWatchlistEntry) _pendingEntries.get(0);
            // process timeout
            ResponseMessage rspn = subHandler
                    .createRecoveryMessage(ConnectionKeys.ITEM_REQUEST_TIMEOUT
                            .format(), watchlistEntry.requestMsg());
            subHandler.connection().dispatch(rspn);

            // remove from watchlist if it is in watchlist
            subHandler.remove(watchlistEntry.requestMsg().getHandle());
            // force the entry to close
            watchlistEntry.userClose();
            watchlistEntry.closeImpl();
        }

        // Called once for each timed-out entry.
        for (int i = 0; i < count; i++) {
            subHandler.indicateReceived();
        }
    }

    // ---- send priority request
    String sendPriority(SSLConnection connection) {
        try {
            SSLMsg priorityMsg = connection._sapi.getSSLMsg();

            priorityMsg.serviceName = _serviceName;
            priorityMsg.itemName = _itemName;

            priorityMsg.priorityClass = 1;
            priorityMsg.priorityCount = _priorityCount;

            // Event type 40 carries the current streaming count; callers change _priorityCount
            // before calling.
            priorityMsg.eventType = 40;

            connection._sapi.postMsg(priorityMsg);
        } catch (SapiException sapiEx) {
            return sapiEx.getMessage();
        }

        return null;
    }

    // return watchlist entries in sequence of - pending, active, holding
    protected SSLWatchlistEntry getWatchlistEntry() {
        // The handler and request details used for a lock are taken from this entry, so at least
        // one list must be non-empty when a lock or refresh-class event arrives.
        if (_pendingEntries.size() > 0) {
            return (SSLWatchlistEntry) _pendingEntries.get(0);
        } else if (_watchlistEntries.size() > 0) {
            return (SSLWatchlistEntry) _watchlistEntries.get(0);
        } else if (_holdingEntries.size() > 0) {
            return (SSLWatchlistEntry) _holdingEntries.get(0);
        }

        return null;
    }

    void processDataReceived(SSLMsg mktData) {
        // The group is set from the first message seen; event types 34 and 33 then replace it and
        // are not passed to any entry.
        if (_groupId == 0) {
            _groupId = mktData.group;
        }

        if (mktData.eventType == 34) {
            _groupId = mktData.group2;
            return;
        } else if (mktData.eventType == 33) {
            _groupId = mktData.group;
            return;
        }

        // Event type 24 or event class 3 goes to every pending entry and then to every active
        // entry, and it also clears the deadline.
        if ((mktData.eventType == 24)
            || (mktData.eventClass == 3)) {
            SSLWatchlistEntry watchlistEntry = getWatchlistEntry();

            // Remove from timeoutlist as data is received
            ((SSLSubHandler) watchlistEntry._handler)
                    .removeFromTimeoutList(this);

            if (mktData.eventType == 24) {
                // Check for duplicated Lock
                byte[] msgData = new byte[mktData.dataLength];
                System.arraycopy(mktData.data, 0, msgData, 0,
                    mktData.dataLength);
                byte[] accessLock = LockUtility.mapLock(watchlistEntry
                        .requestMsg().getServiceName(), msgData,
                        watchlistEntry.mdconnection().getServiceMap());

                // A mapped lock equal to the previous one is dropped, so entries do not receive
                // the same lock twice.
                if (_lock != null && ByteRoutines.equals(_lock, 0, accessLock)) {
                    return;
                }
                _lock = accessLock;
            }

            int pos = 0;
            int lastSize = _pendingEntries.size();
            SSLWatchlistEntry curEntry = null;
            if (_pendingEntries.size() > 0) {
                curEntry = (SSLWatchlistEntry) _pendingEntries.get(pos);
            }
            while (curEntry != null) {
                // get the snapshot removed first from the pending list, before
                // we receive the snapshot data update

                boolean snapshotToStreaming = curEntry
                        .processDataReceived(mktData);
                // A true return keeps the index unchanged, so the entry that has moved into that
                // slot is visited next.
                if (!snapshotToStreaming) {
                    pos++;
                }

                // With a single entry, the loop stops after it, whatever that entry did to the
                // list.
                if (lastSize == 1) {
                    break;
                }
                lastSize = _pendingEntries.size();
                if (_pendingEntries.size() > pos) {
                    curEntry = (SSLWatchlistEntry) _pendingEntries.get(pos);
                } else {
                    curEntry = null;
                }
            } // while pending list is not empty

            // Then deliver to the active watchlist entries
            pos = 0;
            lastSize = _watchlistEntries.size();
            curEntry = null;
            if (_watchlistEntries.size() > 0) {
                curEntry = (SSLWatchlistEntry) _watchlistEntries.get(pos);
            }
            while (curEntry != null) {
                boolean snapshotToStreaming = curEntry
                        .processDataReceived(mktData);
                if (!snapshotToStreaming) {
                    pos++;
                }

                if (lastSize == 1) {
                    break;
                }
                lastSize = _watchlistEntries.size();
                if (_watchlistEntries.size() > pos) {
                    curEntry = (SSLWatchlistEntry) _watchlistEntries.get(pos);
                } else {
                    curEntry = null;
                }
            }

            return;

        } // Processing Refresh Msg

        // A non-zero request ID is a response to an open. With no active entries it goes to
        // pending if it matches either stored ID. With nothing pending, only the streaming ID is
        // accepted and goes to the active entries. When both lists have entries, the snapshot ID
        // goes to pending and the streaming ID goes to the active entries. An ID of 0 always goes
        // to the active entries.
        if (mktData.requestId != 0) {
            if (_watchlistEntries.isEmpty()) // only possible pending realtime
                                             // and non-streaming possible
            {
                if ((mktData.requestId == _streamingRequestId)
                    || mktData.requestId == _nonStreamingRequestId) {
                    internalProcessDataReceivedForPendinglistEntry(mktData);
                }
            } else if (_pendingEntries.isEmpty()) // no pending request only
                                                  // realtime possible
            {
                if (mktData.requestId == _streamingRequestId) {
                    internalProcessDataReceivedForWatchlistEntry(mktData);
                }
            } else if (!_pendingEntries.isEmpty()) {
                if (mktData.requestId == _nonStreamingRequestId) {
                    internalProcessDataReceivedForPendinglistEntry(mktData);
                } else if (mktData.requestId == _streamingRequestId) {
                    internalProcessDataReceivedForWatchlistEntry(mktData);
                }
            }
        } else // update Msg or other control msg
        {
            internalProcessDataReceivedForWatchlistEntry(mktData);
        }
    }

    /**
     * Advances one position per entry and reads the size again on each step; for example, with
     * three active entries it visits indexes 0, 1 and 2 and then stops.
     */
    protected void internalProcessDataReceivedForWatchlistEntry(SSLMsg mktData) {
        int pos = 0;
        SSLWatchlistEntry watchlistEntry = null;
        if (!_watchlistEntries.isEmpty()) // active request
        {
            watchlistEntry = (SSLWatchlistEntry) _watchlistEntries.get(pos);
        }

        while (watchlistEntry != null) {
            watchlistEntry.processDataReceived(mktData);

            pos++; // move to next entry

            if (_watchlistEntries.size() >= pos + 1) {
                watchlistEntry = (SSLWatchlistEntry) _watchlistEntries.get(pos);
            } else {
                watchlistEntry = null;
            }
        }

    }

    protected void internalProcessDataReceivedForPendinglistEntry(
            SSLMsg mktData) {
        SSLWatchlistEntry watchlistEntry = null;
        int pos = 0;
        if (!_pendingEntries.isEmpty()) // pending request
        {
            // A response for the pending request clears the deadline before any entry handles it.
            watchlistEntry = (SSLWatchlistEntry) _pendingEntries.get(0);

            // Remove from timeoutlist as the data is received
            ((SSLSubHandler) watchlistEntry._handler)
                    .removeFromTimeoutList(this);
        }

        int lastSize = _pendingEntries.size();
        while (watchlistEntry != null) {
            boolean snapshotToStreaming = watchlistEntry
                    .processDataReceived(mktData);

            // Event type 0 or 2 that leaves an entry no longer pending takes it off the pending
            // list. Streaming entries move to the active list and snapshots are dropped; the index
            // stays put because the next entry slides into its slot.
            if (((mktData.eventType == 0)
                || (mktData.eventType == 2)) && !watchlistEntry.isPending()) {
                _pendingEntries.remove(watchlistEntry);
                if (!watchlistEntry.isSnapshot()) {
                    _watchlistEntries.add(watchlistEntry);
                }
            } else if (!snapshotToStreaming) {
                pos++;// move to next entry
            }

            if ((lastSize == 1)) { // last item , break here ,to avoid down
                break; // down indication processed multiple times
            }

            if (lastSize == 1) {
                lastSize = _pendingEntries.size();

                if (lastSize == 0) {
                    return;
                }
            }

            // The walk ends when pending is empty or the index passes its end.
            if (!_pendingEntries.isEmpty()) {
                if (_pendingEntries.size() > pos) {
                    watchlistEntry = (SSLWatchlistEntry) _pendingEntries
                            .get(pos);
                } else {
                    watchlistEntry = null;
                }
            } else {
                watchlistEntry = null;
            }
        } // while
    }

    /**
     * Only the head of pending is checked, because the head is the entry whose open was sent;
     * others joined later or are held. For example, a snapshot at the head returns false, so a
     * streaming newcomer is held.
     */
    protected boolean hasRealtimeOpened() {
        if (_watchlistEntries.size() > 0) {
            return true;
        }

        // ask for first entry in pending list, if realtime return true else
        // snapshot return false
        if (_pendingEntries.size() > 0) {
            SSLWatchlistEntry watchlistEntry = (SSLWatchlistEntry) _pendingEntries
                    .get(0);
            if (!watchlistEntry.isSnapshot()) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    public int getHoldingSize() {
        return _holdingEntries.size();
    }

    public int getPendingSize() {
        return _pendingEntries.size();
    }

    public int getWatchlistSize() {
        return _watchlistEntries.size();
    }

    // DList.Link interfaces
    public DList.Link previous() {
        return _previous;
    }

    public DList.Link next() {
        return _next;
    }

    public void setNext(DList.Link next) {
        _next = next;
    }

    public void setPrevious(DList.Link previous) {
        _previous = previous;
    }

    public Object object() {
        return this;
    }

    public boolean isInList() {
        return (_next != null || _previous != null);
    }

    DList.Link _next;
    DList.Link _previous;

    /**
     * Zero means no group is known yet; processDataReceived then takes the group of the next
     * message.
     */
    protected long _groupId;
    protected String _serviceName;
    protected String _itemName;
    /**
     * Number of streaming entries, sent as the priority count; it rises on each streaming request
     * and falls on each streaming close.
     */
    protected int _priorityCount;

    protected DList _pendingEntries;
    protected DList _watchlistEntries;
    protected DList _holdingEntries;

    /**
     * Last mapped access lock, used to drop repeats of the same lock.
     */
    protected byte[] _lock;

    /**
     * Deadline in milliseconds since the epoch, set by SSLSubHandler.addToSubTimeoutList and
     * compared against currentTimeMillis in processCheckTimeout.
     */
    protected long _requestTimeStamp;

    /**
     * Request ID of the last streaming open; responses carrying it go to the pending or active
     * entries, depending on which lists have entries.
     */
    protected int _streamingRequestId;
    /**
     * Request ID of the last snapshot open; reset to 0 once pending drains on close.
     */
    protected int _nonStreamingRequestId;
}
