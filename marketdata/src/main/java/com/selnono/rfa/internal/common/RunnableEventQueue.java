/*
 * Runs queued tasks one per dispatch by passing each to the subclass's run method. Dispatch fails
 * only once the queue is both inactive and empty, so tasks left in the queue still drain.
 */
package com.selnono.rfa.internal.common;

import com.selnono.rfa.common.DeactivatedException;

/**
 * An EventQueue that dequeues a task object and runs it.
 */
public abstract class RunnableEventQueue extends EventQueueExt {

	public RunnableEventQueue(String name) {
		super(name);
	}

	protected int localDispatch(double timeout) throws DeactivatedException {
		if (!_active	
				&& (_queue == null || _queue.count() == 0))
        {
            throw new DeactivatedException();
        }

        Object task = dequeue(timeout);
        if (task != null) {
			run(task);	
        }
		// Returns the number of tasks still queued after the run, or -1 when dequeue yielded
		// nothing.
		return (task != null ? _queue.count() : -1);
	}

	protected abstract void run(Object task);

}
