/*
 * Tracks one principal's entitlement login on a connection and gates that principal's
 * subscriptions and publications on it. login registers with the EntitlementSystem, or becomes
 * READY at once when the connection is not entitled. While the profile is PENDING, makeRequest
 * stores entries in _watchlist without sending them, and sendRequest queues PubItems in
 * _pendingPublishList. processEvent reacts to authentication status: a successful login moves the
 * profile to READY and flushes both collections; denial, forced logout or an unavailable
 * entitlement system fails everything held and sets FAILED, after which new requests are refused
 * at once. A repermission message rechecks every watched item, and each authorization-agent call
 * counts as denied when it throws AuthorizationException.
 */
package com.selnono.rfa.internal.connection.md;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.StandardPrincipalIdentity;
import com.selnono.rfa.common.Status;
import com.selnono.rfa.dacs.AuthorizationAgent;
import com.selnono.rfa.dacs.AuthorizationCheckResult;
import com.selnono.rfa.dacs.AuthorizationCheckStatus;
import com.selnono.rfa.dacs.AuthorizationException;
import com.selnono.rfa.dacs.AuthorizationLock;
import com.selnono.rfa.dacs.AuthorizationUsageType;
import com.selnono.rfa.internal.common.EventQueueImpl;
import com.selnono.rfa.internal.common.HandleImpl;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.connection.PubItem;
import com.selnono.rfa.internal.connection.WatchlistEntry;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.session.EntitlementSystem;
import com.selnono.rfa.internal.session.msg.InterestSpecOpenReqMsg;
import com.selnono.rfa.res.ConnectionKeys;
import com.selnono.rfa.session.event.EntitlementsAuthenticationEvent;
import com.selnono.rfa.session.event.EntitlementsAuthenticationStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * login registers this object as the Client of the login handle on the connection's auth queue, so
 * authentication and repermission events arrive through processEvent.
 */
public class UserProfile implements Client {
    /**
     * logout sets this to null, and nearly every method dereferences it, so nothing else may be
     * called on the profile after logout.
     */
    ConnectionImpl _connection;

    /*
     * Subscriptions made through this user profile.
     * Key: Handle; Value: MDWatchlistEntry
     */
    public Map<Handle, MDWatchlistEntry> _watchlist; 

    /**
     * Holds publications made while the state is neither READY nor FAILED. flushRequestAction
     * sends them and closeAllAction fails them, and both clear the list afterwards.
     */
    public List<PubItem> _pendingPublishList;

    /**
     * Set only by login when the connection is entitled, and handed back to unregisterClient on
     * logout.
     */
    HandleInt _loginHandle;
    /**
     * The profile returned by registerClient, passed to every authorization check. It stays null
     * when the connection is not entitled.
     */
    Handle _authProfile;
    /**
     * Set first thing in login. Its name, app name and position are concatenated with "+" into
     * every log line, so login must run before any event or failure path.
     */
    StandardPrincipalIdentity _principal;
    /**
     * Starts PENDING. It becomes READY on login success, or at once when the connection is not
     * entitled or already logged in, and FAILED on the three failure codes. A later LOGGED_IN
     * event moves FAILED back to READY, because that check only excludes READY.
     */
    int _state = PENDING;
    /**
     * One status object is shared by every check and filled by the agent, so getLastAuthText
     * reports the text of the most recent check.
     */
    AuthorizationCheckStatus _status;

    public static final int UNINITIALIZED = 0;
    public static final int PENDING = 1;
    public static final int FAILED = 2;
    public static final int READY = 3;

    public UserProfile(ConnectionImpl conn) {
        _connection = conn;
        // The synchronized wrapper makes single put or remove calls atomic; walks over values()
        // must still lock the map, as the action methods do.
        _watchlist = Collections.synchronizedMap(new HashMap<Handle, MDWatchlistEntry>(_connection.getInitialWatchlistSize()));
        _status = new AuthorizationCheckStatus();
        _pendingPublishList = Collections.synchronizedList(new ArrayList<PubItem>());
    }

    /********************** Client methods ********************/

    @Override
    public void processEvent(Event event) {
        // An event of type 112 is cast to an authentication event; any other event is cast to
        // Message and acted on only when its message type is 1400.
        if (event.getType() == 112) {
            EntitlementsAuthenticationStatus status = ((EntitlementsAuthenticationEvent) event).getStatus();
            if (status.getState() == EntitlementsAuthenticationStatus.LOGGED_IN) {
                // A repeated LOGGED_IN event while already READY is ignored, so the flush runs
                // only on a transition into READY.
                if (_state != READY) {
                    Logger.log(_connection.loggerInstance(),
                            ConnectionKeys.DACS_LOGIN_SUCCESS, 
                            _principal.getName() + "+" + _principal.getAppName() + "+" + _principal.getPosition());
                    _state = READY;
                    flushRequestAction();
                }
            } else {
                // Status codes other than the three below leave the state and both collections
                // unchanged.
                Status.StatusCode code = status.getStatusCode();

                if (code == EntitlementsAuthenticationStatus.LOGIN_DENIED) {
                    Logger.log(_connection.loggerInstance(),
                            ConnectionKeys.DACS_LOGIN_DENIED, 
                            _principal.getName() + "+" + _principal.getAppName() + "+" + _principal.getPosition());
                    // Every held subscription and publication is failed with the item-level text,
                    // and the state is set to FAILED afterwards.
                    closeAllAction(ConnectionKeys.DACS_LOGIN_DENIED_ITEM);
                    _state = FAILED;
                } else if (code == EntitlementsAuthenticationStatus.LOGOUT_FORCED) {
                    Logger.log(_connection.loggerInstance(),
                            ConnectionKeys.DACS_LOGOUT_FORCED, 
                            _principal.getName() + "+" + _principal.getAppName() + "+" + _principal.getPosition());
                    closeAllAction(ConnectionKeys.DACS_LOGOUT_FORCED_ITEM);
                    _state = FAILED;
                } else if (code == EntitlementsAuthenticationStatus.ENTITLEMENTS_SYSTEM_NOT_AVAILABLE) {
                    Logger.log(_connection.loggerInstance(),
                            ConnectionKeys.DACS_NOT_AVAILABLE, 
                            _principal.getName() + "+" + _principal.getAppName() + "+" + _principal.getPosition());
                    // Unlike the other two branches, the same key serves both for the log line and
                    // for the per-item failure text.
                    closeAllAction(ConnectionKeys.DACS_NOT_AVAILABLE);
                    _state = FAILED;
                }
            }
        } else if (((Message) event).getMessageType() == 1400) {
            // Repermission requested; recheck every watchlist entry
            Logger.log(_connection.loggerInstance(),
                    ConnectionKeys.DACS_REPERMISSION, 
                    _principal.getName() + "+" + _principal.getAppName() + "+" + _principal.getPosition());
            repermissionAction();
        }
    }

    /**
     * The first pass sends each watched entry through the sub handler and collects the handles it
     * refuses. Those are removed in a second pass, because removing from the map while iterating
     * values() would break the iteration. Pending publications then go through sendRequestImpl, so
     * they still get the publication entitlement check.
     */
    protected void flushRequestAction() {
        synchronized (_watchlist) {
	        // Flush any pending subscription messages.
	        LinkedList list = new LinkedList<>();
	        for (WatchlistEntry e : _watchlist.values()) {
	            if (!_connection._subHandler.makeRequest(e)) {
	                list.add(e.getHandle());
	            }
	        }
	
	        // Remove the ones that we can't make a request on.
	        for (Iterator i = list.iterator(); i.hasNext();) {
	            _watchlist.remove(i.next());
	        }
	    }

        synchronized (_pendingPublishList) {
	        // Flush any pending publication messages.
	        for (PubItem item : _pendingPublishList) {
	            sendRequestImpl(item);
	        }
	        // Cleared while the lock is still held, so a concurrent sendRequest cannot add an item
	        // that is then lost.
	        _pendingPublishList.clear();
	    }
	}
	
    /**
     * When publication subject entitlement is on and the check fails, a permission failure
     * carrying the last authorization text is dispatched and the item is not sent. With
     * entitlement off, the item is sent without any check.
     */
    public void sendRequestImpl(PubItem item) {
        if (_connection.isPubSubjectEntitled()) { 
            if (!checkPublicationSBE(item)) {
                ResponseMessage ackMsg = item.handler().createPermFailureMessage(item
                        .requestMessage(), getLastAuthText());
                _connection.dispatch(ackMsg);
                return;
            }
        }
        
        item.sendEntitledRequest();
    }

    /**
     * For each watched entry, the subject-based check runs first when enabled, and the
     * content-based check runs only if that passes and content entitlement is on. Each entry gets
     * one dispatched response, a failure or a success. Failed entries are collected and cancelled
     * after the walk, so the map is not changed mid-iteration.
     */
    protected void repermissionAction() {
        synchronized (_watchlist) {
            Iterator i = _watchlist.values().iterator();
            LinkedList<WatchlistEntry> list = new LinkedList<>();
            ResponseMessage rep = null;
            WatchlistEntry e = null;
            while (i.hasNext()) {
                e = (WatchlistEntry) i.next();
                // getLastAuthText is read right after the failing check, so the failure message
                // carries that check's text from the shared _status.
                if (_connection.isSubSubjectEntitled() && !checkSubscriptionSBE(e)) {
                    rep = _connection._subHandler.createPermFailureMessage( getLastAuthText(), e.requestMsg(), false);
                    list.addLast(e);
                } else if (_connection.isContentEntitled() && !checkSubscriptionCBE(e, true)) {
                    rep = _connection._subHandler.createPermFailureMessage(getLastAuthText(), e.requestMsg(), false);
                    list.addLast(e);
                } else {
                    rep = _connection._subHandler.createPermSuccessMessage(e.requestMsg());
                }
                
                if (rep != null) {
                    _connection.dispatch(rep);
                }
            }

            for (WatchlistEntry entry : list) {
                HandleInt handle = entry.requestMsg().getHandle();
                // Cancel the subscription.
                if (entry._handler.watchlist().remove(handle) == null) {
                    entry._handler.throttleQueue().cancelWaitingAction(handle);
                } else {
                    entry.close();
                    ((MDSubHandler) entry._handler).removeSubscriptionIfEmpty(entry);
                }
            }
        }
    }

    /*
     * Removes the given entry from this user profile.
     */
    public void close(WatchlistEntry entry) {
        // Needs no explicit lock, because a single remove on the synchronized map is atomic.
        _watchlist.remove(entry.getHandle());
    }

    /**
     * The failure text is formatted once from the principal and reused for every subscription and
     * publication. For each entry, the failure message is created first, the entry is removed
     * through the iterator, the subscription is cancelled, and only then is the message
     * dispatched. Null values are skipped.
     */
    protected void closeAllAction(Logger.MessageKey status) {
        String text = status.format(new Object[] { _principal.toString() });
        WatchlistEntry e = null;

        synchronized (_watchlist) {
            ResponseMessage ackMsg = null;
            Iterator i = _watchlist.values().iterator();

            while (i.hasNext()) {
                e = (WatchlistEntry) i.next();

                if (e == null) {
                    continue;
                }

                if (_connection.getTraceItemMessages()) {
                    Logger.log(_connection.loggerInstance(), status,  
                            _principal.getName() + "+" + _principal.getAppName() + "+" + _principal.getPosition());
                }

                ackMsg = _connection._subHandler.createPermFailureMessage(text,
                        e.requestMsg(), true);
                // Removing through the iterator is the only way to drop entries during this walk
                // without breaking the iteration.
                i.remove();
                Handle handle = e.getHandle();

                // Cancel the subscription.

                if (e._handler.watchlist().remove(handle) == null) {
                    e._handler.throttleQueue().cancelWaitingAction(handle);
                } else {
                    if (e.isPending()) {
                        _connection._subHandler.indicateReceived();
                    }

                    e.closeImpl();
                    ((MDSubHandler) e._handler).removeSubscriptionIfEmpty(e);
                }

                _connection.dispatch(ackMsg);
            }
        }
        
        // Every queued publication is answered with a permission failure and never sent.
        synchronized(_pendingPublishList) {
            ResponseMessage ackMsg = null;
            for (PubItem item : _pendingPublishList) {
                ackMsg = item.handler().createPermFailureMessage(item.requestMessage(), text);
                _connection.dispatch(ackMsg);
            }
            
            _pendingPublishList.clear();
        }
    }

    /******************** UserProfile methods ******************/

    public void sendRequest(PubItem item) {
        // A FAILED profile answers the item at once with a login-denied permission failure, and
        // nothing is queued.
        if (_state == FAILED) {
            if (_connection.getTraceItemMessages()) {
                Logger.log(_connection.loggerInstance(), ConnectionKeys.DACS_LOGIN_DENIED_ITEM,
                        _principal.getName() + "+" + _principal.getAppName() + "+" + _principal.getPosition());
            }

            String text = ConnectionKeys.DACS_LOGIN_DENIED_ITEM.format(_principal);
            ResponseMessage ackMsg = item.handler().createPermFailureMessage(
                    item.requestMessage(), text);
            _connection.dispatch(ackMsg);
            return;
        }
        
        // The state is checked and the item queued under the list lock, which flushRequestAction
        // also takes after setting READY. Either the item lands in the list before the flush
        // drains it, or READY is already visible and the item is sent directly, so no item is left
        // behind.
        synchronized (_pendingPublishList) {
            if (_state != READY) {
                _pendingPublishList.add(item);
                return;
            }
        }
        sendRequestImpl(item);
    }

    /**
     * FAILED answers at once with a permission failure. Otherwise the entry is stored and linked
     * to this profile, and it is sent only when READY; while PENDING it waits for
     * flushRequestAction. An entry the sub handler refuses is removed again.
     */
    public void makeRequest(MDWatchlistEntry e) {
        if (_state == FAILED) {
            if (_connection.getTraceItemMessages()) {
                Logger.log(_connection.loggerInstance(), ConnectionKeys.DACS_LOGIN_DENIED_ITEM,
                        _principal.getName() + "+" + _principal.getAppName() + "+" + _principal.getPosition());
            }

            String text = ConnectionKeys.DACS_LOGIN_DENIED_ITEM.format(_principal);
            ResponseMessage ackMsg = _connection._subHandler.createPermFailureMessage(text, 
            		e.requestMsg(), true);
            _connection.dispatch(ackMsg);
            return;
        }

        HandleInt handle = e.requestMsg().getHandle();
        _watchlist.put(handle, e);
        e.setUserProfile(this);

        // Submit now only when logged in; otherwise the entry is flushed
        // once the login succeeds.
        if (_state == READY) {
            if (!_connection._subHandler.makeRequest(e)) {
                _watchlist.remove(handle);
            }
        }
    }

    /*******************
     * publication Entitlements
     */

    public boolean checkPublicationSBE(PubItem item) {
        return checkPublicationSBE(item.getServiceName(), item.getItemName());
    }

    /**
     * Always uses denial-only usage logging. A thrown AuthorizationException leaves the result at
     * ACCESS_DENIED, and any result other than ACCESS_ALLOWED gives false.
     */
    private boolean checkPublicationSBE(String serviceName, String itemName) {
        AuthorizationCheckResult result = AuthorizationCheckResult.ACCESS_DENIED;
        
        try {
            AuthorizationAgent authAgent = EntitlementSystem.getEntitlementSystem().getAuthAgent();

            AuthorizationUsageType usageType = AuthorizationUsageType.ONLY_DENIAL_PERFORM_USAGE_LOGGING;
            result = authAgent.checkPublication(_authProfile, usageType, 
                    _status, serviceName, itemName);
        } catch (AuthorizationException authEx) {
            // if this exception is caught, then result remains as ACCESS_DENIED
        }
        
        return result == AuthorizationCheckResult.ACCESS_ALLOWED;
    }

    /********************
     * SBE Entitlements
     */

    public boolean checkSubscriptionSBE(WatchlistEntry entry) {
        // Returns true without a check when subject entitlement is off.
        if (!_connection.isSubSubjectEntitled()) {
            return true;
        } else {
            String serviceName = entry.getServiceName();
            MDServiceInfo serviceInfo = (MDServiceInfo) entry.connection()
                    .getService(serviceName);
            // A non-empty feed name on the service replaces the service name in the check. For
            // example, a service whose feed name is non-empty is checked under that feed name.
            if (serviceInfo._feedName.length() > 0) {
                serviceName = serviceInfo._feedName;
            }

            String itemName = entry.getItemName();
            AuthorizationUsageType usageType = null;

            // Denials are logged when all failures are to be logged or this is the last request;
            // otherwise the check logs nothing.
            if (_connection.logAllFailures() || entry.requestMsg().isLastRequest()) {
                usageType = AuthorizationUsageType.ONLY_DENIAL_PERFORM_USAGE_LOGGING;
            } else {
                usageType = AuthorizationUsageType.DONT_PERFORM_USAGE_LOGGING;
            }

            return checkSubscriptionSBE(serviceName, itemName, usageType);
        }
    }

    /**
     * As with the publication check, an exception or any non-allowed result counts as denied.
     */
    private boolean checkSubscriptionSBE(String serviceName, String itemName,
            AuthorizationUsageType usageType) {
        AuthorizationCheckResult result = AuthorizationCheckResult.ACCESS_DENIED;
        try {
            result = EntitlementSystem.getEntitlementSystem().getAuthAgent()
                .checkSubscription(_authProfile, usageType, _status, serviceName, itemName);
        } catch (AuthorizationException authEx) {
            // if this exception is caught, then result remains as ACCESS_DENIED
        }
        
        return result == AuthorizationCheckResult.ACCESS_ALLOWED;
    }

    /********************
     * CBE- News Subscription Entitlements
     */

    public boolean checkSubscriptionCBE(WatchlistEntry entry,
            boolean repermission) {
        // The check is skipped, returning true, only when both subscription entitlement and news
        // content-based entitlement are off.
        if (!_connection.isSubEntitled()
                && !_connection.isNewsCbeEnabled()) {
            return true;
        } else {
            String serviceName = entry.getServiceName();
            MDServiceInfo serviceInfo = (MDServiceInfo) entry.connection()
                    .getService(serviceName);
            if (serviceInfo._feedName.length() > 0) {
                serviceName = serviceInfo._feedName;
            }

            String itemName = entry.getItemName();
            byte[] entitlementData = null;
            
            // Entitlement data is attached only when content entitlement is on or the entry is
            // headline-update entitled; otherwise the check runs with no lock.
            if (_connection.isContentEntitled() 
            		|| ((MDWatchlistEntry)entry).isHeadlineUpdateEntitled()) {
            	entitlementData = entry.getEntitlementData();
            }
            
            AuthorizationUsageType usageType = null;

            // Headlines follow the news-headline logging flag. Repermission uses denial-only or no
            // logging. Initial requests use always or success-only logging. For example, an
            // initial non-headline request with logAllFailures false that is not the last request
            // gets ONLY_SUCCESS_PERFORM_USAGE_LOGGING.
            if (entry.isHeadline()) {
                if (_connection.logNewsHeadlineFailures()) {
                    usageType = AuthorizationUsageType.ONLY_DENIAL_PERFORM_USAGE_LOGGING;

                } else {
                    usageType = AuthorizationUsageType.DONT_PERFORM_USAGE_LOGGING;

                }
            } else if (repermission) {
                if (_connection.logAllFailures()
                        || entry.requestMsg().isLastRequest()) {
                    usageType = AuthorizationUsageType.ONLY_DENIAL_PERFORM_USAGE_LOGGING;

                } else {
                    usageType = AuthorizationUsageType.DONT_PERFORM_USAGE_LOGGING;

                }
            } else {
                if (_connection.logAllFailures()
                        || entry.requestMsg().isLastRequest()) {
                    usageType = AuthorizationUsageType.ALWAYS_PERFORM_USAGE_LOGGING;

                } else {
                    usageType = AuthorizationUsageType.ONLY_SUCCESS_PERFORM_USAGE_LOGGING;

                }
            }

            return checkSubscriptionCBE(serviceName, itemName, entitlementData,
                    usageType);
         }
    }

    private boolean checkSubscriptionCBE(String serviceName, String itemName,
            byte[] entitlementData, AuthorizationUsageType usageType) {
        AuthorizationCheckResult result = AuthorizationCheckResult.ACCESS_DENIED;
        try {
            // Non-null entitlement data is wrapped in an AuthorizationLock before the check; null
            // data passes a null lock.
            if (entitlementData != null) {
                AuthorizationLock entitlementLock = new AuthorizationLock(
                        entitlementData);
                result = EntitlementSystem.getEntitlementSystem().getAuthAgent()
                        .checkSubscription(_authProfile, 
                                usageType,
                                _status, 
                                serviceName, 
                                itemName,
                                entitlementLock.getAuthorizationLock());
            } else {
                result = EntitlementSystem.getEntitlementSystem().getAuthAgent()
                        .checkSubscription(_authProfile, 
                                usageType,
                                _status, 
                                serviceName, 
                                itemName,
                                null);
            }
        } catch (AuthorizationException authEx) {
            // if this exception is caught, then result remains as ACCESS_DENIED
        }
        return result == AuthorizationCheckResult.ACCESS_ALLOWED;
    }

    /**
     * When the connection is not entitled, the profile becomes READY without registering, and
     * _loginHandle and _authProfile stay null. Otherwise a login handle is bound to the auth queue
     * with this object as client and completion events turned off, then registered.
     */
    public void login(StandardPrincipalIdentity identity) {
        _principal = identity;
        if(!_connection.isEntitled()) {
            _state = READY;
            return;
        }
        
        EntitlementSystem sys = EntitlementSystem.getEntitlementSystem();
        _loginHandle = new HandleImpl();
        _loginHandle.setEventQueueInt((EventQueueImpl)_connection.getAuthQueue());
        _loginHandle.setClient(this);
        _loginHandle.setWantsCompletionEvents(false);
        InterestSpecOpenReqMsg request = new InterestSpecOpenReqMsg(
                _loginHandle, (EventQueueImpl)_connection.getAuthQueue(), this, null);

        // Registration and the isLoggedIn query run under the entitlement system's lock, so a
        // principal that is already logged in is marked READY here without waiting for an event.
        synchronized (sys) {
            _authProfile = sys.registerClient(request, identity);
            if (sys.isLoggedIn(identity)) {
                _state = READY;
            }
        }
    }

    /**
     * Unregisters the principal using the stored login handle, then drops the handle, the profile
     * and the connection, which leaves this object unusable.
     */
    public void logout() {
        EntitlementSystem.getEntitlementSystem()
                .unregisterClient(_loginHandle, _principal);
        
        _loginHandle = null;
        _authProfile = null;
        _connection = null;
    }

    /**
     * Returns the text left in the shared status by the latest authorization check.
     */
    public String getLastAuthText() {
        return _status.getStatusText();
    }
}
