package com.selnono.rfa.internal.connection.throttle;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

/**
 * The throttle queues hold requests back and hand them to their batch processor as their limits
 * allow: the count queue when responses free pending places, the timer queue once per interval.
 */
public class ThrottleQueueTest
{
    /** Records which tasks were sent and which batches the processor received. */
    private final List<String> _sent = new ArrayList<String>();
    private final List<Integer> _batchSizes = new ArrayList<Integer>();

    private final ThrottleBatchProcessor _processor = new ThrottleBatchProcessor()
    {
        public void processThrottleBatch(Collection<ThrottleTask> tasks)
        {
            _batchSizes.add(tasks.size());
            for (ThrottleTask task : tasks)
                task.processThrottleTask();
        }
    };

    private ThrottleTask task(final String name)
    {
        return new ThrottleTaskAdapter()
        {
            public void processThrottleTask()
            {
                _sent.add(name);
            }
        };
    }

    @Test
    public void countQueueReleasesWaitingTasksAsResponsesArrive()
    {
        // at most 2 pending; a batch is sent once 1 place is free
        ThrottleCountEventQueue queue = new ThrottleCountEventQueue("count test", 2, 1, _processor, false);
        queue.enqueue(task("a"));
        queue.enqueue(task("b"));
        queue.enqueue(task("c"));
        queue.enqueue(task("d"));
        assertEquals("[a, b]", _sent.toString());
        assertEquals(2, queue.getWaitingCount());

        queue.indicateReceived();
        assertEquals("[a, b, c]", _sent.toString());
        assertEquals("[1]", _batchSizes.toString());
        assertEquals(2, queue.getPendingCount());

        // a disabled queue holds its tasks; enabling it again lets them go
        queue.disable();
        queue.indicateReceived();
        assertEquals("[a, b, c]", _sent.toString());
        queue.enable();
        assertEquals("[a, b, c, d]", _sent.toString());
        assertEquals(0, queue.getWaitingCount());
    }

    @Test(timeout = 10000)
    public void timerQueueReleasesTheConfiguredNumberPerInterval() throws Exception
    {
        // 2 requests per 20 millisecond interval
        ThrottleTimerEventQueue queue = new ThrottleTimerEventQueue("timer test", 20, 2, _processor);
        try
        {
            queue.enqueue(task("a"));
            queue.enqueue(task("b"));
            queue.enqueue(task("c"));
            assertEquals("[]", _sent.toString());

            // each interval's batch is run on the queue's own dispatch
            while (_batchSizes.size() < 2)
                queue.dispatch(1000);
            assertEquals("[a, b, c]", _sent.toString());
            assertEquals("[2, 1]", _batchSizes.toString());
            assertEquals(0, queue.getWaitingCount());
        }
        finally
        {
            queue.deactivate();
        }
    }

    @Test(timeout = 10000)
    public void timerQueueEnabledTwiceHoldsItsTasksOnceDisabled() throws Exception
    {
        ThrottleTimerEventQueue queue = new ThrottleTimerEventQueue("timer test", 20, 2, _processor);
        try
        {
            queue.enqueue(task("a"));
            // enabling a running queue, e.g. on a second connection up, must not arm a second timer
            queue.enable();
            queue.disable();
            long end = System.currentTimeMillis() + 300;
            while (System.currentTimeMillis() < end)
                queue.dispatch(50);
            assertEquals("[]", _sent.toString());

            queue.enable();
            while (_sent.isEmpty())
                queue.dispatch(1000);
            assertEquals("[a]", _sent.toString());
        }
        finally
        {
            queue.deactivate();
        }
    }
}
