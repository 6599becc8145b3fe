package com.selnono.rfa.internal.common;

/**
 * ActiveMessageQueue - like a normal MessageQueue, except messages are
 * actively dequeued and processed by the queue thread.
 */
public class ActiveMessageQueue extends InterruptibleThread
{
	public interface QueueClient
	{
		void processMessage(Object msg);
	}

	protected MessageQueue _queue;
	protected QueueClient  _activeQueueClient;

	/**
	 * @param name - name of the queue thread.
	 * @param queueSize - Initial size of the queue.
	 * @param client - client to notify of enqueued messages.
	 */
	public ActiveMessageQueue(String name, int queueSize, QueueClient client)
	{
		this(name, queueSize, client, 0, null);
	}

	/**
	 * @param name - name of the queue thread.
	 * @param queueSize - Initial size of the queue.
	 * @param client - client to notify of enqueued messages.
	 * @param maxDepth - soft maximum depth to notify QueueClient. 
	 * 		           0 indicates 'no maximum'
	 * @param maxDepthClient - notification client to notify if maxDepth is reached.
	 */
	public ActiveMessageQueue(String name, int queueSize,
			                  QueueClient client,
			                  int maxDepth, 
			                  MessageQueue.QueueClient maxDepthClient)
	{
		super(name);
		_queue = new MessageQueue(name,queueSize,maxDepth,maxDepthClient);
		_activeQueueClient = client;
		// The thread is started last so that _queue and _activeQueueClient are set before runImpl
		// can read them.
		start();
	}

	public synchronized void enqueue(Object obj)
	{
		_queue.enqueue(obj);
	}

	public synchronized int count()
	{
		return _queue.count();
	}

	protected void runImpl()
	{
		Object obj = null;

        while (shouldDie() == false)
        {
        	// The one second timeout makes the loop recheck shouldDie() at least once a second,
        	// even when no messages arrive.
        	obj = _queue.dequeue(1000); // One second timeout
        	if (obj != null)
        	{
        		// A message dequeued after shutdown was requested is dropped, not passed to the
        		// client.
        		if (shouldDie() == false)
        		{
        			_activeQueueClient.processMessage(obj);
        		}
        	}
        }
	}

	/**
	 * Drains all remaining messages from the queue.
	 */
	protected void cleanupImpl()
	{
		// Make sure everything on the queue is dequeued
		while (_queue.count() > 0)
		{
			// dequeue(0) does not block. Drained messages are thrown away, never processed.
			_queue.dequeue(0);
		}
	}
}
