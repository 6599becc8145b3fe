/*
 * Routes market data messages from an SSL connection to the per-item SSLSubscription objects held
 * in an SSLWatchlist, and expires subscriptions whose requests get no response in time. Opens go
 * through the inherited MDSubHandler flow, which builds entries with createWatchlistEntryImpl.
 * Closes remove the entry and drop its subscription once the subscription's holding, pending and
 * active lists are all empty. processDataReceived dispatches on event class and type: some events
 * go to every subscription of a service or group, one caps the throttle count, and one turns
 * permission data into an access lock; the rest, including that converted lock, go to the single
 * subscription for the message's service and item. Subscriptions awaiting a response sit in
 * _subTimeoutList, and a main-loop timer re-arms itself while that list is non-empty.
 */
package com.selnono.rfa.internal.connection.ssl;

import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.dacs.AuthorizationException;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.ContextImpl;
import com.selnono.rfa.internal.common.DList;
import com.selnono.rfa.internal.config.ComponentPath;
import com.selnono.rfa.internal.connection.WatchlistEntry;
import com.selnono.rfa.internal.connection.md.LockUtility;
import com.selnono.rfa.internal.connection.md.MDConnectionImpl;
import com.selnono.rfa.internal.connection.md.MDSubHandler;
import com.selnono.rfa.internal.connection.throttle.ThrottleCountEventQueue;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.session.md.SubOpenReqMsg;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseReqMsg;
import com.selnono.rfa.res.ConnectionKeys;
import com.selnono.ssl.SSLMsg;

import java.util.Iterator;
import java.util.LinkedList;

public class SSLSubHandler
    extends
        MDSubHandler
    implements
        TimerClient
{
    /*
     * Constructs the SubHandler object. Arguments: ComponentName name - the
     * name of component this handler belongs to; SSLConnection connection -
     * the connection the handler belongs to.
     */
    public SSLSubHandler(ComponentName name, SSLConnection connection) {
        super(name, connection);

        // The throttle queue is set up from the SSL-specific keys before the timeout settings are
        // read; event type 43 can later lower its count limit.
        initThrottleQueue(SSLConnectionConfigKeys.throttleType,
            SSLConnectionConfigKeys.throttleTimerInterval, SSLConnectionConfigKeys.throttleRequestsPerInterval,
            SSLConnectionConfigKeys.throttleMaxCount, SSLConnectionConfigKeys.throttleBatchCount);

        readConfiguration();
        _hasLoggedAuthException = false;
        _subTimeoutList = new DList();

        // The timer is only created here; scheduleTimerTask activates it when the first
        // subscription is added to the timeout list.
        _subTimeoutTimer = _connection.mainLoop().createTimerCmd(this);

    }

    protected WatchlistEntry createWatchlistEntryImpl(OpenReqMsg msg) {
        return new SSLWatchlistEntry(this, (SubOpenReqMsg) msg);
    }

    protected void readConfiguration() {
        // The value is added to System.currentTimeMillis() in addToSubTimeoutList, so it is a
        // number of milliseconds.
        _subTimeout = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
            SSLConnectionConfigKeys.marketDataItemSubTimeout);

        _useMarketfeedUpdateType = ContextImpl.configDb().variable(_componentName, ComponentPath.CONNECTIONS,
            SSLConnectionConfigKeys.useMarketfeedUpdateType);
    }

    /**
     * Public entry point for callers that hold a watchlist entry rather than its subscription; the
     * entry must be an SSLWatchlistEntry.
     */
    public void removeSubscriptionIfEmpty(WatchlistEntry watchlistEntry) {
        SSLSubscription sub = ((SSLWatchlistEntry) watchlistEntry).getSubscription();
        removeSubscriptionIfEmpty(sub);
    }

    public void processSubCloseReqMsg(SubCloseReqMsg closeMsg) {
        Handle handle = closeMsg.getHandle();

        if (handle == null) {
            return;
        }

        // Removal from the watchlist and the cleanup of an emptied subscription happen under the
        // same lock, so they occur as one step for other code that also synchronizes on
        // _watchlist.
        synchronized (_watchlist) {
            WatchlistEntry watchlistEntry = _watchlist.remove(handle);

            if (watchlistEntry != null) {
                watchlistEntry.close();
                SSLSubscription sub = ((SSLWatchlistEntry) watchlistEntry).getSubscription();
                removeSubscriptionIfEmpty(sub);
            } else {
                // A handle missing from the watchlist may still be queued for throttling;
                // cancelling it there keeps a closed request from being sent later.
                if (_throttleQueue != null) {
                    _throttleQueue.cancelWaitingAction(handle);
                }
            }
        }
    }

    private void removeSubscriptionIfEmpty(SSLSubscription sub) {
        // A subscription keeps its deadline while any entry is still pending, and is taken off the
        // timeout list only once none remain.
        if (sub._pendingEntries.size() == 0) {
            _subTimeoutList.remove(sub);
        }

        // cleanup() sets all three entry lists to null, so it runs only after every count is zero,
        // and the subscription must not be used afterwards.
        if (isSubscriptionEmpty(sub)) {
            sub.cleanup();
            ((SSLWatchlist) _watchlist).remove(sub);
        }
    }

    private boolean isSubscriptionEmpty(SSLSubscription s) {
        return (s.getHoldingSize() + s.getPendingSize() + s.getWatchlistSize() == 0);
    }

    protected void processDataReceived(SSLMsg mktData) {
        Iterator iterator = null;
        SSLSubscription stkr = null;
        // Event class 6 or event type 34 fans out to every subscription in the message's service
        // and group.
        if ((mktData.eventClass == 6)
            || (mktData.eventType == 34)) {
            if (!((SSLWatchlist) _watchlist).hasService(mktData.serviceName)) {
                // No open items for this service
                return;
            }

            iterator = ((SSLWatchlist) _watchlist).groupIterator(mktData.serviceName, mktData.group);
            // Emptied subscriptions are collected first and removed only after the loop, so the
            // watchlist is not changed while the group iterator is walking it.
            LinkedList emptySub = new LinkedList();
            while (iterator.hasNext()) {
                stkr = (SSLSubscription) iterator.next();
                stkr.processDataReceived(mktData);
                if (isSubscriptionEmpty(stkr))
                    emptySub.add(stkr);
            }

            for (Iterator i = emptySub.iterator(); i.hasNext();) {
                stkr = (SSLSubscription) i.next();
                stkr.cleanup();
                ((SSLWatchlist) _watchlist).remove(stkr);
                _subTimeoutList.remove(stkr);
            }
            return;
        } else if (mktData.eventType == 45) {
            iterator = ((SSLWatchlist) _watchlist).serviceIterator(mktData.serviceName);

            while (iterator.hasNext()) {
                stkr = (SSLSubscription) iterator.next();
                stkr.processDataReceived(mktData);
            }
            return;
        } else if (mktData.eventType == 43) {
            // The limit becomes the smaller of the message's open limit and the configured
            // maximum; for example, openLimit 50 with _throttleMaxCount 200 sets 50.
            if (_throttleQueue instanceof ThrottleCountEventQueue) {
                ((ThrottleCountEventQueue) _throttleQueue).setMaxCount(Math.min(mktData.openLimit,
                    _throttleMaxCount));
            }
            return;
        } else if (mktData.eventType == 25) {
            if (!((SSLWatchlist) _watchlist).hasService(mktData.serviceName)) {
                // No open items for this service
                return;
            }

            iterator = ((SSLWatchlist) _watchlist).serviceIterator(mktData.serviceName);

            while (iterator.hasNext()) {
                stkr = (SSLSubscription) iterator.next();
                stkr.processDataReceived(mktData);
            }
            return;
        } else if (mktData.eventType == 39) {
            if (!((MDConnectionImpl) _connection).shouldGenerateLocks()
                && !((MDConnectionImpl) _connection).isContentEntitled()) {
                return;
            }
            byte lock[] = null;
            try {
                lock = LockUtility.convertPermissionStructureToAccessLock(
                    ((MDConnectionImpl) _connection).getServiceMap(), mktData.numItems, mktData.data);

                // The message is rewritten in place as event type 24 carrying the converted lock,
                // then falls through to delivery to the single matching subscription below.
                mktData.eventType = 24;
                mktData.data = lock;
                mktData.dataLength = lock.length;
            } catch (AuthorizationException ex) {
                // Only the first conversion failure on this handler is logged; later failures
                // return silently.
                if (_hasLoggedAuthException) {
                    return;
                }
                _hasLoggedAuthException = true;
                Logger.log(_connection.loggerInstance(),
                    ConnectionKeys.DACS_LOCK_CONVERSION_FAILED, ex.getMessage());

                return;
            }

        }

        // All remaining events go to the one subscription for this service and item; nothing
        // happens if there is none.
        stkr = ((SSLWatchlist) _watchlist).get(mktData.serviceName, mktData.itemName);
        if (stkr != null) {
            stkr.processDataReceived(mktData);
            removeSubscriptionIfEmpty(stkr);
        }
    }

    protected void initWatchlist() {
        _watchlist = new SSLWatchlist();
    }

    public void addToSubTimeoutList(SSLSubscription rsub) {
        // Removing and re-adding moves a subscription to the tail with a fresh deadline.
        if (_subTimeoutList.contains(rsub)) {
            _subTimeoutList.remove(rsub);
        }
        // For example, with _subTimeout 30000 and a current time of T, the deadline is T + 30000.
        // Every entry gets the same timeout added at the time it is appended, so the list stays in
        // deadline order.
        rsub._requestTimeStamp = System.currentTimeMillis() + _subTimeout;
        _subTimeoutList.add(rsub);

        scheduleTimerTask();
    }

    public void removeFromTimeoutList(SSLSubscription rsub) {
        _subTimeoutList.remove(rsub);
    }

    public void clearSubTimeoutList() {
        _subTimeoutList.clear();
    }

    protected void scheduleTimerTask() {
        // One timer serves the whole list; if it is already active, a check is already due.
        if (_subTimeoutTimer.isActive()) {
            return;
        }

        _subTimeoutTimer.setOffset(1 * 1000);
        _subTimeoutTimer.activate();
    }

    /*
     * @see com.selnono.mainloop.TimerClient#timerDispatch(com.selnono.mainloop.TimerCmd)
     */
    public void timerDispatch(TimerCmd timerCmd) {
        // The timer re-arms only while subscriptions remain on the list, and it stops once the
        // list has been drained.
        processCheckTimeout();

        if (_subTimeoutList.size() > 0) {
            timerCmd.activate();
        }
    }

    /**
     * The timer is cancelled and set to null after base cleanup; scheduleTimerTask dereferences
     * it, so addToSubTimeoutList must not be called afterwards.
     */
    public void cleanup() {
        super.cleanup();
        if (_subTimeoutTimer != null) {
            if (_subTimeoutTimer.isActive()) {
                _subTimeoutTimer.cancel();
            }
            _subTimeoutTimer = null;
        }
    }

    protected void processCheckTimeout() {
        if (_subTimeoutList.isEmpty()) {
            return;
        }

        SSLSubscription rsub = null;
        // The size is taken once, so a single pass looks at no more entries than were present when
        // it started.
        int size = _subTimeoutList.size();

        long currentTime = System.currentTimeMillis();
        for (int i = 0; i < size; i++) {
            // The loop always reads the head. The first branch removes the head. The third branch
            // removes it only through removeSubscriptionIfEmpty, once processTimeout has left the
            // subscription with no pending entries.
            rsub = (SSLSubscription) _subTimeoutList.get(0);

            if ((rsub._pendingEntries == null) || (rsub._pendingEntries.size() == 0)) {
                _subTimeoutList.remove(0);
            } else if (currentTime < rsub._requestTimeStamp) {
                break;
            } else {
                rsub.processTimeout();
                removeSubscriptionIfEmpty(rsub);
            }
        }
    }

    protected String _newsPrefix;
    /**
     * Keeps a failed lock conversion from being logged more than once on this handler.
     */
    protected boolean _hasLoggedAuthException;

    protected int _subTimeout;
    /**
     * Holds SSLSubscription links in deadline order; it is filled by addToSubTimeoutList and
     * drained by processCheckTimeout and removeSubscriptionIfEmpty.
     */
    protected DList _subTimeoutList;
    protected TimerCmd _subTimeoutTimer;
    protected boolean _useMarketfeedUpdateType;
}
