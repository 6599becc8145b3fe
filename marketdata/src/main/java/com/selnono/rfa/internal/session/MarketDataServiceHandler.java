/*
 * Service handler for market data that only records service interest clients; its connection-down,
 * item-group, service-status and directory methods do nothing.
 */
package com.selnono.rfa.internal.session;

import com.selnono.rfa.common.Handle;
import com.selnono.rfa.internal.common.RequestMessage;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.internal.connection.ConnectionImpl;
import com.selnono.rfa.internal.session.msg.ServiceInfoMsg;

/** ServiceHandler for market data services; it only records service
  * interest clients and ignores the other notifications.
  */
public class MarketDataServiceHandler extends ServiceHandler
{

    public MarketDataServiceHandler(SessionImpl sImpl)
    {
        super(sImpl);
    }

    public void addSvcInterestClient(Handle svc, RequestMessage svcInterest)
    {
        // Stored in the inherited map keyed by service handle, so a second add for the same handle
        // replaces the earlier request.
        _svcInterestClients.put(svc, svcInterest);
    }

    public void processConnectionDown(ConnectionImpl connection)
    {
        return;
    }

    public void processItemGroupDiscoveryMsg(ResponseMessage responseMsg)
    {
        return;
    }

	public void recoverFromServiceStatusMsg(String name, ServiceInfoMsg serviceInfoMsg)
	{
	    /* NOP */
	}

    public SvcGroup createSvcGroup(String name)
    {
        // Returns null, as does createSvcInfoAggregate, so callers get no group or aggregate from
        // this handler.
        return null;
    }

    public SvcInfoAggregate createSvcInfoAggregate(String name)
    {
        return null;
    }

    public void sendToDirClients(String serviceName, SvcInfoAggregate agg)
    {
        /* NOP */
    }

}
