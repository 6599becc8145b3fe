package com.selnono.rfa.internal.common;

import com.selnono.rfa.common.DeactivatedException;
import com.selnono.rfa.common.DispatchableNotificationClient;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.EventQueueGroup;
import com.selnono.rfa.internal.common.bean.BeanMonitor;
import com.selnono.rfa.internal.common.bean.MBeanLoader;
import com.selnono.rfa.internal.config.ComponentPath;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds event queues in three priority lists and dispatches at most one message per call, taken
 * from the first queue that has one. The order in which the lists are tried depends on the
 * algorithm type. Each list keeps its own saved position, so queues of the same priority take
 * turns.
 */
public class EventQueueGroupImpl extends EventQueueGroup implements EventQueueGroupImplMBean
{
	ArrayList<EventQueue> 	_highList	= new ArrayList<EventQueue>();
	ArrayList<EventQueue> 	_normalList	= new ArrayList<EventQueue>();
	ArrayList<EventQueue> 	_lowList	= new ArrayList<EventQueue>();
	AlgorithmType			_type;
	DispatchableNotificationClient _client;
	Object					_closure;
	int						_lowIndex	= 0;
	int						_normalIndex= 0;
	int						_highIndex 	= 0;
	int						_abacab;	    // used by ABACAB algorithm
	protected boolean 		_wasNotified = false; // used by wait()
	boolean					_active;
	Mutex					_mutex;
	public boolean          _apiEventQueueGroup = false;

	public EventQueueGroupImpl(String name)
	{
		super(name);
		_abacab 	= 0;
		_type 		= ABACAB;
		_active 	= true;
		// check which Mutex to use
		String m = ContextImpl.configDb().variable( ComponentName.CN_SYSTEM, ComponentPath.EVENTQUEUE, EventQueueConfigKeys.mutex);
		// Any value other than "BusyMutex" (case ignored) selects WaitNotifyMutex.
		if (m.equalsIgnoreCase("BusyMutex"))
			_mutex = new BusyMutex();
		else
			_mutex = new WaitNotifyMutex();
        //Register MBean
        MBeanLoader.getBeanMonitor().registerMBean(this, this.getMBeanObjectName());
	}

    public String getMBeanObjectName()
    {
        // The hash code is appended, so two groups sharing a name do not share an object name by
        // that alone.
        return "com.selnono.rfa:type=EventQueueGroup,name=\"" + _name + "-" + this.hashCode() + "\"";
    }

    public String getMBeanObjectName(EventQueueInt eqi)
    {
        // Queue bean names nest under this group's object name. addEventQueue registers with this
        // string and unregisterEventQueue unregisters with it.
        return "com.selnono.rfa:type=EventQueueGroup,name=\"" + _name + "-" + this.hashCode() + "\"" +
        ",subtype=EventQueue,subname=\"" + eqi.getDispatchableName() + "-" + eqi.hashCode() + "\"";
    }

    public String[] getEventQueues()
    {
        // Names are listed high first, then normal, then low.
        String objNames[] = new String[_highList.size() + _normalList.size() + _lowList.size()];
        int    index = 0;
        for (int i = 0; i < _highList.size(); i++)
        {
            objNames[index++] = ((EventQueueInt) _highList.get(i)).getMBeanObjectName();
        }
        for (int i = 0; i < _normalList.size(); i++)
        {
            objNames[index++] = ((EventQueueInt) _normalList.get(i)).getMBeanObjectName();
        }
        for (int i = 0; i < _lowList.size(); i++)
        {
            objNames[index++] = ((EventQueueInt) _lowList.get(i)).getMBeanObjectName();
        }
        return objNames;
    }

	public boolean isActive()
	{
		return _active;
	}
	
	/**
	 * Stops at the first queue reporting active streams. An empty group returns false. The finally
	 * block unlocks on the early returns too.
	 */
	public synchronized boolean hasActiveEventStreams()
	{
		boolean retval = false;
		try
		{
			_mutex.lock();
			for (int i = 0; i < _highList.size(); i++)
			{
				if (_highList.get(i).hasActiveEventStreams())
				{
					retval = true;
					return retval;
				}
			}
			for (int i = 0; i < _normalList.size(); i++)
			{
				if (_normalList.get(i).hasActiveEventStreams())
				{
					retval = true;
					return retval;
				}
			}
			for (int i = 0; i < _lowList.size(); i++)
			{
				if (_lowList.get(i).hasActiveEventStreams())
				{
					retval = true;
					return retval;
				}
			}
			return retval;
		}
		finally
		{
			_mutex.unlock();
		}
	}

	/**
	 * Returns the count left in the queue that was dispatched, or -1 when nothing was dispatched.
	 * A timeout of 0 only polls, -1 waits until notified, and a positive value waits up to that
	 * many milliseconds. Throws DeactivatedException only when nothing was dispatched and the
	 * group is inactive.
	 */
	public int dispatch(long timeout) throws DeactivatedException
	{
		int result = -1;
		try
		{
			if (_type == HIGH_TO_LOW)      // HIGH_TO_LOW is HNL
				result = dispatchHighToLow();
			else
				result = dispatchABACAB(); // ABACAB is the default

			if (result != -1)
			{
				return result; // number of msgs left in the event queue that was dispatched
			}

			// nothing was dispatched yet...
			if (!_active)
				throw new DeactivatedException();

			if (timeout == NO_WAIT) // no wait, so return the indicator that nothing was dispatched
				return result;

			if (timeout == INFINITE_WAIT) //wait forever
			{
				synchronized (this)
				{			
					// A setNotified() call made before this point lets the caller skip waiting.
					// The flag is cleared after each use, so one notification saves at most one
					// wait.
					if (!_wasNotified)
						wait();				
					_wasNotified = false;
				}
			}
			else
			{
				synchronized (this)
				{			
					if (!_wasNotified)					
						wait(timeout);
						
					_wasNotified = false;
				}
			}
			// either the queues in the group may have been notified that there is a message
			// or the caller's time expired; try once more without waiting
			if (_active)
			{
				// The retry passes NO_WAIT, so it never waits again and the recursion is at most one
				// level deep.
				return dispatch(NO_WAIT);
			}
			else
				throw new DeactivatedException();
		}
		catch ( InterruptedException ex )
		{
			// Reached only from an interrupted wait, when result is still -1.
			Thread.currentThread().interrupt();
			return result;
		}
	}

	protected int dispatchHighToLow()
	{
		return dispatchHighNormalLow();
	}

	/**
	 * _abacab runs from 0 to 5. Positions 0 and 4 use HNL, 1 and 5 use NHL, 2 uses HLN and 3 uses
	 * LHN. Over six steps, high goes first three times, normal twice and low once.
	 */
	protected int dispatchABACAB()
	{
		int ret;
		switch (_abacab)
		{
			case 1:
			case 5:
				ret = dispatchNormalHighLow();	// NHL
				break;
			case 2:
				ret = dispatchHighLowNormal();	// HLN
				break;
			case 3:
				ret = dispatchLowHighNormal();	// LHN
				break;
			case 0:
			case 4:
			default:
				ret = dispatchHighNormalLow();	// HNL
				break;
		}
		return ret;
	}

	protected int dispatchLowHighNormal()
	{
		int retval = dispatchFromList(LOW);
		if (retval != -1)
			return retval;
		retval = dispatchFromList(HIGH);
		if (retval != -1)
			return retval;
		retval = dispatchFromList(NORMAL);
		return retval;
	}

	protected int dispatchNormalHighLow()
	{
		int retval = dispatchFromList(NORMAL);
		if (retval != -1)
			return retval;
		retval = dispatchFromList(HIGH);
		if (retval != -1)
			return retval;
		retval = dispatchFromList(LOW);
		return retval;
	}

	protected int dispatchHighLowNormal()
	{
		int retval = dispatchFromList(HIGH);
		if (retval != -1)
			return retval;
		retval = dispatchFromList(LOW);
		if (retval != -1)
			return retval;
		retval = dispatchFromList(NORMAL);
		return retval;
	}

	protected int dispatchHighNormalLow()
	{
		int retval = dispatchFromList(HIGH);
		if (retval != -1)
			return retval;
		retval = dispatchFromList(NORMAL);
		if (retval != -1)
			return retval;
		retval = dispatchFromList(LOW);
		return retval;
	}

	/**
	 * Tries each queue in the list at most once, starting from the saved position, and stops at
	 * the first that dispatches. Returns that queue's remaining count, or -1.
	 */
	protected int dispatchFromList(QueuePriority priority)
	{
		int result = -1; // indicates nothing was dispatched

		try
		{
			List list			= null;			// used to point to corresponding high, normal, or low list
			EventQueueInt eqi 	= null;			// used to hold instance of event queue
			int index 			= 0;			// used to keep position in high, normal or low list
			int startIndex = 0;					// used to keep original position in high, normal or low list
			_mutex.lock();
			if (priority == HIGH)
			{
				list	= _highList;
				index	= _highIndex;
			}
			else if (priority == NORMAL)
			{
				list	= _normalList;
				index	= _normalIndex;
			}
			else
			{
				list	= _lowList;
				index	= _lowIndex;
			}
			// Advances once per list visited, not once per dispatch call. Starting from 0, a call
			// that finds high and normal empty and then reaches low leaves it at 3.
			_abacab = (_abacab + 1) % 6;
			boolean finished = list.isEmpty();
			int size = list.size();
			startIndex = index;
			eqi = null;
			while (!finished)
			{
				eqi = (EventQueueInt) list.get(index);
				// Other threads may add or remove queues while this one is released, hence the
				// size check after relocking.
				_mutex.unlock();
				// call event queue not holding the Mutex lock so that
				// Messages can be put onto the queue while in the dispatch
				result = eqi.dispatchFromGroup(_apiEventQueueGroup);
				_mutex.lock();
				// check if the list's size changed after the dispatch
				if (size != list.size())
				{
					// Recalculate the index
					size = list.size();
					// When the list changed size, the scan resumes from the original start,
					// clamped into range. For example, with size 3 and start 2, one removal gives
					// size 2 and start 1, so completing the circle still ends the loop.
					if (startIndex >= size)
						startIndex = Math.max(size - 1, 0);
					index = startIndex;
				}
				index++;
				if (index >= size)
					index = 0;
				// Every queue has now been tried once. With a single queue, index wraps to 0,
				// equals the start, and the loop ends after one attempt.
				if (index == startIndex)  // completed the circle
					finished = true; 
				// index already points past the queue that dispatched, so the next call for this
				// list starts at the following queue.
				if (result != -1)
					finished = true; // we found a dispatch so don't look for another
			}

			// record position in the list for next
			// time through the queries
			if (priority == HIGH)
			{
				_highIndex = index;
			}
			else if (priority == NORMAL)
			{
				_normalIndex = index;
			}
			else
			{
				_lowIndex = index;
			}
		} // end try block
		finally
		{
			_mutex.unlock();
		}
		return result;
	} // end dispatchFromList

	/**
	 * Clears _active first, so a dispatcher woken below throws DeactivatedException instead of
	 * dispatching. Every queue is unregistered, deactivated and destroyed, and all lists are
	 * emptied.
	 */
	public void destroy()
	{
		EventQueueInt eqi;
		try
		{
			_mutex.lock();
			// try a lazy deactivation, so if getting messages or
			// dispatching from the queues in a group it will unblock
			_active = false; 
			for (int i = 0; i < _highList.size(); i++)
			{
				eqi	= (EventQueueInt) _highList.get(i);
				unregisterEventQueue(eqi);
				eqi.deactivateFromGroup();
				eqi.destroy();
			}
			_highList.clear();
			for (int i = 0; i < _normalList.size(); i++)
			{
				eqi	= (EventQueueInt) _normalList.get(i);
				unregisterEventQueue(eqi);
				eqi.deactivateFromGroup();
				eqi.destroy();
			}
			_normalList.clear();
			for (int i = 0; i < _lowList.size(); i++)
			{
				eqi	= (EventQueueInt) _lowList.get(i);
				unregisterEventQueue(eqi);
				eqi.deactivateFromGroup();
				eqi.destroy();
			}
			_lowList.clear();
			
			// notify() needs this object's monitor. It wakes one dispatcher waiting in dispatch().
			synchronized (this)
			{
				notify();  // notify dispatchers that it has been destroyed
			}
            MBeanLoader.getBeanMonitor().unregisterMBean(this.getMBeanObjectName());
		}
		finally
		{
			_mutex.unlock();
		}
	}

	// deactivates the group and each queue in it so they stop enqueuing,
	// then wakes up a dispatcher waiting on the group
	public void deactivate()
	{
		EventQueueInt eqi = null;
		try
		{
			_mutex.lock();
			_active = false;
			for (int i = 0; i < _highList.size(); i++)
			{
				eqi	= (EventQueueInt) _highList.get(i);
				eqi.deactivateFromGroup();
			}

			for (int i = 0; i < _normalList.size(); i++)
			{
				eqi	= (EventQueueInt) _normalList.get(i);
				eqi.deactivateFromGroup();
			}

			for (int i = 0; i < _lowList.size(); i++)
			{
				eqi	= (EventQueueInt) _lowList.get(i);
				eqi.deactivateFromGroup();
			}
			synchronized (this)
			{
				notify();  // notify dispatchers that it has been deactivated
			}
		}
		finally
		{
			_mutex.unlock();
		}
	}

	/**
	 * A null client is ignored and leaves any current registration in place. A new client replaces
	 * the previous one.
	 */
	public void registerNotificationClient(DispatchableNotificationClient client, Object closure)
	{
		if (client == null)
			return;
		
		try 
		{
			_mutex.lock();
			_client = client;
			_closure = closure;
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
			// Only the client currently registered, compared by identity, is removed.
			if (client == _client)
			{
				_client = null;
				_closure = null;
				
			}
		}
		finally
		{
			_mutex.unlock();
		}
	}

	// some methods are not implemented, but are needed so don't
	// throw exceptions, just return
	public void registerLowThresholdNotificationClient(DispatchableNotificationClient client, Object closure)
	{
		return;
	}

	public void registerHighThresholdNotificationClient(DispatchableNotificationClient client, Object closure)
	{
		return;
	}

	public void registerMaxDepthNotificationClient(DispatchableNotificationClient client, Object closure)
	{
		return;
	}

	public void unregisterLowThresholdNotificationClient(DispatchableNotificationClient client)
	{
		return;
	}

	public void unregisterHighThresholdNotificationClient(DispatchableNotificationClient client)
	{
		return;
	}

	public void unregisterMaxDepthNotificationClient(DispatchableNotificationClient client)
	{
		return;
	}

	/**
	 * Null and already-present queues are ignored, and the finally block still unlocks. Any
	 * priority other than HIGH or NORMAL goes to the low list.
	 */
	public void addEventQueue(EventQueue queue, QueuePriority priority)
	{
		try
		{
			_mutex.lock();
			if (queue == null)
				return;
			
			if (hasEventQueue(queue))
				return;

            // Register MBean with BeanMonitor 
            BeanMonitor beanMonitor = MBeanLoader.getBeanMonitor();
            EventQueueInt eqi = (EventQueueInt)queue;
            beanMonitor.registerMBean(eqi, this.getMBeanObjectName(eqi));

            if (priority == HIGH)
				_highList.add(queue);
			else if (priority == NORMAL)
				_normalList.add(queue);
			else
				_lowList.add(queue);
			// The queue's setEventQueueGroup takes the queue's own mutex, so this group's mutex is
			// released around the call. deactivate or destroy may run in that gap, which is why
			// the active state is checked after relocking.
			_mutex.unlock();
			// set the queue's group outside of holding this Mutex
			((EventQueueInt)queue).setEventQueueGroup(this);
			_mutex.lock();
			// need to check the active status to see if this was
			// deactivated while adding it
			if (!isActive())
				((EventQueueInt)queue).deactivateFromGroup();
		}
		finally
		{
			_mutex.unlock();
		}		
	}

	/**
	 * A null queue, or one in no list, changes nothing. Otherwise the queue is detached from this
	 * group and its bean unregistered.
	 */
	public void removeEventQueue(EventQueue queue)
	{
		if (queue == null)
			return;
		
		try
		{
			_mutex.lock();
			if (_highList.remove(queue))
			{
				// position the _highIndex for the next get()
				if (_highIndex >= _highList.size())
					_highIndex = 0;

				_highIndex = 0;
				((EventQueueInt)queue).setEventQueueGroup(null);
                unregisterEventQueue(queue);
				return;
			}

			if (_normalList.remove(queue))
			{
				// position the _normalIndex for the next get()
				if (_normalIndex >= _normalList.size())
					_normalIndex = 0;

				((EventQueueInt)queue).setEventQueueGroup(null);
                unregisterEventQueue(queue);
				return;
			}

			if (_lowList.remove(queue))
			{
				// position the _lowIndex for the next get()
				if (_lowIndex >= _lowList.size())
					_lowIndex = 0;
				((EventQueueInt)queue).setEventQueueGroup(null);
                unregisterEventQueue(queue);
				return;
			}
		}
		finally
		{
			_mutex.unlock();
		}		
	}
    private void unregisterEventQueue(EventQueue queue)
    {
        // Unregister MBean with BeanMonitor 
        MBeanLoader.getBeanMonitor().unregisterMBean(this.getMBeanObjectName((EventQueueInt) queue));
    }

    /**
     * A null type is ignored. Any type other than HIGH_TO_LOW dispatches by ABACAB.
     */
    public void setAlgorithm(AlgorithmType type)
	{
		if (type == null)
			return;
		_type = type;
	}

    /** Marks the group as notified, so the next waiting dispatch
    * does not block in wait().
    */
   public void setNotified()
   {
       _wasNotified = true;
   }
	/**
	 * Membership uses equals() through List.contains, across all three lists.
	 */
	public boolean hasEventQueue(EventQueue queue)
	{
		if (	_highList.contains(queue) ||
				_normalList.contains(queue) ||
				_lowList.contains(queue))
			return true;
		return false;
	}

}
