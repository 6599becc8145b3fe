/*
 * Checks the order in which an event queue group delivers events from its member queues. The test
 * posts timer responses to high, normal and low queues and dispatches the group until it reports
 * nothing left. Each delivered event's closure is appended to a shared list, so the list records
 * the delivery order. The two tests differ only in the group's algorithm.
 */
package com.selnono.rfa.internal.common;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.EventQueueGroup;

public class EventQueueGroupImplTest
{
    /**
     * Closures in the order the client received them; JUnit makes a new test instance per test, so
     * the list starts empty in each test.
     */
    private final List<Object> _received = new ArrayList<Object>();

    private final Client _client = new Client()
    {
        public void processEvent(Event event)
        {
            _received.add(event.getClosure());
        }
    };

    private void post(EventQueueImpl queue, String closure)
    {
        // Each call leaves one event carrying the closure for the queue's owner to dispatch. The
        // test relies on it not reaching _client until the group dispatches it.
        new ResponseMessage(Event.TIMER_EVENT, Message.TIMER_MSG, queue, _client, closure).dispatch();
    }

    /** Two events on the high queue, one each on normal and low; returns the delivery order. */
    private List<Object> dispatchAll(boolean highToLow) throws Exception
    {
        EventQueueGroupImpl group = new EventQueueGroupImpl("group");
        EventQueueImpl high = new EventQueueImpl("high");
        EventQueueImpl normal = new EventQueueImpl("normal");
        EventQueueImpl low = new EventQueueImpl("low");
        // Queues are added low first and high last, so the adding order cannot be what yields the
        // expected high-first order.
        group.addEventQueue(low, EventQueueGroup.LOW);
        group.addEventQueue(normal, EventQueueGroup.NORMAL);
        group.addEventQueue(high, EventQueueGroup.HIGH);
        if (highToLow)
            group.setAlgorithm(EventQueueGroup.HIGH_TO_LOW);

        // Posting starts with the low queue for the same reason: only the priority can put H1
        // first.
        post(low, "L");
        post(normal, "N");
        post(high, "H1");
        post(high, "H2");
        // A return of -1 ends the loop; the loop treats it as every member queue being empty.
        while (group.dispatch(0) != -1)
            ;
        group.destroy();
        return _received;
    }

    @Test
    public void highToLowEmptiesEachPriorityBeforeTheNext() throws Exception
    {
        assertEquals(Arrays.asList("H1", "H2", "N", "L"), dispatchAll(true));
    }

    @Test
    public void abacabLetsLowerPrioritiesInBetween() throws Exception
    {
        // the default algorithm: high, then normal, then high again before low
        assertEquals(Arrays.asList("H1", "N", "H2", "L"), dispatchAll(false));
    }
}
