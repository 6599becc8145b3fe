/*
 * Starts an SSL publish server on a free loopback port in its own main-loop thread and writes an
 * entitlement profile to a temporary file for an entitlement daemon. It then initializes the
 * context and acquires one session as alice on an SSL connection to that server. Most tests share
 * that session and server: each creates its own sources and queue, drives them until the expected
 * event shows up or 20 seconds pass, and then destroys the sources and deactivates the queue. Two
 * tests reach into internals instead, and the last mounts a second server and sink on a fresh main
 * loop. Teardown releases the session and context before closing the daemon and deleting the
 * profile.
 */
package com.selnono.rfa.internal.connection.ssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnono.mainloop.MainLoop;
import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.Context;
import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.StandardPrincipalIdentity;
import com.selnono.rfa.config.ConfigDb;
import com.selnono.rfa.internal.common.ComponentName;
import com.selnono.rfa.internal.common.HandleImpl;
import com.selnono.rfa.internal.session.EventSourceHandlerInterestSpec;
import com.selnono.rfa.internal.session.EventSourceImpl;
import com.selnono.rfa.internal.session.msg.InterestSpecCloseReqMsg;
import com.selnono.rfa.internal.session.SessionImpl;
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
import com.selnono.rfa.session.event.PubErrorEvent;
import com.selnono.rfa.session.event.PubErrorStatus;
import com.selnono.ssl.SSLMsg;
import com.selnono.ssl.SapiClient;
import com.selnono.ssl.SapiException;
import com.selnono.ssl.SapiPublishServerClient;
import com.selnono.ssl.SapiPublisher;
import com.selnono.ssl.SinkMountOptions;
import com.selnono.ssl.SourceMountOptions;
import com.selnono.ssl.java.JavaSapiPublishServer;
import com.selnono.ssl.java.JavaSapiSubscriber;

import dacsdaemon.DacsDaemon;

/**
 * Subscriber, contributor and unmanaged publisher of a session on an ssl connection, against the
 * project's own SSL publish server on loopback. The server accepts each mount, announces service
 * SVC, answers an open with an image and an insert with a NAK. Subscriptions are entitled by the
 * stand-in entitlement daemon, which the session's dacsDaemon setting names; the session's user
 * alice may use SVC.
 */
public class SslConnectionJobsTest
{
    /**
     * Acquired as alice once in init and shared by the tests.
     */
    static Session _session;
    static DacsDaemon _daemon;
    static File _profile;

    @BeforeClass
    public static void init() throws Exception
    {
        // Binding port 0 lets the operating system pick a free port. The socket is closed again so
        // the publish server can mount on that number.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();

        MainLoop mainloop = MainLoop.create("Channel");
        JavaSapiPublishServer server = new JavaSapiPublishServer(mainloop);
        // For each incoming session, the publisher gets a Source to answer its requests. The
        // callback then posts an accept message and announces service SVC on it.
        server.initialize(new SapiPublishServerClient() {
            public void processMountFailed(String text)
            {
            }

            public void processSessionRequest(SapiPublisher publisher)
            {
                publisher.setClient(new Source(publisher));
                try {
                    SSLMsg accept = publisher.getSSLMsg();
                    accept.eventType = 17;
                    publisher.postMsg(accept);
                    SSLMsg service = publisher.getSSLMsg();
                    service.eventType = 45;
                    service.serviceName = "SVC";
                    service.statusState = 1;
                    service.dataTypeFormat = 1;
                    publisher.postMsg(service);
                } catch (Exception e) {
                    // Rethrown unchecked because this override declares no checked exceptions.
                    throw new RuntimeException(e);
                }
            }
        });
        SourceMountOptions options = new SourceMountOptions(false);
        options.setPort(port);
        server.sourceMount(options);
        // A daemon thread that is never stopped, so it cannot keep the JVM alive after the tests.
        Thread thread = new Thread(mainloop, "ssl test server");
        thread.setDaemon(true);
        thread.start();

        _profile = File.createTempFile("dacs-profile", ".txt");
        // alice is listed with SVC and bob only with OTHER; the permission test relies on that
        // split.
        Files.write(_profile.toPath(), "service SVC 1\nservice OTHER 2\nuser alice SVC 1\nuser bob OTHER 2\n".getBytes());
        // The daemon's port is read back with getPort for the session's dacsDaemon setting below.
        _daemon = new DacsDaemon(0, _profile.getPath());
        _daemon.start();

        ConfigDb cfg = new ConfigDb();
        cfg.addVariable("sslJobs.Sessions.Md.connectionList", "Ssl");
        cfg.addVariable("sslJobs.Sessions.Md.dacsDaemon", "127.0.0.1:" + _daemon.getPort());
        cfg.addVariable("sslJobs.Sessions.Md.recoveryRetryInterval", "1000");
        cfg.addVariable("sslJobs.Connections.Ssl.connectionType", "SSL");
        cfg.addVariable("sslJobs.Connections.Ssl.serverList", "127.0.0.1");
        cfg.addVariable("sslJobs.Connections.Ssl.portNumber", String.valueOf(port));
        cfg.addVariable("sslJobs.Connections.Ssl.dacs_CbeEnabled", "false");
        // Only the subscription-side flag is on, and the permission test expects bob's
        // subscription to be refused.
        cfg.addVariable("sslJobs.Connections.Ssl.dacs_SbeSubEnabled", "true");
        cfg.addVariable("sslJobs.Connections.Ssl.dacs_SbePubEnabled", "false");
        cfg.addVariable("sslJobs.Connections.Ssl.logFileName", "none");
        // the server sends no dictionaries
        cfg.addVariable("_System.DataDictionaries.autoDictionaryDownload", "false");
        assertTrue(Context.initialize(cfg));
        // Sources created from this session without their own identity are expected to be allowed
        // SVC, as alice is.
        _session = Session.acquire("sslJobs::Md", user("alice"));
        assertNotNull(_session);
    }

    @AfterClass
    public static void uninit() throws Exception
    {
        // The session and context go first, then the daemon they were configured against, then its
        // profile file.
        _session.release();
        Context.uninitialize();
        _daemon.close();
        _profile.delete();
    }

    /**
     * Builds the identity for a session or a single event source. Only the name varies; appName
     * and position are fixed.
     */
    static StandardPrincipalIdentity user(String name)
    {
        StandardPrincipalIdentity principal = new StandardPrincipalIdentity();
        principal.setName(name);
        principal.setAppName("256");
        principal.setPosition("127.0.0.1/net");
        return principal;
    }

    /** The server side of one mounted session. */
    static class Source implements SapiClient
    {
        /**
         * Null when the class serves only as the sink's client in the rejected-mount test.
         */
        final SapiPublisher _publisher;

        Source(SapiPublisher publisher)
        {
            _publisher = publisher;
        }

        public void processConnected()
        {
        }

        public void processDisconnected(String text)
        {
        }

        public SSLMsg getSSLMsg()
        {
            return new SSLMsg();
        }

        public void processDataReceived(SSLMsg msg)
        {
            // The reply copies service, item and request id from the request, so it refers to the
            // same request.
            SSLMsg reply = _publisher.getSSLMsg();
            reply.serviceName = msg.serviceName;
            reply.itemName = msg.itemName;
            reply.requestId = msg.requestId;
            // One request type is answered with the three bytes the image assertions check.
            // Another is answered with status code 1 and the text denied, which the NAK and
            // publication-error tests look for. Any other message gets no reply.
            if (msg.eventType == 35) {
                reply.eventType = 0;
                reply.dataTypeFormat = 1;
                reply.setData(new byte[] { 5, 6, 7 });
            } else if (msg.eventType == 36) {
                reply.eventType = 14;
                reply.statusCode = 1;
                reply.setData("denied".getBytes());
            } else {
                return;
            }
            try {
                _publisher.postMsg(reply);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    static class Recorder implements Client
    {
        /**
         * Never emptied: await scans the whole list each time, so repeated waits on one recorder
         * return the same first match.
         */
        final List<Event> _events = new ArrayList<Event>();

        public void processEvent(Event event)
        {
            _events.add(event);
        }

        /** Dispatches the queue until an event of the class (an image or a close for item events) arrives. */
        <T> T await(EventQueue queue, Class<T> type) throws Exception
        {
            // Twenty-second deadline; each pass dispatches for up to 100 milliseconds.
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                queue.dispatch(100);
                // Non-item events match on class alone. Item events match only as an image or a
                // CLOSED status, so stale and update events are passed over. Example: bob's
                // recorder skips any earlier item status and returns the CLOSED one.
                for (Event e : _events)
                    if (type.isInstance(e) && (!(e instanceof MarketDataItemEvent)
                            || ((MarketDataItemEvent)e).getMarketDataMsgType() == MarketDataItemEvent.IMAGE
                            || ((MarketDataItemEvent)e).getStatus().getState() == MarketDataItemStatus.CLOSED))
                        return type.cast(e);
            }
            // fail throws, so the return only satisfies the compiler.
            fail("no " + type.getSimpleName());
            return null;
        }
    }

    @Test
    public void permittedSubscriberReceivesTheImageAndOtherIsClosed() throws Exception
    {
        // Created without an identity, so it uses the session's, alice's.
        MarketDataSubscriber subscriber = (MarketDataSubscriber)_session.createEventSource(101, "subscriber");
        // bob may use only OTHER
        MarketDataSubscriber other = (MarketDataSubscriber)((SessionImpl)_session).createEventSource(101, "other", false, user("bob"));
        EventQueue queue = EventQueue.create("subscriber queue");
        Recorder client = new Recorder();
        Recorder otherClient = new Recorder();
        MarketDataItemSub sub = new MarketDataItemSub();
        sub.setServiceName("SVC");
        sub.setItemName("IBM.N");
        subscriber.subscribe(queue, sub, client, null);
        // Both sources subscribe with the same request object on one queue, each with its own
        // recorder.
        other.subscribe(queue, sub, otherClient, null);

        MarketDataItemEvent image = client.await(queue, MarketDataItemEvent.class);
        // The status text is the assertion message, so a failure shows why the item was not an
        // image.
        assertSame(image.getStatus().getStatusText(), MarketDataItemEvent.IMAGE, image.getMarketDataMsgType());
        assertEquals("IBM.N", image.getItemName());
        assertArrayEquals(new byte[] { 5, 6, 7 }, image.getData());
        MarketDataItemStatus closed = otherClient.await(queue, MarketDataItemEvent.class).getStatus();
        // The server answers opens with an image, so this refusal is expected from the entitlement
        // check on bob.
        assertSame(closed.getStatusText(), MarketDataItemStatus.CLOSED, closed.getState());
        assertSame(MarketDataItemStatus.NO_PERMISSION, closed.getStatusCode());

        subscriber.destroy();
        other.destroy();
        queue.deactivate();
    }

    @Test
    public void contributionNakReachesTheContributor() throws Exception
    {
        MarketDataContributor contributor = (MarketDataContributor)_session.createEventSource(106, "contributor");
        EventQueue queue = EventQueue.create("contributor queue");
        Recorder client = new Recorder();
        MarketDataContributorInterestSpec spec = new MarketDataContributorInterestSpec();
        // Reply interest is switched on so ACKs and NAKs reach the recorder.
        spec.setContReplyInterest(true);
        contributor.registerClient(queue, spec, client, null);

        MarketDataItemCont cont = new MarketDataItemCont();
        cont.setServiceName("SVC");
        cont.setItemName("IBM.N");
        cont.setBuffer(new byte[] { 1, 2 });
        // Each pass sends the same contribution again and dispatches for up to 500 milliseconds.
        // This repeats until a NAK with the source's text denied arrives or 20 seconds pass.
        long end = System.currentTimeMillis() + 20000;
        // the contribution fails while the service is not up yet: contribute until it is answered
        while (System.currentTimeMillis() < end) {
            contributor.contribute(cont);
            queue.dispatch(500);
            if (hasNak(client, "denied"))
                break;
        }
        // Checked again after the loop, because the loop also ends on the deadline.
        assertTrue("no NAK from the source", hasNak(client, "denied"));

        contributor.destroy();
        queue.deactivate();
    }

    /** A service-status interest (type 200), which contributors and publishers open, can be closed again. */
    @Test
    public void publishersCloseAServiceStatusInterest() throws Exception
    {
        // The handle is built locally and never registered with either source. The test passes as
        // long as neither handler throws on the close request.
        HandleImpl handle = new HandleImpl();
        EventSourceHandlerInterestSpec spec = new EventSourceHandlerInterestSpec();
        spec.setMarketDataSvcInterest(true);
        handle.setInterestSpec(spec);
        EventSourceImpl contributor = (EventSourceImpl)_session.createEventSource(106, "status contributor");
        // The request goes straight into the source's handler rather than through the public
        // interface.
        contributor.getEventSourceHandler().processRequestMessage(new InterestSpecCloseReqMsg(handle));
        contributor.destroy();
        EventSourceImpl publisher = (EventSourceImpl)_session.createEventSource(104, "status publisher");
        publisher.getEventSourceHandler().processRequestMessage(new InterestSpecCloseReqMsg(handle));
        publisher.destroy();
    }

    /** The dictionary timeout keeps running while only one of the two dictionary parts has arrived. */
    @Test
    public void dictionaryTimeoutWaitsForBothParts() throws Exception
    {
        // Takes the session's first connection; the configuration lists only one.
        SSLConnection conn = (SSLConnection)((SessionImpl)_session).connectionHandler().getConnectionIterList().next();
        SSLDictHandler dict = new SSLDictHandler(new ComponentName("sslJobs::Ssl"), conn);
        // The watch entry and timer are set up before the single part is fed in.
        dict.createDictionaryWatchEntry();
        dict.activateDictTimer();
        SSLMsg enumPart = new SSLMsg();
        enumPart.eventType = 51;
        enumPart.requestType = 2;
        enumPart.setData(new byte[] { 1 });
        // Only one part is fed, so the timer must still be active rather than stopped by a partial
        // dictionary.
        dict.processDataReceived(enumPart);
        assertTrue(dict._dictTimeoutTimer.isActive());
        // Cancelled so the timer cannot fire after the test.
        dict._dictTimeoutTimer.cancel();
    }

    private static boolean hasNak(Recorder client, String text)
    {
        // Scans every event recorded so far. A match needs both the NAK state and the exact text;
        // calling text.equals tolerates a null status text.
        for (Event e : client._events)
            if (e instanceof MarketDataItemContReplyEvent) {
                MarketDataItemContReplyStatus status = ((MarketDataItemContReplyEvent)e).getStatus();
                if (status.getState() == MarketDataItemContReplyStatus.NAK && text.equals(status.getStatusText()))
                    return true;
            }
        return false;
    }

    @Test
    public void publicationRejectedBySourceGivesPubError() throws Exception
    {
        MarketDataUnmanagedPublisher publisher = (MarketDataUnmanagedPublisher)_session.createEventSource(104, "publisher");
        EventQueue queue = EventQueue.create("publisher queue");
        Recorder client = new Recorder();
        MarketDataUnmanagedPublisherInterestSpec spec = new MarketDataUnmanagedPublisherInterestSpec();
        // Error interest is switched on so PubErrorEvents reach the recorder.
        spec.setPubErrorInterest(true);
        publisher.registerClient(queue, spec, client, null);

        MarketDataUnmanagedItemPub pub = new MarketDataUnmanagedItemPub();
        // Only subject and buffer are set on the publication.
        pub.setSubject("SVC.REC.IBM.N");
        pub.setBuffer(new byte[] { 3 });
        PubErrorEvent error = null;
        long end = System.currentTimeMillis() + 20000;
        // As in the contribution test, this publishes again on every pass. It stops at the first
        // PubErrorEvent with NO_PERMISSION or after 20 seconds.
        while (error == null && System.currentTimeMillis() < end) {
            publisher.publish(pub);
            queue.dispatch(500);
            for (Event e : client._events)
                if (e instanceof PubErrorEvent
                        && ((PubErrorEvent)e).getStatus().getStatusCode() == PubErrorStatus.NO_PERMISSION)
                    error = (PubErrorEvent)e;
        }
        assertNotNull("no publication error", error);
        // The expected text is the source's reply text denied followed by ACCESS_DENIED.
        assertEquals("denied; ACCESS_DENIED", error.getStatus().getStatusText());

        publisher.destroy();
        queue.deactivate();
    }

    /** A source that rejects a mount sends the rejection and drops the session. */
    @Test
    public void rejectedMountReleasesThePublisher() throws Exception
    {
        // A second server on its own free port and main loop, leaving the shared session's server
        // untouched.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        MainLoop mainloop = MainLoop.create("Channel");
        final JavaSapiPublishServer server = new JavaSapiPublishServer(mainloop);
        // Synchronized because the callback adds to it from the main-loop thread while the test
        // thread polls it.
        final List<Object> requests = Collections.synchronizedList(new ArrayList<Object>());
        server.initialize(new SapiPublishServerClient() {
            public void processMountFailed(String text)
            {
            }

            public void processSessionRequest(SapiPublisher publisher)
            {
                // Every session request is rejected with the text not here. The list records sent
                // when the post succeeds, or the exception when it fails.
                SSLMsg reject = publisher.getSSLMsg();
                reject.eventType = 21;
                reject.text = "not here";
                try {
                    publisher.postMsg(reject);
                    requests.add("sent");
                } catch (SapiException e) {
                    requests.add(e);
                }
            }
        });
        SourceMountOptions options = new SourceMountOptions(false);
        options.setPort(port);
        server.sourceMount(options);
        JavaSapiSubscriber sink = new JavaSapiSubscriber(mainloop);
        // The sink uses Source only as its client, with no publisher behind it.
        sink.setSapiSubscriberClient(new Source(null));
        SinkMountOptions mount = sink.getSinkMountOptions();
        // Host and port of the rejecting server, with alice's name and the same position that
        // user() sets.
        mount.setString((byte) 13, "127.0.0.1");
        mount.setInt((byte) 12, port);
        mount.setUserName("alice");
        mount.setPosition("127.0.0.1/net");
        sink.sinkMount(mount);
        Thread thread = new Thread(mainloop, "ssl reject server");
        thread.setDaemon(true);
        thread.start();

        long end = System.currentTimeMillis() + 20000;
        // Polls every 50 milliseconds until the callback has recorded something, for at most 20
        // seconds.
        while (requests.isEmpty() && System.currentTimeMillis() < end)
            Thread.sleep(50);
        // The loop is stopped and its thread joined before the assertions read the server's state.
        mainloop.stop();
        thread.join(5000);
        // Exactly one request must have been answered without the post throwing. Afterwards the
        // server must hold no publishers, meaning the rejected session was dropped.
        assertEquals("[sent]", requests.toString());
        assertTrue(server.getSapiPublishers().isEmpty());
        server.cleanup();
    }
}
