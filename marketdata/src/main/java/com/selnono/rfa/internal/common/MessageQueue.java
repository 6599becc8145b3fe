package com.selnono.rfa.internal.common;

import com.selnono.util.RingQueue;

/**
 * Bounded FIFO queue. enqueue waits while the queue holds maxSize messages; dequeue takes a
 * timeout: 0 returns at once, -1 waits until a message arrives, any other value waits up to that
 * many milliseconds. An optional client is told when the count reaches the soft maximum depth.
 */
public class MessageQueue
{
	/** Told when the queue reaches its soft maximum depth. */
	public interface QueueClient
	{
		void processMaxDepthReached(MessageQueue queue);
	}

	protected String _name;
	protected RingQueue _queue = new RingQueue();
	protected int _maxSize;
	protected int _maxDepth;
	protected QueueClient _maxDepthClient;

	public MessageQueue(String name, int maxSize)
	{
		this(name, maxSize, 0, null);
	}

	/**
	 * @param maxDepth - soft maximum depth to notify maxDepthClient; 0 means no maximum.
	 */
	public MessageQueue(String name, int maxSize, int maxDepth, QueueClient maxDepthClient)
	{
		_name = name;
		_maxSize = maxSize;
		_maxDepth = maxDepth;
		_maxDepthClient = maxDepthClient;
	}

	public synchronized void enqueue(Object obj)
	{
		boolean interrupted = false;
		while (_queue.count() >= _maxSize)
		{
			try
			{
				wait();
			}
			catch (InterruptedException ex)
			{
				interrupted = true;
			}
		}
		if (interrupted)
			Thread.currentThread().interrupt();
		_queue.enqueue(obj);
		notifyAll();
		if (_maxDepthClient != null && _maxDepth > 0 && _queue.count() == _maxDepth)
			_maxDepthClient.processMaxDepthReached(this);
	}

	public synchronized Object dequeue(long timeout)
	{
		if (_queue.count() == 0 && timeout != 0)
		{
			try
			{
				if (timeout == -1)
					wait();
				else
					wait(timeout);
			}
			catch (InterruptedException ex)
			{
				// return what is there
			}
		}
		if (_queue.count() == 0)
			return null;
		Object obj = _queue.dequeue();
		notifyAll();
		return obj;
	}

	public synchronized int count()
	{
		return _queue.count();
	}

	public synchronized void clear()
	{
		_queue.clear();
		notifyAll();
	}
}
