// Stand-in for the multicast hub, an outside server that cannot be had: non-interactive providers
// publish to it and consumers subscribe from it over reliable multicast. It speaks the datagram
// format of the multicast transport stand-in (stubs/src/main/c/rsslRsslJNI.c) and reads and writes
// RWF message headers and keys only as far as the library's providers and consumers need them.
package mcasthub;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One multicast group address carries two port pairs: providers send to PROVIDER_PORT and receive
 * on PROVIDER_PORT+1; consumers the other way round, they receive on CONSUMER_PORT and send to
 * CONSUMER_PORT+1. The hub answers a node at the address its requests came from (its unicast
 * port) and broadcasts to the group.
 * <ul>
 * <li>A login of either side is answered with an open refresh; a consumer's carries the multicast
 * settings it reads (SequenceRetryInterval, UpdateBufferLimit, SequenceNumberRecovery).</li>
 * <li>A provider's directory refresh is kept and goes to every consumer directory stream, as do its
 * directory updates. A provider's item refresh (keyed by domain, service id and name) is kept as
 * the item's image; each later update merges into a field-list image by field id. Every item
 * message of a provider counts up the item's sequence number and is broadcast to the consumers on
 * stream 0 with the item-name hash, the sequence number and FT group 1.</li>
 * <li>A consumer's directory or item request is answered on its stream with the kept refresh, marked
 * solicited, carrying the item's sequence number; until there is one, with an open, suspect status
 * (the refresh follows when it is published). A close ends the stream.</li>
 * <li>Each second both groups get a ping, the consumers' for FT group 1.</li>
 * </ul>
 * Run: java -cp stubs/target/classes mcasthub.McastHub GROUP PROVIDER_PORT CONSUMER_PORT [INTERFACE]
 * (interface 127.0.0.1 by default; datagrams go out with TTL 0, so they stay on this host).
 */
public class McastHub implements Closeable
{
    /** Datagram kinds and header flags of the transport stand-in. */
    static final int MESSAGE = 1, PING = 2, HEADER = 16;
    static final int HAS_FTGROUP = 0x01, HAS_SEQNUM = 0x04, HAS_HASH = 0x08;
    static final int FTGROUP = 1;
    static final long PING_MILLIS = 1000;
    /** Message classes, domains and container types (as written on the wire). */
    static final int REQUEST = 1, REFRESH = 2, STATUS = 3, UPDATE = 4, CLOSE = 5;
    static final int LOGIN = 1, DIRECTORY = 4;
    static final int NO_DATA = 0, FIELD_LIST = 4, ELEMENT_LIST = 5, UINT = 4;
    /** What a consumer's login refresh tells it: gap timer seconds, update buffer size, recovery on. */
    static final int SEQUENCE_RETRY_INTERVAL = 5, UPDATE_BUFFER_LIMIT = 500, SEQUENCE_NUMBER_RECOVERY = 1;

    private final InetSocketAddress _toProviders, _toConsumers;
    private final DatagramChannel _fromProviders, _fromConsumers, _out;
    private final Selector _selector;
    private final Thread _thread;
    private volatile boolean _stop;

    private Msg _directory;
    /** Items by domain, service id and name. */
    private final Map<String, Item> _items = new HashMap<String, Item>();
    /** Each provider's streams and the items they publish. */
    private final Map<SocketAddress, Map<Integer, Item>> _providers = new HashMap<SocketAddress, Map<Integer, Item>>();
    /** Each consumer's streams and the key each asks for ("" for the directory). */
    private final Map<SocketAddress, Map<Integer, String>> _consumers = new HashMap<SocketAddress, Map<Integer, String>>();

    static class Item
    {
        final String _key, _name;
        Msg _image;
        int _seqNum;

        Item(String key, String name)
        {
            _key = key;
            _name = name;
        }
    }

    /** Joins both groups' sending ports on the interface; start() runs the hub on a thread of its own. */
    public McastHub(String group, int providerPort, int consumerPort, String iface) throws IOException
    {
        InetAddress g = InetAddress.getByName(group);
        InetAddress local = InetAddress.getByName(iface);
        NetworkInterface ni = NetworkInterface.getByInetAddress(local);
        _toProviders = new InetSocketAddress(g, providerPort + 1);
        _toConsumers = new InetSocketAddress(g, consumerPort);
        _selector = Selector.open();
        _fromProviders = member(g, providerPort, ni);
        _fromConsumers = member(g, consumerPort + 1, ni);
        _out = DatagramChannel.open(StandardProtocolFamily.INET).bind(new InetSocketAddress(local, 0));
        _out.setOption(StandardSocketOptions.IP_MULTICAST_IF, ni);
        _out.setOption(StandardSocketOptions.IP_MULTICAST_TTL, 0);
        _thread = new Thread(this::run, "multicast hub");
        _thread.setDaemon(true);
    }

    private DatagramChannel member(InetAddress group, int port, NetworkInterface ni) throws IOException
    {
        DatagramChannel ch = DatagramChannel.open(StandardProtocolFamily.INET);
        ch.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        ch.bind(new InetSocketAddress(group, port));
        ch.join(group, ni);
        ch.configureBlocking(false);
        ch.register(_selector, SelectionKey.OP_READ);
        return ch;
    }

    public void start()
    {
        _thread.start();
    }

    public void close() throws IOException
    {
        _stop = true;
        _selector.wakeup();
        try
        {
            _thread.join(5000);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        _fromProviders.close();
        _fromConsumers.close();
        _out.close();
        _selector.close();
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 3)
        {
            System.err.println("usage: McastHub GROUP PROVIDER_PORT CONSUMER_PORT [INTERFACE]");
            System.exit(2);
        }
        McastHub hub = new McastHub(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]),
                args.length > 3 ? args[3] : "127.0.0.1");
        hub.start();
        System.out.println("multicast hub on " + args[0] + ": providers " + args[1] + "/" + (Integer.parseInt(args[1]) + 1)
                + ", consumers " + args[2] + "/" + (Integer.parseInt(args[2]) + 1));
        hub._thread.join();
    }

    private void run()
    {
        ByteBuffer in = ByteBuffer.allocate(65536);
        long nextPing = 0;
        try
        {
            while (!_stop)
            {
                long now = System.currentTimeMillis();
                if (now >= nextPing)
                {
                    send(_toProviders, PING, 0, 0, 0, null);
                    send(_toConsumers, PING, HAS_FTGROUP, 0, 0, null);
                    nextPing = now + PING_MILLIS;
                }
                _selector.select(Math.max(1, nextPing - now));
                _selector.selectedKeys().clear();
                for (DatagramChannel ch : new DatagramChannel[] { _fromProviders, _fromConsumers })
                {
                    SocketAddress from;
                    while ((from = ch.receive(in.clear())) != null)
                    {
                        if (in.position() <= HEADER || in.get(0) != MESSAGE)
                            continue;
                        Msg msg = Msg.parse(Arrays.copyOfRange(in.array(), HEADER, in.position()));
                        if (msg == null)
                            continue;
                        if (ch == _fromProviders)
                            fromProvider(from, msg);
                        else
                            fromConsumer(from, msg);
                    }
                }
            }
        }
        catch (IOException e)
        {
            if (!_stop)
                System.err.println("multicast hub stopped: " + e);
        }
    }

    private void fromProvider(SocketAddress from, Msg msg) throws IOException
    {
        Map<Integer, Item> streams = _providers.computeIfAbsent(from, k -> new HashMap<Integer, Item>());
        if (msg._domain == LOGIN)
        {
            if (msg._class == REQUEST)
                send(from, MESSAGE, 0, 0, 0, loginRefresh(msg, null));
            else if (msg._class == CLOSE)
                _providers.remove(from);
            return;
        }
        if (msg._domain == DIRECTORY)
        {
            boolean first = _directory == null && msg._class == REFRESH;
            if (msg._class == REFRESH)
                _directory = msg;
            for (Map.Entry<SocketAddress, Map<Integer, String>> c : _consumers.entrySet())
                for (Map.Entry<Integer, String> s : c.getValue().entrySet())
                    if (s.getValue().isEmpty())
                        send(c.getKey(), MESSAGE, 0, 0, 0, msg.forStream(s.getKey(), first));
            return;
        }
        if (msg._class == REFRESH && msg._name != null)
            streams.put(msg._streamId, _items.computeIfAbsent(msg.key(), k -> new Item(k, msg._name)));
        Item item = streams.get(msg._streamId);
        if (item == null || msg._class < REFRESH || msg._class > UPDATE)
            return;
        item._seqNum++;
        if (msg._class == UPDATE)
            item._image = item._image.merge(msg);
        else if (msg._class == REFRESH && item._image == null)
        {
            // the first image answers the requests that wait for it
            item._image = msg;
            for (Map.Entry<SocketAddress, Map<Integer, String>> c : _consumers.entrySet())
                for (Map.Entry<Integer, String> s : c.getValue().entrySet())
                    if (s.getValue().equals(item._key))
                        send(c.getKey(), MESSAGE, HAS_SEQNUM | HAS_FTGROUP, item._seqNum, 0, msg.forStream(s.getKey(), true));
        }
        else if (msg._class == REFRESH)
            item._image = msg;
        send(_toConsumers, MESSAGE, HAS_SEQNUM | HAS_FTGROUP | HAS_HASH, item._seqNum, hash(item._name), msg.forStream(0, false));
    }

    private void fromConsumer(SocketAddress from, Msg msg) throws IOException
    {
        Map<Integer, String> streams = _consumers.get(from);
        if (msg._class == CLOSE)
        {
            if (msg._domain == LOGIN)
                _consumers.remove(from);
            else if (streams != null)
                streams.remove(msg._streamId);
            return;
        }
        if (msg._class != REQUEST)
            return;
        if (msg._domain == LOGIN)
        {
            _consumers.put(from, new HashMap<Integer, String>());
            send(from, MESSAGE, 0, 0, 0, loginRefresh(msg, loginSettings()));
            return;
        }
        if (streams == null)
            return;
        String key = msg._domain == DIRECTORY ? "" : msg.key();
        streams.put(msg._streamId, key);
        Item item = _items.get(key);
        if (msg._domain == DIRECTORY ? _directory == null : item == null)
            send(from, MESSAGE, 0, 0, 0, status(msg, "Not published yet, waiting for the provider"));
        else if (msg._domain == DIRECTORY)
            send(from, MESSAGE, 0, 0, 0, _directory.forStream(msg._streamId, true));
        else
            send(from, MESSAGE, HAS_SEQNUM | HAS_FTGROUP, item._seqNum, 0, item._image.forStream(msg._streamId, true));
    }

    /** A datagram of the transport stand-in: kind, flags, 2 reserved bytes, FT group, sequence number, hash id, message. */
    private void send(SocketAddress to, int kind, int flags, int seqNum, int hash, byte[] msg) throws IOException
    {
        ByteBuffer b = ByteBuffer.allocate(HEADER + (msg == null ? 0 : msg.length));
        b.put((byte)kind).put((byte)flags).putShort((short)0).putInt(FTGROUP).putInt(seqNum).putInt(hash);
        if (msg != null)
            b.put(msg);
        _out.send(b.flip(), to);
    }

    /** FNV-1a over the name's UTF-8 bytes: the transport stand-in's item-name hash. */
    static int hash(String name)
    {
        int h = 0x811c9dc5;
        for (byte c : name.getBytes(StandardCharsets.UTF_8))
            h = (h ^ (c & 0xff)) * 16777619;
        return h;
    }

    static byte[] loginSettings()
    {
        Out list = new Out().u8(0x08).u16(3);
        element(list, "SequenceRetryInterval", SEQUENCE_RETRY_INTERVAL);
        element(list, "UpdateBufferLimit", UPDATE_BUFFER_LIMIT);
        element(list, "SequenceNumberRecovery", SEQUENCE_NUMBER_RECOVERY);
        return list.bytes();
    }

    private static void element(Out list, String name, int uint)
    {
        byte[] v = uint < 0x100 ? new byte[] { (byte)uint } : new byte[] { (byte)(uint >> 8), (byte)uint };
        list.u16ob(name.length()).bytes(name.getBytes(StandardCharsets.US_ASCII)).u8(UINT).u16ob(v.length).bytes(v);
    }

    /** An open, complete, solicited login refresh on the request's stream, with its user name and the attrib given. */
    static byte[] loginRefresh(Msg req, byte[] attrib)
    {
        Out key = new Out().u15rb(0x02 | 0x04 | (attrib != null ? 0x20 : 0));
        byte[] name = req._name != null ? req._name.getBytes(StandardCharsets.UTF_8) : new byte[0];
        key.u8(name.length).bytes(name).u8(req._nameType);
        if (attrib != null)
            key.u8(ELEMENT_LIST).u15rb(attrib.length).bytes(attrib);
        byte[] k = key.bytes();
        Out part = state(new Out(), 1, 1, 0, "Login accepted by the multicast hub stand-in").u8(2).u16(0).u15rb(k.length).bytes(k);
        return message(REFRESH, LOGIN, req._streamId, 0x08 | 0x20 | 0x40, NO_DATA, part);
    }

    /** An open, suspect status on the request's stream. */
    static byte[] status(Msg req, String text)
    {
        return message(STATUS, req._domain, req._streamId, 0x20, NO_DATA, state(new Out(), 1, 2, 0, text));
    }

    private static Out state(Out out, int stream, int data, int code, String text)
    {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        return out.u8(stream << 3 | data).u8(code).u15rb(t.length).bytes(t);
    }

    private static byte[] message(int cls, int domain, int streamId, int flags, int container, Out classPart)
    {
        byte[] part = classPart.bytes();
        Out head = new Out().u8(cls).u8(domain).i32(streamId).u15rb(flags).u8(container).bytes(part);
        byte[] h = head.bytes();
        return new Out().u16(h.length).bytes(h).bytes();
    }

    /** Writes the RWF primitives the hub needs. */
    static class Out
    {
        private final ByteArrayOutputStream _b = new ByteArrayOutputStream();

        Out u8(int v)
        {
            _b.write(v);
            return this;
        }

        Out u16(int v)
        {
            return u8(v >> 8).u8(v);
        }

        Out i32(int v)
        {
            return u16(v >>> 16).u16(v);
        }

        Out u15rb(int v)
        {
            return v < 0x80 ? u8(v) : u8(v >> 8 | 0x80).u8(v);
        }

        Out u16ob(int v)
        {
            return v < 0xfe ? u8(v) : u8(0xfe).u16(v);
        }

        Out bytes(byte[] b)
        {
            _b.write(b, 0, b.length);
            return this;
        }

        byte[] bytes()
        {
            return _b.toByteArray();
        }
    }

    /**
     * An RWF message read as far as the hub needs: class, domain, stream id, flags and where they
     * are, the key's service id, name and name type, and where the payload starts.
     */
    static class Msg
    {
        final byte[] _b;
        int _pos, _class, _domain, _streamId, _flags, _flagsPos, _container, _payload;
        int _serviceId = -1, _nameType;
        String _name;

        private Msg(byte[] b)
        {
            _b = b;
        }

        /** The message, or null if it is not one the hub reads. */
        static Msg parse(byte[] b)
        {
            Msg m = new Msg(b);
            try
            {
                m._payload = 2 + m.u16();
                m._class = m.u8() & 0x1f;
                m._domain = m.u8();
                m._streamId = m.i32();
                m._flagsPos = m._pos;
                m._flags = m.u15rb();
                m._container = m.u8();
                boolean key;
                switch (m._class)
                {
                    case REQUEST:
                        if ((m._flags & 0x02) != 0)
                            m.skip(1 + (m.u8At(m._pos + 1) == 0xfe ? 3 : 1));
                        if ((m._flags & 0x40) != 0)
                            m.qos();
                        if ((m._flags & 0x80) != 0)
                            m.qos();
                        key = true;
                        break;
                    case REFRESH:
                        if ((m._flags & 0x10) != 0)
                            m.skip(4);
                        m.state();
                        m.skip(m.u8());
                        if ((m._flags & 0x02) != 0)
                            m.skip(m.u15rb());
                        if ((m._flags & 0x80) != 0)
                            m.qos();
                        key = (m._flags & 0x08) != 0;
                        break;
                    case STATUS:
                        if ((m._flags & 0x20) != 0)
                            m.state();
                        if ((m._flags & 0x10) != 0)
                            m.skip(m.u8());
                        if ((m._flags & 0x02) != 0)
                            m.skip(m.u15rb());
                        key = (m._flags & 0x08) != 0;
                        break;
                    case UPDATE:
                        m.skip(1);
                        if ((m._flags & 0x10) != 0)
                            m.skip(4);
                        if ((m._flags & 0x20) != 0)
                        {
                            m.u15rb();
                            m.skip(2);
                        }
                        if ((m._flags & 0x02) != 0)
                            m.skip(m.u15rb());
                        key = (m._flags & 0x08) != 0;
                        break;
                    case CLOSE:
                        key = false;
                        break;
                    default:
                        return null;
                }
                if (key)
                    m.readKey();
                return m;
            }
            catch (IndexOutOfBoundsException e)
            {
                return null;
            }
        }

        String key()
        {
            return _domain + "/" + _serviceId + "/" + _name;
        }

        /** A copy on another stream; solicited marks a refresh as the answer to a request. */
        byte[] forStream(int streamId, boolean solicited)
        {
            byte[] b = _b.clone();
            ByteBuffer.wrap(b, 4, 4).putInt(streamId);
            if (solicited && _class == REFRESH)
                b[(b[_flagsPos] & 0x80) != 0 ? _flagsPos + 1 : _flagsPos] |= 0x20;
            return b;
        }

        /** This image with the update's field entries put in by field id; this image unchanged unless both carry plain field lists. */
        Msg merge(Msg update)
        {
            Map<Integer, byte[]> fields = new LinkedHashMap<Integer, byte[]>();
            try
            {
                int entries = _container == FIELD_LIST && update._container == FIELD_LIST ? fieldEntries(fields) : -1;
                if (entries < 0 || update.fieldEntries(fields) < 0)
                    return this;
                Out out = new Out().bytes(Arrays.copyOfRange(_b, 0, entries)).u16(fields.size());
                for (byte[] f : fields.values())
                    out.bytes(f);
                Msg merged = parse(out.bytes());
                return merged != null ? merged : this;
            }
            catch (IndexOutOfBoundsException e)
            {
                return this;
            }
        }

        /** Puts this field list's entries into fields; returns where its count stands, or -1 if it is not a plain one. */
        private int fieldEntries(Map<Integer, byte[]> fields)
        {
            _pos = _payload;
            if (_pos == _b.length)
                return -1;
            int flags = u8();
            if ((flags & 0x02) != 0)
                return -1;
            if ((flags & 0x01) != 0)
                skip(u8());
            int countAt = _pos;
            int count = (flags & 0x08) != 0 ? u16() : 0;
            for (int i = 0; i < count; i++)
            {
                int start = _pos;
                int fid = (short)u16();
                skip(u16ob());
                fields.put(fid, Arrays.copyOfRange(_b, start, _pos));
            }
            return (flags & 0x08) != 0 ? countAt : -1;
        }

        private void readKey()
        {
            int length = u15rb();
            int end = _pos + length;
            int flags = u15rb();
            if ((flags & 0x01) != 0)
                _serviceId = u16ob();
            if ((flags & 0x02) != 0)
            {
                int n = u8();
                _name = new String(_b, _pos, n, StandardCharsets.UTF_8);
                skip(n);
                if ((flags & 0x04) != 0)
                    _nameType = u8();
            }
            _pos = end;
        }

        private void state()
        {
            skip(2);
            skip(u15rb());
        }

        private void qos()
        {
            int q = u8();
            skip(((q >> 5 & 7) > 2 ? 2 : 0) + ((q >> 1 & 0xf) > 2 ? 2 : 0));
        }

        private int u8At(int at)
        {
            if (at >= _b.length)
                throw new IndexOutOfBoundsException();
            return _b[at] & 0xff;
        }

        private int u8()
        {
            return u8At(_pos++);
        }

        private int u16()
        {
            return u8() << 8 | u8();
        }

        private int i32()
        {
            return u16() << 16 | u16();
        }

        private int u15rb()
        {
            int v = u8();
            return (v & 0x80) != 0 ? (v & 0x7f) << 8 | u8() : v;
        }

        private int u16ob()
        {
            int v = u8();
            return v == 0xfe ? u16() : v;
        }

        private void skip(int n)
        {
            if (_pos + n > _b.length)
                throw new IndexOutOfBoundsException();
            _pos += n;
        }
    }
}
