package com.selnono.rfa.internal.session.md;

import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.Status;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.logging.Logger;
import com.selnono.rfa.internal.session.ServiceHandler;
import com.selnono.rfa.internal.session.SessionImpl;
import com.selnono.rfa.internal.session.SvcGroup;
import com.selnono.rfa.internal.session.SvcInfoAggregate;
import com.selnono.rfa.internal.session.msg.InterestSpecOpenReqMsg;
import com.selnono.rfa.internal.session.msg.ServiceInfoMsg;
import com.selnono.rfa.res.SessionKeys;
import com.selnono.rfa.session.event.MarketDataSvcStatus;

import java.util.Collection;
import java.util.Iterator;

/**
 * The non-public MarketDataServiceHandler routes Service status messages.
 *
 */
public class MarketDataServiceHandler extends ServiceHandler {
  
    /**
     * The interest-client, group and aggregate maps come from ServiceHandler. This class only
     * decides what goes to directory clients and when.
     */
    public MarketDataServiceHandler(SessionImpl session) { 
        super(session); 
    }
    
    /**
     * Add a ServiceInterestClient, notify the client, 
     * with the current Service database if any
     */
    @Override
    public void addSvcInterestClient(Handle handle, RequestMessage reqMsg) 
    {
        // The client is registered before the replay below, so it also gets later updates from
        // sendToDirClients. The replay brings it up to date with the state already known.
        _svcInterestClients.put(handle, reqMsg);
        for (Iterator svcGroupIt = _serviceGroupMap.values().iterator(); svcGroupIt.hasNext();)
        {
            MarketDataSvcGroup svcGroup = (MarketDataSvcGroup)svcGroupIt.next();
            if (svcGroup.getStatus().getState() != MarketDataSvcStatus.UNKNOWN /* Only send if there has been an update */
                 && isValidGroup(svcGroup.getName()) /* Only send if this group is associated with the domain of interest; could be any group outside this domain */
               )  
                sendSvcGrpStatus(reqMsg, svcGroup, svcGroup.getStatus());
        }
        // Every known service aggregate is replayed to the new client. Unlike the groups above,
        // this has no state or domain filter.
        for (Iterator svcInfoIt = _svcInfoAggregateMap.values().iterator(); svcInfoIt.hasNext();)
        {
            MarketDataSvcInfoAggregate svcInfo = (MarketDataSvcInfoAggregate)svcInfoIt.next();
            sendSvcStatus(reqMsg, svcInfo);
        }
    }
    
    /**
     * Does nothing for Market Data.
     */
    @Override
    public void processConnectionDown(ConnectionImpl conn) 
    {
    }


    /**
     * Factory for Domain-specific Service Group.
     */
    @Override
    public SvcGroup createSvcGroup(String group) {
        return new MarketDataSvcGroup(group, _sessionImpl);
    }

    /**
     * Create a MarketDataSvcInfoAggregate instance; the connection id is not used.
     */
    public SvcInfoAggregate createSvcInfoAggregate(String type, int conId) {
        return new MarketDataSvcInfoAggregate(type, _sessionImpl);
    }
    
    /**
     * Create a MarketDataSvcInfoAggregate instance.
     */
    @Override 
	public SvcInfoAggregate createSvcInfoAggregate(String type) {
		return new MarketDataSvcInfoAggregate(type, _sessionImpl);
	}

    /**
     * Send to Directory Clients.
     */
    @Override
    public void sendToDirClients(String serviceName, SvcInfoAggregate svcInfoAggr) 
    {
        // Each directory client gets its own messages, built from its own request message.
        for (Iterator directoryClients = _svcInterestClients.values().iterator(); directoryClients.hasNext();) 
        {
            /* To each client, update Service's status and its Remote Dictionary 
              status for group(s) that Service belongs to. */
            RequestMessage reqMsg = (RequestMessage)directoryClients.next();

            /* First update the Client with the new Service status. */
            sendSvcStatus(reqMsg, (MarketDataSvcInfoAggregate)svcInfoAggr); 
        }
            
            /* Next update Dictionary status associated with the Service's group(s), if any. */
            String groupArray[] = _sessionImpl.getGroupsForConcreteService(serviceName);
            if (groupArray == null) return; // no group associated with this service
                   
            for(int i = 0; i < groupArray.length; i++) 
            {
                /* Send Dictionary Update only if this group is associated with
                   the group received; in practice, it should also be associated with Dictionary. */
                if (isValidGroup(groupArray[i]) == false) continue;

                // Groups are created on demand, so a dictionary update is still applied when this
                // service is the first to name the group.
                MarketDataSvcGroup svcGroup = (MarketDataSvcGroup)_serviceGroupMap.get(groupArray[i]); 
                if (svcGroup == null) { // if the service group doesn't yet exist, add a new one.
                    svcGroup = (MarketDataSvcGroup)addNewSvcGroup(groupArray[i]);
                }

                /* Get current main status (including dictionary status) before incorporating the package. */
                Status.State prevState = svcGroup.getStatus().getState();
                
                /* Process SvcInfoAggregate to retrieve dictionaries for this group. */
                svcGroup.processSvcInfoAggregate(svcInfoAggr); 
                
                /* Check for dictionary change; if so, notify opened Directory Clients. */
                Status.State curState = svcGroup.getStatus().getState();  // get current main status (including dictionary status) 
                // Only the state is reduced to NO_CHANGE when nothing moved; the code and text are
                // still the group's current ones. A group message goes to every client even when
                // the state is unchanged.
                Status.State newState = (prevState == curState) ? MarketDataSvcStatus.NO_CHANGE : curState;
                for (Iterator directoryClients = _svcInterestClients.values().iterator(); directoryClients.hasNext();) 
                {
                    RequestMessage reqMsg = (RequestMessage)directoryClients.next();
                    sendSvcGrpStatus(reqMsg, svcGroup, new MarketDataSvcStatus(newState, svcGroup.getStatus().getStatusCode(), svcGroup.getStatus().getStatusText()));
                }
            }
    }

    /**
     * Sends service group status change.
     */
    protected void sendSvcGrpStatus(RequestMessage reqMsg, SvcGroup svcGroup, MarketDataSvcStatus status) {
            
        // reqMsg must be an InterestSpecOpenReqMsg, or this cast throws ClassCastException.
        MarketDataSvcEventMsg adsMsgInt = new MarketDataSvcEventMsg((InterestSpecOpenReqMsg)reqMsg, svcGroup.getName(), 
                                                                        ((MarketDataSvcGroup)svcGroup).getDataDictInfo(), 
                                                                        ((MarketDataSvcGroup)svcGroup).getQualityOfServiceInfo(),
                                                                        status);
        // The message is logged before dispatch, so the log holds it even if dispatch throws.
        Logger.log(_sessionImpl.loggerInstance(), SessionKeys.SENDING_MESSAGE, adsMsgInt);

        /* Dispatch directly */
        adsMsgInt.dispatch();
    }

    /**
     * Sends out service status.
     */
    protected void sendSvcStatus(RequestMessage reqMsg, MarketDataSvcInfoAggregate svcInfoAggr) {
          // The aggregate builds a response for this request, so each client gets its own message.
          ResponseMessage svcInfoMsg = svcInfoAggr.getSvcMsg(reqMsg);
          Logger.log(_sessionImpl.loggerInstance(), SessionKeys.SENDING_MESSAGE, svcInfoMsg);

          /* Dispatch directly */
          svcInfoMsg.dispatch();
    }

    /**
     * Does nothing for Market Data.
     */
    @Override
    public void processItemGroupDiscoveryMsg(ResponseMessage groupDiscoveryMsg)
    {
    }

    /**
     * Does nothing for Market Data.
     */
    @Override
    public void recoverFromServiceStatusMsg(String svcName, ServiceInfoMsg statusMsg)
    {
    }
}
