/*
 * Paces queued throttle tasks with a one-shot timer on the shared GlobalTimer; the
 * indicateReceived hooks do nothing here. enqueue arms the timer when the queue goes from empty to
 * one task, and the timer task calls dispatchBatchInEventQueueThread. sendBatch takes a batch from
 * the head of _waitingQueue and either passes it to _batchProcessor or runs each task itself, then
 * rearms the timer while tasks remain. scheduleTimer cancels any armed task first, so
 * _executeNextBatchTimerTask holds at most one pending run.
 */
package com.selnono.rfa.internal.connection.throttle;

import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.internal.common.GlobalTimer;
import com.selnono.rfa.internal.connection.rssl.RSSLSubscription;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Releases waiting tasks in batches on a timer. Each run sends at most _maxActionsPerInterval
 * items, except that a single task larger than that is sent alone, and the timer fires
 * _timerInterval milliseconds after it is armed.
 */
public class ThrottleTimerEventQueue extends ThrottleEventQueue implements ThrottleQueue, ThrottleTimerEventQueueMBean {

	
	/**
	 * Shared timer from GlobalTimer; this class cancels only its own TimerTask, never the Timer
	 * itself.
	 */
	protected Timer _timer;
	protected int _timerInterval;
	protected int _maxActionsPerInterval;
	protected TimerTask _executeNextBatchTimerTask;
	
	public ThrottleTimerEventQueue(String name, int timerInterval, int maxActionsPerInterval, ThrottleBatchProcessor batchProcessor)
	{
		super(name);
		_timer = GlobalTimer._timer;
		_timerInterval = timerInterval;
		_maxActionsPerInterval = maxActionsPerInterval;
		_batchProcessor = batchProcessor;
	}
	
	public void resumePausedActions(EventSource eventSource) {
		super.resumePausedActions(eventSource);
		if(_waitingQueue.size() > 0)
			scheduleTimer();	
	}

	public void cancelAllWaitingActions() {
		super.cancelAllWaitingActions();
		deactivateTimer();
	}

	public void cancelWaitingActions(EventSource eventSource) {
		super.cancelWaitingActions(eventSource);
		// The timer is stopped only once nothing is left waiting; otherwise the pending run still
		// serves the remaining tasks.
		if(_waitingQueue.size() == 0)
			deactivateTimer();
	}
	
	public void enqueue(ThrottleTask throttleTask) {
		if (throttleTask == null) return;
		_waitingQueue.add(throttleTask);
		// Only the first task into an empty queue arms the timer, so later enqueues do not push
		// the pending run back.
		if(_waitingQueue.size() == 1)
			scheduleTimer();
	}

	@Override
    public void indicateReceived()
    { }

	@Override
    public void indicateReceived(boolean switchThreads)
    { }

	@Override
	protected void sendBatch() {
		// tasksToSend sums item counts, not tasks: an RSSLSubscription counts
		// getItemCountInRequestMessage items and any other task counts 1.
		int tasksToSend = 0;
		int itemCount = 1;
		if(_batchProcessor != null)
		{
			if(_waitingQueue.size() > 0)
			{
				ThrottleTask nextWaitingTask = _waitingQueue.element();
				if(nextWaitingTask instanceof RSSLSubscription)
					itemCount = ((RSSLSubscription) nextWaitingTask).getItemCountInRequestMessage();
			}
			LinkedList<ThrottleTask> batchTasks = new LinkedList<ThrottleTask>();
			// The head task is always taken when nothing is taken yet, so an oversized task goes
			// alone. With a limit of 10 and head counts 4, 5, 3, the run takes 4 and 5 (total 9)
			// and stops because 9 plus 3 is 12.
			while(_waitingQueue.size() > 0 && (tasksToSend == 0 || (tasksToSend + itemCountOf(_waitingQueue.element())) <= _maxActionsPerInterval))
			{
				ThrottleTask task = _waitingQueue.element();
				if(task instanceof RSSLSubscription)
					itemCount = ((RSSLSubscription)task).getItemCountInRequestMessage();
				else
					itemCount = 1;
				tasksToSend += itemCount;
				batchTasks.add(_waitingQueue.removeFirst());	
			}
			// The processor gets the batch in queue order; it is empty when the queue was empty.
			_batchProcessor.processThrottleBatch(batchTasks);
		}
		else
		{
			if(_waitingQueue.size() > 0)
			{
				ThrottleTask nextWaitingTask = _waitingQueue.element();
				if(nextWaitingTask instanceof RSSLSubscription)
					itemCount = ((RSSLSubscription) nextWaitingTask).getItemCountInRequestMessage();
			}
			while(_waitingQueue.size() > 0 && (tasksToSend == 0 || (tasksToSend + itemCountOf(_waitingQueue.element())) <= _maxActionsPerInterval))
			{
				ThrottleTask task = _waitingQueue.removeFirst();
				if(task instanceof RSSLSubscription)
					itemCount = ((RSSLSubscription)task).getItemCountInRequestMessage();
				else
					itemCount = 1;
				tasksToSend += itemCount;
				// Without a processor each task is removed first and then run, in queue order.
				task.processThrottleTask();
			}	
		}
		// Leftover tasks wait one more full interval.
		if(_waitingQueue.size() > 0)
			scheduleTimer();
	}
	
	protected void scheduleTimer()
	{
		// Cancelling first means rearming restarts the interval from now.
		deactivateTimer();
		_executeNextBatchTimerTask = new TimerTask(){
			public void run() {
				dispatchBatchInEventQueueThread();
			}
		};
		_timer.schedule(_executeNextBatchTimerTask, _timerInterval);	
	}
	
	@Override
	public void deactivate()
	{
		deactivateTimer();
		super.deactivate();
	}
	
	protected void deactivateTimer()
	{
		if(_executeNextBatchTimerTask != null)
		{
			_executeNextBatchTimerTask.cancel();
			_executeNextBatchTimerTask = null;
		}
	}
	
	private static int itemCountOf(ThrottleTask task)
	{
		if(task instanceof RSSLSubscription)
			return ((RSSLSubscription) task).getItemCountInRequestMessage();
		return 1;
	}
	
	public int getPendingCount() {
		return -1; //Not supported for timer-based queue
	}

	public int getWaitingCount() {
		return _waitingQueue.size();
	}
	
	public int getPausedCount()
	{
		return _pausedQueue.size();
	}
	
	public int getRequestPerInterval() {
		return _maxActionsPerInterval;
	}

	public int getTimerInterval() {
		return _timerInterval;
	}

	public void incrementCount(int adjustBy)
    {
    }
	
	public void disable() {
		// Stops the pending run but keeps queued tasks, so enable can restart pacing from them.
		if(_waitingQueue.size() > 0)
			deactivateTimer();
	}
	
	public void enable() {
		// With an empty queue nothing is armed; the next enqueue arms the timer.
		if(_waitingQueue.size() > 0)
			scheduleTimer();	
	}

	public static void main(String[] args) {

	}


	
}
