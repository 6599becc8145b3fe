/*
 * Handles market data item subscriptions on a market data connection: entitlement, throttling,
 * building status responses, and closing items in bulk. A request goes first through
 * entitleRequest, which finds the principal's user profile and passes the entry to it. makeRequest
 * then runs the subject-based entitlement check, when the connection enables it, before handing
 * the entry to the throttle. Every failure, permission and recovery response is a status
 * MarketDataItemEventMsg that carries the service's quality of service and data format, and is
 * dispatched through the shared connection. The close-all and closed-recover paths drain the
 * throttle queue and the watchlist, holding the watchlist lock while they walk it.
 */
package com.selnono.rfa.internal.connection.md;

import com.selnono.rfa.common.QualityOfService;
import com.selnono.rfa.common.StandardPrincipalIdentity;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.connection.SubHandler;
import com.selnono.rfa.internal.connection.WatchlistEntry;
import com.selnono.rfa.internal.connection.rssl.RSSLServiceInfo;
import com.selnono.rfa.internal.connection.throttle.ThrottleEventQueue;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.session.EntitlementSystem;
import com.selnono.rfa.internal.session.EventSourceImpl;
import com.selnono.rfa.internal.session.md.MarketDataItemEventMsg;
import com.selnono.rfa.internal.session.md.SubOpenReqMsg;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;
import com.selnono.rfa.internal.session.msg.SubCloseAllReqMsg;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
import com.selnono.rfa.omm.OMMState;
import com.selnono.rfa.res.ConnectionKeys;
import com.selnono.rfa.session.MarketDataItemSub;
import com.selnono.rfa.session.event.MarketDataItemStatus;
import com.selnono.tibmsg.TibException;
import com.selnono.tibmsg.TibMsg;

import java.util.Iterator;
import java.util.LinkedList;

public abstract class MDSubHandler extends SubHandler 
{
	public MDSubHandler(ComponentName cname, MDConnectionImpl mdcon) 
    {
		super (cname, mdcon);
	}
	
	@Override
	public void entitleRequest(WatchlistEntry weTemp)
    {
        // The entry must carry a SubOpenReqMsg; any other OpenReqMsg type makes this cast throw
        // ClassCastException.
        SubOpenReqMsg reqMsg = (SubOpenReqMsg) weTemp.requestMsg();

        StandardPrincipalIdentity principalIdentity = reqMsg.getPrincipal();
		// With no principal, no user profile can be found, so the request is refused with a
		// permission failure whose closeSession flag is true, which also marks the status as a
		// login denial.
		if (principalIdentity == null) {
			Object[] args = new Object[0];
			ResponseMessage failMsg = createPermFailureMessage(
		        ConnectionKeys.DACS_UNKNOWN_PRINCIPAL.format(args), weTemp.requestMsg(), true);
		    _connection.dispatch(failMsg);
		    return;
		}

        // From here the principal's user profile carries the request forward, not this handler.
        UserProfile up = ((MDConnectionImpl)_connection).getUserProfile(principalIdentity);

        up.makeRequest((MDWatchlistEntry) weTemp);
    }

    /**
     * Perform entitlements for a request and throttle it if the entitlement
     * check passes.
     */
    @Override
    public boolean makeRequest(WatchlistEntry weTemp)
    {
        MDWatchlistEntry we = (MDWatchlistEntry) weTemp;
        MDConnectionImpl con = (MDConnectionImpl)_connection;
        
        // The subject-based check runs only when the connection enables it; otherwise every entry
        // that reaches this method goes straight to the throttle.
        if (con.isSubSubjectEntitled())
        {
            // we._userProfile must already be set, or this line throws NullPointerException; on
            // failure the profile's last authorization text becomes the status text and
            // closeSession is false, so the session stays open.
            if (!we._userProfile.checkSubscriptionSBE(we))
            {
                ResponseMessage failMsg = createPermFailureMessage(
                        we._userProfile.getLastAuthText(), we.requestMsg(), false);
                _connection.dispatch(failMsg);
                return false;
            }
        }
        
		// True means the entry was queued for throttling; false comes only after a permission
		// failure has been dispatched.
		throttleEntitledRequest(we);
		return true;
    }

    @Override
    public ResponseMessage createFailureMessage(String text, OpenReqMsg reqMsg)
    {
        // A CLOSED stream with no further status code; the final true sits in the same argument
        // slot that carries closeSession in createPermFailureMessage.
        return new MarketDataItemEventMsg((SubOpenReqMsg) reqMsg,
                                          null, 
                                          getQualityOfService(reqMsg.getServiceName()),
                                          getDataFormat(reqMsg.getServiceName()),
                                          MarketDataItemEventMsg.STATUS,
                                          MarketDataItemStatus.CLOSED,
                                          MarketDataItemStatus.NONE,
                                          text,
                                          null,
                                          true);
    }

    /**
     * Differs from createFailureMessage only in the CLOSED_RECOVER state and a final flag of
     * false.
     */
    public ResponseMessage createRecoveryMessage(String text, OpenReqMsg reqMsg)
    {
        return new MarketDataItemEventMsg((SubOpenReqMsg) reqMsg,
                                          null, 
                                          getQualityOfService(reqMsg.getServiceName()),
                                          getDataFormat(reqMsg.getServiceName()),
                                          MarketDataItemEventMsg.STATUS,
                                          MarketDataItemStatus.CLOSED_RECOVER,
                                          MarketDataItemStatus.NONE,
                                          text,
                                          null,
                                          false);
    }

    /**
     * Unpacks the raw bytes as a TibMsg and returns the string data of its ROW_1 field; a
     * TibException from unpacking or lookup yields null.
     */
    public static String getRenameItemFromMessage(byte[] data) {
        try {
            TibMsg msg = new TibMsg();
            msg.UnPack(data);
            return msg.Get("ROW_1").StringData();
        }
        catch (TibException e) {
            return null;
        }
    }

    @Override
    public ResponseMessage createPermFailureMessage(String text, OpenReqMsg reqMsg, boolean closeSession)
    {
        // Same shape as createFailureMessage, but with NO_PERMISSION as the status code and the
        // caller's closeSession flag in the last slot.
        MarketDataItemEventMsg sts = new MarketDataItemEventMsg((SubOpenReqMsg) reqMsg,
                                                                 null, 
                                                                 getQualityOfService(reqMsg.getServiceName()),
                                                                 getDataFormat(reqMsg.getServiceName()),
                                                                 MarketDataItemEventMsg.STATUS,
                                                                 MarketDataItemStatus.CLOSED,
                                                                 MarketDataItemStatus.NO_PERMISSION,
                                                                 text,
                                                                 null,
                                                                 closeSession);
        // Only a session-closing refusal is also flagged as a login denial.
        if (closeSession)
            sts.setLoginDenied();
        return sts;
    }

    @Override
    public ResponseMessage createPermFailureOpenMessage(String text, OpenReqMsg reqMsg, boolean closeSession)
    {
         // Unlike createPermFailureMessage, the stream state is OK, so the item is reported as not
         // permitted without being closed.
         MarketDataItemEventMsg sts = new MarketDataItemEventMsg((SubOpenReqMsg) reqMsg,
                                                                 null, 
                                                                 getQualityOfService(reqMsg.getServiceName()),
                                                                 getDataFormat(reqMsg.getServiceName()),
                                                                 MarketDataItemEventMsg.STATUS,
                                                                 MarketDataItemStatus.OK,
                                                                 MarketDataItemStatus.NO_PERMISSION,
                                                                 text,
                                                                 null,
                                                                 closeSession);
        if (closeSession)
            sts.setLoginDenied();
        return sts;
    }

    /**
     * Does nothing here; fanoutItemClosedRecover calls it after the watchlist is cleared, so an
     * override runs at that point.
     */
    public void clearSubTimeoutList()
    {

    }

    /**
     * Does nothing here; processSubCloseAllReqMsg calls it after each matched entry is closed.
     */
    public void removeSubscriptionIfEmpty(WatchlistEntry weTemp)
    {

    }

    @Override
    public void processSubCloseAllReqMsg(SubCloseAllReqMsg closeAllMsg)
    {
        // A close-all with no event source has nothing to match against, so it is ignored before
        // any queue or watchlist is touched.
        EventSourceImpl reqEvtSrc = (EventSourceImpl) closeAllMsg.getEventSource();
        if (reqEvtSrc == null)
            return;

        // Clean up the throttle queue.
        _throttleQueue.cancelWaitingActions(closeAllMsg.getEventSource());

        // Unsubscribe from only those items interested by this EventSource.
        synchronized (_watchlist)
        {
            Iterator i = _watchlist.keyIterator();

            while (i.hasNext())
            {
                HandleInt key2 = (HandleInt) i.next();
                // compare the EventSource of the current item against the
                // EventSource of the CloseAll request.
                if (key2.getEventSource() == reqEvtSrc)
                {
                    WatchlistEntry we = _watchlist.remove(key2);
                    if (we != null)
                    {
                        // The item name is logged only when item-message tracing is on, and the
                        // interest spec must be a MarketDataItemSub for this cast.
                        if (_connection.getTraceItemMessages())
                        {
                            // Get the item name
                            MarketDataItemSub interestSpec = (MarketDataItemSub) we.requestMsg().getHandle().getInterestSpec();
                            String itemName = interestSpec.getItemName();
            
                            Logger.log(_connection.loggerInstance(), ConnectionKeys.SUBCLOSEALL_CLOSING_ITEM, itemName);
                        }
                        
                        // Each matched entry is closed first and then passed to the
                        // removeSubscriptionIfEmpty hook.
                        we.close();
                        removeSubscriptionIfEmpty(we);
                    }
                }
            }

            // Once the event source is inactive, log out its user if nothing
            // is left pending for it.
            if (!reqEvtSrc.isActive())
            {
                // A source with no standard principal has no user to log out; this return still
                // leaves the synchronized block and releases the watchlist lock.
                StandardPrincipalIdentity spid = reqEvtSrc.getStandardPrincipal();
                if (spid == null)
                    return;
                MDConnectionImpl conn = (MDConnectionImpl) _connection;

                // The user profile may no longer exist.
                UserProfile up = conn.getUserProfileIfExist(spid);
                if (up != null)
                {
                    // The user is removed only when it has no pending publishes and no watched
                    // items, so a profile still serving other items survives this close-all.
                    if (up._pendingPublishList.isEmpty() && up._watchlist.isEmpty())
                    {
                        // The user is taken off the connection before its entitlement login is
                        // torn down.
                        conn.removeUser(spid);
                        // Tear down login from entitlement service.
                        up.logout();
                    }
                }
                else
                {
                    // With no profile left, a login is removed from the current entitlement system
                    // only when that system exists and is initialized; removeLogin is passed null.
                    EntitlementSystem eps = EntitlementSystem.getCurrentEntitlementSystem();
            	    if (eps != null && EntitlementSystem.isInitialized())
            	        eps.removeLogin(null);
                }
            }
        }
    }

    public MDServiceInfo.InfrastructureType getInfrastructureType(String serviceName)
    {
        return ((MDConnectionImpl) _connection).getInfrastructureType(serviceName);
    }

    /**
     * Neither service-status fan-out override does anything in this handler.
     */
    @Override
    public void fanoutServiceStatus(RSSLServiceInfo rsi, OMMState state)
    {

    }

    @Override
    public void fanoutServiceStatusToPendingAndWaiting(RSSLServiceInfo rsi, OMMState state, boolean isUp)
    {

    }

    /**
     * Sends a closed-recover status for every queued and watched item and
     * clears them.
     */
    @Override
    public void fanoutItemClosedRecover(String statusText)
    {
        // Throttle queues are drained only when a throttle queue exists and throttling is enabled;
        // the waiting queue is handled before the paused queue, and each entry gets a
        // closed-recover status and then close(false).
        WatchlistEntry we = null;

        // Closed recover all items in the throttle queue
        if (_throttleQueue != null && _throttleEnabled)
        {
            LinkedList list = ((ThrottleEventQueue) _throttleQueue).getWaitingQueue();
            if (list != null && list.size() > 0)
            {
                Iterator li = list.iterator();
                while (li.hasNext())
                {
                    // Entries are taken from the head of the list, so the queue empties in order.
                    we = (WatchlistEntry) list.removeFirst();
                    sendClosedRecoverEvent(we, statusText);
                    we.close(false);
                }
            }

            list = ((ThrottleEventQueue) _throttleQueue).getPausedQueue();
            if (list != null && list.size() > 0)
            {
                Iterator li = list.iterator();
                while (li.hasNext())
                {
                    we = (WatchlistEntry) list.removeFirst();
                    sendClosedRecoverEvent(we, statusText);
                    we.close(false);
                }
            }
        }

        // Closed recover all items in the watchlist
        synchronized (_watchlist)
        {
            // Watchlist entries are closed with close(), not close(false), after their status has
            // been sent.
            Iterator li = _watchlist.keyIterator();
            while (li.hasNext())
            {
                HandleInt handleInt = (HandleInt) li.next();
                we = _watchlist.remove(handleInt);
                sendClosedRecoverEvent(we, statusText);
                we.close();
            }

            // clear all entries from Watchlist / Sub list
            _watchlist.clearWatchlist();
            // The timeout-list hook runs inside the same lock as the watchlist clear.
            clearSubTimeoutList();
        }

        // Pending throttle actions are cancelled only after both queues and the watchlist have
        // been drained.
        if (_throttleQueue != null && _throttleEnabled)
            // clean up the throttle queue
            _throttleQueue.cancelAllWaitingActions();
    }

    private void sendClosedRecoverEvent(WatchlistEntry we, String statusText)
    {
        // An entry with no request message produces no event; only interest spec type 101 gets a
        // status, and other types are skipped without one.
        if (we.requestMsg() != null)
        {
            MarketDataItemStatus mdtsStatus = null;

            switch (we.requestMsg().getHandle().getInterestSpec().getInterestSpecType())
            {
                case 101: // market data item subscription
                {
                    // CLOSED_RECOVER with no status code and the caller's text, the same state
                    // createRecoveryMessage uses.
                    mdtsStatus = new MarketDataItemStatus(MarketDataItemStatus.CLOSED_RECOVER,
                            MarketDataItemStatus.NONE, statusText);

                    // Uses the constructor that takes a finished MarketDataItemStatus; the final
                    // false matches the flag in createRecoveryMessage.
                    MarketDataItemEventMsg response = new MarketDataItemEventMsg(
                                                                                 (SubOpenReqMsg) we.requestMsg(),
                                                                                 null,
                                                                                 getQualityOfService(we.requestMsg().getServiceName()),
                                                                                 getDataFormat(we.requestMsg().getServiceName()),
                                                                                 MarketDataItemEventMsg.STATUS,
                                                                                 mdtsStatus,
                                                                                 null,
                                                                                 false);
                    _connection.dispatch(response);
                    break;
                }
                default:
                    break;
            }
        }
    }

    public QualityOfService getQualityOfService(String serviceName)
    {
        // An unknown service yields null, so status messages can carry no quality of service.
        MDServiceInfo mdsi = (MDServiceInfo) _connection.getService(serviceName);
        return (mdsi == null) ? null : mdsi.qos();
    }

    public int getDataFormat(String serviceName)
    {
        MDServiceInfo msi = (MDServiceInfo) _connection.getService(serviceName);
        // An unknown service yields 0 as the data format.
        return (msi == null) ? 0 : msi.dataFormat();
    }

    /**
     * Return MarketDataItemEvent's DataFormat
     * @param serviceName service the data belongs to
     * @param data message data, checked for an OMM message type ID
     */
    public int getDataFormat(String serviceName, byte [] data)
    {
        // A non-empty payload whose first byte is 28 reports format 2 whatever the service's
        // configured format; for example {28, ...} gives 2, while null, an empty array, or any
        // other first byte falls back to the service lookup.
        if (data !=null && data.length>0)
        {
        	/* check OMM 	 Data Type ID value */
        	int iDataTypeID = data[0];
    	    if(iDataTypeID == 28) //OMM Message Type ID
    	    	return 2;
        }
        return getDataFormat(serviceName);
    }

    /**
     * Process an optimized PauseAll request.
     * 
     * @param msg
     *            Optimized request message.
     */
    @Override
    public void processOptimizedPauseAllReqMsg(OMMSubReqMsg msg)
    {
    }

    /**
     * Process an optimized ResumeAll request.
     * 
     * @param msg
     *            Optimized request message.
     */
    @Override
    public void processOptimizedResumeAllReqMsg(OMMSubReqMsg msg)
    {
    }
}
