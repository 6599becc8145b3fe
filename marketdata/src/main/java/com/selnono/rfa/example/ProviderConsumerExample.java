/*
 * Runs an interactive provider and a consumer on one thread over a loopback connection, with main
 * dispatching both event queues in turn until the consumer has logged out and the provider has
 * seen the client session end, or 30 seconds pass. The consumer moves forward through callbacks: a
 * login with an OK data state triggers the directory and dictionary requests, the second complete
 * dictionary refresh triggers the two item requests, and the last update plus the unknown item's
 * status trigger the close and logout. The provider answers each request on the stream of its
 * request token, sending ITEM.A a refresh followed at once by its updates.
 */
package com.selnono.rfa.example;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.selnono.rfa.common.Client;
import com.selnono.rfa.common.Context;
import com.selnono.rfa.common.Event;
import com.selnono.rfa.common.EventQueue;
import com.selnono.rfa.common.Handle;
import com.selnono.rfa.config.ConfigDb;
import com.selnono.rfa.dictionary.FidDef;
import com.selnono.rfa.dictionary.FieldDictionary;
import com.selnono.rfa.omm.OMMAttribInfo;
import com.selnono.rfa.omm.OMMData;
import com.selnono.rfa.omm.OMMElementList;
import com.selnono.rfa.omm.OMMEncoder;
import com.selnono.rfa.omm.OMMEnum;
import com.selnono.rfa.omm.OMMFieldEntry;
import com.selnono.rfa.omm.OMMFieldList;
import com.selnono.rfa.omm.OMMFilterEntry;
import com.selnono.rfa.omm.OMMMapEntry;
import com.selnono.rfa.omm.OMMMsg;
import com.selnono.rfa.omm.OMMNumeric;
import com.selnono.rfa.omm.OMMPool;
import com.selnono.rfa.omm.OMMQos;
import com.selnono.rfa.omm.OMMSeries;
import com.selnono.rfa.omm.OMMState;
import com.selnono.rfa.omm.OMMTypes;
import com.selnono.rfa.rdm.RDMDictionary;
import com.selnono.rfa.rdm.RDMInstrument;
import com.selnono.rfa.rdm.RDMMsgTypes;
import com.selnono.rfa.rdm.RDMService;
import com.selnono.rfa.rdm.RDMUser;
import com.selnono.rfa.session.Session;
import com.selnono.rfa.session.omm.OMMActiveClientSessionEvent;
import com.selnono.rfa.session.omm.OMMClientSessionIntSpec;
import com.selnono.rfa.session.omm.OMMConsumer;
import com.selnono.rfa.session.omm.OMMItemCmd;
import com.selnono.rfa.session.omm.OMMItemEvent;
import com.selnono.rfa.session.omm.OMMItemIntSpec;
import com.selnono.rfa.session.omm.OMMListenerEvent;
import com.selnono.rfa.session.omm.OMMListenerIntSpec;
import com.selnono.rfa.session.omm.OMMProvider;
import com.selnono.rfa.session.omm.OMMSolicitedItemEvent;

/**
 * An OMM interactive provider and an OMM consumer in one program. The provider listens on a local
 * port (connection type RSSL_PROV) and serves one service with the field and enum dictionaries it
 * reads from files; the consumer (connection type RSSL) logs in to it, reads the directory,
 * downloads the dictionaries, subscribes to ITEM.A and to an item the provider does not have,
 * prints the refresh and updates it receives, then closes the item and logs out.
 * <p>
 * Arguments (optional): the field dictionary file and the enum table file; by default the small
 * ones under marketdata/src/test/resources, so run it from the repository root.
 */
public class ProviderConsumerExample
{
    /**
     * Used as the directory's map key and Name element, and set as the service on the consumer's
     * dictionary and item requests.
     */
    public static final String SERVICE = "EXAMPLE_SVC";
    /**
     * The only market-price name the provider answers with a refresh; any other named request gets
     * a closed not-found status.
     */
    public static final String ITEM = "ITEM.A";
    /**
     * Requested so that the consumer receives a closed status; that status is one of the two
     * conditions for logging out.
     */
    public static final String UNKNOWN_ITEM = "NO.SUCH.ITEM";
    /** The updates the provider sends after the item's refresh. */
    public static final int UPDATES = 2;
    static final String DICT_DIR = "marketdata/src/test/resources/com/selnono/rfa/internal/dictionary/";

    /** Event source types given to Session.createEventSource. */
    static final int OMM_PROVIDER = 107;
    static final int OMM_CONSUMER = 108;

    public static void main(String[] args) throws Exception
    {
        String fieldFile = args.length > 0 ? args[0] : DICT_DIR + "RDMFieldDictionary.small";
        String enumFile = args.length > 1 ? args[1] : DICT_DIR + "enumtype.small";
        // The port is chosen before the configuration is built because both connections are
        // configured with it.
        int port = freePort();

        ConfigDb config = new ConfigDb();
        // The namespace must match the prefix of the session names given to the Provider and
        // Consumer: "example::ProvSession" resolves to the ProvSession keys that configure writes
        // under "example".
        configure(config, "example", port);
        // Receives the filled configuration, so configure must run first; the sessions acquired in
        // start() are looked up from it.
        Context.initialize(config);

        // Both dictionary files are loaded here, before any session is acquired.
        Provider provider = new Provider("example::ProvSession", fieldFile, enumFile, true);
        Consumer consumer = new Consumer("example::ConsSession", true);
        provider.start();
        consumer.start();
        // until the consumer has logged out and the provider has seen its client session end
        long end = System.currentTimeMillis() + 30000;
        // Both objects run their callbacks inside dispatch on this thread, so their flags are read
        // and written on one thread; if the 30 second deadline passes first, the loop ends anyway
        // and cleanup still runs.
        while ((!consumer.isDone() || !provider.isClientGone()) && System.currentTimeMillis() < end)
        {
            provider.getQueue().dispatch(10);
            consumer.getQueue().dispatch(10);
        }
        // Both event sources and sessions are released before Context.uninitialize.
        consumer.cleanup();
        provider.cleanup();
        Context.uninitialize();
    }

    /** A local port that nothing listens on at the moment. */
    public static int freePort() throws Exception
    {
        // Port 0 lets the system pick any free port; the socket is closed so the provider can bind
        // the same number later, though nothing holds it in between.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** Sessions ProvSession (RSSL_PROV on port) and ConsSession (RSSL to 127.0.0.1:port) in namespace ns. */
    public static void configure(ConfigDb config, String ns, int port)
    {
        config.addVariable(ns + ".Sessions.ProvSession.connectionList", "ProvConn");
        config.addVariable(ns + ".Connections.ProvConn.connectionType", "RSSL_PROV");
        config.addVariable(ns + ".Connections.ProvConn.portNumber", String.valueOf(port));
        config.addVariable(ns + ".Sessions.ConsSession.connectionList", "ConsConn");
        config.addVariable(ns + ".Connections.ConsConn.connectionType", "RSSL");
        config.addVariable(ns + ".Connections.ConsConn.serverList", "127.0.0.1:" + port);
    }

    /**
     * The interactive provider: accepts every client session and answers login, directory,
     * dictionary and market-price requests.
     */
    public static class Provider implements Client
    {
        private final String _sessionName;
        /**
         * Filled once by the constructor and only read afterwards, when dictionary requests are
         * encoded.
         */
        private final FieldDictionary _dictionary = FieldDictionary.create();
        private final boolean _print;
        /**
         * Supplies a fresh response message and encoder for each request that gets an answer.
         */
        private final OMMPool _pool = OMMPool.create();
        private Session _session;
        private OMMProvider _provider;
        private EventQueue _queue;
        /**
         * Set by the inactive-client-session event; main polls it to know that the consumer's
         * connection has ended.
         */
        private boolean _clientGone;

        public Provider(String sessionName, String fieldFile, String enumFile, boolean print)
        {
            _sessionName = sessionName;
            _print = print;
            // Field definitions are loaded first and enum tables second, into the same dictionary
            // that the dictionary branch of processRequest encodes.
            FieldDictionary.readRDMFieldDictionary(_dictionary, fieldFile);
            FieldDictionary.readEnumTypeDef(_dictionary, enumFile);
        }

        public void start()
        {
            _session = Session.acquire(_sessionName);
            _provider = (OMMProvider) _session.createEventSource(OMM_PROVIDER, "provider");
            _queue = EventQueue.create("provider queue");
            // Listener interest: delivers listener status and active and inactive client session
            // events to processEvent on _queue.
            _provider.registerClient(_queue, new OMMListenerIntSpec(), this, null);
        }

        public EventQueue getQueue()
        {
            return _queue;
        }

        /** Whether an accepted client session has ended. */
        public boolean isClientGone()
        {
            return _clientGone;
        }

        public void cleanup()
        {
            _provider.destroy();
            _queue.deactivate();
            _session.release();
        }

        public void processEvent(Event event)
        {
            switch (event.getType())
            {
                case Event.OMM_LISTENER_EVENT:
                    print("provider: listener " + ((OMMListenerEvent) event).getStatus());
                    break;
                case Event.OMM_ACTIVE_CLIENT_SESSION_PUB_EVENT:
                    // A client is accepted by registering for its session handle; that session's
                    // item requests then arrive as solicited item events on the same queue and
                    // client.
                    OMMClientSessionIntSpec spec = new OMMClientSessionIntSpec();
                    spec.setClientSessionHandle(((OMMActiveClientSessionEvent) event).getClientSessionHandle());
                    _provider.registerClient(_queue, spec, this, null);
                    break;
                case Event.OMM_INACTIVE_CLIENT_SESSION_PUB_EVENT:
                    print("provider: client session ended");
                    _clientGone = true;
                    break;
                case Event.OMM_SOLICITED_ITEM_EVENT:
                    processRequest((OMMSolicitedItemEvent) event);
                    break;
                default:
                    break;
            }
        }

        private void processRequest(OMMSolicitedItemEvent event)
        {
            OMMMsg req = event.getMsg();
            // Close requests get no response; they are only logged.
            if (req.getMsgType() == OMMMsg.MsgType.CLOSE_REQ)
            {
                print("provider: close request, " + RDMMsgTypes.toString(req.getMsgModelType()));
                return;
            }
            OMMAttribInfo ai = req.getAttribInfo();
            // Template shared by all branches: the model type is echoed from the request, with a
            // complete solicited refresh, an open/OK state and the request's attrib info; the
            // branches below change it or encode it as the message header.
            OMMMsg msg = _pool.acquireMsg();
            msg.setMsgModelType(req.getMsgModelType());
            msg.setMsgType(OMMMsg.MsgType.REFRESH_RESP);
            msg.setIndicationFlags(OMMMsg.Indication.REFRESH_COMPLETE);
            msg.setRespTypeNum(OMMMsg.RespType.SOLICITED);
            msg.setState(OMMState.Stream.OPEN, OMMState.Data.OK, OMMState.Code.NONE, "OK");
            msg.setAttribInfo(ai);
            OMMEncoder enc = _pool.acquireEncoder();
            enc.initialize(OMMTypes.MSG, 4000);
            switch (req.getMsgModelType())
            {
                case RDMMsgTypes.LOGIN:
                    // The login refresh carries no payload, so the template is submitted directly
                    // and the encoder goes unused.
                    submit(event, msg);
                    return;
                case RDMMsgTypes.DIRECTORY:
                    enc.encodeMsgInit(msg, OMMTypes.NO_DATA, OMMTypes.MAP);
                    encodeDirectory(enc);
                    break;
                case RDMMsgTypes.DICTIONARY:
                    enc.encodeMsgInit(msg, OMMTypes.NO_DATA, OMMTypes.SERIES);
                    // Any dictionary name other than RWFFld gets the enum dictionary; the two
                    // names are the ones listed in the directory.
                    if (ai.getName().equals("RWFFld"))
                        FieldDictionary.encodeRDMFieldDictionary(_dictionary, enc);
                    else
                        FieldDictionary.encodeRDMEnumDictionary(_dictionary, enc);
                    break;
                default:
                    // a reissue from a batch carries no attrib info: only ITEM.A's streams stay open
                    if (ai != null && !ITEM.equals(ai.getName()))
                    {
                        msg.setMsgType(OMMMsg.MsgType.STATUS_RESP);
                        msg.setState(OMMState.Stream.CLOSED, OMMState.Data.SUSPECT,
                                OMMState.Code.NOT_FOUND, "Item not found");
                        submit(event, msg);
                        return;
                    }
                    // Refresh payload: three fields, then the prices from encodePrices with step
                    // 0, which also closes the field list.
                    enc.encodeMsgInit(msg, OMMTypes.NO_DATA, OMMTypes.FIELD_LIST);
                    enc.encodeFieldListInit(OMMFieldList.HAS_STANDARD_DATA, (short) 0, (short) 0, (short) 0);
                    enc.encodeFieldEntryInit((short) 3, OMMTypes.RMTES_STRING);
                    enc.encodeRmtesString("EXAMPLE ITEM");
                    enc.encodeFieldEntryInit((short) 4, OMMTypes.ENUM);
                    enc.encodeEnum(2);
                    enc.encodeFieldEntryInit((short) 16, OMMTypes.DATE);
                    enc.encodeDate(2024, 5, 17);
                    encodePrices(enc, 0);
                    // The refresh goes out before any update, so the consumer has the full image
                    // first.
                    submit(event, (OMMMsg) enc.getEncodedObject());
                    // Updates follow in the same call; for example step 2 encodes 10225 and 10200
                    // with exponent -2, that is 102.25 and 102.00.
                    for (int i = 1; i <= UPDATES; i++)
                    {
                        // The template is cleared and rebuilt, so updates carry no state or attrib
                        // info, and their model type is set to MARKET_PRICE instead of being
                        // echoed from the request; the consumer credits them to ITEM.A for that
                        // reason.
                        msg.clear();
                        msg.setMsgModelType(RDMMsgTypes.MARKET_PRICE);
                        msg.setMsgType(OMMMsg.MsgType.UPDATE_RESP);
                        msg.setRespTypeNum(RDMInstrument.Update.QUOTE);
                        enc.initialize(OMMTypes.MSG, 1000);
                        enc.encodeMsgInit(msg, OMMTypes.NO_DATA, OMMTypes.FIELD_LIST);
                        enc.encodeFieldListInit(OMMFieldList.HAS_STANDARD_DATA, (short) 0, (short) 0, (short) 0);
                        encodePrices(enc, i);
                        submit(event, (OMMMsg) enc.getEncodedObject());
                    }
                    return;
            }
            // The directory and dictionary branches reach this point with their payload encoded.
            submit(event, (OMMMsg) enc.getEncodedObject());
        }

        /** TRDPRC_1 = 100.25 + step, BID = 100.00 + step. */
        private void encodePrices(OMMEncoder enc, int step)
        {
            // Prices are integer mantissas with a hundredths exponent, so 10025 stands for 100.25
            // with no floating-point rounding.
            enc.encodeFieldEntryInit((short) 6, OMMTypes.REAL);
            enc.encodeReal(10025 + step * 100, OMMNumeric.EXPONENT_NEG2);
            enc.encodeFieldEntryInit((short) 22, OMMTypes.REAL);
            enc.encodeReal(10000 + step * 100, OMMNumeric.EXPONENT_NEG2);
            // Closes the field list that the caller opened, so each caller must add its own
            // entries first and call this last.
            enc.encodeAggregateComplete();
        }

        /** One service, keyed by name, with its info and state filters. */
        public static void encodeDirectory(OMMEncoder enc)
        {
            // Nesting: a map with one service entry, holding a filter list with INFO and STATE
            // entries, each an element list; every aggregate Init below is matched by an
            // encodeAggregateComplete in reverse order.
            enc.encodeMapInit(0, OMMTypes.ASCII_STRING, OMMTypes.FILTER_LIST, 1, (short) 0);
            enc.encodeMapEntryInit(0, OMMMapEntry.Action.ADD, null);
            enc.encodeString(SERVICE, OMMTypes.ASCII_STRING);
            enc.encodeFilterListInit(0, OMMTypes.ELEMENT_LIST, 2);
            enc.encodeFilterEntryInit(0, OMMFilterEntry.Action.SET, RDMService.FilterId.INFO, OMMTypes.ELEMENT_LIST, null);
            enc.encodeElementListInit(OMMElementList.HAS_STANDARD_DATA, (short) 0, (short) 0);
            enc.encodeElementEntryInit(RDMService.Info.Name, OMMTypes.ASCII_STRING);
            enc.encodeString(SERVICE, OMMTypes.ASCII_STRING);
            enc.encodeElementEntryInit(RDMService.Info.Capabilities, OMMTypes.ARRAY);
            enc.encodeArrayInit(OMMTypes.UINT, 0);
            enc.encodeArrayEntryInit();
            enc.encodeUInt(RDMMsgTypes.DICTIONARY);
            enc.encodeArrayEntryInit();
            enc.encodeUInt(RDMMsgTypes.MARKET_PRICE);
            // Ends the Capabilities array, which lists the DICTIONARY and MARKET_PRICE models.
            enc.encodeAggregateComplete();
            enc.encodeElementEntryInit(RDMService.Info.DictionariesProvided, OMMTypes.ARRAY);
            encodeDictionaryNames(enc);
            enc.encodeElementEntryInit(RDMService.Info.DictionariesUsed, OMMTypes.ARRAY);
            encodeDictionaryNames(enc);
            enc.encodeElementEntryInit(RDMService.Info.QoS, OMMTypes.ARRAY);
            enc.encodeArrayInit(OMMTypes.QOS, 0);
            enc.encodeArrayEntryInit();
            enc.encodeQos(OMMQos.QOS_REALTIME_TICK_BY_TICK);
            // Ends the QoS array; the next call ends the INFO element list.
            enc.encodeAggregateComplete();
            enc.encodeAggregateComplete();
            enc.encodeFilterEntryInit(0, OMMFilterEntry.Action.SET, RDMService.FilterId.STATE, OMMTypes.ELEMENT_LIST, null);
            enc.encodeElementListInit(OMMElementList.HAS_STANDARD_DATA, (short) 0, (short) 0);
            enc.encodeElementEntryInit(RDMService.SvcState.ServiceState, OMMTypes.UINT);
            enc.encodeUInt(RDMService.State.UP);
            enc.encodeElementEntryInit(RDMService.SvcState.AcceptingRequests, OMMTypes.UINT);
            enc.encodeUInt(1L);
            // Ends the STATE element list; the two calls after it end the filter list and then the
            // map.
            enc.encodeAggregateComplete();
            enc.encodeAggregateComplete();
            enc.encodeAggregateComplete();
        }

        private static void encodeDictionaryNames(OMMEncoder enc)
        {
            // Used for both DictionariesProvided and DictionariesUsed; the names are the ones the
            // consumer requests and processRequest tests for.
            enc.encodeArrayInit(OMMTypes.ASCII_STRING, 0);
            enc.encodeArrayEntryInit();
            enc.encodeString("RWFFld", OMMTypes.ASCII_STRING);
            enc.encodeArrayEntryInit();
            enc.encodeString("RWFEnum", OMMTypes.ASCII_STRING);
            enc.encodeAggregateComplete();
        }

        private void submit(OMMSolicitedItemEvent event, OMMMsg msg)
        {
            OMMItemCmd cmd = new OMMItemCmd();
            // The request token puts the response on the stream of the request that raised this
            // event.
            cmd.setToken(event.getRequestToken());
            cmd.setMsg(msg);
            _provider.submit(cmd, null);
        }

        private void print(String text)
        {
            if (_print)
                System.out.println(text);
        }
    }

    /**
     * The consumer: logs in, requests the directory and both dictionaries, then the item and an
     * unknown item; decodes what it receives with the downloaded dictionary.
     */
    public static class Consumer implements Client
    {
        private final String _sessionName;
        private final boolean _print;
        private final OMMPool _pool = OMMPool.create();
        /**
         * Starts empty and is filled from the two downloaded dictionaries; processItem uses it to
         * decode field lists.
         */
        private final FieldDictionary _dictionary = FieldDictionary.create();
        private Session _session;
        private OMMConsumer _consumer;
        private EventQueue _queue;
        /**
         * Kept for the logout in processItem, where unregistering it ends the login stream.
         */
        private Handle _loginHandle;
        private Handle _itemHandle;
        /**
         * Zero before login, set to -2 when the dictionaries are requested and raised by one for
         * each complete dictionary refresh; reaching 0 again triggers the item requests.
         */
        private int _dictionaries;
        private int _updates;
        private boolean _closedUnknown;
        /**
         * Set once the close and logout are issued; main stops dispatching when this and the
         * provider's flag are both set, and it keeps the close from being repeated.
         */
        private boolean _done;
        /** Field name to its latest value, for the item. */
        public final Map<String, String> _fields = new LinkedHashMap<String, String>();
        /** The item messages in order, as message type, item name and, when given, stream state and text. */
        public final List<String> _received = new ArrayList<String>();

        public Consumer(String sessionName, boolean print)
        {
            _sessionName = sessionName;
            _print = print;
        }

        public void start()
        {
            _session = Session.acquire(_sessionName);
            _consumer = (OMMConsumer) _session.createEventSource(OMM_CONSUMER, "consumer");
            _queue = EventQueue.create("consumer queue");
            OMMMsg msg = _pool.acquireMsg();
            msg.setMsgType(OMMMsg.MsgType.STREAMING_REQ);
            msg.setMsgModelType(RDMMsgTypes.LOGIN);
            // The login names the user "user" with a user-name type; no service is set.
            msg.setAttribInfo(null, "user", RDMUser.NameType.USER_NAME);
            // Every later request is sent from processEvent once the login reports an OK data
            // state.
            _loginHandle = register(msg);
        }

        public EventQueue getQueue()
        {
            return _queue;
        }

        public boolean isDone()
        {
            return _done;
        }

        public void cleanup()
        {
            _consumer.destroy();
            _queue.deactivate();
            _session.release();
        }

        private Handle register(OMMMsg msg)
        {
            OMMItemIntSpec spec = new OMMItemIntSpec();
            spec.setMsg(msg);
            // All responses on the returned handle reach this object's processEvent through
            // _queue.
            return _consumer.registerClient(_queue, spec, this, null);
        }

        private OMMMsg request(short model, String name, int filter)
        {
            OMMMsg msg = _pool.acquireMsg();
            msg.setMsgType(OMMMsg.MsgType.STREAMING_REQ);
            msg.setMsgModelType(model);
            OMMAttribInfo ai = _pool.acquireAttribInfo();
            // The directory request passes null, so no service or name is set; dictionary and item
            // requests set all three, including the RIC name type.
            if (name != null)
            {
                ai.setServiceName(SERVICE);
                ai.setName(name);
                ai.setNameType(RDMInstrument.NameType.RIC);
            }
            // A filter of 0 means none is set, as for the item requests.
            if (filter != 0)
                ai.setFilter(filter);
            msg.setAttribInfo(ai);
            return msg;
        }

        public void processEvent(Event event)
        {
            if (event.getType() != Event.OMM_ITEM_EVENT)
            {
                print("consumer: event " + event);
                return;
            }
            OMMMsg msg = ((OMMItemEvent) event).getMsg();
            switch (msg.getMsgModelType())
            {
                case RDMMsgTypes.LOGIN:
                    if (msg.has(OMMMsg.HAS_STATE))
                        print("consumer: login " + msg.getState());
                    // the login is accepted once its data state is OK (a refresh or a status)
                    if (msg.has(OMMMsg.HAS_STATE) && msg.getState().getDataState() == OMMState.Data.OK
                        && _dictionaries == 0)
                    {
                        // -2 counts the two dictionaries still outstanding; because the counter is
                        // no longer 0, another OK login message arriving before they do sends no
                        // second set of requests.
                        _dictionaries = -2;
                        register(request(RDMMsgTypes.DIRECTORY, null,
                                RDMService.Filter.INFO | RDMService.Filter.STATE));
                        register(request(RDMMsgTypes.DICTIONARY, "RWFFld", RDMDictionary.Filter.NORMAL));
                        register(request(RDMMsgTypes.DICTIONARY, "RWFEnum", RDMDictionary.Filter.NORMAL));
                    }
                    break;
                case RDMMsgTypes.DIRECTORY:
                    print("consumer: directory " + OMMMsg.MsgType.toString(msg.getMsgType()));
                    break;
                case RDMMsgTypes.DICTIONARY:
                    // Dictionary messages without a series payload, such as a status, are skipped
                    // and not counted.
                    if (msg.getDataType() != OMMTypes.SERIES)
                        break;
                    if (msg.getAttribInfo().getName().equals("RWFFld"))
                        FieldDictionary.decodeRDMFldDictionary(_dictionary, (OMMSeries) msg.getPayload());
                    else
                        FieldDictionary.decodeRDMEnumDictionary(_dictionary, (OMMSeries) msg.getPayload());
                    print("consumer: dictionary " + msg.getAttribInfo().getName() + " received");
                    // Each part of a dictionary is decoded, but only the part flagged
                    // REFRESH_COMPLETE counts. Example: RWFFld complete takes the counter to -1,
                    // RWFEnum complete takes it to 0, and the items are requested only now, so
                    // both dictionaries are there to decode them.
                    if (msg.isSet(OMMMsg.Indication.REFRESH_COMPLETE) && ++_dictionaries == 0)
                    {
                        _itemHandle = register(request(RDMMsgTypes.MARKET_PRICE, ITEM, 0));
                        register(request(RDMMsgTypes.MARKET_PRICE, UNKNOWN_ITEM, 0));
                    }
                    break;
                default:
                    processItem(msg);
                    break;
            }
        }

        private void processItem(OMMMsg msg)
        {
            // The provider's updates carry no attrib info, so a message without one is credited to
            // ITEM.A.
            String name = msg.has(OMMMsg.HAS_ATTRIB_INFO) ? msg.getAttribInfo().getName() : ITEM;
            // For the unknown item this holds the status message type, NO.SUCH.ITEM, the closed
            // stream state and the text "Item not found".
            String line = OMMMsg.MsgType.toString(msg.getMsgType()) + " " + name;
            if (msg.has(OMMMsg.HAS_STATE))
                line += " " + OMMState.Stream.toString(msg.getState().getStreamState()) + " "
                        + msg.getState().getText();
            _received.add(line);
            print("consumer: " + line);
            // The unknown item is answered with a status, which supplies the second condition for
            // logging out.
            if (msg.getMsgType() == OMMMsg.MsgType.STATUS_RESP && UNKNOWN_ITEM.equals(name))
                _closedUnknown = true;
            if (msg.getDataType() == OMMTypes.FIELD_LIST)
            {
                for (Iterator<?> it = ((OMMFieldList) msg.getPayload()).iterator(); it.hasNext();)
                {
                    OMMFieldEntry fe = (OMMFieldEntry) it.next();
                    // Each field id is looked up in the downloaded dictionary, which gives both
                    // the name and the type used to decode the entry.
                    FidDef def = _dictionary.getFidDef(fe.getFieldId());
                    OMMData data = fe.getData(def.getOMMType());
                    // Enum values are shown as their display text from the downloaded enum tables;
                    // other types use their string form.
                    String value = data.getType() == OMMTypes.ENUM
                        ? _dictionary.expandedValueFor(fe.getFieldId(), ((OMMEnum) data).getValue())
                        : data.toString();
                    // The map keeps the order set by the refresh, and the updates overwrite the
                    // two price entries, so after the run it holds the last update's prices.
                    _fields.put(def.getName(), value);
                    print("    " + def.getName() + " = " + value);
                }
            }
            // Only updates are counted; after the provider's two updates the count reaches 2.
            if (msg.getMsgType() == OMMMsg.MsgType.UPDATE_RESP)
                _updates++;
            // The refresh and updates can arrive before or after the unknown item's status, so the
            // check runs on every item message, and _done makes the close happen once.
            if (_updates == UPDATES && _closedUnknown && !_done)
            {
                // the updates are in: close the item, then log out
                _consumer.unregisterClient(_itemHandle);
                _consumer.unregisterClient(_loginHandle);
                _done = true;
            }
        }

        private void print(String text)
        {
            if (_print)
                System.out.println(text);
        }
    }
}
