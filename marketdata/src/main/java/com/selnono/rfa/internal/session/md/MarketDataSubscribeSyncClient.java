package com.selnono.rfa.internal.session.md;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.internal.common.SyncClient;

/**
 * Client of a synchronous subscribe: passes each event on to the application's client and ends
 * the dispatching at the first one.
 */
public class MarketDataSubscribeSyncClient extends SyncClient
{
    protected Client _client;

    public MarketDataSubscribeSyncClient(Client client)
    {
        _client = client;
    }

    /**
     * Dispatches the queue until the first event has been received.
     * @return false if dispatching failed
     */
    public boolean dispatchUntilResponse(EventQueue queue)
    {
        _queue = queue;
        return dispatchUntilResponse((com.selnono.rfa.internal.logging.Logger.LoggerInstance) null);
    }

    public void processEvent(Event event)
    {
        _client.processEvent(event);
        super.processEvent(event);
    }
}
