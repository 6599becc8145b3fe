/*
 * Checks that deactivating a queue wakes a thread blocked in dispatch on an empty plain queue or
 * an empty timer queue.
 */
package com.selnono.rfa.internal.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.selnono.rfa.common.DeactivatedException;

public class EventQueueImplTest
{
    @Test
    public void deactivateReleasesADispatcherWaitingOnAnEmptyQueue() throws Exception
    {
        final EventQueueImpl queue = new EventQueueImpl("waiting");
        final CountDownLatch released = new CountDownLatch(1);
        Thread dispatcher = new Thread() {
            public void run() {
                try {
                    // A wait of -1 blocks while the queue is empty; this test passes only if
                    // deactivate makes the call throw DeactivatedException.
                    queue.dispatch(-1);
                } catch (DeactivatedException expected) {
                    released.countDown();
                } catch (Exception other) {
                }
            }
        };
        dispatcher.start();
        // Gives the dispatcher time to reach its blocking wait before deactivation, so the test
        // exercises the wake-up and not a check made on entry.
        Thread.sleep(100);
        queue.deactivate();
        assertTrue(released.await(5, TimeUnit.SECONDS));
        queue.destroy();
    }

    @Test
    public void deactivateReleasesADispatcherWaitingOnAnEmptyTimerQueue() throws Exception
    {
        final TimerEventQueue queue = new TimerEventQueue("timer");
        Thread dispatcher = new Thread() {
            public void run() {
                try {
                    queue.dispatch(-1);
                } catch (Exception ignored) {
                }
            }
        };
        // Daemon, so a dispatcher that never wakes cannot keep the JVM running after the test
        // fails.
        dispatcher.setDaemon(true);
        dispatcher.start();
        Thread.sleep(100);
        queue.deactivate();
        dispatcher.join(5000);
        // Any way out of dispatch counts here, because the thread swallows every exception; only
        // the thread ending within 5 s is checked.
        assertFalse(dispatcher.isAlive());
        queue.destroy();
    }
}
