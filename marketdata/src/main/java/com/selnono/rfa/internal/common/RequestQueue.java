package com.selnono.rfa.internal.common;

/**
 * Queue that request messages are sent through. Each message, once dispatched, is handed to
 * the queue's client.
 */
public interface RequestQueue
{
    /** The client that the messages of this queue are handed to. */
    public RequestQueueClient queueClient();

    public void enqueue(Message message);
}
