/*
 * Runs one session with a single sass3 connection through a publish, subscribe and contribute
 * cycle. Setup builds the configuration, initializes the context and acquires the session once for
 * the class. Teardown releases the session before uninitializing the context. The test publishes
 * an image first, then subscribes to an unknown item and to the published one, then contributes
 * twice. It reads each outcome through Recorder.await, which drains a queue's events in arrival
 * order. Event sources are destroyed before their queues are deactivated.
 */
package com.selnono.rfa.internal.connection.sass3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
import com.selnono.rfa.session.MarketDataContributor;
import com.selnono.rfa.session.MarketDataContributorInterestSpec;
import com.selnono.rfa.session.MarketDataItemCont;
import com.selnono.rfa.session.MarketDataItemSub;
import com.selnono.rfa.session.MarketDataSubscriber;
import com.selnono.rfa.session.MarketDataUnmanagedItemPub;
import com.selnono.rfa.session.MarketDataUnmanagedPublisher;
import com.selnono.rfa.session.MarketDataUnmanagedPublisherInterestSpec;
import com.selnono.rfa.session.Session;
import com.selnono.rfa.session.event.MarketDataItemContReplyEvent;
import com.selnono.rfa.session.event.MarketDataItemContReplyStatus;
import com.selnono.rfa.session.event.MarketDataItemEvent;
import com.selnono.rfa.session.event.MarketDataItemStatus;

/**
 * Unmanaged publisher and subscriber of a session on a sass3 connection, over the sass3j stand-in
 * library, which keeps what is published and answers subscriptions with it, and a contributor whose
 * contributions it applies to the items it keeps.
 */
public class Sass3ConnectionJobsTest
{
    /**
     * Acquired once for the whole class and shared by setup, the test and teardown.
     */
    static Session _session;

    @BeforeClass
    public static void init()
    {
        ConfigDb cfg = new ConfigDb();
        // Keys follow application.Sessions.session and application.Connections.connection. The
        // session name s3Jobs::Md acquired below therefore finds this connection list and, through
        // it, the S3 keys.
        cfg.addVariable("s3Jobs.Sessions.Md.connectionList", "S3");
        cfg.addVariable("s3Jobs.Connections.S3.connectionType", "sass3");
        cfg.addVariable("s3Jobs.Connections.S3.subscriberRV_Connection", "Rv");
        cfg.addVariable("s3Jobs.Connections.S3.defaultExchange", "NaE");
        // the session holds a publication until its service is up, and the stand-in knows no service
        // before something is published on it: the service is configured as a static one
        cfg.addVariable("s3Jobs.Connections.S3.rvrdStaticServiceList", "SVC");
        cfg.addVariable("s3Jobs.Connections.S3.sass3JniConnectTimeout", "5");
        cfg.addVariable("s3Jobs.Connections.S3.dacs_CbeEnabled", "false");
        cfg.addVariable("s3Jobs.Connections.S3.dacs_SbeSubEnabled", "false");
        cfg.addVariable("s3Jobs.Connections.S3.dacs_SbePubEnabled", "false");
        cfg.addVariable("s3Jobs.Connections.Rv.service", "7500");
        // the stand-in has no dictionaries
        cfg.addVariable("_System.DataDictionaries.autoDictionaryDownload", "false");
        // Asserted so that a rejected configuration fails setup here instead of surfacing later as
        // a null session.
        assertTrue(Context.initialize(cfg));
        _session = Session.acquire("s3Jobs::Md");
        assertNotNull(_session);
    }

    @AfterClass
    public static void uninit()
    {
        // Released before the context is uninitialized, the reverse of setup.
        _session.release();
        Context.uninitialize();
    }

    static class Recorder implements Client
    {
        /**
         * Filled by processEvent as the queue dispatches and emptied from the front by await.
         */
        final List<Event> _events = new ArrayList<Event>();

        public void processEvent(Event event)
        {
            _events.add(event);
        }

        /**
         * Dispatches the queue until an event of the type arrives, not a stale item event (waiting for
         * the service), and takes it and the events before it.
         */
        <T extends Event> T await(EventQueue queue, Class<T> type) throws Exception
        {
            // Twenty-second deadline; each pass dispatches for up to 100 milliseconds and then
            // drains the list.
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                queue.dispatch(100);
                while (!_events.isEmpty()) {
                    // Each event is removed as it is inspected, so non-matching events are
                    // dropped, including stale item events sent while the service is not yet up. A
                    // later await on the same recorder therefore sees only newer events. Example:
                    // for the IBM.N client, the first await consumes the image, so the second
                    // await returns the update.
                    Event e = _events.remove(0);
                    if (type.isInstance(e) && !(e instanceof MarketDataItemEvent
                            && ((MarketDataItemEvent)e).getStatus().getState() == MarketDataItemStatus.STALE))
                        return type.cast(e);
                }
            }
            // fail throws, so the return below only satisfies the compiler.
            fail("no " + type.getSimpleName());
            return null;
        }
    }

    /**
     * Each call makes a fresh recorder for one item of service SVC, so events of different items
     * never share a list.
     */
    private static Recorder subscribe(MarketDataSubscriber subscriber, EventQueue queue, String item)
            throws Exception
    {
        Recorder client = new Recorder();
        MarketDataItemSub sub = new MarketDataItemSub();
        sub.setServiceName("SVC");
        sub.setItemName(item);
        subscriber.subscribe(queue, sub, client, null);
        return client;
    }

    @Test
    public void subscriberGetsThePublishedImageAndContributionsAndNotFoundForOtherItems() throws Exception
    {
        // The image is published before the subscriber even exists, so the later IBM.N
        // subscription can only be answered from what the library kept.
        MarketDataUnmanagedPublisher publisher = (MarketDataUnmanagedPublisher)_session.createEventSource(104, "publisher");
        EventQueue pubQueue = EventQueue.create("publisher queue");
        // Registered with a recorder whose events are never read.
        publisher.registerClient(pubQueue, new MarketDataUnmanagedPublisherInterestSpec(), new Recorder(), null);
        MarketDataUnmanagedItemPub pub = new MarketDataUnmanagedItemPub();
        pub.setMarketDataMsgType(MarketDataUnmanagedItemPub.IMAGE);
        // A subscription to item IBM.N of service SVC is expected to match this subject, as the
        // image assertions below show.
        pub.setSubject("SVC.ANY.IBM.N");
        pub.setBuffer(new byte[] { 5, 6, 7 });
        publisher.publish(pub);

        MarketDataSubscriber subscriber = (MarketDataSubscriber)_session.createEventSource(101, "subscriber");
        EventQueue queue = EventQueue.create("subscriber queue");

        // nothing was published on this subject
        MarketDataItemEvent notFound = subscribe(subscriber, queue, "XYZ.N").await(queue, MarketDataItemEvent.class);
        // The unknown item is answered with a status message in the CLOSED state, not an image.
        // Its recorder is discarded after this one event.
        assertEquals(MarketDataItemEvent.STATUS, notFound.getMarketDataMsgType());
        assertEquals(MarketDataItemStatus.CLOSED, notFound.getStatus().getState());

        Recorder client = subscribe(subscriber, queue, "IBM.N");
        MarketDataItemEvent image = client.await(queue, MarketDataItemEvent.class);
        assertEquals(MarketDataItemEvent.IMAGE, image.getMarketDataMsgType());
        assertEquals(MarketDataItemStatus.OK, image.getStatus().getState());
        assertArrayEquals(new byte[] { 5, 6, 7 }, image.getData());

        // a contribution to the item reaches its subscriber; one to an item never published is refused
        MarketDataContributor contributor = (MarketDataContributor)_session.createEventSource(106, "contributor");
        EventQueue contQueue = EventQueue.create("contributor queue");
        Recorder contClient = new Recorder();
        MarketDataContributorInterestSpec spec = new MarketDataContributorInterestSpec();
        // Reply interest is switched on so the contribution's ACK or NAK reaches contClient.
        spec.setContReplyInterest(true);
        contributor.registerClient(contQueue, spec, contClient, null);
        MarketDataItemCont cont = new MarketDataItemCont();
        cont.setServiceName("SVC");
        cont.setSubject("SVC.ANY.IBM.N");
        cont.setBuffer(new byte[] { 1, 2 });
        contributor.contribute(cont);
        // The ACK is awaited on the contributor's queue first. The update to the IBM.N subscriber
        // is then read from the subscriber's own queue.
        assertEquals(MarketDataItemContReplyStatus.ACK,
                contClient.await(contQueue, MarketDataItemContReplyEvent.class).getStatus().getState());

        MarketDataItemEvent update = client.await(queue, MarketDataItemEvent.class);
        assertEquals(MarketDataItemEvent.UPDATE, update.getMarketDataMsgType());
        assertArrayEquals(new byte[] { 1, 2 }, update.getData());

        // The same contribution object is reused with only the subject changed, so service and
        // buffer stay as before.
        cont.setSubject("SVC.ANY.XYZ.N");
        contributor.contribute(cont);
        MarketDataItemContReplyStatus nak = contClient.await(contQueue, MarketDataItemContReplyEvent.class).getStatus();
        assertEquals(MarketDataItemContReplyStatus.NAK, nak.getState());
        assertEquals("not found", nak.getStatusText());

        // Sources are destroyed before their queues are deactivated.
        contributor.destroy();
        subscriber.destroy();
        publisher.destroy();
        contQueue.deactivate();
        queue.deactivate();
        pubQueue.deactivate();
    }
}
