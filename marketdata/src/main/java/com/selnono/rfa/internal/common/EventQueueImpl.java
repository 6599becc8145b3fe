/*
 * A message queue that applications dispatch themselves, or that an event queue group drains
 * through dispatchFromGroup. The constructor reads configuration to choose a plain MessageQueue or
 * a BatchingMessageQueue, and a busy or wait/notify mutex. enqueue stores each message, then
 * either wakes a dispatcher waiting on the group or picks up the notification client, and calls
 * that client only after releasing the mutex. While the queue is in a group, dispatch throws and
 * deactivation goes through deactivateFromGroup.
 */
package com.selnono.rfa.internal.common;

import com.selnono.rfa.common.DeactivatedException;
import com.selnono.rfa.common.DispatchQueueInGroupException;
import com.selnono.rfa.common.DispatchableNotificationClient;
import com.selnono.rfa.common.EventQueueGroup;
import com.selnono.rfa.internal.config.ComponentPath;

import java.util.LinkedList;

public class EventQueueImpl extends EventQueueInt
{
	protected MessageQueue _queue;
	protected boolean _batching;
	protected NotificationClient _nClient;
	protected EventQueueGroup _group;
	/**
	 * Read without the mutex in enqueue, localDispatch and isActive, hence volatile; nothing in
	 * this class sets it back to true once it is false.
	 */
	protected volatile boolean _active = true; // indicates if can enqueue or not
	protected Mutex _mutex;
	protected int _messagesProcessed = 0;
	/** Most recently enqueued messages, newest first */
	protected LinkedList<Message> _recentMessageList = new LinkedList<Message>();
	/**
	 * Zero or less turns off recording in enqueue.
	 */
	protected int  _recentMessageRetentionCount = 0;

	public EventQueueImpl(String name)
	{
		super(name);

		_batching = ContextImpl.configDb().variable(
				ComponentName.CN_SYSTEM,
				ComponentPath.EVENTQUEUE,
				EventQueueConfigKeys.batchingEnabled);

		int batch = ContextImpl.configDb().variable(
				ComponentName.CN_SYSTEM,
				ComponentPath.EVENTQUEUE,
				EventQueueConfigKeys.batchSize);

		int timerinterval = ContextImpl.configDb().variable(
				ComponentName.CN_SYSTEM,
				ComponentPath.EVENTQUEUE,
				EventQueueConfigKeys.flushTimerInterval);

		_recentMessageRetentionCount = ContextImpl.configDb().variable(
                   ComponentName.CN_SYSTEM,
                   ComponentPath.EVENTQUEUE,
                   EventQueueConfigKeys.recentMessageRetentionCount);
			
		// With batching, the configured batch size is passed for both sizing arguments, and
		// flushes run on the shared GlobalTimer.
		if (!_batching)
			_queue = new MessageQueue(name, Integer.MAX_VALUE);
		else
			_queue = new BatchingMessageQueue(name, GlobalTimer._timer, batch, batch, timerinterval);

		String m = ContextImpl.configDb().variable( ComponentName.CN_SYSTEM, ComponentPath.EVENTQUEUE, EventQueueConfigKeys.mutex);
		if (m.equalsIgnoreCase("BusyMutex"))
			_mutex = new BusyMutex();
		else
			_mutex = new WaitNotifyMutex();
	}

	public void registerNotificationClient(DispatchableNotificationClient client, Object closure)
	throws IllegalArgumentException
	{
		String message = null;
    	if (client == null)
    	{
			message = CommonKeys.NULL_NOTIFICATION_CLIENT.format();
			throw new IllegalArgumentException(message);
    	}

		try
		{
			_mutex.lock();
	    	// Only one client may be registered at a time; a second registration throws until the
	    	// first is unregistered.
	    	if (_nClient != null)
	    	{
	    		message = CommonKeys.ALREADY_REGISTERED.format();
	    		throw new IllegalArgumentException(message);
	    	}

			_nClient = new NotificationClient(client, closure);

			// The batching queue gets the client itself because enqueue skips client notification
			// when batching.
			if (_batching)
				((BatchingMessageQueue)_queue).setClient(_nClient, this);		
		}
		finally
		{
	   		_mutex.unlock();
		}

	}

	public void unregisterNotificationClient(DispatchableNotificationClient client)
	{
		try
		{
			_mutex.lock();
			// Matching is by identity with the registered client; any other client makes this a
			// no-op.
			if (client == null || _nClient == null || client != _nClient._client )
				return;

			_nClient = null;
		}
    	finally 
		{
    		_mutex.unlock();
		}
	}


	public void setEventQueueGroup(EventQueueGroup group)
	{
		if (_group == null && group == null)
			return;	

		try
		{
			_mutex.lock();
			if (_batching)
				((BatchingMessageQueue)_queue).setGroup(group);

			if (group == null)
			{
				_group = null;
				return;
			}

			// The old group's removeEventQueue calls back into this method with null, so _group is
			// cleared before that call and then set to the new group.
			if (_group != null && group != _group)
			{
				EventQueueGroup oldGroup = _group;  
				_group = null;
				oldGroup.removeEventQueue(this);
			}

			_group = group;
		}
		finally
		{
	   		_mutex.unlock();
		}
	}

	public int  dispatchFromGroup(boolean apiDispatch)
	{
		Message message = null;
		int retval = -1;
		int size = -1;

		try
		{
			_mutex.lock();
			// dequeue(0) does not wait, and the count is taken under the same lock, so the
			// returned size is what remained right after this removal.
			message = (Message)_queue.dequeue(0);
			size = _queue.count();
		}
		finally
		{
			_mutex.unlock();
		}

		// -1 makes the group's dispatchFromList move on to its next queue.
		if (message == null) // queue empty
			return retval;

		// For the API's own group the message is dispatched as is; otherwise it is flagged as an
		// application dispatch around the call.
		if (apiDispatch == true)
		{
			message.dispatch();
		}
		else  // dispatched on behalf of the application
		{
			message.setAppDispatch();
			message.dispatch();
			message.unsetAppDispatch();
		}
		return size;
	}

   	public int dispatch(long timeout)
   	throws DeactivatedException, DispatchQueueInGroupException
   	{
   		// A grouped queue must be dispatched through its group.
   		if (_group != null)
   			throw new DispatchQueueInGroupException();

   		return localDispatch(timeout);
   	}

   	protected int localDispatch(long timeout)
   	throws DeactivatedException 
   	{
   		Message message = null;
		int retval = -1;
		int size = -1;
		
		// Fails up front only for an infinite wait on an empty, deactivated queue; other timeouts
		// go on and throw below only if nothing is dequeued.
		if (_queue.count() == 0 && !_active && timeout == INFINITE_WAIT)
		{
   			throw new DeactivatedException();
		}
		
		if (timeout == NO_WAIT)
		{
			try
			{
  				_mutex.lock();
  				message = (Message)_queue.dequeue(0);
				size = _queue.count();
  			}
  			finally
  			{
  				_mutex.unlock();
  			}
		}
		else  // will be waiting or forever
		{
			// The waiting dequeue runs without _mutex, since enqueue needs that lock to add the
			// message being waited for.
			message = (Message)_queue.dequeue(timeout);
			size = _queue.count();
		}
		
		if (message == null) // grabbed no message on dequeue
		{
			// A null result after deactivation becomes DeactivatedException; otherwise -1 means
			// the timeout passed with nothing dispatched.
			if (!_active)
   				throw new DeactivatedException();

   			return retval;
		}
		
		message.setAppDispatch();
		message.dispatch(); 
		message.unsetAppDispatch();

		return size;
   	}

   	public void destroy()
    {
    	_queue.clear();
    	_recentMessageList.clear();
    	super.destroy();
    }

   public void deactivate()
   {
   	// Grouped queues are left alone here; the group deactivates them through deactivateFromGroup.
   	if (!_active  || _group != null)
   		return;
   	
  	_active = false;

  	synchronized(_queue) 
  	{
  		_queue.notifyAll();//unblock dispatchers and enqueuers
  	}
   }

   public void deactivateFromGroup()
   {
   	if (!_active || _group == null)
   		return;
   	
  	_active = false;

  	synchronized(_queue) 
  	{
  		_queue.notifyAll();//unblock dispatchers and enqueuers
  	}
   }

   public boolean isActive()
   {
	 return _active;
   }

	public int size()
	{
		return _queue.count();
	}

	public void enqueue(Message message)
	{
		// completion messages are still accepted while the queue is deactivated
		if (!_active && (message.getMessageType() != Message.COMPLETION_MSG) )
		   return;
		   
		_mutex.lock();	// lock when making changes to the queue
		// Counts every accepted message, including completion messages taken while inactive;
		// dispatching does not change it.
		_messagesProcessed++;
		if (_recentMessageRetentionCount > 0)
		   putRecentList(message);
		_queue.enqueue(message);
		
		DispatchableNotificationClient notificationClient = null;
		Object closure = null;
		try
		{
			// The group is copied to a local before unlocking. If it is detached meanwhile, the
			// null _group raises NullPointerException, caught below to return without notifying
			// anyone.
			if (_group != null)
			{
				// _mutex needs to be unlocked to prevent DeadLock during
	 			// group notification to dispatcher threads.
				EventQueueGroup group = _group;
				_mutex.unlock(); 
				synchronized ( group )
				{
					// wake a dispatcher waiting on the group
					if (!_batching)
						_group.notify();
				}
				_mutex.lock();	
				if (!_batching)
				{
					// A grouped queue notifies the group's client, not its own _nClient.
					notificationClient = ((EventQueueGroupImpl)_group)._client;
					closure = ((EventQueueGroupImpl)_group)._closure;
				}
			}
			else if (_nClient != null && !_batching)
			{
				notificationClient = _nClient._client;
				closure = _nClient._closure;
			}
		}
		catch (NullPointerException ex) // the group may have been detached concurrently
		{
			return;
		}
		finally
		{
			_mutex.unlock();
		}

		// call the client with no mutex held otherwise
		// run the risk of deadlock with the client's Mutex
		if (notificationClient != null)
			notificationClient.notify(this, closure);
	}

   	protected void putRecentList(Message message)
   	{
   	    // newest message goes first
   	    _recentMessageList.addFirst(message);
   	    // Keeps at most _recentMessageRetentionCount entries: with a count of 3, a fourth message
   	    // goes to the front and the oldest is dropped from the end.
   	    if (_recentMessageList.size() > _recentMessageRetentionCount)
   	        _recentMessageList.removeLast();
   	}
   	
   	public int getMessageProcessed()
   	{
   	    return _messagesProcessed;
   	}

   	public int getQueueCount()
   	{
   	    return _queue.count();
   	}

   	/**
   	 * equals matches on the identity of the wrapped client, whether given a bare
   	 * DispatchableNotificationClient or another wrapper.
   	 */
   	class NotificationClient
   	{
   		Object _closure;
   		DispatchableNotificationClient _client;
   		NotificationClient(DispatchableNotificationClient client, Object closure)
   		{
   			_client = client;
   			_closure = closure;
   		}

   	 	public boolean equals(Object obj)
   	 	{
   	 		if (this == obj)
   	 			return true;

   	 		if (obj instanceof DispatchableNotificationClient)
   	 		{
	   	 		if (_client == (DispatchableNotificationClient)obj)
	   	 			return true;
   	 		}
   	 		else if (obj instanceof NotificationClient)
   	 		{
   	 			if (_client == ((NotificationClient)obj)._client)
					return true;
   	 		}

    		return false;
   	 	}
   	}
}
