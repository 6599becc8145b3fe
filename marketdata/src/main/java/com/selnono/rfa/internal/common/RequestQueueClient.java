package com.selnono.rfa.internal.common;

/**
 * Receiver of the request messages sent through a RequestQueue.
 */
public interface RequestQueueClient
{
    public void processRequestMessage(RequestMessage msg);
}
