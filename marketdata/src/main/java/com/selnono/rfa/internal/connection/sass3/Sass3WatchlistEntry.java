/*
 * Tracks one market data subscription on the Sass3 connection and turns each response from the
 * service table into item events for the user. makeRequest builds the subject, chooses snapshot or
 * streaming, and subscribes with this entry as the callback. processItemSubscriptionResponse then
 * checks entitlement and may retry with another sector. It also converts the first message type
 * and decides when the item is finished, at which point it closes the subscription and removes the
 * handle. The request, close and response methods are synchronized on the entry, so a sector retry
 * issued from a callback runs under the same lock.
 */
package com.selnono.rfa.internal.connection.sass3;

import com.selnono.rfa.common.Handle;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.connection.md.MDServiceInfo;
import com.selnono.rfa.internal.connection.md.MDSubHandler;
import com.selnono.rfa.internal.connection.md.MDWatchlistEntry;
import com.selnono.rfa.internal.connection.md.NPartSubjectHandler;
import com.selnono.rfa.internal.connection.md.TibConversions;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.session.md.MarketDataItemEventMsg;
import com.selnono.rfa.internal.session.md.SubOpenReqMsg;
import com.selnono.rfa.res.ConnectionKeys;
import com.selnono.rfa.session.MarketDataItemSub;
import com.selnono.rfa.session.event.MarketDataItemEvent;
import com.selnono.rfa.session.event.MarketDataItemStatus;
import com.selnono.sass3j.SubscriptionClient;

public class Sass3WatchlistEntry extends MDWatchlistEntry implements SubscriptionClient
{
    /**
     * Handle returned by subscribe; it stays null until the first request, and closeImpl does
     * nothing while it is null.
     */
    protected Object 	_subHandle;
    /**
     * Set once the first message has become an initial or snapshot type. After that, later
     * messages are not converted, and the flag is passed to the subscription entitlement check.
     */
    boolean _transformedInitialMessage = false;
    /**
     * Set after a reason 17 response while the connection treats not-found as stale. It is never
     * cleared, so every later status is built with it.
     */
    private boolean _receiveNotFound;
    /**
     * Entitlement data, attached to every outgoing event. It is also sent as its own
     * PERMISSION_DATA event when a response generates it.
     */
    private byte[]  _lock;
	
	
	/**
	 * Constructor: create a new watch object.
	 *
	 * @param sh  The subscription handler.
	 * @param openReqMsg ReqMsg
	 */
	Sass3WatchlistEntry(Sass3SubHandler sh, SubOpenReqMsg openReqMsg)
	{
		super(sh, openReqMsg);

		// sector guessing only for TIC services without a sector.
		_subjectGuessingEnabled = (_requestMsg.getSectorName() == null && sh.getInfrastructureType
			(_requestMsg.getServiceName()) == MDServiceInfo.TIC);
		
		initIsHeadline();

		// A case-sensitive prefix test at offset 0. With a prefix of "NEWS", the item "NEWSX"
		// matches and "XNEWS" does not; a name shorter than the prefix never matches.
		_isLegacyTIBNews = _requestMsg.getItemName().regionMatches
            (0, sh._newsPrefix, 0, sh._newsPrefix.length());
    }


    /**
	 * From <i>class MDWatchlistEntry</i>.
	 */
	protected synchronized void makeRequest()
	{
		HandleInt handle = _requestMsg.getHandle();
		Sass3SubHandler sh = (Sass3SubHandler)_handler;
		MarketDataItemSub interestSpec =
            (MarketDataItemSub)handle.getInterestSpec();

		String subject = makeSubject();

		// A null subject fails the request at once with a failure message, and no subscription is
		// made.
		if (subject == null)
		{
            ResponseMessage msg = sh.createFailureMessage(null, _requestMsg);
            sh.connection().dispatch(msg);
            return;
		}

        boolean snap_req = false;

        // A PAGE-sector rename item on a TIC service is always requested as a snapshot, and it is
        // flagged so its image can later become a RENAME event. Every other item uses the interest
        // spec's snapshot flag. _isRenameItem is set on every call because makeRequest runs again
        // on sector retries.
        if ((sh.getInfrastructureType(_requestMsg.getServiceName()) == MDServiceInfo.TIC) &&
                (_requestMsg.getSectorName() != null) &&
                (_requestMsg.getSectorName().equals("PAGE")) &&
                (NPartSubjectHandler.isRenameItem(_requestMsg.getItemName())))
        {
			snap_req = true;
            _isRenameItem = true;
        }
		else
		{
            _isRenameItem = false;
            snap_req = interestSpec.isSnapshotReq();
		}

        Object userData = null;

        //send subject if getSubject is not empty and
        // if its a RTIC and
        // connection is not in subject map mode
        String intSpecSubject = null;
        // When the connection does not convert subject names, an RTIC service uses the interest
        // spec's subject in place of the built one, unless that subject is empty.
        if (!mdconnection().doSubjectNameConversion()) {
             intSpecSubject = interestSpec.getSubject();
             if (!intSpecSubject.isEmpty()){
                 if (sh.getInfrastructureType(
                         _requestMsg.getServiceName())==MDServiceInfo.RTIC)
                     subject = intSpecSubject;
             }
        }

		// The new handle replaces any earlier one, and each call, including sector retries, passes
		// the entry to watchlist().add again.
		_subHandle = ((Sass3Connection)_handler.connection())._tibServiceTable.subscribe
            (subject, snap_req, sh._secondsTimeout, this, userData);
		sh.watchlist().add(this);
	}
	
    /**
	 * From <i>class MDWatchlistEntry</i>.
	 **/
	public synchronized void closeImpl()
	{
        if (_subHandle == null)
            return;
		((Sass3Connection)_handler.connection())._tibServiceTable.close(_subHandle);
	}
		
	//
	// implementation of SubscriptionClient
	//
	/**
	 * From <i>interface SubscriptionClient</i>.
	 */
	public synchronized void processItemSubscriptionResponse
		                                            (Object handle,
													 int msgType,
													 int reasonCode,
													 String responseName, // could be different from requested name
													 String subject,
													 String reasonText,
													 byte[] msgBuf,
													 byte[] domainBuf,
													 Object userData)
	{
		Sass3SubHandler sh = (Sass3SubHandler)_handler;

		boolean closed = false;

		HandleInt handle2 = _requestMsg.getHandle();

		// Responses that arrive after the user's handle is inactive are dropped and produce no
		// event.
		if (!handle2.isActive())
			return;

        // test if privileged
        _headlineUpdateEntitled = false;
        // _headlineUpdateEntitled is cleared just before this call, so its later value belongs to
        // this response only. The lockGenerated copy keeps the raw result even if the check below
        // is skipped.
        boolean isPrivileged = generateLockIfNecessary(subject, msgType, msgBuf, domainBuf);
        boolean lockGenerated = isPrivileged;

        // The entitlement check is skipped when the connection does not enforce subscription
        // entitlement. The exception is an entitled headline update while news checking is
        // enabled, which is still checked.
        if ( !(mdconnection().isSubEntitled()) &&
             (!(_headlineUpdateEntitled) ||
              !(mdconnection().isNewsCbeEnabled())))
        {
             isPrivileged = false;
        }

        if (isPrivileged)
        {
             // If the check fails, a headline update is dropped and the item stays open; a
             // permission failure is dispatched only when news failures are logged. Any other item
             // is removed and closed first, and only then is its permission failure dispatched.
             if (!_userProfile.checkSubscriptionCBE(this, _transformedInitialMessage || _isHeadline))
             {
                 if (_headlineUpdateEntitled)
                 {
                     if (mdconnection().logNewsPermFailures())
                     {
                         // Build closed message.
                         ResponseMessage msg = _handler.createPermFailureOpenMessage(_userProfile.getLastAuthText(),
                                                                                     _requestMsg,
                                                                                     false);
                         // Dispatch closed message.
                         _handler.connection().dispatch(msg);
                     }

                     // Do not process invalid news updates.
                     //
                     return;
                 }

                 String closeText = _userProfile.getLastAuthText();
                 ResponseMessage msg = _handler.createPermFailureMessage(closeText,
                                                                          _requestMsg,
                                                                          false);
                 _handler.remove(_requestMsg.getHandle());
                 close();    // generates a watchlist remove
                 _handler.connection().dispatch(msg);
                 return;
             }
        }

        // The entitlement data goes out as a separate PERMISSION_DATA event ahead of the data
        // event. This happens only when this response generated non-empty data and the response is
        // not an entitled headline update.
        if ( !(_headlineUpdateEntitled) &&
             (lockGenerated) &&
             (_lock != null) &&
             (_lock.length != 0) )
        {
            sendDataMsg(subject,
                        _lock,
                        new MarketDataItemStatus
                                    (MarketDataItemStatus.OK,
                                     MarketDataItemStatus.NONE,
                                     "NONE"),
                        MarketDataItemEvent.PERMISSION_DATA,
                        false);

        }

		MarketDataItemSub interestSpec =
            (MarketDataItemSub)handle2.getInterestSpec();

		boolean snap_req = interestSpec.isSnapshotReq();

        // Codes 6 and 1, and code 17 when sector retry is on, are only logged with the
        // bad-name-or-access text; handling carries on.
        if (reasonCode == 6  ||  reasonCode == 1   ||
             (reasonCode == 17 && ((Sass3SubHandler)_handler)._sectorRetryForNotFound))
            {
                Object[] args = {responseName, "Subscription bad name or bad access" };
                Logger.log(_handler.connection().loggerInstance(), ConnectionKeys.MARKET_DATA_ITEM_SUB_FAILED, args);
            }

        // With sector guessing on, an empty response that the conversions allow to retry closes
        // the current subscription, as does code 17 with sector retry on. While sectors remain, it
        // then resubscribes and returns without any event. Once all sectors are tried, the
        // response falls through and is delivered.
        if(_subjectGuessingEnabled &&
		   msgBuf.length == 0 &&
           (TibConversions.canRetrySector(reasonCode, msgBuf) ||
            (reasonCode == 17 && ((Sass3SubHandler)_handler)._sectorRetryForNotFound)))
        {
            if (!closed) {
                closeImpl();
                closed = true;
            }
            if (!(hasTriedAllSectors()))
            {
                makeRequest();
                return;
            }
        }

        // Transform the first message into an initial message type where appropriate.
        if (!_transformedInitialMessage) {
			msgType = TibConversions.transformInitialMsgType(msgType,
															 snap_req,
															 msgBuf);
			if (TibConversions.isInitialOrSnapshot(msgType)) {
				_transformedInitialMessage = true;
			}
		}

        boolean notFoundStale = false;
        // Code 17 with not-found-as-stale enabled sets _receiveNotFound, so this status and every
        // later one are built as stale.
        if (reasonCode == 17) {
            notFoundStale =
                ((Sass3Connection)sh.connection()).getNotFoundAsStale();
            if (notFoundStale) {
                _receiveNotFound = true;
            }
        }

        boolean last = false;
		MarketDataItemStatus status =
            TibConversions.getMarketDataItemStatus(msgType,
                                                   reasonCode, reasonText,
                                                   notFoundStale, _receiveNotFound);

        MarketDataItemEvent.MarketDataMessageType msgClass = TibConversions.getMarketDataMsgType(msgType);

		// The first IMAGE clears _pending and tells the handler that one pending request has been
		// answered.
		if ((_pending) && (msgClass == MarketDataItemEvent.IMAGE))
		{
			_pending = false;
			sh.indicateReceived();
		}

        // The item ends on an IMAGE for a snapshot request or on a CLOSED or CLOSED_RECOVER
        // status. Its handle is removed, the event is marked last, and the closed flag ensures
        // close runs at most once per response.
        if ((((MarketDataItemSub)handle2.getInterestSpec()).isSnapshotReq() &&
			 msgClass == MarketDataItemEvent.IMAGE)  ||
			(status.getState() == MarketDataItemStatus.CLOSED) ||
		    (status.getState() == MarketDataItemStatus.CLOSED_RECOVER))
		{
			sh.remove(_requestMsg.getHandle());

			last = true;

			if (!(closed))
			{
				close();
				closed = true;
			}
        }

		// A RENAME event always ends the item in the same way.
		if (msgClass == MarketDataItemEvent.RENAME)
		{
			sh.remove(_requestMsg.getHandle());

			last =true;

			if (!closed)
			{
				close();
				closed = true;
			}
		}
		else if (msgClass == MarketDataItemEvent.IMAGE && _isRenameItem)
		{
			// For a rename item, the IMAGE ends the item. If the message names a target, the event
			// becomes a RENAME with no payload, an OK status and a subject built from the service,
			// the new name and the original sector. If it names no target, the event is sent as
			// STATUS with the converted status.
			sh.remove(_requestMsg.getHandle());

			last = true;

			if (!closed)
			{
				close();
				closed = true;
			}

			String renameItemName = MDSubHandler.getRenameItemFromMessage(msgBuf);
			if (renameItemName != null)
			{

				msgClass = MarketDataItemEvent.RENAME;
				msgBuf = null;
				status = new MarketDataItemStatus(MarketDataItemStatus.OK,
												  MarketDataItemStatus.NONE,
												  "");
                subject = NPartSubjectHandler.makeSubject
                    (_requestMsg.getServiceName(),
                     renameItemName,
                     _requestMsg.getSectorName(),
                     "NaE");
			}
			else
				msgClass = MarketDataItemEvent.STATUS;
        }

        // Each response that gets this far produces exactly one data event, after the optional
        // PERMISSION_DATA event above.
        sendDataMsg(subject, msgBuf, status, msgClass, last);

	}

    private void sendDataMsg(String subject,
                             byte[] msgBuf,
                             MarketDataItemStatus status,
                             MarketDataItemEvent.MarketDataMessageType msgClass,
                             boolean last)
    {

        Sass3SubHandler sh = (Sass3SubHandler) _handler;

        // Quality of service and data format are looked up per service on every message, and the
        // data format also depends on the payload. _lock goes out with every event.
        MarketDataItemEventMsg msgForUser =
            new MarketDataItemEventMsg(_requestMsg
									   , subject
									   , sh.
                                       getQualityOfService(_requestMsg.getServiceName())
									   , sh.getDataFormat(_requestMsg.getServiceName(), msgBuf)
									   , msgClass
									   , status
									   , msgBuf
									   , _lock
									   , last
                                       ,sh._updatesChangeStaleState);

        sh.connection().dispatch(msgForUser);
    }


	/**
	 * From <i>interface SubscriptionClient</i>.
	 */
	public void processItemSubscriptionFailure(String error,
											   Object userData)
	{
		// A subscription failure is reported as a recovery message; the entry is neither closed
		// nor removed here.
		ResponseMessage msg = ((Sass3SubHandler)_handler).createRecoveryMessage(error, _requestMsg);
		_handler.connection().dispatch(msg);
	}
    
    public byte[] getEntitlementData()
    {
        return _lock;
    }
    
    public void setEntitlementData(byte [] data)
    {
        _lock = data;
    }

	public Handle getHandle()
	{
		return _requestMsg.getHandle();
	}
	public String getServiceName()
	{
		return _requestMsg.getServiceName();
	}
	public String getItemName()
	{
		return _requestMsg.getItemName();
    }
}
