/*
 * Runs a mock hub on a free loopback port and drives a non-interactive provider session against it
 * from login to logout. The provider logs in and must see an open refresh response. It then
 * submits a directory refresh for one service, a refresh for each of IMAGES items and one update
 * on the first item's token. After each stage the hub's verify method for it is called, and the
 * hub's recorded counts are read through reflection. The session, the Context and the hub are torn
 * down in a finally block whatever the outcome.
 */
package com.selnono.rfa.internal.dev.CPMockServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.Test;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.Context;
import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.common.Token;
import com.selnono.rfa.config.ConfigDb;
import com.selnono.rfa.internal.dev.common.AppDumpOptions;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMFilterEntry;
import com.selnono.rfa.omm.OMMMapEntry;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.rdm.RDMInstrument;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.rfa.rdm.RDMUser;
import com.selnono.rfa.session.Session;
import com.selnono.rfa.session.omm.OMMItemCmd;
import com.selnono.rfa.session.omm.OMMItemEvent;
import com.selnono.rfa.session.omm.OMMItemIntSpec;
import com.selnono.rfa.session.omm.OMMProvider;

/**
 * A non-interactive provider of this library logs in to the mock hub over loopback, publishes its
 * directory and a few images and an update; the hub records each of them.
 */
public class NIProviderMockHubTest
{
    /**
     * Number of item refreshes submitted; the hub is told the same count, and its image counter
     * must equal it at the end.
     */
    static final int IMAGES = 3;

    @Test
    public void providerPublishesToTheMockHub() throws Exception
    {
        // Binding port 0 lets the system choose a free port; the socket is closed at once so the
        // hub can bind that port itself.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();

        RsslMockClientServer hub = new RsslMockClientServer();
        hub.setPortNumber(port);
        hub.setImageCount(IMAGES);
        hub.setDumpOptions(new AppDumpOptions());
        hub.initServer();
        Session session = null;
        try
        {
            assertTrue(hub.isReday());

            ConfigDb cfg = new ConfigDb();
            cfg.addVariable("nipTest.Sessions.NIP.connectionList", "Hub");
            cfg.addVariable("nipTest.Connections.Hub.connectionType", "RSSL_NIPROV");
            cfg.addVariable("nipTest.Connections.Hub.serverList", "127.0.0.1:" + port);
            // The Context is initialized inside the test rather than in a class setup because its
            // serverList needs the port chosen above.
            assertTrue(Context.initialize(cfg));
            session = Session.acquire("nipTest::NIP");
            OMMProvider provider = (OMMProvider)session.createEventSource(107, "nip");
            EventQueue queue = EventQueue.create("nip queue");
            Recorder client = new Recorder();
            OMMPool pool = OMMPool.create();

            // The login request asks for a refresh and names the user; its element-list payload
            // carries a Role entry set to PROVIDER.
            OMMMsg login = pool.acquireMsg();
            login.setMsgType(OMMMsg.MsgType.REQUEST);
            login.setMsgModelType(RDMMsgTypes.LOGIN);
            login.setIndicationFlags(OMMMsg.Indication.REFRESH);
            login.setAttribInfo(null, "nipUser", RDMUser.NameType.USER_NAME);
            OMMEncoder enc = pool.acquireEncoder();
            // The one encoder is re-initialized before each message it builds, and each message is
            // registered or submitted before the next initialize call.
            enc.initialize(OMMTypes.MSG, 500);
            enc.encodeMsgInit(login, OMMTypes.ELEMENT_LIST, OMMTypes.NO_DATA);
            enc.encodeElementListInit(0x08, (short)0, (short)0);
            enc.encodeElementEntryInit("Role", OMMTypes.UINT);
            enc.encodeUInt(RDMUser.Role.PROVIDER);
            enc.encodeAggregateComplete();
            OMMItemIntSpec spec = new OMMItemIntSpec();
            spec.setMsg((OMMMsg)enc.getEncodedObject());
            // Registering the login spec sends the request; the returned handle is kept so the
            // login can be closed at the end.
            Handle loginHandle = provider.registerClient(queue, spec, client, null);

            // await dispatches the queue until the recorder has an event or ten seconds pass.
            client.await(queue);
            assertEquals(OMMMsg.MsgType.REFRESH_RESP, client._loginResp[0]);
            assertEquals(1, client._loginResp[1]); // open
            hub.verifyLoginRequest();

            // directory: service "NIP_SVC" with its info filter
            OMMMsg dir = pool.acquireMsg();
            dir.setMsgType(OMMMsg.MsgType.REFRESH_RESP);
            dir.setMsgModelType(RDMMsgTypes.DIRECTORY);
            dir.setIndicationFlags(OMMMsg.Indication.REFRESH_COMPLETE);
            dir.setState((byte)1, (byte)1, (short)0, "");
            enc.initialize(OMMTypes.MSG, 1000);
            // The directory refresh has no attribute payload and a map payload keyed by ASCII
            // service name, each map entry holding a filter list.
            enc.encodeMsgInit(dir, OMMTypes.NO_DATA, OMMTypes.MAP);
            enc.encodeMapInit(0, OMMTypes.ASCII_STRING, OMMTypes.FILTER_LIST, 1, (short)0);
            enc.encodeMapEntryInit(0, OMMMapEntry.Action.ADD, null);
            enc.encodeString("NIP_SVC", OMMTypes.ASCII_STRING);
            enc.encodeFilterListInit(0, OMMTypes.ELEMENT_LIST, 1);
            enc.encodeFilterEntryInit(0, OMMFilterEntry.Action.SET, 1, OMMTypes.ELEMENT_LIST, null); // info
            enc.encodeElementListInit(0x08, (short)0, (short)0);
            enc.encodeElementEntryInit("Name", OMMTypes.ASCII_STRING);
            enc.encodeString("NIP_SVC", OMMTypes.ASCII_STRING);
            // The three completions close, in order, the element list, the filter list and the
            // map; with one fewer the map would stay open.
            enc.encodeAggregateComplete();
            enc.encodeAggregateComplete();
            enc.encodeAggregateComplete();
            // The directory is submitted under a token of its own, separate from the item tokens
            // generated below.
            submit(provider, provider.generateToken(), (OMMMsg)enc.getEncodedObject());
            hub.verifyDirRefresh();

            Token[] tokens = new Token[IMAGES];
            for (int i = 0; i < IMAGES; ++i)
            {
                tokens[i] = provider.generateToken();
                // Each item refresh gets a new token; with IMAGES = 3, RIC0, RIC1 and RIC2 are
                // published in that order.
                submit(provider, tokens[i], item(pool, enc, OMMMsg.MsgType.REFRESH_RESP, "RIC" + i));
            }
            // The update reuses tokens[0], so it goes on the stream opened by the RIC0 refresh;
            // item() gives an update no attribute info or state.
            submit(provider, tokens[0], item(pool, enc, OMMMsg.MsgType.UPDATE_RESP, "RIC0"));
            hub.verifyItemUpdate();
            // The hub's publisher-connection counters must show exactly IMAGES refreshes and the
            // single update.
            assertEquals(IMAGES, hubClient(hub)._overallImageCount);
            assertEquals(1, hubClient(hub)._overallUpdateCount);

            // Unregistering the login handle closes the login stream, which verifyClosedLogin then
            // checks on the hub.
            provider.unregisterClient(loginHandle);
            hub.verifyClosedLogin();
            queue.deactivate();
            provider.destroy();
        }
        finally
        {
            // session stays null when anything fails before acquire, so release runs only for an
            // acquired session, while uninitialize and shutDown run in every case.
            if (session != null)
                session.release();
            Context.uninitialize();
            hub.shutDown();
        }
    }

    static void submit(OMMProvider provider, Token token, OMMMsg msg)
    {
        // Wraps a message and its stream token in an item command; a submit result that is not
        // positive fails the test at once.
        OMMItemCmd cmd = new OMMItemCmd();
        cmd.setToken(token);
        cmd.setMsg(msg);
        assertTrue(provider.submit(cmd, null) > 0);
    }

    static OMMMsg item(OMMPool pool, OMMEncoder enc, byte msgType, String name)
    {
        // Builds a market-price message whose field list has one REAL entry for field 22; only a
        // refresh gets the complete flag, a state and attribute info naming the service and the
        // RIC.
        OMMMsg msg = pool.acquireMsg();
        msg.setMsgType(msgType);
        msg.setMsgModelType(RDMMsgTypes.MARKET_PRICE);
        if (msgType == OMMMsg.MsgType.REFRESH_RESP)
        {
            msg.setIndicationFlags(OMMMsg.Indication.REFRESH_COMPLETE);
            msg.setState((byte)1, (byte)1, (short)0, "");
            msg.setAttribInfo("NIP_SVC", name, RDMInstrument.NameType.RIC);
        }
        // The encoder passed in is re-initialized here, replacing whatever it held, so callers
        // submit each returned message before building the next.
        enc.initialize(OMMTypes.MSG, 500);
        enc.encodeMsgInit(msg, OMMTypes.NO_DATA, OMMTypes.FIELD_LIST);
        enc.encodeFieldListInit(0x08, (short)1, (short)0, (short)0);
        enc.encodeFieldEntryInit((short)22, OMMTypes.REAL);
        enc.encodeReal(1005, (byte)12);
        enc.encodeAggregateComplete();
        return (OMMMsg)enc.getEncodedObject();
    }

    /** The hub keeps the publisher connection it accepted in a private field. */
    static CNIPubConnClient hubClient(RsslMockClientServer hub) throws Exception
    {
        // getDeclaredField throws NoSuchFieldException if the hub has no field of this name, and
        // the cast below fails if the field holds another type.
        Field f = RsslMockClientServer.class.getDeclaredField("_cpubClient");
        f.setAccessible(true);
        return (CNIPubConnClient)f.get(hub);
    }

    /** Keeps the message type and stream state of the login response. */
    static class Recorder implements Client
    {
        int[] _loginResp;

        public void processEvent(Event event)
        {
            // the event gives its message back to the pool after this call
            OMMMsg msg = ((OMMItemEvent)event).getMsg();
            // Any event sets the array, replacing an earlier one, and await ends as soon as it is
            // set.
            _loginResp = new int[] { msg.getMsgType(), msg.getState().getStreamState() };
        }

        /** Dispatches the queue until the login response arrives (10 s at most). */
        void await(EventQueue queue) throws Exception
        {
            // The loop ends once an event has been recorded or the deadline passes; the check
            // after it tells the two cases apart.
            long end = System.currentTimeMillis() + 10000;
            while (_loginResp == null && System.currentTimeMillis() < end)
                queue.dispatch(100);
            if (_loginResp == null)
                fail("no login response");
        }
    }
}
