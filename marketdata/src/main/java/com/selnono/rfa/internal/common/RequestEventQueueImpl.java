package com.selnono.rfa.internal.common;

/**
 * Request queue backed by an event queue: messages wait in the queue and reach the client when
 * the queue (or the group it is in) is dispatched.
 */
public class RequestEventQueueImpl extends EventQueueImpl implements RequestQueue
{
	protected RequestQueueClient _client;

	public RequestEventQueueImpl(String name, RequestQueueClient client)
	{
		super(name);
		_client = client;
	}

	public RequestQueueClient queueClient()
	{
		return _client;
	}
}
