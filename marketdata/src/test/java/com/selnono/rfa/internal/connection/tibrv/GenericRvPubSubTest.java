/*
 * Checks that a generic message published on a subject over an RV connection reaches a subscriber
 * of that subject. A class-level setup builds an in-memory configuration and initializes the
 * shared Context once. The test acquires a session from it, creates a subscriber and a publisher,
 * and subscribes a recording client through an event queue. It then alternates publishing and
 * dispatching until the client holds data or ten seconds pass. The Context is uninitialized after
 * the class's tests.
 */
package com.selnono.rfa.internal.connection.tibrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.Context;
import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.config.ConfigDb;
import com.selnono.rfa.session.GenericPub;
import com.selnono.rfa.session.GenericPublisher;
import com.selnono.rfa.session.GenericSub;
import com.selnono.rfa.session.GenericSubscriber;
import com.selnono.rfa.session.Session;
import com.selnono.rfa.session.event.GenericSubEvent;
import com.tibco.tibrv.TibrvMsg;

/**
 * Generic publishing and subscribing over a connection of type rv: what the publisher sends on a
 * subject reaches the subscriber of that subject through its event queue.
 */
public class GenericRvPubSubTest
{
    @BeforeClass
    public static void initContext()
    {
        // Keys are prefixed with rvTest so the session name rvTest::Gen used below resolves to the
        // Sessions.Gen entry, whose connectionList names the Rv connection configured by the next
        // lines.
        ConfigDb cfg = new ConfigDb();
        cfg.addVariable("rvTest.Sessions.Gen.connectionList", "Rv");
        cfg.addVariable("rvTest.Connections.Rv.connectionType", "RV");
        cfg.addVariable("rvTest.Connections.Rv.service", "7500");
        cfg.addVariable("rvTest.Connections.Rv.dacs_SbeSubEnabled", "false");
        cfg.addVariable("rvTest.Connections.Rv.dacs_SbePubEnabled", "false");
        // Context.initialize must succeed before any Session.acquire, so a false result stops the
        // class here.
        assertTrue(Context.initialize(cfg));
    }

    @AfterClass
    public static void uninitContext()
    {
        Context.uninitialize();
    }

    static class Recorder implements Client
    {
        final List<GenericSubEvent> _data = new ArrayList<GenericSubEvent>();

        public void processEvent(Event event)
        {
            // Only events carrying data are recorded, so events of other types or with no data
            // cannot end the publishing loop early.
            if (event instanceof GenericSubEvent && ((GenericSubEvent)event).getData() != null)
                _data.add((GenericSubEvent)event);
        }
    }

    @Test
    public void subscriberReceivesWhatThePublisherSends() throws Exception
    {
        Session session = Session.acquire("rvTest::Gen");
        assertNotNull(session);
        GenericSubscriber subscriber = (GenericSubscriber)session.createEventSource(102, "subscriber");
        GenericPublisher publisher = (GenericPublisher)session.createEventSource(105, "publisher");

        EventQueue queue = EventQueue.create("rv queue");
        Recorder client = new Recorder();
        GenericSub sub = new GenericSub();
        sub.setSubject("TEST.QUOTE");
        assertNotNull(subscriber.subscribe(queue, sub, client, null));

        TibrvMsg msg = new TibrvMsg();
        msg.add("BID", "12.5");
        GenericPub pub = new GenericPub();
        pub.setSubject("TEST.QUOTE");
        pub.setData(msg);

        // the connection and its listener come up asynchronously: publish until the data arrives
        long end = System.currentTimeMillis() + 10000;
        // Each pass publishes again, so the subscriber may receive several copies; only the first
        // recorded event is checked below.
        while (client._data.isEmpty() && System.currentTimeMillis() < end)
        {
            publisher.publish(pub);
            queue.dispatch(100);
        }

        assertTrue("no data received", !client._data.isEmpty());
        GenericSubEvent event = client._data.get(0);
        assertEquals("TEST.QUOTE", event.getSubject());
        assertEquals("12.5", ((TibrvMsg)event.getData()).get("BID"));

        // The event sources are destroyed before the queue is deactivated, and the session that
        // created them is released last.
        subscriber.destroy();
        publisher.destroy();
        queue.deactivate();
        session.release();
    }
}
