package com.selnono.rfa.internal.connection.throttle;

import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.internal.common.RunnableEventQueue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Base class that manages a waiting queue and optional paused queue.
 * Allows one or more waiting tasks to be removed from the waiting queue,
 * or to be moved to the paused queue in the case of watchlist requests.
 * 
 * Derived classes will dispatch events from the waiting queue based on its
 * own limitations.
 *
 */
public abstract class ThrottleEventQueue extends RunnableEventQueue
{
    /**
     * Tasks wait here in FIFO order until the derived queue's limits allow dispatch.
     */
    protected LinkedList<ThrottleTask> _waitingQueue = new LinkedList<ThrottleTask>();
    /**
     * Holds watchlist tasks that stay out of dispatch until resumePausedActions is called for
     * their event source.
     */
    protected LinkedList<ThrottleTask> _pausedQueue = new LinkedList<ThrottleTask>();
    protected ThrottleBatchProcessor _batchProcessor;    
    /**
     * When true, batches are sent on the event queue thread rather than the caller's thread.
     */
    protected boolean _switchThreads = true;

    /**
     * Constructor.
     * @param queueName Thread label that will be associated with the throttle queue threads
     */
    public ThrottleEventQueue(final String queueName)
    {
        super(queueName);
    }

    /**
     * Dispatches as many waiting tasks as the derived queue's limits allow.
     */
    abstract void sendBatch();

    /**
     * Cancel all waiting actions
     */
    public void cancelAllWaitingActions()
    {
        _waitingQueue.clear();
        _pausedQueue.clear();
    }
    
    public LinkedList<ThrottleTask> getWaitingQueue()
    {
    	return _waitingQueue;
    }
    
    public LinkedList<ThrottleTask> getPausedQueue()
    {
    	return _pausedQueue;
    }

    /**
     * Cancel all actions on a waiting queue associated with the event source
     * @param source the event source associated with the request(session)
     */
    public void cancelWaitingActions(final EventSource source)
    {
        // Matches are collected first and cancelled after both scans. Paused tasks are cancelled
        // before waiting ones, and the source is matched by identity.
        ArrayList<ThrottleTask> list = new ArrayList<ThrottleTask>();
        Iterator<ThrottleTask> iter = _pausedQueue.iterator();
        while (iter.hasNext())
        {
            ThrottleTask task = iter.next();
            if(source == task.getEventSource())
            {
                iter.remove();
                list.add(task);
            }
        }
        iter = _waitingQueue.iterator();
        while(iter.hasNext())
        {
            ThrottleTask task = iter.next();
            if(source == task.getEventSource())
            {
                iter.remove();
                list.add(task);
            }
        }
        
        // perform callback outside of iterator
        for(int i = 0; i < list.size(); i++)
        {
            list.get(i).cancelThrottleTask();            
        }
        list.clear();
    }

    /**
     * Cancel a single waiting action to the associated handle.
     * @param handle Handle associated with the waiting action
     */
    public void cancelWaitingAction(final Handle handle)
    {
        // Cancels only the first waiting task matching the handle; the paused queue is not
        // searched. The cancel callback runs before removal.
        Iterator<ThrottleTask> iter = _waitingQueue.iterator();
        while(iter.hasNext())
        {
            ThrottleTask task = iter.next();
            if(task.matchesKey(handle))
            {
                task.cancelThrottleTask();                
                iter.remove();
                break;
            }
        }    
    }  
    
    /**
     * Cancel a single waiting action to the associated task.
     * @param cancelTask the task associated with the waiting action
     */
    public void cancelWaitingAction(final ThrottleTask cancelTask)
    {
        // Matches by identity and removes the task without calling cancelThrottleTask.
        Iterator<ThrottleTask> iter = _waitingQueue.iterator();
        while(iter.hasNext())
        {
            ThrottleTask task = iter.next();
            if (task == cancelTask)
            {
                iter.remove();
                break;
            }
        }    
    }  

    /**
     * Move an action to the paused queue 
     * @param task the task to pause
     */
    public void pauseWatchlistEntry(ThrottleTask task)
    {
        // Only appends to the paused queue; nothing is removed from the waiting queue here.
        _pausedQueue.add(task);
    } 

    /**
     * Move all paused actions to the waiting queue
     * @param source identifies the paused task to be moved to the waiting queue
     */
    public void resumePausedActions(final EventSource source)
    {
        // Resumed tasks join the tail of the waiting queue, behind tasks already waiting. Nothing
        // is dispatched here.
        Iterator<ThrottleTask> iter = _pausedQueue.iterator();
        while (iter.hasNext())
        {
            ThrottleTask task = iter.next();
            if(source == task.getEventSource())
            {
                iter.remove();
                _waitingQueue.add(task);
            }
        }        
    }

    /**
     * Runs on the event queue thread. Every object queued here must be a ThrottleTask.
     */
    protected void run(final Object task)
    {
        ((ThrottleTask)task).processThrottleTask();                
    }
    
    /**
     * Without thread switching, sendBatch runs at once on the caller's thread. Otherwise it is
     * wrapped as a task and run later through run().
     */
    protected void dispatchBatchInEventQueueThread()
    {
        if(!_switchThreads)
        {
            sendBatch();
            return;
        }
        super.enqueue(new ThrottleTaskAdapter(){
            public void processThrottleTask() {
                sendBatch();
            }
        });
    }
    
    /**
     * Works the same way, but the caller chooses whether to switch threads instead of using
     * _switchThreads.
     */
    protected void dispatchBatchInEventQueueThread(final boolean switchThreads)
    {
        if(!switchThreads)
        {
            sendBatch();
            return;
        }
        super.enqueue(new ThrottleTaskAdapter(){
            public void processThrottleTask() {
                sendBatch();
            }
        });
    }
}
