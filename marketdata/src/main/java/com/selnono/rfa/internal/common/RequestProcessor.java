package com.selnono.rfa.internal.common;

/**
 * Synchronous request queue: a message is handed to the client at once, on the sending thread.
 */
public class RequestProcessor implements RequestQueue
{
	protected RequestQueueClient _client;

	public RequestProcessor(RequestQueueClient client)
	{
		_client = client;
	}

	public RequestQueueClient queueClient()
	{
		return _client;
	}

	public void enqueue(Message message)
	{
		message.dispatch();
	}
}
