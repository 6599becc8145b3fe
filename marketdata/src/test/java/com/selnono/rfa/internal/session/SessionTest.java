/*
 * Sets up a context from an in-memory configuration with one consumer session and one provider
 * session, then checks what acquiring them yields and how events reach a client. The event tests
 * share one pattern: create an event source from the session, register a Recorder on a new
 * EventQueue, and call Recorder.await, which dispatches that queue until an event of the wanted
 * type is recorded. Each test tears down in the order source, queue, session, and the class hooks
 * initialise the context once for all tests.
 */
package com.selnono.rfa.internal.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.Context;
import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.EventSource;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.config.ConfigDb;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.session.omm.OMMItemGenericSubmitMsg;
import com.selnono.rfa.internal.common.HandleImpl;
import com.selnono.rfa.internal.session.md.MarketDataItemEventMsg;
import com.selnono.rfa.internal.session.md.SubOpenReqMsg;
import com.selnono.rfa.internal.session.ommc.OMMSvcInfoAggregate;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.rfa.rdm.RDMUser;
import com.selnono.rfa.session.MarketDataItemSub;
import com.selnono.rfa.session.Session;
import com.selnono.rfa.session.TimerIntSpec;
import com.selnono.rfa.session.event.MarketDataItemEvent;
import com.selnono.rfa.session.event.MarketDataItemStatus;
import com.selnono.rfa.session.omm.OMMConsumer;
import com.selnono.rfa.session.omm.OMMItemIntSpec;
import com.selnono.rfa.session.omm.OMMListenerEvent;
import com.selnono.rfa.session.omm.OMMListenerIntSpec;
import com.selnono.rfa.session.omm.OMMProvider;

/**
 * Sessions acquired from configuration, and the OMM event sources SessionManager creates for
 * them. The consumer session's RSSL connection is only opened on login, so it needs no server;
 * the provider listens on a free port.
 */
public class SessionTest
{
    @BeforeClass
    public static void initContext() throws Exception
    {
        // keeps the provider's start-up message pool small
        System.setProperty("rfajJunitMode", "1");
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // provider's listener can take the number written into the configuration below.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();

        // Keys run namespace, then Sessions or Connections, then a name; "sesTest::Cons" and
        // "sesTest::Prov" resolve to the two sessions set here.
        ConfigDb cfg = new ConfigDb();
        cfg.addVariable("sesTest.Sessions.Cons.connectionList", "Rssl");
        cfg.addVariable("sesTest.Connections.Rssl.connectionType", "RSSL");
        cfg.addVariable("sesTest.Sessions.Prov.connectionList", "Listener");
        cfg.addVariable("sesTest.Connections.Listener.connectionType", "RSSL_PROV");
        cfg.addVariable("sesTest.Connections.Listener.portNumber", String.valueOf(port));
        assertTrue(Context.initialize(cfg));
    }

    @AfterClass
    public static void uninitContext()
    {
        Context.uninitialize();
    }

    static class Recorder implements Client
    {
        final List<Event> _events = new ArrayList<Event>();

        public void processEvent(Event event)
        {
            _events.add(event);
        }

        /** Dispatches the queue until an event of the type arrives (10 s at most). */
        Event await(EventQueue queue, int type) throws Exception
        {
            long end = System.currentTimeMillis() + 10000;
            // Each pass calls dispatch(100) and then rescans, so the ten-second deadline is
            // checked only between dispatch calls.
            while (System.currentTimeMillis() < end)
            {
                queue.dispatch(100);
                // The list keeps every event recorded so far and is scanned from the start, so an
                // event recorded during an earlier call also satisfies a later call for its type.
                for (Event e : _events)
                    if (e.getType() == type)
                        return e;
            }
            // fail throws AssertionError, so the return below only gives the method a value on
            // every path.
            fail("no event of type " + type);
            return null;
        }
    }

    @Test
    public void consumerDeliversItsTimerEvents() throws Exception
    {
        Session session = Session.acquire("sesTest::Cons");
        assertNotNull(session);
        // the same name gives the same session
        Session again = Session.acquire("sesTest::Cons");
        // Acquiring the same name twice returns one instance; the extra acquire gets its own
        // release, and the first is released at the end.
        assertSame(session, again);
        again.release();

        // Type 108 yields an OMMConsumer, as the next assertion checks, and the source reports
        // that type back.
        EventSource source = session.createEventSource(108, "consumer");
        assertTrue(source instanceof OMMConsumer);
        assertEquals(108, source.getEventSourceType());

        EventQueue queue = EventQueue.create("consumer queue");
        Recorder client = new Recorder();
        TimerIntSpec timer = new TimerIntSpec();
        timer.setDelay(10);
        // The handle returned here and the "closure" object are what the timer event must carry,
        // as the two assertions below compare.
        Handle handle = ((OMMConsumer)source).registerClient(queue, timer, client, "closure");

        Event event = client.await(queue, Event.TIMER_EVENT);
        assertSame(handle, event.getHandle());
        assertEquals("closure", event.getClosure());

        source.destroy();
        queue.deactivate();
        session.release();
    }

    @Test
    public void providerOpensItsListener() throws Exception
    {
        Session session = Session.acquire("sesTest::Prov");
        assertNotNull(session);
        // Type 107 yields an OMMProvider, whose listener uses the port chosen in initContext.
        EventSource source = session.createEventSource(107, "provider");
        assertTrue(source instanceof OMMProvider);

        EventQueue queue = EventQueue.create("provider queue");
        Recorder client = new Recorder();
        ((OMMProvider)source).registerClient(queue, new OMMListenerIntSpec(), client, null);

        OMMListenerEvent event = (OMMListenerEvent)client.await(queue, Event.OMM_LISTENER_EVENT);
        assertSame(OMMListenerEvent.SUCCESS, event.getStatus().getState());

        source.destroy();
        queue.deactivate();
        session.release();
    }

    @Test
    public void consumerAnswersALoginThatNamesAService() throws Exception
    {
        Session session = Session.acquire("sesTest::Cons");
        OMMConsumer consumer = (OMMConsumer)session.createEventSource(108, "login consumer");
        EventQueue queue = EventQueue.create("login queue");
        Recorder client = new Recorder();
        // A login REQUEST with the REFRESH indication whose attribute info names service "SVC" and
        // user "user".
        OMMMsg login = OMMPool.create().acquireMsg();
        login.setMsgType(OMMMsg.MsgType.REQUEST);
        login.setMsgModelType(RDMMsgTypes.LOGIN);
        login.setIndicationFlags(OMMMsg.Indication.REFRESH);
        login.setAttribInfo("SVC", "user", RDMUser.NameType.USER_NAME);
        OMMItemIntSpec spec = new OMMItemIntSpec();
        spec.setMsg(login);
        // No server runs for the RSSL connection, so the item event awaited below must come from
        // the consumer itself.
        consumer.registerClient(queue, spec, client, null);

        // the login refresh made for the client before any connection answers
        client.await(queue, Event.OMM_ITEM_EVENT);

        consumer.destroy();
        queue.deactivate();
        session.release();
    }

    @Test
    public void servicesWithoutQosAreAllKeptInASortedSet()
    {
        SessionImpl session = (SessionImpl)Session.acquire("sesTest::Cons");
        OMMSvcInfoAggregate a = new OMMSvcInfoAggregate("SVC_A", session);
        OMMSvcInfoAggregate b = new OMMSvcInfoAggregate("SVC_B", session);
        // a service group keeps its services in such a set
        SortedSet<SvcInfoAggregate> set = new TreeSet<SvcInfoAggregate>();
        set.add(a);
        set.add(b);
        // TreeSet drops an element that compares equal to one already present, so a size of 2
        // shows two differently named aggregates without QoS compare as unequal.
        assertEquals(2, set.size());
        a.cleanup();
        b.cleanup();
        session.release();
    }

    /** A closed-recover status in a service group keeps the stale state the user last saw. */
    @Test
    public void itemKeptStaleIsReportedStale()
    {
        HandleImpl handle = new HandleImpl();
        MarketDataItemSub sub = new MarketDataItemSub();
        sub.setServiceName("SVC");
        sub.setItemName("IBM.N");
        handle.setInterestSpec(sub);
        // Built from an open request whose handle carries a subscription to IBM.N on SVC, with
        // event type STATUS and state CLOSED_RECOVER.
        MarketDataItemEventMsg event = new MarketDataItemEventMsg(new SubOpenReqMsg(handle, null), null, null, 0,
                MarketDataItemEvent.STATUS, MarketDataItemStatus.CLOSED_RECOVER, MarketDataItemStatus.NONE, "", null, true);
        event.setStaleNoChange(true);
        assertTrue(event.isStale());
        event.setStaleNoChange(false);
        // Clearing the flag leaves the state NO_CHANGE instead of the CLOSED_RECOVER the event was
        // built with.
        assertSame(MarketDataItemStatus.NO_CHANGE, event.getStatus().getState());
    }

    @Test
    public void pooledGenericSubmitTakesTheNewEventType()
    {
        // One type comes back after a different one, so a message created again after a release is
        // checked to carry the type passed to createMsg, not its earlier one.
        int[] types = { Message.OMM_ITEM_GENERIC_SUBMIT_MSG, Message.OMM_DIRECTORY_STREAM_GENERIC_MSG,
                        Message.OMM_ITEM_GENERIC_SUBMIT_MSG };
        for (int type : types)
        {
            OMMItemGenericSubmitMsg msg = OMMItemGenericSubmitMsg.createMsg(null, null, type);
            assertEquals(type, msg.getMessageType());
            msg.release();
        }
    }

    @Test
    public void sessionWithoutConnectionListIsNotCreated()
    {
        // No connectionList is configured under this name, so acquire gives null.
        assertNull(Session.acquire("sesTest::NotConfigured"));
    }
}
