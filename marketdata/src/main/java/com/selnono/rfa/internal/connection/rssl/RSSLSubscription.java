package com.selnono.rfa.internal.connection.rssl;

import com.selnono.io.ByteRoutines;
import com.selnono.io.DataReader;
import com.selnono.mainloop.TimerClient;
import com.selnono.mainloop.TimerCmd;
import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.internal.connection.OMMMsgReEncoder;
import com.selnono.rfa.internal.connection.rssl.batch.RSSLBatchReqSubWLE;
import com.selnono.rfa.internal.connection.throttle.ThrottleTask;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.rwf.OMMAttribInfoInt;
import com.selnono.rfa.internal.rwf.OMMMsgInt;
import com.selnono.rfa.internal.rwf.OMMPriorityInt;
import com.selnono.rfa.internal.rwf.RwfUtil;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;
import com.selnono.rfa.internal.session.omm.OMMBatchSubHandleImpl;
import com.selnono.rfa.internal.session.omm.OMMItemEventMsg;
import com.selnono.rfa.internal.session.omm.OMMSubReqMsg;
import com.selnono.rfa.internal.session.omm.ServiceInfoCache;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMElementList;
import com.selnono.rfa.omm.OMMItemGroup;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMPriority;
import com.selnono.rfa.omm.OMMQos;
import com.selnono.rfa.omm.OMMQosReq;
import com.selnono.rfa.omm.OMMState;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.rfa.res.ConnectionKeys;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * @exclude - included as internal proxy class 
 */
public class RSSLSubscription implements RSSLOMMMsgClient, ThrottleTask
{
	/**
	 * Connection that supplies stream ids, message pools, the directory handler, the subscription
	 * handler, the throttle queue and the send and dispatch calls used throughout.
	 */
	protected RSSLConnection _connection;
	/**
	 * Entries served by this stream, in the order they were added. The last entry holds the
	 * payload that aggregated requests send (see sendRequest and setReqPayLoad), and the first
	 * entry decides batch handling through isBatch().
	 */
	protected ArrayList<RSSLWLEntry> _watchlistEntries;

	/**
	 * Values of _state. They are set from the data and stream state of refreshes, statuses and
	 * directory states, and updateStateOnFailover maps them back to a status state.
	 */
	public static final int STATE_OK = 0;
	public static final int STATE_SUSP_OPEN = 1;
	public static final int STATE_SUSP_RECOVER = 2;
	public static final int STATE_CLOSE = 3;

	protected int _state = -1;  // -1 means uninitialized, after it is always 0, 1, 2 or 3 
	/**
	 * Stream on which the request, pause, priority changes and close are sent; it is assigned by a
	 * constructor or by overrideStreamId.
	 */
	protected int _streamId;
	/**
	 * Priority last put on the wire. It starts at class 1 count 1 and is replaced only by
	 * setNetPriority, so comparing it with calculatePriority tells whether a priority change must
	 * be sent.
	 */
	protected OMMPriorityInt _netPriority;
	/**
	 * Subscription-level flags, set when a request asking for a refresh is sent and cleared when
	 * the refresh arrives, the stream is finalized or the request times out.
	 * _needsSolicitedRefreshComplete also gates the single indicateReceived call made to the
	 * subscription handler for the request.
	 */
	protected boolean _needsSolicitedInitialRefresh;
	protected boolean _needsSolicitedRefreshComplete;
	/**
	 * _open becomes true once a request is sent and false on sendClose; _streaming records whether
	 * any entry was streaming at the last aggregated send.
	 */
	protected boolean _open = false;
	protected boolean _streaming;
	/**
	 * True while the subscription waits in the throttle queue or is counted into a batch reissue
	 * that needs an initial refresh; processThrottleTask and sendBatchRequest clear it.
	 */
	protected boolean _throttled;
	/**
	 * Set by remove when an entry leaves before its initial refresh. It lets remove withhold the
	 * close of a never-opened stream and lets sendRequest skip the request for a lone entry that
	 * wants no refresh of its own.
	 */
	protected boolean _hasMarkedClosed;
	protected RSSLKey _key;
	protected OMMItemGroup _itemGroup;
	/**
	 * Becomes true when a sent request carries indication bit 0x80; processMsg and the status
	 * handlers then treat responses without PRIVATE_STREAM, or with it on a non-private stream, as
	 * mismatches.
	 */
	public boolean _isPrivateStream = false;
	/**
	 * Mirrors whether the last request sent carried PAUSE_REQ.
	 */
	protected boolean _paused = false;
	/**
	 * _needsResumeRefresh and _fanOutRefreshDueToServiceDown force the next refresh through the
	 * solicited fan-out to every entry; a refresh complete or a final refresh clears them.
	 */
	protected boolean _needsResumeRefresh = false;
	protected boolean _fanOutRefreshDueToServiceDown = false;
	/**
	 * Number of batch reissues this subscription has been counted into that are not yet sent.
	 * While it is positive, item reissues are deferred and _itemReissueWaitingOnBatchReissue
	 * records that sendRequestAfterBatch must run once sendBatchRequest counts it back down.
	 */
	protected short _batchReissueThrottled = 0;
	protected boolean _itemReissueWaitingOnBatchReissue = false;
	/**
	 * Created on the first element-list payload and kept afterwards, so every later request also
	 * goes through the view merge in setReqPayLoad.
	 */
	protected DynamicViewHandler _dynamicViewHandler = null;
	
	/**
	 * Response timer wrapper. It is null when the connection's item request timeout is -1, and
	 * then the response-wait methods do nothing.
	 */
	RSSLPendingHandleListEntry _pendingEntry;

    /**
	 * Creates a client subscription request.
	 * 
	 * @param connection - RSSL Connection
	 * @param serviceName - service name
	 */
	public RSSLSubscription(RSSLConnection connection, String serviceName)
	{
		// Takes a fresh stream id from the connection and starts at priority class 1 count 1; the
		// timer exists only when a timeout is configured.
		_connection = connection;
		_streamId = connection.getStreamId();
		_watchlistEntries = new ArrayList<RSSLWLEntry>(1);
		_netPriority = (OMMPriorityInt)OMMPriority.create((byte)1, 1);
		if(_connection.getItemRequestTimeout() != -1)
			_pendingEntry = new RSSLPendingHandleListEntry(this, _connection.getItemRequestTimeout());
	}
	
	void dumpRSSLSubscriptionCreate(String message)
    {
        System.err.println(message);
    }
	
	/**
	 * Reserves a block of count contiguous stream ids from the connection and keeps the first one
	 * as this stream's id.
	 */
	public RSSLSubscription(RSSLConnection connection, String serviceName, int count)
	{
		_connection = connection;
		_streamId = connection.getStartContigousStreamIds(count);	
		_watchlistEntries = new ArrayList<RSSLWLEntry>(1);
		_netPriority = (OMMPriorityInt)OMMPriority.create((byte)1, 1);
		if(_connection.getItemRequestTimeout() != -1)
			_pendingEntry = new RSSLPendingHandleListEntry(this, _connection.getItemRequestTimeout());
	}

	/**
	 * When useGivenStreamId is true the caller's id is used and a solicited refresh complete is
	 * expected from the start; otherwise _streamId is not assigned here and stays 0.
	 */
	public RSSLSubscription(RSSLConnection connection, String serviceName, int streamId, boolean useGivenStreamId)
    {
        _connection = connection;
        if(useGivenStreamId)
        {
            _streamId = streamId;
            _needsSolicitedRefreshComplete = true;
        }
        _watchlistEntries = new ArrayList<RSSLWLEntry>(1);
        _netPriority = (OMMPriorityInt)OMMPriority.create((byte)1, 1);
        if(_connection.getItemRequestTimeout() != -1)
            _pendingEntry = new RSSLPendingHandleListEntry(this, _connection.getItemRequestTimeout());
    }
	
	/**
	 * When streamIdGiven is false a new id is drawn from the connection; when it is true,
	 * _streamId stays 0 here. In both cases a solicited refresh complete is expected.
	 */
	public RSSLSubscription(RSSLConnection connection, boolean streamIdGiven, String serviceName)
	{
		_connection = connection;
		if(!streamIdGiven) _streamId = connection.getStreamId();
		_watchlistEntries = new ArrayList<RSSLWLEntry>(1);
		_netPriority = (OMMPriorityInt)OMMPriority.create((byte)1, 1);
		_needsSolicitedRefreshComplete =  true;
		if(_connection.getItemRequestTimeout() != -1)
			_pendingEntry = new RSSLPendingHandleListEntry(this, _connection.getItemRequestTimeout());
	}
	
	/**
	 * Minimal form that leaves _watchlistEntries, _netPriority and _pendingEntry null.
	 */
	public RSSLSubscription(RSSLConnection connection , int streamId) {
		_connection = connection;	
		_streamId = streamId;
	}
	
	/**
	 * Applies a request or reissue for one entry and decides what the stream must do now: nothing,
	 * wait for another entry's solicited refresh complete, send a pause or priority change, send
	 * the aggregated request, or queue on the throttle. The payload and view are merged first, and
	 * -1 from setReqPayLoad means the view was rejected and its status has already been fanned
	 * out.
	 */
	public void processRequestPreThrottle(RSSLSubHandler handler, RSSLWLEntry entry, boolean request, int hint, int indicationFlags, OMMPriority priority, OMMData dataBuffer, short dataType)
	{
		boolean changed = false;
		boolean refresh;
		int payloadIndicationFlag;

		if ((payloadIndicationFlag = setReqPayLoad(dataBuffer, dataType, request, indicationFlags, entry, handler)) == -1)
			return;
		else
			indicationFlags = payloadIndicationFlag;
		
		// 0x400 requests a refresh, PAUSE_REQ a pause
		refresh = (indicationFlags & 0x400) != 0;
		
		// Pause and resume change detection applies only when request is true and the entry is not
		// part of a batch. Example: an unpaused entry asks to pause while another entry still
		// streams unpaused, so needToPause() is false; without a refresh, priority change or view
		// change, the call returns having only marked the entry _needsToPause.
		if ( (request) && (entry.isBatch() == 0) )
		{
			// Changes need to be applied if priorities changed or pause/resume flag
			if ((indicationFlags & OMMMsg.Indication.PAUSE_REQ) != 0)
			{
				if (!entry._paused)
				{
					entry._needsToPause = true;
					changed = (needToPause() || refresh);
				}
				else if (refresh)
					changed = true;
			}
			else 	// resume
			{
				entry._paused = false;
				entry._needsToPause = false;
				changed = (_paused || refresh);
			}
			// Nothing on the wire would change: the pause state is the same, no refresh is asked
			// for, the priority is absent or equal and no view changed.
			if (! changed && (priority == null || priority.equals(entry._priority)) && (_dynamicViewHandler == null || !_dynamicViewHandler.isViewChanged()))
			 	return;
			// Any of the still open entries need refresh ?
			if (refresh)
				entry._aggregateRefresh = true;
			// Waiting for any kind of solicited RefreshComplete ?
			if ((! entry._needsSolicitedInitialRefresh && entry._needsSolicitedRefreshComplete)
					|| anyOtherPendingRefreshComplete(entry) || anyOtherPendingAndNonstreaming(entry))
			{
				// Another solicited refresh complete is outstanding, so the entry is parked;
				// requestWaitingRefreshCompleteEntries sends for it when that complete arrives.
				// The priority is still recorded so that the later aggregate uses it.
				entry._pendingRefreshCompleteForAnotherEntry = true;
				entry._priority = (priority != null ? priority : OMMPriority.DEFAULT);
				return;
			}
		}
		
		else
		{
			//pause and no optimized?
			if (_connection.getSupportPauseResume() == 1 && _connection.getSupportOptimizedPauseResume() == 0) 
			{
				// With plain pause support but no optimized pause, the pause is remembered on the
				// entry but stripped from this request's flags.
				if((indicationFlags & OMMMsg.Indication.PAUSE_REQ) != 0){
					entry._needsToPause = true;
					//for reissue, the header has the pause flag set; clear it. 
					indicationFlags &= ~OMMMsg.Indication.PAUSE_REQ;
				}
			} else {//all other cases
				// With optimized pause or no pause support the bit stays in the flags; sendRequest
				// strips it later when pause is not supported at all.
				if((indicationFlags & OMMMsg.Indication.PAUSE_REQ) != 0)
					entry._needsToPause = true;
			}
		}
		// A requested refresh resets the entry to await a full solicited refresh, and when request
		// is true the next refresh is also forced to fan out to all entries. Without a refresh, an
		// entry still awaiting its refresh complete gets the refresh bit added.
		if (refresh)
		{
			if (request)
				_needsResumeRefresh = true;
			entry._needsSolicitedInitialRefresh = true;
			entry._needsSolicitedRefreshComplete = true;
		}
		else if (entry._needsSolicitedRefreshComplete)
		{
			// Resume needs a refresh
			// Sending request on open stream needs refresh
			indicationFlags = indicationFlags | 0x400;
		}

		// The flags go on both the entry and its request message; calculateIndicationFlags reads
		// the entry's copy.
		entry.setIndicationFlags(indicationFlags);
		entry._requestMsg.setIndicationFlags(indicationFlags);
		entry._priority = (priority != null ? priority : OMMPriority.DEFAULT);
		// Parks the entry behind another entry's refresh complete. The empty branch keeps the
		// solicited flags when request is true without a refresh; otherwise they are cleared, and
		// requestWaitingRefreshCompleteEntries later restores them from the entry's 0x400 bit.
		if (anyOtherPendingRefreshComplete(entry))
		{
			entry._pendingRefreshCompleteForAnotherEntry = true;
			if (request && !refresh){
			} else{
				// Refresh handled after all existing solicited RefreshComplete received
				entry._needsSolicitedInitialRefresh = false;
				entry._needsSolicitedRefreshComplete = false;
			}
		}
		
		else if (entry.isStreaming())
		{
			// Sending the request while waiting on solicited refresh for a non-streaming stream
			if (anyOtherPendingAndNonstreaming(entry))
			{
				// A streaming entry waits while another non-streaming entry is still awaiting its
				// initial refresh, using the same flag handling as parking above.
				entry._pendingRefreshCompleteForAnotherEntry = true;
				if (request && !refresh){
				} else{
					// Refresh handled after all existing solicited RefreshComplete received
					entry._needsSolicitedInitialRefresh = false;
					entry._needsSolicitedRefreshComplete = false;
				}
			}
			else if (!isOpen() || ! _needsSolicitedInitialRefresh)
			{
				// The stream is closed or is not waiting on its initial refresh. An entry needing
				// an initial refresh is queued on the throttle; any other change is sent at once
				// unless a batch reissue is outstanding, in which case it is left for
				// sendRequestAfterBatch.
				if (! isThrottled() && !entry._pendingRefreshCompleteForAnotherEntry)
				{
					if (entry._needsSolicitedInitialRefresh)
					{
						_throttled = true;
						handler.throttleEntitledRequest(this);
					}
					else
					{
						if (_batchReissueThrottled > 0)
						{
							_itemReissueWaitingOnBatchReissue = true;
							return;
						}
						sendRequest(false);
					}
				}
				else if ( (isThrottled()) && (_batchReissueThrottled > 0) ) {//meaning both batch and itemreq are throttled
					_itemReissueWaitingOnBatchReissue = true;
				}
			}
			else
			{
				// The stream is open and still waiting for its initial refresh. A view change must
				// wait for that refresh; otherwise only the priority or pause of the request in
				// flight is adjusted.
				if (needToHaltViewRequest(entry))
				{
					entry._viewReqHalted = true;
					entry._pendingRefreshCompleteForAnotherEntry = true;
					if (request && !refresh){
					} else{
						// Refresh handled after all existing solicited RefreshComplete received
						entry._needsSolicitedInitialRefresh = false;
						entry._needsSolicitedRefreshComplete = false;
					}
				}
				else if (anyPendingAndStreaming(entry))
				{
					// Any other streaming pending messages ?
					if (! calculatePriority().equals(_netPriority))
					{
						// A new pause is recorded as applied, since the priority change sent below
						// carries the subscription's pause state.
						if ((indicationFlags & OMMMsg.Indication.PAUSE_REQ) != 0)
					            {
							entry._needsToPause = false;
							entry._paused = true;
						}
						// The priority change is deferred while a batch reissue is outstanding;
						// otherwise it carries PAUSE_REQ only when both the subscription and this
						// entry are paused.
						if(_batchReissueThrottled > 0)
						{
							_itemReissueWaitingOnBatchReissue = true;
							return;
						}
						else if (_paused && entry._paused)
							sendPriorityChangeWithPause(); // pause is in Header 
						else
							sendPriorityChange(false);
					}
					else if (entry._needsToPause)
					{
						// The priority is unchanged but the entry wants a pause, so sendPauseOnly
						// sends the aggregate flags with PAUSE_REQ and no priority field.
						entry._needsToPause = false;
						entry._paused = true;
						sendPauseOnly();
					}
				}
			}
			
		}
		else if ((! _needsSolicitedInitialRefresh || ! anyOtherNeedsIntialRefresh(entry)) && ! isThrottled())
		{
			// Non-streaming entry: it is queued on the throttle unless the subscription is already
			// throttled, or unless the subscription waits on its initial refresh while another
			// entry also needs one.
			_throttled = true;
			handler.throttleEntitledRequest(this);
		}
	}

	
	/**	Process reissue pre throttle
	 */
	public boolean processReissuePreThrottleForBatch(RSSLSubHandler handler, RSSLWLEntry entry, int hint
			, int indicationFlags, OMMPriority priority, OMMData dataBuffer, short dataType)
	{
		// Same decision tree as processRequestPreThrottle with request true, but nothing is sent
		// here. Where a request, pause or priority change would go out, the subscription
		// increments _batchReissueThrottled and returns true so the caller folds it into a batch
		// reissue; sendBatchRequest later counts it back down. Returns false when nothing changed,
		// the view was rejected or the entry was parked behind another refresh complete.
		boolean changed = false;
		boolean refresh;
		int payloadIndicationFlag;

		// request is passed as true, so a payload without views keeps its VIEW bit.
		if ((payloadIndicationFlag = setReqPayLoad(dataBuffer, dataType, true, indicationFlags, entry, handler)) == -1)
			return false;
		else
			indicationFlags = payloadIndicationFlag;

		refresh = (indicationFlags & 0x400) != 0;
		// Changes need to be applied if priorities changed or pause/resume flag
		if ((indicationFlags & OMMMsg.Indication.PAUSE_REQ) != 0)
		{
			if (!entry._paused)
			{
				entry._needsToPause = true;
				changed = (needToPause() || refresh);
			}
			else if (refresh)
				changed = true;
		}
		else 	// resume
		{
			entry._paused = false;
			entry._needsToPause = false;
			changed = (_paused || refresh);
		}
		if (! changed && (priority == null || priority.equals(entry._priority))
				&& (_dynamicViewHandler == null || !_dynamicViewHandler.isViewChanged()))
			return false;

		// Any of the still open entries need refresh ?
		if (refresh)
			entry._aggregateRefresh = true;
		// Waiting for any kind of solicited RefreshComplete ?
		if ((! entry._needsSolicitedInitialRefresh && entry._needsSolicitedRefreshComplete)
				|| anyOtherPendingRefreshComplete(entry) ||
				anyOtherPendingAndNonstreaming(entry))
		{
			entry._pendingRefreshCompleteForAnotherEntry = true;
			entry._priority = (priority != null ? priority : OMMPriority.DEFAULT);
			return false;
		}

		if (refresh)
		{
			_needsResumeRefresh = true;

			entry._needsSolicitedInitialRefresh = true;
			entry._needsSolicitedRefreshComplete = true;
		}
		else if (entry._needsSolicitedRefreshComplete)
		{
			// Resume needs a refresh
			// Sending request on open stream needs refresh
			indicationFlags = indicationFlags | 0x400;
		}
		
		// msg prepare
		entry.setIndicationFlags(indicationFlags);
		entry._requestMsg.setIndicationFlags(indicationFlags);
		entry._priority = (priority != null ? priority : OMMPriority.DEFAULT);
		// Parking works as in processRequestPreThrottle with request true: the solicited flags are
		// cleared only when a refresh was asked for.
		if (anyOtherPendingRefreshComplete(entry))
		{
			entry._pendingRefreshCompleteForAnotherEntry = true;
			if (refresh)
			{
				// Refresh handled after all existing solicited RefreshComplete received
				entry._needsSolicitedInitialRefresh = false;
				entry._needsSolicitedRefreshComplete = false;
			}
		}
		else if (entry.isStreaming())
		{
			// Sending the request while waiting on solicited refresh for a non-streaming stream
			if (anyOtherPendingAndNonstreaming(entry))
			{
				entry._pendingRefreshCompleteForAnotherEntry = true;
				if (refresh)
				{
					// Refresh handled after all existing solicited RefreshComplete received
					entry._needsSolicitedInitialRefresh = false;
					entry._needsSolicitedRefreshComplete = false;
				}
			}
			else if (!isOpen() || ! _needsSolicitedInitialRefresh)
			{
				// Instead of queuing on the throttle or sending, the reissue is counted into the
				// batch; _throttled is set only when an initial refresh is needed, as on the
				// throttle path.
				if (! isThrottled() && !entry._pendingRefreshCompleteForAnotherEntry)
				{
					_batchReissueThrottled++;
					_itemReissueWaitingOnBatchReissue = false;
					if (entry._needsSolicitedInitialRefresh)
					{
						_throttled = true;
					}
					return true;
				}
			}
			else
			{
				if (needToHaltViewRequest(entry))
				{
					entry._viewReqHalted = true;
					entry._pendingRefreshCompleteForAnotherEntry = true;
					if (refresh)
					{
						// Refresh handled after all existing solicited RefreshComplete received
						entry._needsSolicitedInitialRefresh = false;
						entry._needsSolicitedRefreshComplete = false;
					}
				}
				else if (anyPendingAndStreaming(entry))
				{
					// Any other streaming pending messages ?
					if (! calculatePriority().equals(_netPriority))
					{
						if ((indicationFlags & OMMMsg.Indication.PAUSE_REQ) != 0)
						{
							entry._needsToPause = false;
							entry._paused = true;
						}
						
						// A priority change or a new pause is counted into the batch instead of
						// being sent.
						_batchReissueThrottled++;
						_itemReissueWaitingOnBatchReissue = false;
						return true;
					}
					else if (entry._needsToPause)
					{
						entry._needsToPause = false;
						entry._paused = true;
						
						_batchReissueThrottled++;
						_itemReissueWaitingOnBatchReissue = false;
						return true;
					}
				}
			}
		}
		else if ((! _needsSolicitedInitialRefresh || ! anyOtherNeedsIntialRefresh(entry)) && ! isThrottled())
		{
			// A non-streaming entry is counted into the batch under the same conditions that would
			// queue it on the throttle.
			_batchReissueThrottled++;
			_itemReissueWaitingOnBatchReissue = false;
			if (entry._needsSolicitedInitialRefresh)
			{
				_throttled = true;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Installs the entry's payload and returns the possibly adjusted indication flags, or -1 after
	 * an invalid-view status has been fanned out. The view path is taken when the payload is an
	 * element list or when a view handler already exists, even for a payload of another type.
	 */
	int setReqPayLoad(OMMData dataBuffer, short dataType, boolean request, int indicationFlags, RSSLWLEntry entry, RSSLSubHandler handler) {

		// an element list payload can carry a view; VIEW marks a removed view
		if (dataBuffer != null && dataType != OMMTypes.NO_DATA && dataBuffer.getType() == OMMTypes.ELEMENT_LIST
				|| _dynamicViewHandler != null)
		{
			if (_dynamicViewHandler == null)
				_dynamicViewHandler = new DynamicViewHandler();

			DynamicViewRequestData viewRequestData;

			// With more than one entry the new view is merged with the existing ones; with a
			// single entry it replaces the old view.
			if (_watchlistEntries.size() > 1) {
				viewRequestData = _dynamicViewHandler.mergeView(_connection.isViewSupported(), _connection.getFastDataPool(), dataBuffer, dataType, indicationFlags, request);
			} else {
				viewRequestData = _dynamicViewHandler.setView(_connection.isViewSupported(), _connection.getFastDataPool(), dataBuffer, dataType, indicationFlags, request);
			}

			// An invalid view is reported only when a handler is given; handleInvalidView sends an
			// open-suspect status when request is true and a closed status otherwise.
			if (handler != null && viewRequestData.getViewValidityEnum() != DynamicViewRequestData.DynamicViewEnum.NO_ERROR_VALID_VIEW)
			{
				handleInvalidView(handler, entry, request, viewRequestData.getErrorCode());
				return -1;
			}
			// If the merge dropped the view, VIEW is cleared from the flags that are returned and
			// stored below, and the removal is logged.
			if(RwfUtil.isFlagSet(indicationFlags, OMMMsg.Indication.VIEW) && viewRequestData.isViewRemoved()){
				indicationFlags &= ~OMMMsg.Indication.VIEW;
				Logger.log(_connection.loggerInstance(),
						ConnectionKeys.VIEW_REMOVED);
			}

			// The last entry's payload is what sendRequest sends, so the merged view and the VIEW
			// bit are copied onto it.
			if(_watchlistEntries.size() > 1){
				RSSLWLEntry lastEntry = _watchlistEntries.get(_watchlistEntries.size() - 1);
				lastEntry._requestMsg.setPayload(viewRequestData.getPayLoad(), viewRequestData.getPayLoadType());
				int requestFlag = lastEntry.getIndicationFlags();

				if(RwfUtil.isFlagSet(indicationFlags, OMMMsg.Indication.VIEW))
					lastEntry.setIndicationFlags(requestFlag | OMMMsg.Indication.VIEW);
				else
					lastEntry.setIndicationFlags(requestFlag & ~OMMMsg.Indication.VIEW);
			}
			// The target entry also gets the merged payload, and every other entry is told whether
			// the view changed so that it can later receive a view-changed unsolicited refresh.
			entry._requestMsg.setPayload(viewRequestData.getPayLoad(), viewRequestData.getPayLoadType());
			setViewChangedToOther(entry, _dynamicViewHandler.isViewChanged());
			entry.setIndicationFlags(indicationFlags);
			return indicationFlags;
		} else {
			// Without views, VIEW is kept only when request is true.
			if (!request && RwfUtil.isFlagSet(indicationFlags, OMMMsg.Indication.VIEW))
				indicationFlags &= ~OMMMsg.Indication.VIEW;

			entry.setIndicationFlags(indicationFlags);
			entry._requestMsg.setPayload(dataBuffer, dataType);
		}
		
		return indicationFlags;
	}

	/**
	 * Marks every other entry with the current view-changed state; a change also schedules a
	 * view-changed unsolicited refresh for them, which sendViewChangedRefreshToOther sends and
	 * clears.
	 */
	private void setViewChangedToOther( RSSLWLEntry entry, boolean viewChanged)
	{
		for(int i = 0; i < _watchlistEntries.size(); i++)
		{
			RSSLWLEntry wle = _watchlistEntries.get(i);
			if ( entry != wle )
			{
				wle._viewChanged = viewChanged;
				if ( viewChanged )
					wle._needsVCUnSolRefresh = true;
			}
				
		}
	}

	/**
	 * Reports a rejected view for one entry. It returns false for the two known error codes and
	 * true when neither matched, in which case nothing is sent.
	 */
	private boolean handleInvalidView(RSSLSubHandler handler, RSSLWLEntry entry, boolean initFailInfo, DynamicViewRequestData.DynamicViewErrorCode errorCode)
	{
		if ( errorCode.getCode() == DynamicViewRequestData.DynamicViewEnum.INVALID_VIEW_TYPE)
		{
	        	// When initFailInfo is true the entry gets an open-suspect status and stays;
	        	// otherwise a closed status goes through processStatusMsg(msg, entry), which
	        	// removes the entry if the message is final.
	        	if(initFailInfo)
	        	    fanoutOpenSuspectMsg(entry.requestMsg(), _key, _key._mmt, 
	        	            ConnectionKeys.INVALID_VIEW_TYPE.format(errorCode.getViewType()));
	        	else
	        	    fanoutClosedStatusMsg(handler, entry, _key, _key._mmt,
	        	            ConnectionKeys.INVALID_VIEW_TYPE.format(errorCode.getViewType()));
	        	
			return false;
		} else if ( errorCode.getCode() == DynamicViewRequestData.DynamicViewEnum.VIEW_TYPE_MISMATCH ) 
		{
	        	if(initFailInfo)
	        	    fanoutOpenSuspectMsg(entry.requestMsg(), _key, _key._mmt, 
	        	            ConnectionKeys.VIEW_TYPE_MISMATCH.format(errorCode.getViewType(), errorCode.getLastViewType()));
	        	else
	        	    fanoutClosedStatusMsg(handler, entry, _key, _key._mmt,
	        	            ConnectionKeys.VIEW_TYPE_MISMATCH.format(errorCode.getViewType(), errorCode.getLastViewType()));
	        	
			return false;
		} else
		    return true;
	}

	/**
	 * True when every entry is paused or about to pause, and also for an empty list; a single
	 * active entry keeps the stream running.
	 */
	private boolean needToPause()
	{
		Iterator<RSSLWLEntry> iterator = _watchlistEntries.iterator();
		while (iterator.hasNext())
		{
			RSSLWLEntry entry = iterator.next();
			if ( (!entry._paused) && (!entry._needsToPause) )
				return false;
		}
		return true;
	}

	/**
	 * Like needToPause but ignores pending pauses; after a refresh complete it detects entries
	 * that resumed while the stream was paused.
	 */
	private boolean areAllEntriesPaused()
	{
		for(int idx = 0; idx < _watchlistEntries.size(); idx++)
		{
			if(!_watchlistEntries.get(idx)._paused)
				return false;
		}
		return true;
	}

	/**
	 * Promotes pending pauses to paused and reports whether a pause must now be sent. Example:
	 * entry A is paused, entry B needs to pause and the priority is unchanged; currPaused is false
	 * because B was not paused, nextPaused is true, so it returns true. The promotion happens even
	 * when false is returned, and an empty list returns false.
	 */
	private boolean processInternalPaused(OMMPriority netPriority)
	{
		if (_watchlistEntries.size() == 0)
			return false;
		boolean currPaused = true;
		boolean nextPaused = true;
		boolean currNeedsToPause = false;
		int size = _watchlistEntries.size();
		for(int idx = 0; idx < size; idx++)
		{
			RSSLWLEntry entry = _watchlistEntries.get(idx);
			if(!entry._paused) currPaused = false;
			if (entry._needsToPause)
			{
				entry._paused = true;
				entry._needsToPause = false;
				currNeedsToPause = true;
			}
			if(!entry._paused) nextPaused = false;
		}
		if (!nextPaused) return false; // This is not the case of everything paused
		// Everything was already paused and either nothing needed a pause or the priority is unchanged
		if (currPaused && _paused && ((!currNeedsToPause) || netPriority.equals(_netPriority))) return false;
		// Everything paused and either just now paused or priority changed
		return true;
	}

	/**
	 * Used by sendBatchRequest to apply the batch's pause, or in setAllResume its resume, to every
	 * entry of a member subscription.
	 */
	private void setAllPaused()
	{
		Iterator<RSSLWLEntry> iter = _watchlistEntries.iterator();
		while (iter.hasNext())
		{
			RSSLWLEntry entry = iter.next();
			entry._needsToPause = false;
			entry._paused = true;
		}
		_paused = true;
	}

	private void setAllResume()
	{
		Iterator<RSSLWLEntry> iter = _watchlistEntries.iterator();
		while (iter.hasNext())
		{
			RSSLWLEntry entry = iter.next();
			entry._needsToPause = false;
			entry._paused = false;
		}
		_paused = false;
	}

	/**
	 * Clears the per-entry refresh requests once a batch request carrying them is sent, so
	 * calculateIndicationFlags stops adding the refresh bit for them.
	 */
	private void setAggregateRefreshFalse()
	{
		Iterator<RSSLWLEntry> iter = _watchlistEntries.iterator();
		while (iter.hasNext())
		{
			RSSLWLEntry entry = iter.next();
			if (entry._aggregateRefresh)
				entry._aggregateRefresh = false;
		}
	}

	/**
	 * Process a pause request
	 * 
	 * @param entry - watchlist entry
	 */
	public void processPauseAll(RSSLWLEntry entry)
	{
		entry._paused = true;
		entry._needsToPause = false;
		// Only PAUSE_REQ is set: the pause bit replaces every other flag.
		entry.setIndicationFlags(OMMMsg.Indication.PAUSE_REQ);
	}

	/**
	 * Process a resume request
	 * 
	 * @param entry - watchlist entry
	 */
	public void processResumeAll(RSSLWLEntry entry)
	{
		// Clearing all flags leaves no refresh bit, so the resume asks for no refresh;
		// processResumeWithRefreshAll sets 1024 (0x400) instead.
		entry._paused = false;
		entry._needsToPause = false;
		entry.setIndicationFlags(0);
	}

	/**
	 * Process a resume request with refresh
	 * 
	 * @param entry - watchlist entry
	 */
	public void processResumeWithRefreshAll(RSSLWLEntry entry)
	{
		entry._paused = false;
		entry._needsToPause = false;
		entry.setIndicationFlags(1024);
	}

	/**
	 * Check if the request is open for streaming data updates
	 * 
	 * @return boolean - true if the request is open for streaming data updates
	 */
	public boolean isOpen() {return _open;}
	
	public boolean isThrottled() {return _throttled;}

	/**
	 * True when any entry is parked behind another entry's refresh complete; it decides between
	 * reissuing for parked entries and finishing with a pause or indicateReceived.
	 */
	private boolean anyWaitingRefreshComplete()
	{
		Iterator<RSSLWLEntry> iter = _watchlistEntries.iterator();
		while (iter.hasNext())
		{
			RSSLWLEntry entry = iter.next();
			if (entry._pendingRefreshCompleteForAnotherEntry)
				return true;
		}
		return false;
	}
	
	/**
	 * A view change must wait when the handler reports a view change or when another parked entry
	 * has a changed or halted view.
	 */
	private boolean needToHaltViewRequest(RSSLWLEntry targetEntry)
	{
		if ( _dynamicViewHandler != null )
		{
			if( _dynamicViewHandler.isViewChanged() )
				return true;
		}
			
		Iterator<RSSLWLEntry> iter = _watchlistEntries.iterator();
		while (iter.hasNext())
		{
			RSSLWLEntry entry = iter.next();
			if ( (targetEntry != entry) && 
					entry._pendingRefreshCompleteForAnotherEntry &&
					(entry._viewChanged || entry._viewReqHalted))
				return true;
		}
		return false;
		
	}

	/**
	 * True when another entry already has its initial refresh but still awaits the solicited
	 * refresh complete.
	 */
	private boolean anyOtherPendingRefreshComplete(RSSLWLEntry targetEntry)
	{
		Iterator<RSSLWLEntry> iter = _watchlistEntries.iterator();
		while (iter.hasNext())
		{
			RSSLWLEntry entry = iter.next();
			if ( (entry != targetEntry) &&
					entry._needsSolicitedRefreshComplete && ! entry._needsSolicitedInitialRefresh)
				return true;
		}
		return false;
	}

	public boolean anyStreaming()
	{
		Iterator<RSSLWLEntry> iter = _watchlistEntries.iterator();
		while (iter.hasNext())
		{
			RSSLWLEntry entry = iter.next();
			if (entry.isStreaming()) return true;
		}
		return false;
	}

	/**
	 * Unlike the anyOther checks, the target entry itself also counts here.
	 */
	private boolean anyPendingAndStreaming(RSSLWLEntry targetEntry)
	{
		Iterator<RSSLWLEntry> iter = _watchlistEntries.iterator();
		while (iter.hasNext())
		{
			RSSLWLEntry entry = iter.next();
			if (entry._needsSolicitedInitialRefresh && entry.isStreaming())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * remove uses it to keep the response timer running while any entry still awaits its first
	 * solicited refresh.
	 */
	public boolean anyNeedsIntialRefresh()
	{
		Iterator<RSSLWLEntry> iter = _watchlistEntries.iterator();
		while (iter.hasNext())
		{
			RSSLWLEntry entry = iter.next();
			if (entry._needsSolicitedInitialRefresh)
				return true;
		}
		return false;
	}

	private boolean anyOtherNeedsIntialRefresh(RSSLWLEntry targetEntry)
	{
		Iterator<RSSLWLEntry> iter = _watchlistEntries.iterator();
		while (iter.hasNext())
		{
			RSSLWLEntry entry = iter.next();
			if ((targetEntry != entry) && entry._needsSolicitedInitialRefresh)
				return true;
		}
		return false;
	}

	private boolean anyOtherPendingAndNonstreaming(RSSLWLEntry targetEntry)
	{
		Iterator<RSSLWLEntry> iter = _watchlistEntries.iterator();
		while (iter.hasNext())
		{
			RSSLWLEntry entry = iter.next();
			if ( (entry != targetEntry) && entry._needsSolicitedInitialRefresh && !entry.isStreaming() )
				return true;
		}
		return false;
	}

	/**
	 * Process a queued message; a null message marks the pending
	 * initial refreshes as received.
	 * 
	 * @param msg - message
	 */
	public void processQueuedMsg(OMMMsg msg)
	{
		// A null message marks each entry that was awaiting its initial refresh as having received
		// it, without dispatching anything.
		if (msg == null)
		{
			for (int idx = 0; idx < _watchlistEntries.size(); idx++)
			{
				RSSLWLEntry entry = _watchlistEntries.get(idx);
				if (entry._needsSolicitedInitialRefresh)
				{
					entry._needsSolicitedInitialRefresh = false;
					entry._hasReceivedInitialRefresh = true;
				}
			}
		}
		else if ((msg.getMsgType() == OMMMsg.MsgType.REFRESH_RESP && msg.getRespTypeNum() == 0) || msg.getMsgType() == OMMMsg.MsgType.STATUS_RESP)
		{
			processMsg(msg);
		}
		else
		{
			// Other queued messages are fanned out by type here: type 8 goes to entries that have
			// their initial refresh, type 10 to entries that do not (dispatched with its type
			// overridden to 6401), and type 6 refreshes with a nonzero response type go to entries
			// still awaiting their initial refresh.
			short msgType = (short)msg.getMsgType();
			if (msgType == 8)
			{
				for (int idx = 0; idx < _watchlistEntries.size(); idx++)
				{
					RSSLWLEntry entry = _watchlistEntries.get(idx);
					if (entry._hasReceivedInitialRefresh == true)
					{
						OpenReqMsg reqMsg = entry.requestMsg();
						OMMItemEventMsg itemEventMsg = _connection.acquireOMMItemEventMsg(reqMsg, false, msg);
						_connection.dispatch(itemEventMsg);
					}
				}
			}
			else if (msgType == 10)
			{
				for (int idx = 0; idx < _watchlistEntries.size(); idx++)
				{
					RSSLWLEntry entry = _watchlistEntries.get(idx);
					if (entry._hasReceivedInitialRefresh == false)
					{
						OpenReqMsg reqMsg = entry.requestMsg();
						OMMItemEventMsg itemEventMsg = _connection.acquireOMMItemEventMsg(reqMsg, false, msg);
						itemEventMsg.overrideMessageType(6401);
						_connection.dispatch(itemEventMsg);
					}
				}
			}
			else if (msgType == 6)
			{ 
				if(msg.has(OMMMsg.HAS_ITEM_GROUP))
					msg = setGroup((OMMMsgInt)msg);
				for (int idx = 0; idx < _watchlistEntries.size(); idx++)
				{
					RSSLWLEntry entry = _watchlistEntries.get(idx);
					if (entry._needsSolicitedInitialRefresh == true)
					{
						OpenReqMsg reqMsg = entry.requestMsg();
						OMMItemEventMsg itemEventMsg = _connection.acquireOMMItemEventMsg(reqMsg, false, msg);
						// The QoS comes from the directory's cached service entry for the key's
						// service name, and only its first element is used.
						OMMQos qos[] = _connection._directoryHandler.getServiceEntryFromAlias(_key._serviceName).cache().getQos();
						if (qos != null)
							itemEventMsg.setQos(qos[0].toQos());
						_connection.dispatch(itemEventMsg);
					}
				}
			}
		}
	} 

	/**
	 * Process incoming message, called by the Transport
	 * dispatcher.  The messages can be Refresh, Update,
	 * Status or Generic.
	 *  
	 * @param msg - incoming message
	 */
	@Override
	public void processMsg(OMMMsg msg)
	{
		byte msgType;
		boolean solicited = false;
		short respTypeNum = 0;

		// Types 8 and 10 are fanned out directly; types 6 and 7 also update _state and check
		// private-stream agreement; any other type is ignored.
		msgType = msg.getMsgType();

		if (msgType == 8)
		{
			processUpdateMsg(msg);
			return;
		}

		if (msgType == 10)
		{
			// Generic messages

			processGenericMsg(msg);
			return;
		}

		// Refresh or status *******************
		// Other message types cannot be requested
		if (msgType == 6)
		{
			boolean allMarkedClosed = true;

			// state recorded for possible failover
			if (msg.has(OMMMsg.HAS_STATE))
			{
				// State mapping: data state 1 gives STATE_OK, otherwise stream state 1 gives
				// STATE_SUSP_OPEN, otherwise STATE_SUSP_RECOVER. A message without a state leaves
				// _state unchanged.
				if (msg.getState().getDataState() == 1)
					_state = STATE_OK;
				else if(msg.getState().getStreamState() == 1)
					_state = STATE_SUSP_OPEN;
				else
					_state = STATE_SUSP_RECOVER;
			}

			// Indication bit 4 is read into solicited; together with a non-final refresh it
			// triggers refresh-complete processing below.
			solicited = msg.isSet(4);
			respTypeNum = msg.getRespTypeNum();
			// A non-private response to a private stream request
			if (!msg.isSet(OMMMsg.Indication.PRIVATE_STREAM) && _isPrivateStream)
			{
				processNonPSRespToPSRequest(msg);
				return;
			}
			// Response type 0 goes to the solicited fan-out only while a solicited complete, a
			// resume refresh or a service-down refresh is owed; otherwise, and for every other
			// response type, the refresh is fanned out as unsolicited.
			if (msg.getRespTypeNum() == 0)
			{
				if (!_needsSolicitedRefreshComplete && !_needsResumeRefresh && !_fanOutRefreshDueToServiceDown)
				{
					processRefreshUnsolicitedMsg(msg);
				}
				else
					processRefreshSolicitedMsg(msg);
			}
			else
				processRefreshUnsolicitedMsg(msg);

			// Runs only for non-final refreshes with bit 4 set, since the handlers above already
			// finish a final refresh through processFinalMsg.
			if (solicited && !msg.isFinal())
				processRefreshCompleteMsg(respTypeNum);

			// If every remaining entry was marked closed by remove before receiving its refresh,
			// the stream is closed now; an empty list also counts as all marked closed.
			Iterator<RSSLWLEntry> itr = _watchlistEntries.iterator();
			while (itr.hasNext())
			{
				RSSLWLEntry entry = itr.next();
				if (!entry._markedClosed)
				{
					allMarkedClosed = false;
					break;
				}
			}
			if (allMarkedClosed)
			{  //send close msg if all watchlist entries are markedClosed.
				sendClose();
			}
		}
		else if (msgType == 7)
		{
			// state recorded for possible failover
			if (msg.has(OMMMsg.HAS_STATE))
			{
				if (msg.getState().getDataState() == 1)
					_state = STATE_OK;
				else if(msg.getState().getStreamState() == 1)
					_state = STATE_SUSP_OPEN;
				else
					_state = STATE_SUSP_RECOVER;
			}
			
			// A non-private response to a private stream request
			if (!msg.isSet(OMMMsg.Indication.PRIVATE_STREAM) && _isPrivateStream)
			{
				processNonPSRespToPSRequest(msg);
				return;
			}

			// Apply the item group of the status message to all recipients
			if(msg.has(OMMMsg.HAS_ITEM_GROUP))
				msg = setGroup((OMMMsgInt)msg);
			
			processStatusMsg(msg);
		}
		
	}
	
	/**
	 * Handles a response without PRIVATE_STREAM on a private stream: each entry gets a final
	 * status and is removed, and then the subscription is finalized.
	 */
	private void processNonPSRespToPSRequest(OMMMsg msg){
		boolean isFinal = true;
		boolean doClose = false;
		OMMItemEventMsg itemEventMsg;
		OMMMsg statMsg = _connection.getFastDataPool().acquireMsg();
		statMsg.setMsgType((byte)7);
		statMsg.setMsgModelType(_key._mmt);
		if (msg.has(OMMMsg.HAS_STATE)){
			// A stream state of 3 or 4 is passed through with the original data state, code and
			// text; any other is replaced by stream state 4, data state 1 and code 5, and the
			// stream is closed at the end. A message without a state leaves statMsg's state unset
			// here.
			if(msg.getState().getStreamState() != 4 && msg.getState().getStreamState() != 3){
				//all other cases; close parent subscription
				statMsg.setState((byte)4, (byte)1, 
						(short)5, "Received a non-private response to a private stream request");
				doClose = true;
			}else{
				statMsg.setState(msg.getState().getStreamState(), msg.getState().getDataState(), 
						msg.getState().getCode(), msg.getState().getText());	
			}
		}
		statMsg.setAttribInfo(_key);
		for (int idx = 0; idx < _watchlistEntries.size(); idx++) {
			RSSLWLEntry entry = _watchlistEntries.get(idx);

			itemEventMsg = _connection.acquireOMMItemEventMsgForRwfMsgImpl(entry.requestMsg(), isFinal, statMsg);
			
			//for logging purpose
			itemEventMsg.setIsFanoutStatus(true);
			_connection.dispatch(itemEventMsg);	   
			
			if (isFinal)
			{
				// Remove watchlistEntries and any rollups
				if(idx < _watchlistEntries.size()) {
					// remove(idx--) keeps the loop on the element that shifted into the removed
					// slot, so each entry is dispatched once and the list ends up empty.
					_watchlistEntries.remove(idx--);
				}
				_connection._subHandler.remove(entry.getHandle());
			}
		}
		// The loop has emptied the list, so processFinalMsg drops the subscription from the
		// handler and settles any pending indicateReceived.
		if (isFinal)
			processFinalMsg();
		
		if(doClose){
			sendClose();
		}
	}

	/**
	 * Finishes a final response. Entries parked behind another entry's refresh complete survive so
	 * they can be reissued, and all others are removed from the list and the handler. An empty
	 * subscription is dropped from the handler, and indicateReceived is called only when no parked
	 * entry remains.
	 */
	private void processFinalMsg()
	{
		// Remove all entries and their rollups if final
		Iterator<RSSLWLEntry> iter = _watchlistEntries.iterator();
		while (iter.hasNext())
		{
			RSSLWLEntry entry = iter.next();
			if (! entry._pendingRefreshCompleteForAnotherEntry)
			{
				iter.remove();
				_connection._subHandler.remove(entry.getHandle());
			}
		}
		if (_watchlistEntries.isEmpty())
			((RSSLSubHandler)_connection._subHandler).remove(this);

		if (_needsSolicitedRefreshComplete)
		{
			_needsSolicitedRefreshComplete = false;
			if (! anyWaitingRefreshComplete())
				_connection._subHandler.indicateReceived();
		}

	}

	/**
	 * Updates are withheld from entries still waiting for their initial refresh.
	 */
	private void processUpdateMsg(OMMMsg msg)
	{
		for (int idx = 0; idx < _watchlistEntries.size(); idx++)
		{
			RSSLWLEntry entry = _watchlistEntries.get(idx);
			if (entry._hasReceivedInitialRefresh == true)
			{
				OpenReqMsg reqMsg = entry.requestMsg();
				OMMItemEventMsg itemEventMsg = _connection.acquireOMMItemEventMsg(reqMsg, false, msg);
				_connection.dispatch(itemEventMsg);
			}
		}
	}

	/**
	 * Generic messages go only to entries that have their initial refresh and are dispatched with
	 * the type overridden to 6401.
	 */
	private void processGenericMsg(OMMMsg msg)
	{
		for (int idx = 0; idx < _watchlistEntries.size(); idx++)
		{
			RSSLWLEntry entry = _watchlistEntries.get(idx);
			if (entry._hasReceivedInitialRefresh == true)
			{
				OpenReqMsg reqMsg = entry.requestMsg();
				OMMItemEventMsg itemEventMsg = _connection.acquireOMMItemEventMsg(reqMsg, false, msg);
				itemEventMsg.overrideMessageType(6401);
				_connection.dispatch(itemEventMsg);
			}
		}
	}

	/**
	 * Delivers a status to one entry. For a batch subscription it is dispatched only while the
	 * batch entry reports its initial message. A final status removes the entry, closes the item
	 * on standbys for a non-batch stream and settles a pending indicateReceived, but leaves the
	 * other entries and the stream open.
	 */
	private void processStatusMsg(OMMMsg msg, RSSLWLEntry entry)
	{
		boolean isFinal = msg.isFinal();
		OMMItemEventMsg itemEventMsg;
		int batchStatus = _watchlistEntries.get(0).isBatch();
		boolean doNewStatusMsg = false;
		// A status answers the request, so the response timer stops.
		deactivateResponseWait();
		OMMMsg rstatMsg = _connection.getFastDataPool().acquireMsg();

		// If (user request for private stream) is not accepted , then create a different error case status msg
		if (! _isPrivateStream &&
				msg.isSet(OMMMsg.Indication.PRIVATE_STREAM))
		{
			// A private response to a non-private request is replaced by a final closed status,
			// and the stream is closed.
			rstatMsg.setMsgType((byte)7);
			rstatMsg.setMsgModelType(_key._mmt);
			rstatMsg.setState((byte)4, (byte)2, 
					(short)0, "Received a private stream response msg to a non-private stream request");
			rstatMsg.setAttribInfo(_key);
			isFinal = true;
			doNewStatusMsg = true;

			// since the request was non-private, but error response is private, send a close.
			sendClose();
		}
		if (entry._needsSolicitedInitialRefresh )
		{
			entry.processInitialRefresh();
		}
		OpenReqMsg reqMsg = entry.requestMsg();
		if (doNewStatusMsg)
		{
			itemEventMsg = _connection.acquireOMMItemEventMsgForRwfMsgImpl(reqMsg, isFinal, rstatMsg);
		}
		else
		{
			itemEventMsg = _connection.acquireOMMItemEventMsg(reqMsg, isFinal, msg);
		}

		if (batchStatus == 0 ||
				((RSSLBatchReqSubWLE)_watchlistEntries.get(0)).isInitialMsg())
			_connection.dispatch(itemEventMsg);

		if (isFinal)
		{
			int index = _watchlistEntries.indexOf(entry);
			if (index != -1)
			{
				_watchlistEntries.remove(index);
			}
			_connection._subHandler.remove(entry.getHandle());
			if(batchStatus == 0)
				_connection._transport.closeItemOnStandbys(_streamId, msg.getMsgModelType(), _key.getServiceId());

			if (_needsSolicitedRefreshComplete)
			{
				_needsSolicitedRefreshComplete = false;
				_connection._subHandler.indicateReceived();
			}
		}
	}
	
	private void processStatusMsg(OMMMsg msg) // broadcast to all the client consumers
	{
		// Fans one status out to every entry; on a final status all entries and then the
		// subscription itself are removed.
		boolean isFinal = msg.isFinal();
		OMMItemEventMsg itemEventMsg;
		OMMMsg rstatMsg;
		int batchStatus = _watchlistEntries.get(0).isBatch();
		boolean doNewStatusMsg = false;
		// The timer stops, and for a final non-batch status the item is closed on standby
		// connections before any fan-out; this uses the provider's finality, not the
		// private-stream override below.
		deactivateResponseWait();
		
		/*check for close and remove from list*/
		if( isFinal && batchStatus == 0)
			_connection._transport.closeItemOnStandbys(_streamId, msg.getMsgModelType(), _key.getServiceId());
		
		
		rstatMsg = _connection.getFastDataPool().acquireMsg();
		boolean closedStream = false;
		// Stream state 4 marks the stream closed, which suppresses the private-stream override.
		// For a batch subscription any stated status cleans up the batch entry, and data state 2
		// is also logged as a rejected batch.
		if (msg.has(OMMMsg.HAS_STATE))
		{
			if (msg.getState().getStreamState() == 4)
			{
				closedStream = true;
			}
			if (batchStatus > 0)
			{
				if (msg.getState().getDataState() == 2)
				{
					Logger.log(_connection.loggerInstance(),
							ConnectionKeys.INVALID_BATCH_REQ_MSG, 
							"The batch request was rejected by provider.");
				}
				((RSSLBatchReqSubWLE)_watchlistEntries.get(0)).cleanup();
			}
		}

		// If (user request for private stream) is not accepted , then create a different error case status msg
		if (!closedStream && !_isPrivateStream && 
				msg.isSet(OMMMsg.Indication.PRIVATE_STREAM))
		{
			rstatMsg.setMsgType((byte)7);
			rstatMsg.setMsgModelType(_key._mmt);
			rstatMsg.setState((byte)4, (byte)2, 
					(short)0, "Received a private stream response msg to a non-private stream request");
			rstatMsg.setAttribInfo(_key);
			isFinal = true;
			doNewStatusMsg = true;

			// since the request was non-private, but error response is private, send a close.
			sendClose();
		}

		for (int idx = 0; idx < _watchlistEntries.size(); idx++)
		{
			RSSLWLEntry entry = _watchlistEntries.get(idx);

			if (entry._needsSolicitedInitialRefresh)
			{
				entry.processInitialRefresh();
			}
			OpenReqMsg reqMsg = entry.requestMsg();
			if (doNewStatusMsg)
			{
				itemEventMsg = _connection.acquireOMMItemEventMsgForRwfMsgImpl(reqMsg, isFinal, rstatMsg);
			}
			else
			{
				itemEventMsg = _connection.acquireOMMItemEventMsg(reqMsg, isFinal, msg);
			}

			_connection.dispatch(itemEventMsg);
		}
		// The synthesized message goes back to the pool whether or not it was used.
		_connection.getFastDataPool().releaseMsg(rstatMsg);

		if (isFinal)
		{
			// Remove all entries and any rollups if final
			Iterator<RSSLWLEntry> iter = _watchlistEntries.iterator();
			while (iter.hasNext())
			{
				RSSLWLEntry entry = iter.next();
				iter.remove();

				_connection._subHandler.remove(entry.getHandle());
			}
			((RSSLSubHandler)_connection._subHandler).remove(this);
			if (_needsSolicitedRefreshComplete)
			{
				_needsSolicitedRefreshComplete = false;
				_connection._subHandler.indicateReceived();
			}
		}
		
		
	}

	private void processRefreshUnsolicitedMsg(OMMMsg msg)
	{
		if(msg.has(OMMMsg.HAS_ITEM_GROUP))
			msg = setGroup((OMMMsgInt)msg);
		boolean isFinal = msg.isFinal();
		OMMItemEventMsg itemEventMsg;
		for (int idx = 0; idx < _watchlistEntries.size(); idx++)
		{
			RSSLWLEntry entry = _watchlistEntries.get(idx);
			// Entries still awaiting their initial solicited refresh are skipped.
			if (entry._needsSolicitedInitialRefresh ) continue;
			OpenReqMsg reqMsg = entry.requestMsg();
			itemEventMsg = _connection.acquireOMMItemEventMsg(reqMsg, isFinal, msg);
			OMMQos qos[] = _connection._directoryHandler.getServiceEntryFromAlias(_key._serviceName).cache().getQos();
			if (qos != null)
				itemEventMsg.setQos(qos[0].toQos());
			_connection.dispatch(itemEventMsg);
		}
		// After a final refresh, parked entries are reissued if any remain; otherwise the stream
		// is paused if every entry has now asked to pause.
		if (isFinal)
		{
			processFinalMsg();
			if (anyWaitingRefreshComplete())
				requestWaitingRefreshCompleteEntries();
			else if ( processInternalPaused(_netPriority))
				sendPause();
		}
	}

	private void processRefreshCompleteMsg(short respTypeNum)
	{
		// Any refresh complete ends a forced resume or service-down fan-out; per-entry completion
		// below runs only for response type 0.
		_needsResumeRefresh = false;
		_fanOutRefreshDueToServiceDown = false;
		if (respTypeNum == 0) // refresh complete only for a solicited response
		{
			int size = _watchlistEntries.size();
			for (int idx = size - 1; idx >= 0; idx--)
			{
				RSSLWLEntry entry = _watchlistEntries.get(idx);

				// Parked entries are skipped; each other entry still owing a solicited refresh is
				// completed.
				if (! entry._pendingRefreshCompleteForAnotherEntry)
				{
					if (entry._needsSolicitedInitialRefresh ||
							entry._needsSolicitedRefreshComplete)
					{
						entry.processRefreshComplete();
					}

				}
			}

			// Parked entries now get their deferred request. Otherwise a running stream is paused
			// if every entry now wants a pause, a paused stream with some resumed entries is
			// requested again, and the single indicateReceived for this request is issued.
			if (anyWaitingRefreshComplete())
				requestWaitingRefreshCompleteEntries();
			else
			{
				if ( (!_paused) && processInternalPaused(_netPriority))
					sendPause();
				else if(_paused && !areAllEntriesPaused())
					/* Some entries are no longer paused: request again so they get updates from the provider. */
					sendRequest(false);
				if (_needsSolicitedRefreshComplete)
				{
					_needsSolicitedRefreshComplete = false;
					_connection._subHandler.indicateReceived();
				}
			}
		}
	}

	/**
	 * Releases all parked entries at once and sends one aggregated request. Each entry's own 0x400
	 * bit decides whether it again awaits a solicited refresh, and sendRequest(true) calls
	 * indicateReceived itself when no refresh is requested.
	 */
	private void requestWaitingRefreshCompleteEntries()
	{
		int size = _watchlistEntries.size();
		for (int idx = 0; idx < size; idx++)
		{
			RSSLWLEntry entry = _watchlistEntries.get(idx);

			if (entry._pendingRefreshCompleteForAnotherEntry)
			{
				entry._pendingRefreshCompleteForAnotherEntry = false;

				// Refresh handled after all existing solicited RefreshComplete received
				if ( (entry.getIndicationFlags() & 0x400) == 0 )
				{
					entry._needsSolicitedInitialRefresh = false;
					entry._needsSolicitedRefreshComplete = false;
				}
				else
				{
					entry._needsSolicitedInitialRefresh = true;
					entry._needsSolicitedRefreshComplete = true;
				}

				if(entry._viewReqHalted)
					entry._viewReqHalted = false;
			}
		}
		sendRequest(true);
	}

	private void processRefreshSolicitedMsg(OMMMsg msg)
	{
		// The subscription no longer waits for its first refresh part.
		_needsSolicitedInitialRefresh = false;

		boolean solicited = msg.isSet(4);
		boolean isFinal = msg.isFinal();
		// A part that is neither solicited nor final restarts the response timer, so the timeout
		// counts from the latest part; any other part stops it.
		if (! solicited && ! isFinal)
		{
			reactivateResponseWait();
		}
		else
		{
			deactivateResponseWait();
		}
		if(msg.has(OMMMsg.HAS_ITEM_GROUP))
			msg = setGroup((OMMMsgInt)msg);

		/*send view changed unsol refresh for entries with complete refresh */
		if ( _watchlistEntries.size() > 1)
		{
			// With several entries, others whose view changed first get this refresh as an
			// unsolicited one, unless this part already finishes the last entry's request.
			RSSLWLEntry lwle = _watchlistEntries.get(_watchlistEntries.size()-1);
			if((lwle._needsSolicitedRefreshComplete || _needsResumeRefresh || _fanOutRefreshDueToServiceDown) && !(isFinal || (!lwle.isStreaming() && msg.isSet(4)))){
				sendViewChangedRefreshToOther(msg, lwle);
			}
		}

		// Unparked entries, and parked ones still owing a complete, are processed; only those
		// owing a complete, or all of them during a resume or service-down fan-out, are sent the
		// refresh.
		for (int idx = 0; idx < _watchlistEntries.size(); idx++)
		{
			RSSLWLEntry entry = _watchlistEntries.get(idx);
			if (!entry._pendingRefreshCompleteForAnotherEntry ||
					entry._needsSolicitedRefreshComplete ||_needsResumeRefresh || _fanOutRefreshDueToServiceDown)
			{
				if(entry._needsSolicitedInitialRefresh){
					entry.processInitialRefresh();
				}

				if(entry._needsSolicitedRefreshComplete || _needsResumeRefresh || _fanOutRefreshDueToServiceDown)
				{
					// for a non streaming entry the complete refresh is final
					boolean finalMsg =
							(isFinal || (!entry.isStreaming() && msg.isSet(4)) ? true : false);
					OpenReqMsg reqMsg = entry.requestMsg();
					OMMItemEventMsg itemEventMsg = _connection.acquireOMMItemEventMsg(reqMsg, finalMsg, msg);
					OMMQos qos[] = _connection._directoryHandler.getServiceEntryFromAlias(_key._serviceName).cache().getQos();
					if (qos != null)
						itemEventMsg.setQos(qos[0].toQos());
					itemEventMsg.normalizeServiceNameAndId();
					// A non-streaming entry is shown as non-streaming unless the provider's stream
					// state is already 2.
					if(!entry.isStreaming() && msg.getState().getStreamState() != 2)
						itemEventMsg.setStreamStateNonStreaming();
					_connection.dispatch(itemEventMsg);
				}
			}

		} 
		if (isFinal)
		{
			// further messages after the final refresh are handled as unsolicited
			_needsResumeRefresh = false;
			_fanOutRefreshDueToServiceDown = false;
			processFinalMsg();
			if (anyWaitingRefreshComplete())
				requestWaitingRefreshCompleteEntries();
			else if ( processInternalPaused(_netPriority))
				sendPause();
		}
	}

	/* send a view changed unsolicited refresh to the other entries that need one */
	private void sendViewChangedRefreshToOther( OMMMsg msg, RSSLWLEntry targetEntry)
	{
		// The target entry is skipped, and each served entry has _needsVCUnSolRefresh cleared so
		// it is not sent twice.
		for(int i = 0; i < _watchlistEntries.size(); i++)
		{
			RSSLWLEntry entry = _watchlistEntries.get(i);
			if( (targetEntry != entry ) && needViewChangedUnsolRefresh(entry))
			{

				OpenReqMsg reqMsg = entry.requestMsg();
				OMMItemEventMsg itemEventMsg = _connection.acquireOMMItemEventMsg(reqMsg, false, msg);
				itemEventMsg.setUnsolicited();
				_connection.dispatch(itemEventMsg);
				entry._needsVCUnSolRefresh = false;
			}
		}
	}

	/**
	 * Only entries that already hold an image, through an initial refresh or a refresh complete,
	 * can get a view-changed refresh.
	 */
	private boolean needViewChangedUnsolRefresh(RSSLWLEntry entry)
	{
		if ( !(entry._hasReceivedRefreshComplete || entry._hasReceivedInitialRefresh ))
			return false;

		if (entry._viewChanged)
			return true;
		if (entry._needsVCUnSolRefresh)
			return true;

		return false;
	}

	/**
	 * Check if the key matches
	 * 
	 * @param entry - watchlist entry
	 * @return boolean - true if key matches
	 */
	public boolean equalKey(RSSLWLEntry entry) 
	{
		return _key.equalsAttribInfo(entry.getMMT(), entry.getAttribInfo());
	}

	/**
	 * Set the request of a watchlist entry
	 *  
	 * @param entry - watchlist entry
	 * @param serviceName - service name
	 */
	public void add(RSSLWLEntry entry, String serviceName)
	{
		// The first entry fixes the key and service id for the whole stream; later entries leave
		// the key unchanged.
		_watchlistEntries.add(entry);
		if (_key == null)
		{
			_key = new RSSLKey(entry.getMMT(), serviceName, (OMMAttribInfoInt)entry.getAttribInfo());
			_key._serviceId = _connection._directoryHandler.getServiceId(serviceName);
		}
	}

	/**
	 * Set the request of a watchlist entry
	 *  
	 * @param entry - watchlist entry
	 * @param serviceName - service name
	 * @param attribInfo - attribute info for the key
	 */
	public void add(RSSLWLEntry entry, String serviceName, OMMAttribInfoInt attribInfo)
	{
		// This overload always replaces the key, using the given attribute info rather than the
		// entry's.
		_watchlistEntries.add(entry);
		_key = new RSSLKey(entry.getMMT(), serviceName, attribInfo);
		_key._serviceId = _connection._directoryHandler.getServiceId(serviceName);
	}

	/**
	 * Set the key flags to RSSLKey
	 * 
	 * @param flags - RSSL key flags
	 */
	public void setKeyFlags(int flags)
	{
		if (_key != null)
			_key._flags = flags;
	}

	void remove(RSSLWLEntry entry, boolean cull, boolean closeFinal)
	{
		// An entry leaving before its initial refresh is marked closed, as is each other
		// non-streaming entry still awaiting its refresh complete; these marks feed the
		// all-marked-closed check in processMsg and the close condition below.
		if (! entry._hasReceivedInitialRefresh)
		{
			entry._markedClosed = true;
			_hasMarkedClosed = true;
		}
		Iterator<RSSLWLEntry> iter = _watchlistEntries.iterator();
		while (iter.hasNext())
		{
			RSSLWLEntry firedEntry = iter.next();
			if((firedEntry != entry) && firedEntry._needsSolicitedRefreshComplete && !firedEntry.isStreaming()){
				firedEntry._markedClosed = true;
				_hasMarkedClosed = true;
			}
		}
		
		// The entry is taken out of both the list and the connection's watchlist.
		_watchlistEntries.remove(entry);
		_connection._subHandler.watchlist().remove(entry.getHandle());
		// Last entry gone. With cull set, a pending indicateReceived is settled only if the stream
		// is open, and with closeFinal the stream is closed unless it was never opened or streamed
		// and an entry was marked closed.
		if (_watchlistEntries.isEmpty())
		{
			if (cull)
			{
				if (_needsSolicitedRefreshComplete)
				{
					if (_open)
					{
						_needsSolicitedRefreshComplete = false;
						_connection._subHandler.indicateReceived();
					}
				}

				if (closeFinal)
				{
					// Send close now if not open
					if (_open || _streaming ||
							(! _hasMarkedClosed))
						sendClose();
				}
			}

			((RSSLWList)_connection._subHandler.watchlist()).remove(this);

			// If this subscription is throttled (i.e. waiting on queue) then cancel throttled request
			if (isThrottled())
			{
				_connection._subHandler.throttleQueue().cancelWaitingAction(this);
			}
		}
		else if (cull)
		{
			// Cancel timer if is set and there is no other entry waiting for initial response
			if (_pendingEntry != null && _pendingEntry._timer.isActive() )
				if (!anyNeedsIntialRefresh()) 
					_pendingEntry._timer.cancel();
				
			if (_paused)
			{
				OMMPriority priority = calculatePriority();
				if (! priority.equals(_netPriority))
					sendPause(priority);
			}
			else if (processInternalPaused(_netPriority))
			{
				sendPause();
			}
			else
				sendPriorityChange(true);
		}
	}

	public void doRemove() {}

	/**
	 * Uses _netPriority as the threshold, so when no entry streams the priority counts as
	 * unchanged and nothing is sent.
	 */
	void sendPriorityChange(boolean clearPayload)
	{
		sendPriorityChange(calculatePriority(_netPriority), clearPayload);
	}

	void sendPriorityChange(OMMPriority priority, boolean clearPayload)
	{
		// Change local priority before sending
		if (priority.equals(_netPriority)) return;

		// The request carries the aggregate flags without the refresh bit, and
		// calculateIndicationFlags(false) always drops PAUSE_REQ, so the stream is treated as
		// resumed afterwards.
		setNetPriority(priority);

		RSSLMsgInfo msgInfo = _connection.getMsgInfo();
		msgInfo.setStreamId(_streamId);
		msgInfo.setMsgType(4);
		msgInfo.setMsgModelType(_key._mmt);
		msgInfo.setServiceName(_key.getServiceName());
		msgInfo.setIndicationFlags(calculateIndicationFlags(false) & ~0x400);
		msgInfo.setAttribInfo(_key);
		msgInfo.setPriority(priority);
		// With clearPayload set, any payload left in msgInfo from an earlier send is removed
		// instead of the last entry's payload being attached.
		if (!clearPayload)
		{
			msgInfo.setPayloadData(getPayload());
			msgInfo.setPayloadDataType(getDataType());
		}
		else if (msgInfo.getPayloadData() != null)
		{
			msgInfo.setPayloadData(null);
			msgInfo.setPayloadDataType(OMMTypes.NO_DATA);
		}
		_connection.sendOpenMsg(null);
		_paused = false;
	}
	
	void sendRequestAfterBatch() { 
		// Sends an item reissue that waited for a batch reissue. It mirrors the multi-entry path
		// of sendRequest, but the refresh bit is always removed, and with plain pause support the
		// pause is dropped even without a refresh.
		RSSLWLEntry entry = _watchlistEntries.get(_watchlistEntries.size()-1);
		boolean anyStreaming = this.anyStreaming();
		OMMSubReqMsg rmsg = (OMMSubReqMsg)entry.requestMsg();
		OMMPriority priority = calculatePriority();
		int indFlags = calculateIndicationFlags(true) & ~0x400;

		//remove the 0x200 bit when the item is already streaming
		if (anyStreaming && ((indFlags & 0x200) != 0))
		{
			indFlags &= ~0x200;
		}
		boolean needToPause = needToPause();

		_streaming = anyStreaming; 
		if((indFlags & 0x80) != 0)
			_isPrivateStream = true;

		if (needToPause)
		{
			if (_connection.getSupportPauseResume() == 0 && 
					_connection.getSupportOptimizedPauseResume() == 0)
			{
				Iterator<RSSLWLEntry> iter = _watchlistEntries.iterator();
				while (iter.hasNext())
				{
					RSSLWLEntry primeEntry = iter.next();
					primeEntry._paused = false;
					primeEntry._needsToPause = false;
				}		
				_paused = false;
				indFlags &= ~OMMMsg.Indication.PAUSE_REQ;
			}else if(_connection.getSupportPauseResume() == 1 && 
					_connection.getSupportOptimizedPauseResume() == 0 && needToPause){ 
				_paused = false;
				needToPause = false;
				indFlags &= ~OMMMsg.Indication.PAUSE_REQ;
			}
		}
		boolean sendRequest = false;
		// Sent when a pause becomes due, the stream must resume, the priority changed or the
		// stream was never opened.
		if (needToPause && processInternalPaused(priority))
			sendRequest = true;
		else if (!needToPause && _paused)
			sendRequest = true;
		else if (! priority.equals(_netPriority))
			sendRequest = true;
		else if (!_open )
			sendRequest = true;

		if (sendRequest)
		{
			if ((indFlags & OMMMsg.Indication.PAUSE_REQ) != 0)
			{
				_paused = true;
			}
			else
			{
				// Resume
				_paused = false;
			}
			// Change local priority before sending; the default priority is not sent
			OMMPriority netPriority = null;
			if (! priority.equals(_netPriority))
			{
				setNetPriority(priority);
				// A default priority is sent as no priority.
				netPriority = (_netPriority == OMMPriority.DEFAULT) ? null : _netPriority;
			}

			RSSLMsgInfo msgInfo = _connection.getMsgInfo();
			msgInfo.setStreamId(_streamId);
			msgInfo.setMsgType(4);
			msgInfo.setMsgModelType(_key._mmt);
			msgInfo.setServiceName(_key.getServiceName());
			msgInfo.setIndicationFlags(indFlags);
			msgInfo.setAttribInfo(_key);
			msgInfo.setPriority(netPriority);
			msgInfo.setPayloadDataType(rmsg.getDataType());
			msgInfo.setPayloadData(rmsg.getData());
			_connection.sendOpenMsg(rmsg);	
		}
	}

	/**
	 * Sends a priority change that keeps the stream paused; nothing is sent when the priority is
	 * unchanged, which includes the case where no entry streams.
	 */
	void sendPriorityChangeWithPause()
	{
		OMMPriority priority = calculatePriority(_netPriority);

		// Change local priority before sending
		if (! priority.equals(_netPriority))
		{
			setNetPriority(priority);
			int indFlags = calculateIndicationFlags(false) | OMMMsg.Indication.PAUSE_REQ;

			RSSLMsgInfo msgInfo = _connection.getMsgInfo();
			msgInfo.setStreamId(_streamId);
			msgInfo.setMsgType(4);
			msgInfo.setMsgModelType(_key._mmt);
			msgInfo.setServiceName(_key.getServiceName());
			msgInfo.setIndicationFlags(indFlags & ~0x400);
			msgInfo.setAttribInfo(_key);
			msgInfo.setPriority(priority);
			msgInfo.setPayloadData(getPayload());
			msgInfo.setPayloadDataType(getDataType());
			_paused = true;
			_connection.sendOpenMsg(null);
		}
	}

	/**
	 * Sends a pause with the given priority, the aggregate flags without the refresh bit and the
	 * last entry's payload, after updating the net priority.
	 */
	void sendPause(OMMPriority priority)
	{
		// Change local priority before sending
		setNetPriority(priority);
		int indFlags = calculateIndicationFlags(false) | OMMMsg.Indication.PAUSE_REQ;

		RSSLMsgInfo msgInfo = _connection.getMsgInfo();
		msgInfo.setStreamId(_streamId);
		msgInfo.setMsgType(4);
		msgInfo.setMsgModelType(_key._mmt);
		msgInfo.setServiceName(_key.getServiceName());
		msgInfo.setIndicationFlags(indFlags & ~0x400);
		msgInfo.setAttribInfo(_key);
		msgInfo.setPriority(priority);
		msgInfo.setPayloadDataType(getDataType());
		msgInfo.setPayloadData(getPayload());
		_paused = true;
		_connection.sendOpenMsg(null);
	}

	void sendPause()
	{
		sendPause(calculatePriority());
	}

	/**
	 * A pause without a priority field, for when the priority is unchanged.
	 */
	void sendPauseOnly()
	{
		int indFlags = calculateIndicationFlags(false) | OMMMsg.Indication.PAUSE_REQ;

		RSSLMsgInfo msgInfo = _connection.getMsgInfo();
		msgInfo.setStreamId(_streamId);
		msgInfo.setMsgType(4);
		msgInfo.setMsgModelType(_key._mmt);
		msgInfo.setServiceName(_key.getServiceName());
		msgInfo.setIndicationFlags(indFlags & ~0x400);
		msgInfo.setAttribInfo(_key);
		msgInfo.setPayloadDataType(getDataType());
		msgInfo.setPayloadData(getPayload());
		_paused = true;
		_connection.sendOpenMsg(null);
	}

	/**
	 * Without a threshold the calculator result is returned even when no entry streams.
	 */
	OMMPriority calculatePriority()
	{
		return calculatePriority(null);
	}

	/**
	 * Adds each streaming entry's priority to the connection's AggregatePriority calculator and
	 * returns that calculator; non-streaming entries do not influence the stream's priority.
	 */
	private OMMPriority calculatePriority(OMMPriority threshold)
	{
		AggregatePriority priority = _connection.getPriorityCalculator();
		int size = _watchlistEntries.size();
		boolean streaming = false;

		for (int idx = 0; idx < size; idx++)
		{
			RSSLWLEntry entry = _watchlistEntries.get(idx);
			if (entry.isStreaming())
			{
				streaming = true;
				priority.add(entry.getPriority());
			}
		}

		// without streaming entries the threshold is used when given
		if (streaming==false && threshold != null)
			return threshold;

		return priority;
	}

	/**
	 * ORs every entry's flags into one header. Example: entries with PAUSE_REQ and with 0 give
	 * allPaused false, so PAUSE_REQ is dropped; two entries that both have PAUSE_REQ keep it only
	 * when the argument is true. An empty list yields 0.
	 */
	int calculateIndicationFlags(boolean clearViewValue)
	{
		int indFlags = 0;
		int size = _watchlistEntries.size();
		boolean allPaused = true;
		boolean needsRefresh = false;
		boolean hasRefreshEntriesWaiting = false;

		for (int idx = 0; idx < size; idx++)
		{
			RSSLWLEntry entry = _watchlistEntries.get(idx);

			int entryIndFlags = entry.getIndicationFlags();

			if (entryIndFlags != 0)
			{
				if ((entryIndFlags & OMMMsg.Indication.PAUSE_REQ) == 0)
					allPaused = false;
			}
			else 
			{
				allPaused = false;
			}

			if (entry._needsSolicitedInitialRefresh
					|| entry._aggregateRefresh)
				needsRefresh = true;

			if (entry._pendingRefreshCompleteForAnotherEntry)
				hasRefreshEntriesWaiting = true;

			indFlags |= entryIndFlags;
		}

		// VIEW is kept only if the last entry, whose payload is sent, has it.
		if (size > 0 && !RwfUtil.isFlagSet(_watchlistEntries.get(size - 1)._indicationFlags, OMMMsg.Indication.VIEW))
			indFlags &= ~OMMMsg.Indication.VIEW;

		// The refresh bit is forced when any entry needs an initial or aggregate refresh and none
		// is parked; otherwise an open stream never asks for a refresh, while an unopened one
		// keeps whatever bits the entries had.
		if (needsRefresh && ! hasRefreshEntriesWaiting)
			indFlags |= 0x400;
		else if (_open)
			indFlags &= ~0x400;
		// the pause bit is kept only when every entry is paused and it was asked for
		if (!allPaused || !clearViewValue)
			indFlags &= ~OMMMsg.Indication.PAUSE_REQ;
		
		return indFlags; 
	}

	/**
	 * Send RDM request from RSSLWatchlist
	 */
	public void sendRequest(boolean indicateReceived)
	{
		// Builds and sends the stream's request from its entries: a batch first entry delegates to
		// sendBatchRequest, several entries use the merged flags and the last entry's message, and
		// a single entry is sent as it stands. indicateReceived asks for the handler's
		// indicateReceived when the request needs no refresh; an empty list sends nothing.
		RSSLWLEntry entry;
		boolean anyStreaming = false;
		OMMSubReqMsg rwfMsg = null;
		OMMPriority priority = null;
		int indicationFlags = 0;
		boolean needsRefresh = false;
		boolean needToPause = false;

		int size = _watchlistEntries.size();
		if(size == 0)
			return;

		entry = _watchlistEntries.get(0);
		if (entry.isBatch() > 0)
		{
			// batch request processing
			sendBatchRequest(indicateReceived);
			return;
		}
		else
		{
			if (size > 1)
			{
				// Multiple entries active push aggregates 
				entry = _watchlistEntries.get(size - 1);	// Last one always has the request payload
				anyStreaming = anyStreaming();
				rwfMsg = (OMMSubReqMsg)entry.requestMsg();
				priority = calculatePriority();
				indicationFlags = calculateIndicationFlags(true);	// header is merged
				// The merged 0x200 bit is dropped when any entry streams.
				if (anyStreaming && ((indicationFlags & 0x200) != 0))
				{
					indicationFlags &= ~0x200;
				}
				needToPause = needToPause();
			}
			else
			{
				anyStreaming = entry.isStreaming();
				rwfMsg = (OMMSubReqMsg)entry.requestMsg();
				priority = entry.getPriority();
				indicationFlags = entry.getIndicationFlags();	// single entry, single result
				needToPause = entry._needsToPause;
			}
		}
		_streaming = anyStreaming;
		// Indication bit 0x80 makes the stream private for the response checks.
		if((indicationFlags & 0x80) != 0)
			_isPrivateStream = true;

		needsRefresh = (indicationFlags & 0x400) != 0;
		// Without any pause support every entry's pause is undone and the bit removed; with plain
		// pause support, a request that asks for a refresh is sent unpaused.
		if (needToPause)
		{
			if (_connection.getSupportPauseResume() == 0
					&& _connection.getSupportOptimizedPauseResume() == 0)
			{	
				Iterator<RSSLWLEntry> iter = _watchlistEntries.iterator();
				while (iter.hasNext())
				{
					RSSLWLEntry primeEntry = iter.next();
					primeEntry._paused = false;
					primeEntry._needsToPause = false;
				}		

				_paused = false;
				indicationFlags &= ~OMMMsg.Indication.PAUSE_REQ;
			} else if(_connection.getSupportPauseResume() == 1 && 
					_connection.getSupportOptimizedPauseResume() == 0 && needsRefresh && needToPause){
				_paused = false;
				needToPause = false;
				indicationFlags &= ~OMMMsg.Indication.PAUSE_REQ;
			}
		}

		// A refresh always sends; otherwise a due pause, a resume, a view change, a priority
		// change or a never-opened stream does.
		boolean sendRequest = needsRefresh;
		if (needToPause && processInternalPaused(priority))
			sendRequest = true;
		
		else if (!needToPause && _paused)
			sendRequest = true;
		// a changed view needs a request to the server
		else if( _dynamicViewHandler != null &&_dynamicViewHandler.isViewChanged())
			sendRequest = true;
		else if (! priority.equals(_netPriority))
			sendRequest = true;
		else if (!_open)
			sendRequest = true;

		if (sendRequest)
		{
			if ((indicationFlags & OMMMsg.Indication.PAUSE_REQ) != 0)
			{
				_paused = true;
			}
			else {
				// Resume
				_paused = false;
			}

			if (needsRefresh == true)
			{
				_needsSolicitedInitialRefresh = true;
				_needsSolicitedRefreshComplete = true;
				// A single entry that wants no refresh of its own, with no resume pending and an
				// entry previously marked closed, resets the flags and returns without sending.
				if (size == 1 && ! entry._needsSolicitedInitialRefresh
						&& ! entry._needsSolicitedRefreshComplete && !_needsResumeRefresh && _hasMarkedClosed)
				{
					_needsSolicitedInitialRefresh = false;
					_needsSolicitedRefreshComplete = false;
					_hasMarkedClosed = false;
					return;	// A re-connected wl entry with no new rollups
				}
				// The response timer starts only for requests that ask for a refresh.
				activateResponseWait(0);
			}
			else
			{
				_needsSolicitedInitialRefresh = false;
				_needsSolicitedRefreshComplete = false;
				if (indicateReceived == true)
					_connection._subHandler.indicateReceived();
			}

			// The priority is sent only when it differs from the last one sent.
			OMMPriority netPriority = null;
			if (setNetPriority(priority))
			{
				netPriority = _netPriority;
			}

			RSSLMsgInfo msgInfo = _connection.getMsgInfo();
			msgInfo.setStreamId(_streamId);
			msgInfo.setMsgType(4);
			msgInfo.setMsgModelType(_key._mmt);
			msgInfo.setServiceName(_key.getServiceName());
			msgInfo.setIndicationFlags(indicationFlags);
			msgInfo.setAttribInfo(_key);
			msgInfo.setPriority(netPriority);
			// For mmt 10, the payload is attached only when
			// reEncodeReqPayloadWithoutSymListDataDef returns non-null. Otherwise only the no-data
			// type NO_DATA is set.
			if (_key._mmt == RDMMsgTypes.SYMBOL_LIST && rwfMsg.getDataType() != OMMTypes.NO_DATA)
			{
				if (OMMMsgReEncoder.reEncodeReqPayloadWithoutSymListDataDef((OMMElementList)rwfMsg.getData(), _connection.getPool().acquireEncoder()) != null)
				{
					msgInfo.setPayloadDataType(rwfMsg.getDataType());
					msgInfo.setPayloadData(rwfMsg.getData());
				}
				else
					msgInfo.setPayloadDataType(OMMTypes.NO_DATA);
			}
			else
			{
				msgInfo.setPayloadDataType(rwfMsg.getDataType());
				msgInfo.setPayloadData(rwfMsg.getData());
			}
			_connection.sendOpenMsg(rwfMsg);

			// The stream is marked open, and the per-entry refresh requests this request now
			// carries are cleared.
			_open = true;
			size = _watchlistEntries.size();
			for (int idx = 0; idx < size; idx++)
			{
				entry = _watchlistEntries.get(idx);
				if (entry._aggregateRefresh) entry._aggregateRefresh = false;
			}
		}		
	}
	
	public void sendBatchRequest(boolean indicateReceived)
	{
		// Sends one request for a batch. The first entry is a RSSLBatchReqSubWLE whose _subList
		// holds the member subscriptions, and null slots are skipped. Member state (pause,
		// priority, open, solicited flags) is set before the send; batch type 1 sends the batch
		// message itself, while other types send through sendOpenMsg() and then count down each
		// member's _batchReissueThrottled.
		int idx = 0; 
		boolean needsRefresh = false;
		OMMPriority priority = null;
		boolean pause = false;
		int indFlags = 0; 
		RSSLWLEntry _entry = null; 
		List      _itemList = null; 
		
		_entry = _watchlistEntries.get(0);
		OMMSubReqMsg rwfSubReqMsg = (OMMSubReqMsg)_entry.requestMsg();
		indFlags = _entry.getIndicationFlags();
		pause = _entry._needsToPause;
		_itemList = ((RSSLBatchReqSubWLE)_entry)._subList;
		priority = rwfSubReqMsg.getPriority() != null ? rwfSubReqMsg.getPriority() : null;
		needsRefresh = (indFlags & 0x400) != 0;
		
		// Pause handling matches sendRequest but is applied to every member subscription.
		if(pause){
			//pause and no optimized?
			if (_connection.getSupportPauseResume() == 0 && _connection.getSupportOptimizedPauseResume() == 0)
			{
				for(Object o : _itemList)
				{
					RSSLSubscription subs = (RSSLSubscription)o;
					if(subs == null)
						continue;
					Iterator<RSSLWLEntry> iter = subs._watchlistEntries.iterator();
					while (iter.hasNext())
					{
						RSSLWLEntry primeEntry = iter.next();
						primeEntry._paused = false;
						primeEntry._needsToPause = false;
					}		
					subs._paused = false;
				}
				pause = false;
				indFlags &= ~OMMMsg.Indication.PAUSE_REQ;
			}else if(_connection.getSupportPauseResume() == 1 && 
					_connection.getSupportOptimizedPauseResume() == 0 && needsRefresh && pause ){
				for(Iterator<RSSLSubscription> it = _itemList.iterator();
								it.hasNext();)
				{
					RSSLSubscription subs = it.next();
					if(subs == null)
						continue;
					subs._paused = false;
				}
				pause = false;
				indFlags &= ~OMMMsg.Indication.PAUSE_REQ;
			}
		}
		
		// activateResponseWait(1) starts each member's timer rather than this subscription's.
		if (needsRefresh == true)
		{
			_needsSolicitedInitialRefresh = true;
			_needsSolicitedRefreshComplete = true;
			activateResponseWait(1);
		}
		else
		{
			_needsSolicitedInitialRefresh = false;
			_needsSolicitedRefreshComplete = false;
			if (indicateReceived == true)
				_connection._subHandler.indicateReceived();
		}
		OMMPriority netPriority = null;
		// For batch type 2 the priority is sent even when unchanged; with no priority on the batch
		// message none is sent.
		if (priority != null && (
				setNetPriority(priority) ||
				_entry.isBatch() == 2))
			netPriority = _netPriority;
		for(idx = 0; idx < _itemList.size(); idx++)
		{
			RSSLSubscription subs = (RSSLSubscription)_itemList.get(idx);
			if(subs == null)
				continue;

			if ((indFlags & OMMMsg.Indication.PAUSE_REQ) != 0)
			{
				subs.setAllPaused();
			}
			else
			{
				subs.setAllResume();
			}
			
			if (netPriority != null)
				subs.setNetPriority(netPriority);

			subs.setAggregateRefreshFalse();

			subs._open = true;

			if (needsRefresh == true)
			{
				subs._needsSolicitedInitialRefresh = true;
				subs._needsSolicitedRefreshComplete = true;
			}
			else
			{
				subs._needsSolicitedInitialRefresh = false;
				subs._needsSolicitedRefreshComplete = false;
			}
		}

		RSSLMsgInfo msgInfo = _connection.getMsgInfo();
		msgInfo.setStreamId(_streamId);
		msgInfo.setMsgType(4);
		msgInfo.setMsgModelType(_key._mmt);
		msgInfo.setServiceName(_key.getServiceName());
		msgInfo.setIndicationFlags(indFlags);
		msgInfo.setAttribInfo(_key);
		msgInfo.setPriority(netPriority);
		
		if (_key._mmt == RDMMsgTypes.SYMBOL_LIST && rwfSubReqMsg.getDataType() != OMMTypes.NO_DATA)
		{
			if (OMMMsgReEncoder.reEncodeReqPayloadWithoutSymListDataDef((OMMElementList)rwfSubReqMsg.getData(), _connection.getPool().acquireEncoder()) != null){
				msgInfo.setPayloadDataType(rwfSubReqMsg.getDataType());
				msgInfo.setPayloadData(rwfSubReqMsg.getData());
			}
			else
				msgInfo.setPayloadDataType(OMMTypes.NO_DATA);
		}
		else
		{
			msgInfo.setPayloadDataType(rwfSubReqMsg.getDataType());
			msgInfo.setPayloadData(rwfSubReqMsg.getData());
		}
		
		if( _entry.isBatch() == 1)
		{
			_connection.sendOpenMsg(rwfSubReqMsg);
		}else{
			// A type 2 batch with one member is sent as that member's own request: its stream, key
			// and service replace the batch's, bit 0x2000 is toggled by XOR, and the handle
			// expects one status response fewer.
			if(_itemList.size() == 1)
			{
				// a single item is sent as a plain request on its own stream
				RSSLSubscription subs = (RSSLSubscription)_itemList.get(0);
				msgInfo.setStreamId(subs._streamId);
				msgInfo.setMsgModelType(subs._key._mmt);
				msgInfo.setServiceName(subs._key.getServiceName());
				msgInfo.setIndicationFlags(indFlags ^ 0x2000 );
				msgInfo.setAttribInfo(subs._key);
				((OMMBatchSubHandleImpl)rwfSubReqMsg.getHandle()).decrExpectedStatusResponseCount();
			}
			_connection.sendOpenMsg();
		}

		// Type 1 charges the throttle event queue by the batch size; other types charge it by the
		// member count only when a refresh was asked for.
		_open = true;
		if( _entry.isBatch() == 1)
		{
			_entry._handler.incrementThrottleCountEventQueue(((RSSLBatchReqSubWLE)_entry).getBatchSize()); // increment count
			return;
		}
		if (needsRefresh) {
			_entry._handler.incrementThrottleCountEventQueue(_itemList.size());
		}
		for(Object o: _itemList)
		{
			RSSLSubscription subs = (RSSLSubscription)o;
			if(subs == null)
				continue;
			// Each member's reissue count drops by one; at zero or below, a deferred item reissue
			// is sent through sendRequestAfterBatch and the member leaves the throttled state.
			// Example: a member counted into two batch reissues stays throttled after the first
			// send and is released by the second.
			if(--subs._batchReissueThrottled <= 0) //unthrottle the reissue calls
			{
				if(subs._itemReissueWaitingOnBatchReissue)
				{
					subs._itemReissueWaitingOnBatchReissue = false;
					subs.sendRequestAfterBatch();
				}
				subs._throttled = false;
			}
		}
	}

	/**
	 * Set the netPriority value 
	 * 
	 * @param priority - OMMPriority
	 * @return true if the net priority changed
	 */
	public boolean setNetPriority(OMMPriority priority)
	{
		// Stores a new priority built from class and count rather than the given instance, and
		// reports whether it changed.
		if (_netPriority.equals(priority))
		{ 
			return false;
		}

		_netPriority = (OMMPriorityInt)OMMPriority.create(priority.getPriorityClass(), priority.getCount());
		return true;
	}


	/**
	 * Send a Request Close message to RSSL Transport
	 * 
	 */
	public void sendClose()
	{
		// Clearing _open first makes a later sendRequest treat the stream as unopened and send
		// again.
		_open = false;
		_connection.sendCloseReqMsg(_streamId, _key._mmt);
	}

	/**
	 * Tells every entry the item closed on the new active connection by routing a synthesized
	 * closed status, with the key's metadata versions, through the broadcast status path.
	 */
	public void closeItemOnFailover()
	{
		OMMMsg msg = _connection.getFastDataPool().acquireMsg();

		msg.setMsgType((byte)7);
		msg.setMsgModelType(_key._mmt);
		msg.setState((byte)4, (byte)2, 
				(short)0, "Item close on new active");
		msg.setAttribInfo(_key);
		msg.setAssociatedMetaInfo(_key._majorVersion, _key._minorVersion);

		processStatusMsg(msg);
	}

	public OMMItemGroup getGroup()
	{
		return _itemGroup;
	}

	public int getState()
	{
		return _state;
	}

	/**
	 * Rebuilds a status for the given state and fans it out to all entries. A private stream
	 * always gets a closed state; otherwise STATE_OK maps to stream 1 and data 1, STATE_SUSP_OPEN
	 * to 1 and 2, STATE_SUSP_RECOVER to 3 and 2, and STATE_CLOSE to 4 and 2 with the close text.
	 */
	public void updateStateOnFailover(int group, int state, boolean needsGroup)
	{
		_state = state;
		OMMMsg msg = _connection.getFastDataPool().acquireMsg();

		msg.setMsgType((byte)7);
		msg.setMsgModelType(_key._mmt);
		OMMState ommState = _connection.getPool().acquireState();
		//for private stream
		if(_isPrivateStream){
			ommState.setDataState((byte)2);
			ommState.setStreamState((byte)4);
			ommState.setText("Item close on new active");
		}else if (state == STATE_OK)
		{
			ommState.setDataState((byte)1);
			ommState.setStreamState((byte)1);
		}
		else if(state == STATE_SUSP_OPEN)
		{
			ommState.setDataState((byte)2);
			ommState.setStreamState((byte)1);
		}
		else if(state == STATE_SUSP_RECOVER)
		{
			ommState.setDataState((byte)2);
			ommState.setStreamState((byte)3);
		}
		else if(state == STATE_CLOSE)
		{
			ommState.setDataState((byte)2);
			ommState.setStreamState((byte)4);
			ommState.setText("Item close on new active");
		}
		msg.setState(ommState);
		msg.setAttribInfo(_key);
		msg.setAssociatedMetaInfo(_key._majorVersion, _key._minorVersion);

		// When needsGroup is false, the given group id is encoded in the smallest size that holds
		// it: 300 fits a short and takes 2 bytes, while 70000 exceeds Short.MAX_VALUE and takes 4.
		// The shared item group is then looked up from those bytes.
		if(!needsGroup) 
		{
			msg.setItemGroup(group);
			byte [] bytes;
			if (group > Short.MAX_VALUE || group < Short.MIN_VALUE)
			{
				bytes = new byte[4];
				ByteRoutines.putInt(bytes, 0, group);
			}
			else
			{
				bytes = new byte[2];
				ByteRoutines.putShort(bytes, 0, (short)group);
			}
			msg = setGroup((OMMMsgInt)msg, bytes);
		}
		processStatusMsg(msg);
		_connection.getFastDataPool().releaseMsg(msg);
	}
	
	void processDirectoryStateToPendingAndWaiting(OMMState state, Iterator<?> itr, boolean reissueFlag)
	{
		// Batch subscriptions are skipped. Entries without their initial refresh get the
		// directory's state as a status, and a final state also removes them, with
		// processFinalMsg(itr) dropping the subscription if none remain. With reissueFlag set, a
		// close is sent for each pending entry.
		if (_watchlistEntries.get(0).isBatch() > 0)
			return;
		boolean removeNonPending = state.isFinal();
		OMMMsg msg = _connection.getFastDataPool().acquireMsg();
		msg.setMsgType((byte)7);
		msg.setMsgModelType(_key._mmt);
		msg.setState(state);
		msg.setAttribInfo(_key);
		ArrayList<RSSLWLEntry> entryList = new ArrayList<RSSLWLEntry>();
		OMMItemEventMsg itemEventMsg;
		Iterator<RSSLWLEntry> iter = _watchlistEntries.iterator();

		while (iter.hasNext())
		{
			RSSLWLEntry entry = iter.next();
			if (! entry._hasReceivedInitialRefresh)
			{
				entryList.add(entry);
				if (removeNonPending)
				{
					iter.remove();

					_connection._subHandler.remove(entry.getHandle());
				}
			}
		}
		iter = entryList.iterator();
		while (iter.hasNext())
		{
			RSSLWLEntry entry = iter.next();
			OpenReqMsg reqMsg = entry.requestMsg();

			itemEventMsg = _connection.acquireOMMItemEventMsgForRwfMsgImpl(reqMsg, removeNonPending, msg);

			//for logging purpose
			itemEventMsg.setIsFanoutStatus(true);
			_connection.dispatch(itemEventMsg);
			if (reissueFlag && entry.isPending())
				sendClose();
		}
		if (removeNonPending)
			processFinalMsg(itr);
		_connection.getFastDataPool().releaseMsg(msg);
	}

	void processDirectoryState(OMMState state, Iterator<?> itr, int getFlag)
	{
		// Applies a service state to entries that already have their image and records _state; a
		// suspect service state with stream state 1 also forces the next refresh to fan out
		// through the solicited path.
		if (_watchlistEntries.get(0).isBatch() > 0)
			return;
		if (state.getDataState() == 1)
			_state = STATE_OK;
		else if(state.getStreamState() == 1)
		{
			_state = STATE_SUSP_OPEN;
			_fanOutRefreshDueToServiceDown = true;
		}
		else
			_state = STATE_SUSP_RECOVER;

		boolean removeNonPending = state.isFinal();
		OMMMsg msg = _connection.getFastDataPool().acquireMsg();
		msg.setMsgType((byte)7);
		msg.setMsgModelType(_key._mmt);
		msg.setState(state);
		msg.setAttribInfo(_key);
		ArrayList<RSSLWLEntry> entryList = new ArrayList<RSSLWLEntry>();
		ArrayList<RSSLWLEntry> closeList = new ArrayList<RSSLWLEntry>();
		OMMItemEventMsg itemEventMsg;
		Iterator<RSSLWLEntry> iter = _watchlistEntries.iterator();

		while (iter.hasNext())
		{
			RSSLWLEntry entry = iter.next();
			if (entry._hasReceivedInitialRefresh)
			{
				// a private stream item is closed when the service goes down
				if(entry.getSubscription()._isPrivateStream && getFlag == 0){
					// A private stream entry under getFlag 0 gets a replacement state and is
					// collected for closing. From then on removeNonPending is true for the rest of
					// the loop, and msg carries the replacement state.
					state = _connection.getFastDataPool().acquireState();
					state.setCode((short)0);
					state.setDataState((byte)1);
					state.setStreamState((byte)3);
					state.setText("Private stream closed because service status is down");
					
					removeNonPending = true;
					msg.setState(state);
					
					closeList.add(entry);
				}else{
					entryList.add(entry);
				}
				if (removeNonPending)
				{
					_connection._transport.closeItemOnStandbys(_streamId, _key._mmt, _key.getServiceId());
					iter.remove();
					_connection._subHandler.remove(entry.getHandle());
				}
			}
		}
		// Collected entries get the status; private entries in closeList are not dispatched here
		// but are closed after the message is released.
		iter = entryList.iterator();
		while (iter.hasNext())
		{
			RSSLWLEntry entry = iter.next();

			OpenReqMsg reqMsg = entry.requestMsg();
			itemEventMsg = _connection.acquireOMMItemEventMsgForRwfMsgImpl(reqMsg, removeNonPending, msg);
			
		
			//for logging purpose
			itemEventMsg.setIsFanoutStatus(true);
			_connection.dispatch(itemEventMsg);

		}
		if (removeNonPending){
			_connection._transport.closeItemOnStandbys(_streamId, _key._mmt, _key.getServiceId());
			processFinalMsg(itr);
		}
		
		_connection.getFastDataPool().releaseMsg(msg);
		
		
		iter = closeList.iterator();
		while (iter.hasNext())
		{
			RSSLWLEntry entry = iter.next();
			entry.close();
		}
	}


	/**
	 * Runs only when no entries remain. It removes the stream id from the handler and this
	 * subscription from the caller's iteration through itr, settles a pending indicateReceived and
	 * withdraws any throttled request.
	 */
	protected void processFinalMsg(Iterator<?> itr)
	{
		// Only when no entries are left
		if (!_watchlistEntries.isEmpty())
			return;
		if(itr != null)
		{
			((RSSLSubHandler)_connection._subHandler).removeStreamId(this);
			itr.remove();
		}

		if (_needsSolicitedRefreshComplete)
		{
			_needsSolicitedRefreshComplete = false;
			_connection._subHandler.indicateReceived();
		}
		if (isThrottled())
		{
			_connection._subHandler.throttleQueue().cancelWaitingAction(this);
		}
	}

	/**
	 * Removes each entry's handle from the watchlist while leaving _watchlistEntries untouched.
	 */
	void removeEntries()
	{
		for (int idx = 0; idx < _watchlistEntries.size(); idx++)
		{
			Handle hdl = _watchlistEntries.get(idx).getHandle();
			((RSSLSubHandler)_connection._subHandler).watchlist().remove(hdl);
		}
	}

	@Override
	public void processThrottleTask()
	{
		// Called when the throttle queue releases this subscription; the flag is cleared and the
		// aggregated request is sent with indicateReceived set.
		_throttled = false;
		sendRequest(true);
	}

	@Override
	public void cancelThrottleTask() {}

	@Override
	public boolean matchesKey(Handle hdl) {return false;}

	@Override
	public EventSource getEventSource() {return null;}

	private OMMMsgInt setGroup(OMMMsgInt msg, byte[] bytes)
	{
		_itemGroup = _connection._directoryHandler.getSharedItemGroup(_key._serviceId, bytes);
		return RwfUtil.overrideItemGroup(msg, _itemGroup);
	}

	/**
	 * Copies the item-group bytes between the reader's position and limit, resolves the shared
	 * item group for the key's service, keeps it in _itemGroup for getGroup and returns the
	 * message with its group overridden.
	 */
	private OMMMsgInt setGroup(OMMMsgInt msg)
	{
		DataReader reader = msg.getItemGroupReader();
		byte[] bytes;

		int position = reader.position();
		bytes = new byte[reader.limit() - position];
		for (int i = position; i < reader.limit(); i++)
			bytes[i - position] = reader.getData()[i];
		_itemGroup = _connection._directoryHandler.getSharedItemGroup(_key._serviceId, bytes);
		return RwfUtil.overrideItemGroup(msg, _itemGroup);
	}

    /**
     * Closed status for a single entry, routed through processStatusMsg(msg, entry).
     */
    void fanoutClosedStatusMsg(RSSLSubHandler handler, RSSLWLEntry entry, OMMAttribInfo attInf, short domainType, String message)
    {
        OMMMsg msg = _connection.getPool().acquireMsg();
        msg.setMsgType((byte)7);
        msg.setMsgModelType(domainType);
        msg.setAttribInfo(attInf);
        msg.setState((byte)4, (byte)2,
                (short)0, message);
        processStatusMsg(msg, entry);
    }

    /**
     * Open status with data state 2, the pair updateStateOnFailover uses for STATE_SUSP_OPEN,
     * dispatched to one request as non-final so the entry remains.
     */
    void fanoutOpenSuspectMsg(OpenReqMsg reqMsg, OMMAttribInfo attInf, short domainType, String message)
    {
        OMMMsg msg = _connection.getPool().acquireMsg();
        msg.setMsgType((byte)7);
        msg.setMsgModelType(domainType);
        msg.setAttribInfo(attInf);
        msg.setState((byte)1, (byte)2,
                (short)0, message);
        
        OMMItemEventMsg itemEventMsg = _connection.acquireOMMItemEventMsg(reqMsg,
                false, msg);
        _connection.dispatch(itemEventMsg);
    }

	/**
	 * Identity comparison, not equals.
	 */
	public boolean isAvailable(RSSLWLEntry entry) {
		for (int ii = 0; ii < _watchlistEntries.size(); ii++) {
			if (_watchlistEntries.get(ii) == entry) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The first entry's request message, or null when the list is empty.
	 */
	public OMMSubReqMsg getItemReqMsg() {
		if (_watchlistEntries.size() > 0) {
			return _watchlistEntries.get(0)._requestMsg;	
		}
		
		return null;
	}
	
	/**
	 * Fills msg with the stream's current request: the type from the first entry, the key, the net
	 * priority, the merged flags without pause, the service id, a QoS request from the service's
	 * first cached QoS and the last entry's payload. Returns false, leaving msg partly filled,
	 * when the service cannot be resolved.
	 */
	public boolean getItemInfoReq(OMMMsg msg) {
		msg.setMsgType((byte)getMsgType());
		msg.setMsgModelType(_key._mmt);
		if (_netPriority != null) {
			msg.setPriority(_netPriority.getPriorityClass(), _netPriority.getCount());
		}

		msg.setAttribInfo(_key);
		msg.setIndicationFlags(calculateIndicationFlags(false));

		RSSLServiceInfo svcInfo = getServiceInfo();
		
		if (svcInfo == null) {
			return false;
		}

		((OMMMsgInt)msg).setServiceId(svcInfo.getServiceId());
		
		ServiceInfoCache svcInfoCache = svcInfo.cache();
		if (svcInfoCache.getQos() != null && svcInfoCache.getQos()[0] != null) {
			msg.setQosReq(false, svcInfoCache.getQos()[0], null);
		} else {
			msg.setQosReq((OMMQosReq)null);
		}

		if (_watchlistEntries.size() > 0) {
			OMMSubReqMsg rmsg = _watchlistEntries.get(_watchlistEntries.size()-1)._requestMsg;
			if (rmsg != null && rmsg.getDataType() != OMMTypes.NO_DATA && rmsg.getData() != null) {
				
				((OMMMsgInt)msg).setPayLoad(rmsg.getDataType(), rmsg.getData());
			}
		}
		
		return true;
	}
	
	/**
	 * Falls back to 4 when the first slot is null or has no request message.
	 */
	int getMsgType() {
		if (_watchlistEntries.get(0) == null) {
			return 4;
		}
		
		OpenReqMsg initReq = _watchlistEntries.get(0).requestMsg();
		if (initReq == null) {
			return 4;
		} else {
			return initReq.getMessageType();
		}
	}
	
	/**
	 * Resolves the service from the first entry's request name, or from the key's service id when
	 * the request has no name; an unknown name is logged and yields null.
	 */
	RSSLServiceInfo getServiceInfo() {
		RSSLServiceInfo svcEntry = null;
		if (_watchlistEntries.get(0) == null) {
			return svcEntry;
		}
		
		OpenReqMsg reqMsg = _watchlistEntries.get(0).requestMsg();
		if (reqMsg == null) {
			return null;
		}
		
		String svc  = reqMsg.getServiceName();
		if (svc == null) {
			int svcId = _key.getServiceId();
			svc = _connection._directoryHandler.getServiceName(svcId);
		}
		
		if (svc != null) {
			svcEntry = _connection._directoryHandler.getServiceEntryFromAlias(svc);
			if (svcEntry == null) {
				String reason = ConnectionKeys.SVC_NOT_EXIST.format(svc);
				Logger.log(_connection.loggerInstance(), ConnectionKeys.INVALID_REQUEST_MESSAGE, reason);
			}
		}
	
		return svcEntry;
	}
	
	
	public int getMmt() {
        return _key._mmt;
    }
	
	public int getServiceId()
	{
	    return _key.getServiceId();
	}
	
	public void overrideStreamId(int streamId){
		_streamId = streamId;
	}
	
	public boolean isPaused(){
		return _paused;
	}
	
	/**
	 * Batch type 1 counts the batch size, type 2 its member subscriptions, anything else one item,
	 * and an empty list counts 0.
	 */
	public int getItemCountInRequestMessage() {
		int cnt = 0;
		if (_watchlistEntries.size() == 0) {
			return 0;
		}
		
		RSSLWLEntry initReq = _watchlistEntries.get(0);
		if (initReq.isBatch() == 1) {
			cnt = ((RSSLBatchReqSubWLE)initReq).getBatchSize();
		} else if (initReq.isBatch() == 2) {
			cnt = ((RSSLBatchReqSubWLE)initReq)._subList.size();
		} else {
			cnt = 1;
		}
		
		return cnt;
	}
	
	public OMMPriority getPriority() {
		return _netPriority;
	}
	
	/**
	 * The last entry's payload is the one sent on the stream.
	 */
	public OMMData getPayload() {
		if (_watchlistEntries.size() > 0) {
			OMMSubReqMsg rmsg = _watchlistEntries.get(_watchlistEntries.size()-1)._requestMsg;
			if (rmsg != null) {
				return rmsg.getData();
			}
		}
		
		return null;
	}
	
	public short getDataType() {
		if (_watchlistEntries.size() > 0) {
			OMMSubReqMsg rmsg = _watchlistEntries.get(_watchlistEntries.size()-1)._requestMsg;
			if (rmsg != null) {
				return rmsg.getDataType();
			}
		}

		// NO_DATA is returned when there is no entry or no request message.
		return OMMTypes.NO_DATA;
	}

	String getSubscState() {
		if (_state == -1) return "Startup";
		if (_state == 0) return "STATE_OK";
		if (_state == 1) return "STATE_SUSP_OPEN";
		if (_state == 2) return "STATE_SUSP_RECOVER";
		if (_state == 3) return "STATE_CLOSE";
		return "Unknown State";
	}
	
	public RSSLKey getKey()
	{
		return _key;
	}

	/**
	 * Type 0 starts this subscription's timer unless the timer is absent or already running; any
	 * other value starts each batch member's timer when the first entry is a batch.
	 */
	public void activateResponseWait(int entryType) {
		if (entryType == 0) {
			if(_pendingEntry == null || _pendingEntry._timer.isActive() == true)
				return;
			
			_pendingEntry._timer.activate();
		} else {
			RSSLWLEntry entry = _watchlistEntries.get(0);
			if (entry.isBatch() > 0) {
				int size = ((RSSLBatchReqSubWLE)entry)._subList.size();
				for (int ii = 0; ii < size; ii++) {
					((RSSLBatchReqSubWLE)entry)._subList.get(ii).activateResponseWait(0);
				}
			}
		}
	}
	
	public void deactivateResponseWait() {
		if(_pendingEntry == null){
			return;
		}
			
		if(_pendingEntry._timer.isActive() == true)
			_pendingEntry._timer.cancel(); 
	}
	
	/**
	 * Cancels a running timer and arms it again.
	 */
	public void reactivateResponseWait() {
		if (_pendingEntry == null) {
			return;
		}
		if (_pendingEntry._timer.isActive()) {
			_pendingEntry._timer.cancel();
		}
		_pendingEntry._timer.activate();
	}
	
	/**
	 * Timer client for the item request timeout; its offset is the connection's timeout, and when
	 * it fires it cancels the timer and closes the entries still waiting.
	 */
	public class RSSLPendingHandleListEntry implements TimerClient
	{
		TimerCmd _timer;
		RSSLSubscription _subscription;
		
		public RSSLPendingHandleListEntry(RSSLSubscription subscription, int timeout)
		{
			_subscription = subscription;
			_timer = _subscription._connection.mainLoop().createTimerCmd(this);
			_timer.setOffset(timeout);
		}
		
		@Override
		public void timerDispatch(TimerCmd timer)
		{
			if (_timer != null)
			{
				_timer.cancel();
				_subscription.closeTimerExpiredEntry();
			}
		}
	}

	/**
	 * Times out the outstanding request. Each entry still owing a solicited refresh, parked with
	 * the refresh bit, or any entry while a resume refresh is owed, gets a final status with
	 * stream state 3, data state 2, code 2 and the timeout text, and is removed.
	 */
	public void closeTimerExpiredEntry()
	{
		if (_watchlistEntries == null || _watchlistEntries.size() == 0)
			return;

		// send status msgs for all entries and close the subscription is necessary
		OMMState state = _connection.getFastDataPool().acquireState();
		state.setStreamState((byte)3);
		state.setDataState((byte)2);
		state.setCode((short)2);
		state.setText("Item Request Timeout");

		OMMMsg msg = _connection.getFastDataPool().acquireMsg();
		msg.setMsgType((byte)7);
		msg.setMsgModelType(_key._mmt);
		msg.setState(state);
		msg.setAttribInfo(_key);

		Iterator<RSSLWLEntry> itr = _watchlistEntries.iterator();
		while (itr.hasNext())
		{
			RSSLWLEntry entry = itr.next();
			if(!(entry._needsSolicitedInitialRefresh || _needsResumeRefresh 
					|| entry._needsSolicitedRefreshComplete
					|| (entry._pendingRefreshCompleteForAnotherEntry && 
							(entry.getIndicationFlags() & 0x400) != 0)))
				continue;
			OpenReqMsg reqMsg = entry.requestMsg();
			OMMItemEventMsg itemEventMsg = _connection.acquireOMMItemEventMsg(reqMsg, true, msg);
			_connection.dispatch(itemEventMsg);
			
			itr.remove(); 		 
			((RSSLWList)_connection._subHandler.watchlist()).remove(entry.getHandle());
		}
		_connection.getFastDataPool().releaseMsg(msg);
		_connection.getFastDataPool().releaseState(state);
		
		// Remaining entries re-aggregate the stream as in remove; when none remain, the stream is
		// closed, dropped from the watchlist and withdrawn from the throttle.
		if(!_watchlistEntries.isEmpty())
		{
			if (_paused)
			{
				OMMPriority priority = calculatePriority();
				if (! priority.equals(_netPriority))
					sendPause(priority);
			}
			else if (processInternalPaused(_netPriority))
			{
				sendPause();
			}
			else
				sendPriorityChange(true);
		}else{
			if (_needsSolicitedRefreshComplete)
			{
				if (_open)
				{
					_connection._subHandler.indicateReceived();
				}
			}
			sendClose();
			
			((RSSLWList)_connection._subHandler.watchlist()).remove(this);
			
			// If this subscription is throttled (i.e. waiting on queue) then cancel throttled request
			if (isThrottled())
			{
				_connection._subHandler.throttleQueue().cancelWaitingAction(this);
			}
			
		}
		// The subscription-level refresh flags are cleared in both cases, so a later refresh is
		// fanned out as unsolicited unless a resume or service-down refresh is still owed.
		_needsSolicitedInitialRefresh = false;
		_needsSolicitedRefreshComplete = false;
	}
}
