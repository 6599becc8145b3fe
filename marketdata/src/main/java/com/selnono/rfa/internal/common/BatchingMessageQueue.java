package com.selnono.rfa.internal.common;

import com.selnono.rfa.common.Dispatchable;
import com.selnono.rfa.common.DispatchableNotificationClient;
import com.selnono.util.RingQueue;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Producers fill _localSendQ. A flush moves it into _sharedQ under this object's lock. The
 * consumer moves up to _receiveBatchSize messages at a time into _localReceiveQ, which dequeue
 * reads outside the lock, so dequeue expects a single consuming thread.
 */
class BatchingMessageQueue extends MessageQueue
{
	protected RingQueue _localSendQ = new RingQueue();
	protected RingQueue _localReceiveQ = new RingQueue();
	protected RingQueue _sharedQ = new RingQueue();

	protected Timer   _timer; // Timer used for triggering a queue flush
	protected int     _sendBatchSize; // If number of enqueued messages is >= this, trigger flush
	protected int     _receiveBatchSize; // read this many messages from _sharedQ into _localReceiveQ at a time
	protected int     _flushTimerInterval; // Delay in milliseconds before a scheduled flush
	protected TimerTask _flushTimerTask;
	protected volatile boolean _flushTimerFiring = false;
	protected volatile boolean _flushTimerPending = false;

	protected Object _group; // group to notify
	protected EventQueueImpl.NotificationClient _nClient;
	protected Dispatchable _dispSource;
 	protected EventQueueImplStats.NotificationClientStats _nClientLowThreshold;
 	protected EventQueueImplStats.NotificationClientStats _nClientHighThreshold;
 	protected EventQueueImplStats.NotificationClientStats _nClientMaxDepth;
	
	/**
	 * @param name - The name to assign to the object.
	 * @param timer - Timer used for flush triggers.
	 * @param sendBatchSize - Trigger a flush if the number of enqueued messages >= this.
	 * @param receiveBatchSize - Move so many messages from _sharedQ to _localReceiveQ at a time.
	 * @param flushTimerInterval - Delay before a scheduled flush.
	 */
	protected BatchingMessageQueue(String name,
			      Timer timer,
                  int sendBatchSize,
                  int receiveBatchSize,
                  int flushTimerInterval)
	{
		super(name,Integer.MAX_VALUE);
  		_name = name;
  		_timer = timer;
  		_sendBatchSize = sendBatchSize;
  		_receiveBatchSize = receiveBatchSize;
  		_flushTimerInterval = flushTimerInterval;
	}
	
	public void setGroup(Object group)
	{
		_group = group;
	}
	
	protected void setClient(EventQueueImpl.NotificationClient client, Dispatchable dispSource)
	{
		_nClient = client;
		_dispSource = dispSource;
	}

	protected void setLowThresholdClient(EventQueueImplStats.NotificationClientStats lowThreshold, Dispatchable dispSource)
	{
		_nClientLowThreshold = lowThreshold;
		_dispSource = dispSource;
	}

	protected void setHighThresholdClient(EventQueueImplStats.NotificationClientStats  highThreshold, Dispatchable dispSource)
	{
		_nClientHighThreshold = highThreshold;
		_dispSource = dispSource;
	}

	protected void setMaxDepthClient(EventQueueImplStats.NotificationClientStats maxDepth, Dispatchable dispSource)
	{
		_nClientMaxDepth = maxDepth;
		_dispSource = dispSource;
	}

	/**
	 * Enqueue a message and trigger a flush if needed.
	 */
	public synchronized void enqueue(Object obj)
	{
		_localSendQ.enqueue(obj);
		
		// A full batch flushes at once. A partial batch is flushed by the timer within
		// _flushTimerInterval ms. With _sendBatchSize 1, every enqueue flushes.
		if (_localSendQ.count() >= _sendBatchSize)
		{
			writeNextBatchAndNotify();
		}
		else if (!_flushTimerPending)
		{
			// _flushTimerPending keeps this to one scheduled flush at a time.
			scheduleTimer();
		}
	}

	/**
	 * Dequeue one message, reading the next batch from the shared queue
	 * when the local queue runs empty.
	 */
	public Object dequeue(long timeout)
	{
		Object obj = null;

		// Do we have a message in the local queue?
		if (_localReceiveQ.count() > 0)
		{
			obj = _localReceiveQ.dequeue();
		}

		// If not, did we flush the messages already?
		if (_localReceiveQ.count() == 0)
		{
			synchronized (this)
			{
			    readNextBatch();
	
				if (obj == null && _localReceiveQ.count() > 0)
				{
					obj = _localReceiveQ.dequeue();
				}
					
				if (obj != null)
				{
					return obj;
				}
				
				// A timeout of 0 never blocks. -1 waits with no limit. Any other value waits up to
				// that many ms.
				if (timeout == 0)
				{
					// Return null
					return null;
				}

				// No messages, and we want to block...
				try
				{
					if (timeout == -1)
					{
						wait();
					}
					else
					{
						wait(timeout);
					}
				}
				catch (InterruptedException ex)
				{
					// Do nothing
				}

			    // wait can end by notify, timeout, interrupt or a spurious wakeup. If nothing
			    // arrived, null is returned.
			    readNextBatch();
			    
				// If we still have nothing, timed out...
				if (_localReceiveQ.count() > 0)
				{
					obj = _localReceiveQ.dequeue();
				}
			}
		}
		
		return obj;
	}

	private void readNextBatch()
	{
		int cnt = 0;
		while (cnt++ < _receiveBatchSize && _sharedQ.count() > 0)
		{
			_localReceiveQ.enqueue(_sharedQ.dequeue());
		}
	}

	/**
	 * Returns the number of flushed messages
	 */
	public int count()
	{
		// Messages still in _localSendQ, waiting for a flush, are not counted.
		return _localReceiveQ.count() + _sharedQ.count();
	}

	/**
	 * Returns the total number of messages in all queues.
	 */
	public int totalCount()
	{
		return _localReceiveQ.count() + _sharedQ.count() + _localSendQ.count();
	}

	protected void writeNextBatchAndNotify()
	{
		synchronized (this)
		{
		    if (_localSendQ.size() == 0)
		    {
		    	return;
		    }
		    
			// Waiters and clients are notified only when the shared queue goes from empty to
			// non-empty. A consumer must drain it to get further notifications.
			boolean isFirst = (_sharedQ.count() == 0) ? true : false;

			// Transfer entire localSendQ to sharedQ
			while (_localSendQ.count() > 0)
			{
				_sharedQ.enqueue(_localSendQ.dequeue());
			}
			
			// Deactivate flush timer - if it is not firing.
			if (_flushTimerPending && !_flushTimerFiring)
			{
				deactivateTimer();
			}

			// Only notify if the shared queue was empty.
			if (isFirst)
			{
				DispatchableNotificationClient dnc = null;
				Object closure = null;
				
				notify();
				// Notify client of events in the queue
				if (_group != null)
				{
					// The group lock is taken while this queue's lock is held, so the lock order
					// is queue, then group.
					synchronized (_group)
					{
						((EventQueueGroupImpl)_group).setNotified();
					    _group.notify();
					}
					dnc = ((EventQueueGroupImpl)_group)._client;
					closure = ((EventQueueGroupImpl)_group)._closure;
				}
				else if (_nClient != null)
				{
					dnc = _nClient._client;
					closure = _nClient._closure;
				}
				if (dnc != null)
				{
					dnc.notify(_dispSource, closure);
				}
			}
		}
	}

	protected void scheduleTimer()
	{
		_flushTimerTask = new FlushTimerTask();
		_timer.schedule(_flushTimerTask, _flushTimerInterval);
		_flushTimerPending = true;
	}
	
	protected void deactivateTimer()
	{
		if (_flushTimerPending)
		{
			// cancel() returns false once the task has run or is running. _flushTimerPending then
			// stays true until run() clears it.
			if (_flushTimerTask.cancel())
			{
				_flushTimerPending = false;
			}
		}
	}

	protected class FlushTimerTask extends TimerTask
	{
		public void run()
		{
			// Holding the queue lock keeps enqueue and the batch reads from running during the
			// flush.
			synchronized (BatchingMessageQueue.this)
			{
				_flushTimerFiring = true;
				writeNextBatchAndNotify();
				_flushTimerFiring = false;
				_flushTimerPending = false;
			}
		}
	}
}
