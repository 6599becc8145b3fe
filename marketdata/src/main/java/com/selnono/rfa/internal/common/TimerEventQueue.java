/*
 * Schedules Runnables on the GlobalTimer timer. When a timer task fires, it enqueues its Runnable,
 * which then runs on the thread dispatching this queue. Tasks that fire while the queue is not
 * active are dropped.
 */
package com.selnono.rfa.internal.common;

import java.util.Timer;
import java.util.TimerTask;

/**
 * EventQueue that supports Timer functionality.
 * 
 */
public class TimerEventQueue extends RunnableEventQueue {

	Timer _timer;

	public TimerEventQueue(String name) {
		super(name);
		_timer = GlobalTimer._timer;
	}

	public TimerTask schedule(Runnable task, long delay) {
		TimerTask tt = new TimerQueueTask(task);
		_timer.schedule(tt, delay);
		return tt;
	}

	public TimerTask schedule(Runnable task, long delay, long period) {
		TimerTask tt = new TimerQueueTask(task);
		_timer.schedule(tt, delay, period);
		return tt;
	}

	public void deactivate() {
		super.deactivate();
		// The timer reference is cleared here, so a call to schedule after deactivate throws
		// NullPointerException.
		_timer = null;
	}

	protected void run(Object o) {
		((Runnable) o).run();
	}

	class TimerQueueTask extends TimerTask {

		Runnable _task;

		TimerQueueTask(Runnable task) {
			_task = task;
		}

		public void run() {
			if (!TimerEventQueue.this.isActive())
				return;
			TimerEventQueue.this.enqueue(_task);
		}
	}

}
