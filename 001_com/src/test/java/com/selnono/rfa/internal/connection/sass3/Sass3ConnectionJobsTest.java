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
import com.selnono.rfa.session.MarketDataItemSub;
import com.selnono.rfa.session.MarketDataSubscriber;
import com.selnono.rfa.session.MarketDataUnmanagedItemPub;
import com.selnono.rfa.session.MarketDataUnmanagedPublisher;
import com.selnono.rfa.session.MarketDataUnmanagedPublisherInterestSpec;
import com.selnono.rfa.session.Session;
import com.selnono.rfa.session.event.MarketDataItemEvent;
import com.selnono.rfa.session.event.MarketDataItemStatus;

/**
 * Unmanaged publisher and subscriber of a session on a sass3 connection, over the sass3j stand-in
 * library, which keeps what is published and answers subscriptions with it.
 */
public class Sass3ConnectionJobsTest
{
    static Session _session;

    @BeforeClass
    public static void init()
    {
        ConfigDb cfg = new ConfigDb();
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
        assertTrue(Context.initialize(cfg));
        _session = Session.acquire("s3Jobs::Md");
        assertNotNull(_session);
    }

    @AfterClass
    public static void uninit()
    {
        _session.release();
        Context.uninitialize();
    }

    static class Recorder implements Client
    {
        final List<MarketDataItemEvent> _events = new ArrayList<MarketDataItemEvent>();

        public void processEvent(Event event)
        {
            if (event instanceof MarketDataItemEvent)
                _events.add((MarketDataItemEvent)event);
        }

        /** Dispatches the queue until an item event arrives that is not stale (waiting for the service). */
        MarketDataItemEvent await(EventQueue queue) throws Exception
        {
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                queue.dispatch(100);
                for (MarketDataItemEvent e : _events)
                    if (e.getStatus().getState() != MarketDataItemStatus.STALE)
                        return e;
            }
            fail("no item event");
            return null;
        }
    }

    private static MarketDataItemEvent subscribe(MarketDataSubscriber subscriber, EventQueue queue, String item)
            throws Exception
    {
        Recorder client = new Recorder();
        MarketDataItemSub sub = new MarketDataItemSub();
        sub.setServiceName("SVC");
        sub.setItemName(item);
        subscriber.subscribe(queue, sub, client, null);
        return client.await(queue);
    }

    @Test
    public void subscriberGetsThePublishedImageAndNotFoundForOtherItems() throws Exception
    {
        MarketDataUnmanagedPublisher publisher = (MarketDataUnmanagedPublisher)_session.createEventSource(104, "publisher");
        EventQueue pubQueue = EventQueue.create("publisher queue");
        publisher.registerClient(pubQueue, new MarketDataUnmanagedPublisherInterestSpec(), new Recorder(), null);
        MarketDataUnmanagedItemPub pub = new MarketDataUnmanagedItemPub();
        pub.setMarketDataMsgType(MarketDataUnmanagedItemPub.IMAGE);
        pub.setSubject("SVC.ANY.IBM.N");
        pub.setBuffer(new byte[] { 5, 6, 7 });
        publisher.publish(pub);

        MarketDataSubscriber subscriber = (MarketDataSubscriber)_session.createEventSource(101, "subscriber");
        EventQueue queue = EventQueue.create("subscriber queue");

        // nothing was published on this subject
        MarketDataItemEvent notFound = subscribe(subscriber, queue, "XYZ.N");
        assertEquals(MarketDataItemEvent.STATUS, notFound.getMarketDataMsgType());
        assertEquals(MarketDataItemStatus.CLOSED, notFound.getStatus().getState());

        MarketDataItemEvent image = subscribe(subscriber, queue, "IBM.N");
        assertEquals(MarketDataItemEvent.IMAGE, image.getMarketDataMsgType());
        assertEquals(MarketDataItemStatus.OK, image.getStatus().getState());
        assertArrayEquals(new byte[] { 5, 6, 7 }, image.getData());

        subscriber.destroy();
        publisher.destroy();
        queue.deactivate();
        pubQueue.deactivate();
    }
}
