/*
 * Runs a multicast provider and consumer end to end through an McastHub on a random multicast
 * group and checks every event the consumer receives. The provider logs in, then submits a
 * directory and two items. The consumer logs in, reads the directory and requests three items plus
 * one never published. The third item is published only after its request is pending, and then
 * each item gets two updates. A Recorder per side keeps each event as text under its closure.
 * dispatchUntil pumps a queue until an expected text appears or 20 seconds pass.
 */
package com.selnono.rfa.internal.connection.rssl.mcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.Context;
import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.Token;
import com.selnono.rfa.config.ConfigDb;
import com.selnono.rfa.example.ProviderConsumerExample;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMElementList;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMFieldEntry;
import com.selnono.rfa.omm.OMMFieldList;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMNumeric;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMState;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.rdm.RDMInstrument;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.rfa.rdm.RDMService;
import com.selnono.rfa.rdm.RDMUser;
import com.selnono.rfa.session.Session;
import com.selnono.rfa.session.omm.OMMConsumer;
import com.selnono.rfa.session.omm.OMMItemCmd;
import com.selnono.rfa.session.omm.OMMItemEvent;
import com.selnono.rfa.session.omm.OMMItemIntSpec;
import com.selnono.rfa.session.omm.OMMProvider;

import mcasthub.McastHub;

/**
 * A multicast non-interactive provider (rssl_mcast_niprov) publishes to the hub stand-in and a
 * multicast consumer (rssl_mcast_cons) subscribes from it, on a group of their own over the
 * transport stand-in: the consumer receives each refresh and update with the published values,
 * also for an item published after its request; a request for an item nobody publishes stays
 * pending.
 */
public class McastProviderConsumerTest
{
    static final String SERVICE = ProviderConsumerExample.SERVICE;
    static final String[] ITEMS = { "MC.A", "MC.B", "MC.LATE" };
    static final String UNKNOWN = "MC.NONE";
    /**
     * A pending request is recorded as a status with stream OPEN and data SUSPECT; matching is by
     * prefix.
     */
    static final String PENDING = "STATUS_RESP OPEN SUSPECT";

    @Test(timeout = 60000)
    public void consumerReceivesWhatTheProviderPublishes() throws Exception
    {
        Random random = new Random();
        // Group 239.255.x.y with x and y from 1 to 254, so concurrent runs are unlikely to share a
        // group.
        String group = "239.255." + (1 + random.nextInt(254)) + "." + (1 + random.nextInt(254));
        int providerPort = freePair(), consumerPort;
        do
            consumerPort = freePair();
        while (Math.abs(consumerPort - providerPort) < 2);
        McastHub hub = new McastHub(group, providerPort, consumerPort, "127.0.0.1");
        hub.start();
        ConfigDb cfg = new ConfigDb();
        // The provider sends on providerPort and receives on providerPort + 1. The consumer's
        // ports are swapped: it receives on consumerPort and sends on consumerPort + 1.
        configure(cfg, "Pub", "RSSL_MCAST_NIPROV", group, providerPort, providerPort + 1);
        configure(cfg, "Sub", "RSSL_MCAST_CONS", group, consumerPort + 1, consumerPort);
        assertTrue(Context.initialize(cfg));
        // The session names match the "mcTest.Sessions.<name>" entries written by configure.
        Session pubSession = Session.acquire("mcTest::Pub");
        Session subSession = Session.acquire("mcTest::Sub");
        try
        {
            OMMPool pool = OMMPool.create();
            OMMEncoder enc = pool.acquireEncoder();
            Recorder pub = new Recorder(), sub = new Recorder();
            EventQueue pubQueue = EventQueue.create("mc provider queue"), subQueue = EventQueue.create("mc consumer queue");
            OMMProvider provider = (OMMProvider)pubSession.createEventSource(107, "mc provider");
            OMMConsumer consumer = (OMMConsumer)subSession.createEventSource(108, "mc consumer");

            // the provider logs in, then publishes its directory and the first two items
            OMMMsg login = pool.acquireMsg();
            login.setMsgType(OMMMsg.MsgType.REQUEST);
            login.setMsgModelType(RDMMsgTypes.LOGIN);
            login.setIndicationFlags(OMMMsg.Indication.REFRESH);
            login.setAttribInfo(null, "mcPub", RDMUser.NameType.USER_NAME);
            // The login carries an element list whose Role entry marks this login as a provider's.
            enc.initialize(OMMTypes.MSG, 500);
            enc.encodeMsgInit(login, OMMTypes.ELEMENT_LIST, OMMTypes.NO_DATA);
            enc.encodeElementListInit(OMMElementList.HAS_STANDARD_DATA, (short)0, (short)0);
            enc.encodeElementEntryInit("Role", OMMTypes.UINT);
            enc.encodeUInt(RDMUser.Role.PROVIDER);
            enc.encodeAggregateComplete();
            register(provider, pubQueue, pub, (OMMMsg)enc.getEncodedObject(), "login");
            // The provider must see its login refreshed OPEN OK before publishing anything.
            dispatchUntil(pubQueue, pub, "login", "REFRESH_RESP OPEN OK");
            submit(provider, provider.generateToken(), directory(pool, enc));
            Token[] tokens = new Token[ITEMS.length];
            // All tokens are made up front, so each later update goes out under the same token as
            // its item's refresh.
            for (int i = 0; i < ITEMS.length; i++)
                tokens[i] = provider.generateToken();
            // Only MC.A and MC.B are published now; MC.LATE waits until the consumer's request is
            // pending.
            for (int i = 0; i < 2; i++)
                submit(provider, tokens[i], item(pool, enc, i, 0));

            // the consumer logs in, reads the directory and asks for all items and one nobody publishes
            OMMMsg subLogin = pool.acquireMsg();
            subLogin.setMsgType(OMMMsg.MsgType.STREAMING_REQ);
            subLogin.setMsgModelType(RDMMsgTypes.LOGIN);
            subLogin.setAttribInfo(null, "mcSub", RDMUser.NameType.USER_NAME);
            register(consumer, subQueue, sub, subLogin, "login");
            // The consumer's login is accepted with a STATUS_RESP OPEN OK, unlike the provider's
            // refresh.
            dispatchUntil(subQueue, sub, "login", "STATUS_RESP OPEN OK");
            register(consumer, subQueue, sub, request(pool, RDMMsgTypes.DIRECTORY, null), "directory");
            dispatchUntil(subQueue, sub, "directory", "REFRESH_RESP OPEN OK");
            for (String name : ITEMS)
                register(consumer, subQueue, sub, request(pool, RDMMsgTypes.MARKET_PRICE, name), name);
            register(consumer, subQueue, sub, request(pool, RDMMsgTypes.MARKET_PRICE, UNKNOWN), UNKNOWN);
            // Waits until MC.LATE's request is pending, so the refresh below arrives for an
            // already open request.
            dispatchUntil(subQueue, sub, ITEMS[2], PENDING);

            // the third item comes out after the request, then two updates of each
            submit(provider, tokens[2], item(pool, enc, 2, 0));
            dispatchUntil(subQueue, sub, ITEMS[2], "REFRESH_RESP");
            for (int step = 1; step <= 2; step++)
                for (int i = 0; i < ITEMS.length; i++)
                    submit(provider, tokens[i], item(pool, enc, i, step));
            // MC.LATE's second update: BID 1000 * 3 + 25 * 2 = 3050 at exponent -2, i.e. 30.50.
            dispatchUntil(subQueue, sub, ITEMS[2], "UPDATE_RESP 22=30.50");

            for (int i = 0; i < ITEMS.length; i++)
            {
                List<String> expected = new ArrayList<String>();
                if (i == 2)
                    expected.add(PENDING);
                // Example for i = 1: refresh "22=20.00 6=51.00", then updates "22=20.25" and
                // "22=20.50"; only MC.LATE starts with the pending status.
                expected.add("REFRESH_RESP OPEN OK 22=" + (i + 1) + "0.00 6=5" + i + ".00");
                expected.add("UPDATE_RESP 22=" + (i + 1) + "0.25");
                expected.add("UPDATE_RESP 22=" + (i + 1) + "0.50");
                assertEquals(ITEMS[i], expected, sub._events.get(ITEMS[i]));
            }
            // Nobody publishes MC.NONE, so its only event is the pending status.
            assertEquals(Arrays.asList(PENDING), sub._events.get(UNKNOWN));
            consumer.destroy();
            provider.destroy();
        }
        finally
        {
            // Sessions are released before the context is uninitialized, and the hub is closed
            // last, even after a failure.
            subSession.release();
            pubSession.release();
            Context.uninitialize();
            hub.close();
        }
    }

    /** A port p such that nothing uses p and p + 1 at the moment. */
    static int freePair() throws Exception
    {
        // Binds a to a free port and b to the next one; if b's port is taken, SocketException
        // makes the loop try again. Both sockets close on return, so the pair is only free at that
        // moment.
        while (true)
            try (DatagramSocket a = new DatagramSocket(0); DatagramSocket b = new DatagramSocket(a.getLocalPort() + 1))
            {
                return a.getLocalPort();
            }
            catch (SocketException e)
            {
                // taken: try another
            }
    }

    static void configure(ConfigDb cfg, String session, String type, String group, int sendPort, int receivePort) throws Exception
    {
        String c = "mcTest.Connections." + session + "Conn.";
        // Each session has one connection, named "<session>Conn".
        cfg.addVariable("mcTest.Sessions." + session + ".connectionList", session + "Conn");
        cfg.addVariable(c + "connectionType", type);
        cfg.addVariable(c + "interfaceName", "127.0.0.1");
        // A TTL of 0 keeps the multicast packets on the local host.
        cfg.addVariable(c + "packetTTL", "0");
        cfg.addVariable(c + "sendAddress", group);
        cfg.addVariable(c + "sendPortNumber", String.valueOf(sendPort));
        cfg.addVariable(c + "receiveAddress", group);
        cfg.addVariable(c + "receivePortNumber", String.valueOf(receivePort));
        // Binds an ephemeral port only to learn a free number, then closes the socket before the
        // connection uses it.
        try (DatagramSocket unicast = new DatagramSocket(0))
        {
            cfg.addVariable(c + "unicastPortNumber", String.valueOf(unicast.getLocalPort()));
        }
    }

    /** The example's service: up, with market price. */
    static OMMMsg directory(OMMPool pool, OMMEncoder enc)
    {
        OMMMsg dir = pool.acquireMsg();
        dir.setMsgType(OMMMsg.MsgType.REFRESH_RESP);
        dir.setMsgModelType(RDMMsgTypes.DIRECTORY);
        dir.setIndicationFlags(OMMMsg.Indication.REFRESH_COMPLETE);
        dir.setState(OMMState.Stream.OPEN, OMMState.Data.OK, OMMState.Code.NONE, "");
        enc.initialize(OMMTypes.MSG, 1000);
        enc.encodeMsgInit(dir, OMMTypes.NO_DATA, OMMTypes.MAP);
        // The payload is the example's directory map, so the service name and capabilities match
        // what the example consumer expects.
        ProviderConsumerExample.Provider.encodeDirectory(enc);
        return (OMMMsg)enc.getEncodedObject();
    }

    /** Item i's refresh (step 0: BID (22) 10.00 * (i + 1), TRDPRC_1 (6) 50 + i) or update (BID up by 0.25 a step). */
    static OMMMsg item(OMMPool pool, OMMEncoder enc, int i, int step)
    {
        // Only the refresh carries attrib info and state; updates rely on the token given to
        // submit.
        OMMMsg msg = pool.acquireMsg();
        msg.setMsgModelType(RDMMsgTypes.MARKET_PRICE);
        if (step == 0)
        {
            msg.setMsgType(OMMMsg.MsgType.REFRESH_RESP);
            msg.setIndicationFlags(OMMMsg.Indication.REFRESH_COMPLETE);
            msg.setState(OMMState.Stream.OPEN, OMMState.Data.OK, OMMState.Code.NONE, "");
            msg.setAttribInfo(SERVICE, ITEMS[i], RDMInstrument.NameType.RIC);
        }
        else
            msg.setMsgType(OMMMsg.MsgType.UPDATE_RESP);
        enc.initialize(OMMTypes.MSG, 500);
        enc.encodeMsgInit(msg, OMMTypes.NO_DATA, OMMTypes.FIELD_LIST);
        enc.encodeFieldListInit(OMMFieldList.HAS_STANDARD_DATA, (short)1, (short)0, (short)0);
        enc.encodeFieldEntryInit((short)22, OMMTypes.REAL);
        // Example: i = 2, step 0 gives 3000 at exponent -2, i.e. 30.00; TRDPRC_1 is then 5200,
        // i.e. 52.00.
        enc.encodeReal(1000 * (i + 1) + 25 * step, OMMNumeric.EXPONENT_NEG2);
        if (step == 0)
        {
            enc.encodeFieldEntryInit((short)6, OMMTypes.REAL);
            enc.encodeReal(5000 + 100 * i, OMMNumeric.EXPONENT_NEG2);
        }
        enc.encodeAggregateComplete();
        return (OMMMsg)enc.getEncodedObject();
    }

    static OMMMsg request(OMMPool pool, short model, String name)
    {
        OMMMsg msg = pool.acquireMsg();
        msg.setMsgType(OMMMsg.MsgType.STREAMING_REQ);
        msg.setMsgModelType(model);
        OMMAttribInfo ai = pool.acquireAttribInfo();
        // A null name gives a directory request filtered to INFO and STATE; otherwise a market
        // price request for the name as a RIC on the example service.
        if (name == null)
            ai.setFilter(RDMService.Filter.INFO | RDMService.Filter.STATE);
        else
        {
            ai.setServiceName(SERVICE);
            ai.setName(name);
            ai.setNameType(RDMInstrument.NameType.RIC);
        }
        msg.setAttribInfo(ai);
        return msg;
    }

    static void register(Object source, EventQueue queue, Client client, OMMMsg msg, String closure)
    {
        // The same spec and client setup serves both sides; only the registerClient overload
        // differs.
        OMMItemIntSpec spec = new OMMItemIntSpec();
        spec.setMsg(msg);
        if (source instanceof OMMProvider)
            ((OMMProvider)source).registerClient(queue, spec, client, closure);
        else
            ((OMMConsumer)source).registerClient(queue, spec, client, closure);
    }

    static void submit(OMMProvider provider, Token token, OMMMsg msg)
    {
        OMMItemCmd cmd = new OMMItemCmd();
        cmd.setToken(token);
        cmd.setMsg(msg);
        // A submit result of 0 or less fails the test at once.
        assertTrue(provider.submit(cmd, null) > 0);
    }

    /** Dispatches until an event of the closure starts with the text (20 s at most). */
    static void dispatchUntil(EventQueue queue, Recorder recorder, String closure, String text) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!recorder.has(closure, text) && System.currentTimeMillis() < end)
            queue.dispatch(20);
        // On failure, the message lists every recorded event by closure.
        assertTrue(closure + " " + text + ": " + recorder._events, recorder.has(closure, text));
    }

    /** The item events by closure: message type, stream and data state, and the values of the fields. */
    static class Recorder implements Client
    {
        /**
         * LinkedHashMap keeps closures in the order of their first event, and each list keeps
         * arrival order.
         */
        final Map<Object, List<String>> _events = new LinkedHashMap<Object, List<String>>();

        boolean has(String closure, String text)
        {
            // An unknown closure gives an empty list, so has returns false.
            for (String event : _events.getOrDefault(closure, new ArrayList<String>()))
                if (event.startsWith(text))
                    return true;
            return false;
        }

        public void processEvent(Event event)
        {
            // Only item events are recorded; other event types are ignored.
            if (event.getType() != Event.OMM_ITEM_EVENT)
                return;
            OMMMsg msg = ((OMMItemEvent)event).getMsg();
            // Drops the "MsgType." prefix of the type's text, leaving e.g. "REFRESH_RESP".
            String line = OMMMsg.MsgType.toString(msg.getMsgType()).substring("MsgType.".length());
            if (msg.has(OMMMsg.HAS_STATE))
                line += " " + OMMState.Stream.toString(msg.getState().getStreamState()) + " "
                        + OMMState.Data.toString(msg.getState().getDataState());
            if (msg.getDataType() == OMMTypes.FIELD_LIST)
                for (Iterator<?> it = ((OMMFieldList)msg.getPayload()).iterator(); it.hasNext();)
                {
                    OMMFieldEntry fe = (OMMFieldEntry)it.next();
                    // Each field appears as "id=value" with the value read as REAL, e.g. "
                    // 22=10.25".
                    line += " " + fe.getFieldId() + "=" + fe.getData(OMMTypes.REAL);
                }
            _events.computeIfAbsent(event.getClosure(), k -> new ArrayList<String>()).add(line);
        }
    }
}
