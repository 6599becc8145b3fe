/*
 * Runs ProviderConsumerExample end to end inside one Context. The Context is initialized from a
 * ConfigDb with three configurations on different free loopback ports. e2eTest has the example's
 * provider and consumer, e2eClosed has a consumer facing a provider written in the test that
 * closes every login, and e2eDown has a consumer with no provider configured. The test thread
 * pumps the event queues in polling loops with deadlines, and checks the collected messages,
 * states or counts after closing sources, queues and sessions.
 */
package com.selnono.rfa.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.Context;
import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.config.ConfigDb;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMState;
import com.selnono.rfa.rdm.RDMInstrument;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.rfa.rdm.RDMUser;
import com.selnono.rfa.session.Session;
import com.selnono.rfa.session.event.ConnectionStatus;
import com.selnono.rfa.session.omm.OMMActiveClientSessionEvent;
import com.selnono.rfa.session.omm.OMMClientSessionIntSpec;
import com.selnono.rfa.session.omm.OMMConnectionEvent;
import com.selnono.rfa.session.omm.OMMConnectionIntSpec;
import com.selnono.rfa.session.omm.OMMConsumer;
import com.selnono.rfa.session.omm.OMMItemEvent;
import com.selnono.rfa.session.omm.OMMItemCmd;
import com.selnono.rfa.session.omm.OMMItemIntSpec;
import com.selnono.rfa.session.omm.OMMListenerIntSpec;
import com.selnono.rfa.session.omm.OMMProvider;
import com.selnono.rfa.session.omm.OMMSolicitedItemEvent;

/**
 * The example's provider and consumer on loopback, through Session, the RSSL connections and the
 * OMM event sources; and a consumer whose server does not listen.
 */
public class ProviderConsumerExampleTest
{
    /**
     * Classpath folder that holds the small field and enum dictionaries the provider loads.
     */
    private static final String DICT = "/com/selnono/rfa/internal/dictionary/";

    @BeforeClass
    public static void initContext() throws Exception
    {
        // freePort may return the same number twice, so the loops draw again until all three ports
        // differ; no provider is configured on downPort.
        int port = ProviderConsumerExample.freePort();
        int downPort;
        do
            downPort = ProviderConsumerExample.freePort();
        while (downPort == port);
        int closingPort;
        do
            closingPort = ProviderConsumerExample.freePort();
        while (closingPort == port || closingPort == downPort);
        ConfigDb config = new ConfigDb();
        ProviderConsumerExample.configure(config, "e2eTest", port);
        ProviderConsumerExample.configure(config, "e2eClosed", closingPort);
        // A bare consumer configuration: one RSSL connection, 1000 ms between tries and at most
        // one retry.
        config.addVariable("e2eDown.Sessions.ConsSession.connectionList", "ConsConn");
        config.addVariable("e2eDown.Connections.ConsConn.connectionType", "RSSL");
        config.addVariable("e2eDown.Connections.ConsConn.serverList", "127.0.0.1:" + downPort);
        config.addVariable("e2eDown.Connections.ConsConn.connectRetryInterval", "1000");
        config.addVariable("e2eDown.Connections.ConsConn.maxRetryCount", "1");
        // All three configurations must be in place before initialize; sessions are acquired later
        // by "configuration::session" names.
        assertTrue(Context.initialize(config));
    }

    @AfterClass
    public static void uninitContext()
    {
        Context.uninitialize();
    }

    private static String resource(String name) throws Exception
    {
        // The name is resolved through a URI to a file path, so the dictionaries have to be files
        // on disk, not entries in a jar.
        return new File(ProviderConsumerExampleTest.class.getResource(DICT + name).toURI()).getPath();
    }

    @Test
    public void consumerReceivesWhatTheProviderServes() throws Exception
    {
        ProviderConsumerExample.Provider provider = new ProviderConsumerExample.Provider("e2eTest::ProvSession",
                resource("RDMFieldDictionary.small"), resource("enumtype.small"), false);
        ProviderConsumerExample.Consumer consumer = new ProviderConsumerExample.Consumer("e2eTest::ConsSession", false);
        provider.start();
        consumer.start();
        // The loop ends once the consumer is done and the provider has seen its client session
        // end, or after 15 seconds; the assertions then show whatever did arrive.
        long end = System.currentTimeMillis() + 15000;
        while ((!consumer.isDone() || !provider.isClientGone()) && System.currentTimeMillis() < end)
        {
            // Both sides are pumped from this thread in turn, with 10 ms waits, so neither one
            // holds up the other.
            provider.getQueue().dispatch(10);
            consumer.getQueue().dispatch(10);
        }
        // The example consumer is cleaned up first, but the provider has to keep serving for the
        // batch reissue, so its cleanup comes after that.
        consumer.cleanup();
        int[] reissued = batchReissue(provider);
        provider.cleanup();

        // The exact order matters: one refresh, two updates, then the unknown item closed with its
        // status text.
        assertEquals(Arrays.asList("MsgType.REFRESH_RESP ITEM.A OPEN OK", "MsgType.UPDATE_RESP ITEM.A",
                "MsgType.UPDATE_RESP ITEM.A", "MsgType.STATUS_RESP NO.SUCH.ITEM CLOSED Item not found"),
                consumer._received);
        // decoded with the dictionary the consumer downloaded: the enum is expanded, the prices
        // are the last update's
        assertEquals("EXAMPLE ITEM", consumer._fields.get("DSPLY_NAME"));
        // The enum field shows as its expanded text, which depends on the enum dictionary the
        // consumer downloaded.
        assertEquals("NYS", consumer._fields.get("RDN_EXCHID"));
        assertEquals("17 MAY 2024", consumer._fields.get("TRADE_DATE"));
        assertEquals("102.25", consumer._fields.get("TRDPRC_1"));
        assertEquals("102.00", consumer._fields.get("BID"));
        // the logout ends the client session at the provider
        assertTrue(provider.isClientGone());
        // the batch reissue brings each stream a second refresh
        assertArrayEquals(new int[] {2, 2}, reissued);
    }

    /**
     * A second consumer opens ITEM.A under two name types (two streams), waits for both refreshes,
     * then reissues both in one batch whose attrib info names the service; returns the refreshes
     * each stream received.
     */
    private static int[] batchReissue(ProviderConsumerExample.Provider provider) throws Exception
    {
        // Acquires the e2eTest consumer session again, after the example consumer has been cleaned
        // up.
        Session session = Session.acquire("e2eTest::ConsSession");
        OMMConsumer consumer = (OMMConsumer) session.createEventSource(108, "consumer");
        EventQueue queue = EventQueue.create("reissue queue");
        final List<Handle> handles = new ArrayList<Handle>();
        // refreshes[i] counts refreshes for handles.get(i). Events are only delivered inside
        // queue.dispatch, which runs after both handles have been added, so indexOf always finds
        // them.
        final int[] refreshes = new int[2];
        Client client = new Client()
        {
            public void processEvent(Event event)
            {
                // The login stream's handle is not in the list, so its refresh gets index -1 and
                // is not counted.
                int i = handles.indexOf(event.getHandle());
                if (i >= 0 && ((OMMItemEvent) event).getMsg().getMsgType() == OMMMsg.MsgType.REFRESH_RESP)
                    refreshes[i]++;
            }
        };
        OMMPool pool = OMMPool.create();
        OMMItemIntSpec spec = new OMMItemIntSpec();
        // One message is reused for all three registrations, so the test relies on each
        // registerClient taking the request as it stands at that call.
        OMMMsg msg = pool.acquireMsg();
        msg.setMsgType(OMMMsg.MsgType.STREAMING_REQ);
        msg.setMsgModelType(RDMMsgTypes.LOGIN);
        msg.setAttribInfo(null, "user", RDMUser.NameType.USER_NAME);
        spec.setMsg(msg);
        // The login is registered first, and its handle is not kept.
        consumer.registerClient(queue, spec, client, null);
        msg.setMsgModelType(RDMMsgTypes.MARKET_PRICE);
        msg.setAttribInfo(ProviderConsumerExample.SERVICE, ProviderConsumerExample.ITEM, RDMInstrument.NameType.RIC);
        handles.add(consumer.registerClient(queue, spec, client, null));
        msg.setAttribInfo(ProviderConsumerExample.SERVICE, ProviderConsumerExample.ITEM, RDMInstrument.NameType.CONTRIBUTOR);
        handles.add(consumer.registerClient(queue, spec, client, null));
        // Rebuilt as the reissue request: its attrib info carries only the service name, and it is
        // applied to both handles in one call.
        msg.clear();
        msg.setMsgType(OMMMsg.MsgType.STREAMING_REQ);
        msg.setMsgModelType(RDMMsgTypes.MARKET_PRICE);
        OMMAttribInfo ai = pool.acquireAttribInfo();
        ai.setServiceName(ProviderConsumerExample.SERVICE);
        msg.setAttribInfo(ai);
        // Step 1 waits for the first refresh on each stream and then reissues; step 2 waits for
        // the second, so the caller expects {2, 2}.
        for (int step = 1; step <= 2; step++)
        {
            // Each step has its own 15-second deadline; on timeout the short counts are returned
            // and the caller's assertion shows them.
            long end = System.currentTimeMillis() + 15000;
            while ((refreshes[0] < step || refreshes[1] < step) && System.currentTimeMillis() < end)
            {
                provider.getQueue().dispatch(10);
                queue.dispatch(10);
            }
            if (step == 1)
                consumer.reissueClient(handles, spec);
        }
        // Torn down in the reverse order of creation: the event source, then the queue, then the
        // session.
        consumer.destroy();
        queue.deactivate();
        session.release();
        return refreshes;
    }

    @Test
    public void consumerWithoutServerRetriesThenReportsConnectionDown() throws Exception
    {
        // The e2eDown session has no server on its port, so every connection attempt fails.
        Session session = Session.acquire("e2eDown::ConsSession");
        OMMConsumer consumer = (OMMConsumer) session.createEventSource(108, "consumer");
        EventQueue queue = EventQueue.create("down queue");
        // the login states (stream state and text) and connection states, in order; the messages
        // go back to their pool after each event
        final List<String> login = new ArrayList<String>();
        // Collected in the order they arrive; each ConnectionStatus object is kept as it is.
        final List<ConnectionStatus> connection = new ArrayList<ConnectionStatus>();
        Client client = new Client()
        {
            public void processEvent(Event event)
            {
                // Any event that is not a connection event is taken to be an item event on the
                // login stream.
                if (event.getType() == Event.OMM_CONNECTION_EVENT)
                    connection.add(((OMMConnectionEvent) event).getConnectionStatus());
                else
                {
                    OMMState state = ((OMMItemEvent) event).getMsg().getState();
                    login.add(OMMState.Stream.toString(state.getStreamState()) + " "
                            + OMMState.Data.toString(state.getDataState()) + " " + state.getText());
                }
            }
        };
        // Connection interest is registered before the login request, so the DOWN status cannot
        // arrive before there is a client to receive it.
        consumer.registerClient(queue, new OMMConnectionIntSpec(), client, null);
        OMMMsg msg = OMMPool.create().acquireMsg();
        msg.setMsgType(OMMMsg.MsgType.STREAMING_REQ);
        msg.setMsgModelType(RDMMsgTypes.LOGIN);
        msg.setAttribInfo(null, "user", RDMUser.NameType.USER_NAME);
        OMMItemIntSpec spec = new OMMItemIntSpec();
        spec.setMsg(msg);
        // Timing starts just before the login request, so the elapsed time includes the retry
        // interval.
        long start = System.currentTimeMillis();
        consumer.registerClient(queue, spec, client, null);

        // Pumps in 50 ms waits until the latest login state is CLOSED, or for 10 seconds at most.
        while ((login.isEmpty() || !login.get(login.size() - 1).startsWith("CLOSED"))
               && System.currentTimeMillis() < start + 10000)
            queue.dispatch(50);
        long elapsed = System.currentTimeMillis() - start;
        consumer.destroy();
        queue.deactivate();
        session.release();

        // the login is pending, then after the retry it is closed and the connection is down
        assertEquals(2, login.size());
        assertTrue(login.get(0), login.get(0).startsWith("OPEN SUSPECT"));
        assertTrue(login.get(1), login.get(1).startsWith("CLOSED SUSPECT")
                && login.get(1).endsWith("maximum number of connection retries: 1"));
        // Exactly one connection event, DOWN, comes after the last retry; no UP is ever reported.
        assertEquals(1, connection.size());
        assertSame(ConnectionStatus.DOWN, connection.get(0).getState());
        // one retry, after connectRetryInterval
        assertTrue("closed after " + elapsed + " ms", elapsed >= 1000);
    }

    @Test
    public void consumerWhoseLoginIsClosedLogsOut() throws Exception
    {
        // The e2eClosed provider is written here instead of using the example's Provider, so it
        // can refuse every login.
        Session provSession = Session.acquire("e2eClosed::ProvSession");
        final OMMProvider provider = (OMMProvider) provSession.createEventSource(107, "provider");
        final EventQueue provQueue = EventQueue.create("closing provider queue");
        final OMMPool pool = OMMPool.create();
        // A one-element array, so the anonymous client can set the flag that the loop below reads.
        final boolean[] clientGone = new boolean[1];
        // answers every login with a closed status
        Client providerClient = new Client()
        {
            public void processEvent(Event event)
            {
                // Registering the same client for each new client session is what makes that
                // session's requests arrive here as solicited item events.
                if (event.getType() == Event.OMM_ACTIVE_CLIENT_SESSION_PUB_EVENT)
                {
                    OMMClientSessionIntSpec spec = new OMMClientSessionIntSpec();
                    spec.setClientSessionHandle(((OMMActiveClientSessionEvent) event).getClientSessionHandle());
                    provider.registerClient(provQueue, spec, this, null);
                }
                else if (event.getType() == Event.OMM_INACTIVE_CLIENT_SESSION_PUB_EVENT)
                    clientGone[0] = true;
                else if (event.getType() == Event.OMM_SOLICITED_ITEM_EVENT
                         && ((OMMSolicitedItemEvent) event).getMsg().getMsgType() != OMMMsg.MsgType.CLOSE_REQ)
                {
                    // The status reply is CLOSED, SUSPECT, NOT_ENTITLED with the text "denied". It
                    // copies the request's attrib info and is sent on the request token, so it
                    // reaches the consumer's login stream.
                    OMMMsg msg = pool.acquireMsg();
                    msg.setMsgModelType(RDMMsgTypes.LOGIN);
                    msg.setMsgType(OMMMsg.MsgType.STATUS_RESP);
                    msg.setState(OMMState.Stream.CLOSED, OMMState.Data.SUSPECT, OMMState.Code.NOT_ENTITLED, "denied");
                    msg.setAttribInfo(((OMMSolicitedItemEvent) event).getMsg().getAttribInfo());
                    OMMItemCmd cmd = new OMMItemCmd();
                    cmd.setToken(((OMMSolicitedItemEvent) event).getRequestToken());
                    cmd.setMsg(msg);
                    provider.submit(cmd, null);
                    pool.releaseMsg(msg);
                }
            }
        };
        // The listener registration makes the provider report client sessions starting and ending
        // as events to providerClient.
        provider.registerClient(provQueue, new OMMListenerIntSpec(), providerClient, null);

        Session session = Session.acquire("e2eClosed::ConsSession");
        OMMConsumer consumer = (OMMConsumer) session.createEventSource(108, "consumer");
        EventQueue queue = EventQueue.create("closed login queue");
        final List<String> login = new ArrayList<String>();
        Client client = new Client()
        {
            public void processEvent(Event event)
            {
                // Only the stream state names are recorded; the cast assumes just item events
                // reach this client, since it has no connection interest registered.
                login.add(OMMState.Stream.toString(((OMMItemEvent) event).getMsg().getState().getStreamState()));
            }
        };
        OMMMsg msg = pool.acquireMsg();
        msg.setMsgType(OMMMsg.MsgType.STREAMING_REQ);
        msg.setMsgModelType(RDMMsgTypes.LOGIN);
        msg.setAttribInfo(null, "user", RDMUser.NameType.USER_NAME);
        OMMItemIntSpec spec = new OMMItemIntSpec();
        spec.setMsg(msg);
        consumer.registerClient(queue, spec, client, null);

        long end = System.currentTimeMillis() + 10000;
        // Stops once the provider sees the consumer's client session end, or after 10 seconds.
        while (!clientGone[0] && System.currentTimeMillis() < end)
        {
            provQueue.dispatch(10);
            queue.dispatch(10);
        }
        // The consumer side is torn down first, then the provider side, each as event source, then
        // queue, then session.
        consumer.destroy();
        queue.deactivate();
        session.release();
        provider.destroy();
        provQueue.deactivate();
        provSession.release();

        assertTrue(login.toString(), login.contains("CLOSED"));
        // the closed login logs the consumer out, which ends its client session at the provider
        assertTrue(clientGone[0]);
    }
}
