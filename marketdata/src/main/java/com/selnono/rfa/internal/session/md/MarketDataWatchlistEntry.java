/*
 * Watchlist entry for a market-data item subscription that reads the requested service, item and
 * quality of service from the handle's MarketDataItemSub interest spec. It tracks whether a
 * solicited response is still expected, dispatches OK status events built from the active service,
 * and removes itself from its handler's watchlist by handle. Reissue, pause and optimized reissue
 * do nothing here, while singleOpen and allowSuspect both return true.
 */
package com.selnono.rfa.internal.session.md;

import com.selnono.rfa.common.QualityOfServiceRequest;
import com.selnono.rfa.internal.session.RouteableWatchlistEntry;
import com.selnono.rfa.internal.session.SvcGroup;
import com.selnono.rfa.internal.session.msg.ItemEventMsg;
import com.selnono.rfa.internal.session.msg.OpenReqMsg;
import com.selnono.rfa.session.MarketDataItemSub;
import com.selnono.rfa.session.event.MarketDataItemStatus;

public class MarketDataWatchlistEntry extends RouteableWatchlistEntry
{
        
    protected MarketDataSubscriberEventSourceHandler _esh;

    /**
     * Starts true and becomes false on the first solicited event; nothing in this class sets it
     * back to true.
     */
    protected boolean _needsSolicited = true;
    
    public boolean _bDictionaryPending = false;  
    
    MarketDataWatchlistEntry(OpenReqMsg requestMsg, SvcGroup svcGroup, MarketDataSubscriberEventSourceHandler esh)
    {
        super(requestMsg, svcGroup);
        _esh = esh;
    }
    
    public boolean isSnapshotReq()
    {
        // Every accessor here casts the handle's interest spec to MarketDataItemSub, so the entry
        // only works for item subscriptions.
        return ((MarketDataItemSub)getHandle().getInterestSpec()).isSnapshotReq();
    }

    /**
     *
     * @return service name of MarketDataItemSub
     */
    public String getRequestedServiceName()
    {
        return ((MarketDataItemSub)getHandle().getInterestSpec()).getServiceName();
    }

    /**
     *
     * @return null for MarketDataItemSub
     */
    public Integer getRequestedServiceID()
    {
        // Item subscriptions request by service name, so no numeric service ID is given.
        return null;
    }
    
    /**
     * Gets the item name that is requested
     * @return item name that is requested
     */ 
    public String getRequestedItemName()
    {
        return  ((MarketDataItemSub)getHandle().getInterestSpec()).getItemName();
    }
    
    /**
     * Gets the QualityOfService that is requested.
     * @return QualityOfService that is requested
     */ 
    public QualityOfServiceRequest getRequestedQualityOfService()
    {
        return  ((MarketDataItemSub)getHandle().getInterestSpec()).getRequestedQualityOfService();
    }
    
    protected void dispatchOkStatusMsgToUser(String statusText)
    {
        // Needs _activeService to be set and to be a MarketDataSvcInfoAggregate, because its
        // quality of service and data format go into the event. The event is a STATUS message with
        // OK state and NONE code, and the text is supplied by the caller.
        new MarketDataItemEventMsg ((SubOpenReqMsg)getRequestMsg(),
                null,
                _activeService.getQualityOfService(),
                ((MarketDataSvcInfoAggregate)_activeService).getDataFormat(),
                MarketDataItemEventMsg.STATUS,
                MarketDataItemStatus.OK,
                MarketDataItemStatus.NONE,
                statusText,
                null,
                false).dispatch();
    }

    public void removeFromWatchlist()
    {
        // The entry is removed by handle from the owning handler's watchlist map.
        _esh._watchlist.remove(getHandle());
    }

    
	public boolean needsSolicited() {
        return _needsSolicited;
	}

	public void receivedSolicited(ItemEventMsg itemEvent) {
    	// The event argument is not examined; any solicited event clears the flag.
    	_needsSolicited = false;
	}
    
	public boolean singleOpen()
	{
		return true;
	}
	
	public boolean allowSuspect()
	{
		return true;
	}



	public OpenReqMsg reissue(OpenReqMsg openReqMsg, boolean solicited) {
		return null;
	}

	public void sendPauseRequestIfNecessary() {
		return;
	}

	public boolean reissueOptimizedPAR(OpenReqMsg openReqMsg)
	{
		return false;
	}
}
