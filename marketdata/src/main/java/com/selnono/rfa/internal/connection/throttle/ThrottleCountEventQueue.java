package com.selnono.rfa.internal.connection.throttle;

import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.internal.connection.rssl.RSSLSubscription;

import java.util.LinkedList;

/**
 * Count based queue which throttles the number of pending requests. 
 * Subscription requests may have multiple items in each request message, and
 * every item is checked against the pending limit. A waiting queue and paused
 * queue is also maintained.
 *
 */
public class ThrottleCountEventQueue extends ThrottleEventQueue implements ThrottleQueue, ThrottleCountEventQueueMBean
{
    /**
     * Counts tasks dispatched and not yet answered. enqueue and sendBatch increment it by one per
     * task, and indicateReceived decrements it.
     */
    protected int _maxPendingCount;
    protected int _flushBatchCount;
    protected int _count = 0;
    /**
     * Holds the real maximum while disable() has set it to 0.
     */
    protected int _savedCount = 0;

    /**
     * Constructor.
     * @param queueName Thread label that will be associated with the throttle queue threads
     * @param maxPendingCount the maximum limit on the number of items pending, which if
     *        exceeded will cause events to be pushed to the waiting queue
     * @param flushBatchCount the number of items which must be available before the waiting
     *        queue can flush a batch of events
     * @param batchProcessor if non-null, a callback facility used to dispatch a batch of requests
     * @param switchThreads indicates if we should switch to the event queue thread
     */
    public ThrottleCountEventQueue(final String queueName, 
                                   final int maxPendingCount, 
                                   final int flushBatchCount, 
                                   final ThrottleBatchProcessor batchProcessor,                                    
                                   final boolean switchThreads)
    {
        super(queueName);
        _batchProcessor = batchProcessor;
        _maxPendingCount = maxPendingCount;
        _flushBatchCount = flushBatchCount;
        _switchThreads = switchThreads;
    }

    public int getPendingCount()
    {
        return _count;
    }

    public int getWaitingCount()
    {
        return _waitingQueue.size();
    }

    public void cancelAllWaitingActions()
    {
        super.cancelAllWaitingActions();
        _count = 0;
    }

    public void resumePausedActions(final EventSource eventSource)
    {
        super.resumePausedActions(eventSource);
        checkIfBatchCanBeSent();
    }

    /**
     * Enqueue a task to the throttle queue which handles task throttling.
     * @task - the throttle task associated with the request.
     */
    public void enqueue(final ThrottleTask task)
    {
        // A subscription is checked by the number of items in its request. For example, with
        // _count 8, max 10 and a 3-item subscription, checkCount is 11 and the task waits.
        int checkCount = _count;
        
        // subscriptions count every item in the request message
        if (task instanceof RSSLSubscription)
            checkCount += ((RSSLSubscription)task).getItemCountInRequestMessage();   
        else 
            checkCount++; 
        // Anything already waiting forces new tasks to queue behind it, so tasks are never
        // dispatched out of order.
        if ((checkCount > _maxPendingCount) || (_waitingQueue.size() != 0)) {
            _waitingQueue.add(task);
        } else {
            _count++;
            task.processThrottleTask();
        }
    }

    /**
     * Takes tasks from the head only. If the head does not fit, for example _count 7, max 10 and a
     * 4-item subscription giving 11, it stays queued and the loop ends because checkCount has
     * reached the limit.
     */
    void sendBatch()
    {
        if(_waitingQueue.size() == 0)
            return;
        
        int checkCount = _count;
        // With a batch processor, the selected tasks go out together in one call. Otherwise each
        // task is processed as it is removed.
        if (_batchProcessor != null) {
            LinkedList<ThrottleTask> batch = new LinkedList<ThrottleTask>();
            while ((_waitingQueue.size() > 0) && (checkCount < _maxPendingCount)) {
                ThrottleTask task = _waitingQueue.element();
                
                // subscriptions count every item in the request message
                if (task instanceof RSSLSubscription)
                    checkCount += ((RSSLSubscription)task).getItemCountInRequestMessage();   
                else 
                    checkCount++; 

                if (checkCount <= _maxPendingCount) {
                    _count++;
                    
                    // remove first one from the queue
                     batch.add(_waitingQueue.removeFirst());
                }
            }     
            if (batch.size() != 0) {
                _batchProcessor.processThrottleBatch(batch);
            }
        } else {
            while((_waitingQueue.size() > 0) && (checkCount < _maxPendingCount))
            {
                ThrottleTask task = _waitingQueue.element();             
                
                // subscriptions count every item in the request message
                if (task instanceof RSSLSubscription)
                    checkCount += ((RSSLSubscription)task).getItemCountInRequestMessage();   
                else 
                    checkCount++; 

                if (checkCount <= _maxPendingCount) {
                    _count++;
                    // remove first one from the queue
                    _waitingQueue.removeFirst().processThrottleTask();
                }                
           }
        }
    }

    /**
     * Indicates that a response was received.  May cause events to be dispatched from one of the 
     * waiting queues provided the appropriate conditions are met.
     */
    public void indicateReceived()
    {
        // There is no floor here, so extra calls can push _count below zero.
        _count--;
        checkIfBatchCanBeSent();        
    }

    public void indicateReceived(boolean switchThreads)
    {
        _count--;
        checkIfBatchCanBeSent(switchThreads);        
    }
    
    /**
     * Flushes only when at least _flushBatchCount slots are free. For example, with max 100, count
     * 95 and flush 10, only 5 are free, so nothing is sent.
     */
    protected void checkIfBatchCanBeSent()
    {
        if(_waitingQueue.size() == 0)
            return;

        if((_maxPendingCount - _count) >= _flushBatchCount)
        {
            dispatchBatchInEventQueueThread();
        }
    }

    protected void checkIfBatchCanBeSent(final boolean switchThreads)
    {
        if(_waitingQueue.size() == 0)
            return;

        if((_maxPendingCount - _count) >= _flushBatchCount)
        {
            dispatchBatchInEventQueueThread(switchThreads);
        }
    }
    

    /*
     * Changes the maximum pending item count.
     */ 
    public void setMaxCount(final int maxPendingCount)
    {
        _maxPendingCount = maxPendingCount;
        // Keeps the flush size below the maximum. For example, with max 10 and flush 10, flush
        // becomes 9.
        if (_flushBatchCount >= _maxPendingCount)
            _flushBatchCount =_maxPendingCount - 1;
        checkIfBatchCanBeSent();
    } 

    public int getMaxCount()
    {
        return _maxPendingCount;
    }
    
    public int getFlushBatchCount()
    {
        return _flushBatchCount;
    }
    
    public boolean isBatchCanBeSent()
    {
        return ((_maxPendingCount - _count) >= _flushBatchCount);    
    }
    
    public int getPausedCount()
    {
        return _pausedQueue.size();        
    }    
    
    /**
     * A maximum of 0 sends every new task to the waiting queue and stops sendBatch from removing
     * any task.
     */
    public void disable()
    {
        _savedCount = _maxPendingCount;
        _maxPendingCount = 0;
    }
    
    public void enable()
    {
        _maxPendingCount = _savedCount;
        _savedCount = 0;
        checkIfBatchCanBeSent(); 
    }
    
    /**
     * Adjusts the count without checking whether a batch can now be sent. A negative amount lowers
     * it.
     */
    public void incrementCount(int amount)
    {
        _count += amount;
    }
}
