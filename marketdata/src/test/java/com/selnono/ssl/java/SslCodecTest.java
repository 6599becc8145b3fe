package com.selnono.ssl.java;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.selnono.io.DataArrayReader;
import com.selnono.io.DataArrayWriter;
import com.selnono.ipc.TraceLogger;
import com.selnono.ipc.Transport;
import com.selnono.ipc.TransportData;
import com.selnono.ssl.SSLMsg;
import com.selnono.ssl.SinkMountOptions;

/**
 * Messages written by the SSL encoders are read back by the parser of the same protocol with the
 * fields they were written with.
 */
public class SslCodecTest
{
    /** Keeps each sent message as bytes. */
    static class Wire implements Transport
    {
        final List<byte[]> _sent = new ArrayList<byte[]>();

        public TransportData getTransportData(int dataSize)
        {
            TransportData data = new TransportData();
            data.setWriter(new DataArrayWriter(dataSize + 64));
            return data;
        }

        public void sendMessage(TransportData data)
        {
            DataArrayWriter writer = (DataArrayWriter)data.getWriter();
            _sent.add(Arrays.copyOf(writer.getData(), writer.position()));
        }

        public void disconnect(String reason)
        {
        }

        public TraceLogger logger()
        {
            return null;
        }

        DataArrayReader reader(int index) throws Exception
        {
            byte[] bytes = _sent.get(index);
            DataArrayReader reader = new DataArrayReader(true);
            reader.setData(bytes, 0, bytes.length);
            return reader;
        }
    }

    private static SSLMsg pubMsg(byte eventType)
    {
        SSLMsg msg = new SSLMsg();
        msg.eventType = eventType;
        msg.serviceName = "SVC";
        msg.itemName = "IBM.N";
        msg.requestId = 5;
        msg.dataTypeFormat = 1;
        msg.setData(new byte[] { 1, 2, 3, 4 });
        return msg;
    }

    private static SinkMountOptions mountOptions() throws Exception
    {
        SinkMountOptions options = new SinkMountOptions(false);
        options.setString((byte) 13, "127.0.0.1");
        options.setInt((byte) 12, 8101);
        options.setUserName("user1");
        options.setApplicationKey("256");
        options.setPosition("pos");
        return options;
    }

    @Test
    public void pt4ImageDecodesWithItsFields() throws Exception
    {
        Wire wire = new Wire();
        SSLMsg image = pubMsg((byte) 0);
        image.group = 7;
        image.text = "ok";
        Pt1Pt4Encoder.encodePubMsg(wire, (byte) 5, image);

        SSLMsg msg = new SSLMsg();
        assertEquals(5, Pt1Pt4Parser.parsePT1Message(wire.reader(0), msg));
        assertEquals(0, msg.eventType);
        assertEquals(1, msg.eventClass);
        assertEquals("SVC", msg.serviceName);
        assertEquals("IBM.N", msg.itemName);
        assertEquals(5, msg.requestId);
        assertEquals(7, msg.group);
        assertEquals(1, msg.dataTypeFormat);
        assertEquals("ok", msg.text);
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Arrays.copyOf(msg.data, msg.dataLength));
        assertTrue(msg.shouldBeDispatched);
    }

    /**
     * An update without a service id goes out with field codes; one with a service id in the
     * compact form. Both read back as updates of the item.
     */
    @Test
    public void pt4UpdatesDecodeInBothForms() throws Exception
    {
        Wire wire = new Wire();
        Pt1Pt4Encoder.encodePubMsg(wire, (byte) 5, pubMsg((byte) 1));
        SSLMsg compact = pubMsg((byte) 1);
        compact.serviceId = 3;
        Pt1Pt4Encoder.encodePubMsg(wire, (byte) 5, compact);

        for (int i = 0; i < 2; i++)
        {
            SSLMsg msg = new SSLMsg();
            Pt1Pt4Parser.parsePT1Message(wire.reader(i), msg);
            assertEquals(1, msg.eventType);
            assertEquals("IBM.N", msg.itemName);
            assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Arrays.copyOf(msg.data, msg.dataLength));
            assertFalse(msg.moreData);
        }
        SSLMsg msg = new SSLMsg();
        Pt1Pt4Parser.parsePT1Message(wire.reader(1), msg);
        assertEquals(3, msg.serviceId);
    }

    /**
     * A criteria nak reads back with its criteria id, item name and text.
     */
    @Test
    public void pt4CriteriaNakDecodesWithItsCriteriaId() throws Exception
    {
        Wire wire = new Wire();
        SSLMsg nak = pubMsg((byte) 32);
        nak.criteriaId = 9;
        nak.text = "no";
        Pt1Pt4Encoder.encodePubMsg(wire, (byte) 5, nak);

        SSLMsg msg = new SSLMsg();
        Pt1Pt4Parser.parsePT1Message(wire.reader(0), msg);
        assertEquals(32, msg.eventType);
        assertEquals(9, msg.criteriaId);
        assertEquals("IBM.N", msg.itemName);
        assertEquals("no", msg.text);
    }

    /**
     * A names list too long for one message is split inside a name; the parts read back as the
     * whole list.
     */
    @Test
    public void pt4NamesListSplitAcrossMessagesIsJoined() throws Exception
    {
        Wire wire = new Wire()
        {
            public TransportData getTransportData(int dataSize)
            {
                TransportData data = new TransportData();
                data.setWriter(new DataArrayWriter(Math.min(dataSize, 40)));
                return data;
            }
        };
        SSLMsg add = pubMsg((byte) 28);
        add.criteriaId = 9;
        add.namesList = new String[] { "AB", "CDEFG", "HIJ" };
        add.numItems = 3;
        Pt1Pt4Encoder.encodePubMsg(wire, (byte) 5, add);

        assertEquals(2, wire._sent.size());
        SSLMsg msg = new SSLMsg();
        Pt1Pt4Parser.parsePT1Message(wire.reader(0), msg);
        assertTrue(msg.moreData);
        Pt1Pt4Parser.parsePT1Message(wire.reader(1), msg);
        assertFalse(msg.moreData);
        assertEquals(9, msg.criteriaId);
        assertArrayEquals("\3AB\0\6CDEFG\0\4HIJ\0".getBytes(), Arrays.copyOf(msg.data, msg.dataLength));
    }

    /**
     * The sink mount as the subscriber sends it (mount version 2) reaches the publisher as a mount
     * request with the user, key, position and flags.
     */
    @Test
    public void pt4MountDecodesAsMountRequest() throws Exception
    {
        Wire wire = new Wire();
        SinkMountOptions options = mountOptions();
        Pt1Pt4Encoder.encodeSinkMount(wire, 2, options);

        SSLMsg msg = new SSLMsg();
        Pt1Pt4Parser.parsePT1Message(wire.reader(0), msg);
        assertEquals(22, msg.eventType);
        assertTrue(msg.userName.startsWith("user1@"));
        assertEquals("256", msg.applicationKey);
        assertEquals(options.getTriarchPosition(), msg.position);
        assertEquals((short) options.getFlags(), msg.mount_flags);
    }

    /**
     * A PT1BE mount carries protocol version 6 in a PT1 header, which the publisher's parser reads.
     */
    @Test
    public void pt1beMountDecodesAsMountRequest() throws Exception
    {
        Wire wire = new Wire();
        SinkMountOptions options = mountOptions();
        Pt1beEncoder.encodeSinkMount(wire, 3, options);

        SSLMsg msg = new SSLMsg();
        assertEquals(6, Pt1Pt4Parser.parsePT1Message(wire.reader(0), msg));
        assertEquals(22, msg.eventType);
        assertEquals("user1", msg.userName);
        assertEquals("256", msg.applicationKey);
        assertEquals((short) options.getFlags(), msg.mount_flags);
    }

    /**
     * An image in two parts: the first part marks more data, the second appends its data to the
     * same message.
     */
    @Test
    public void pt1beImageInTwoPartsIsJoined() throws Exception
    {
        DataArrayWriter w = new DataArrayWriter(64);
        // part 1: header, service id, request id, state, code, format, group, item, data
        w.writeShort(5 + 2 + 4 + 1 + 1 + 2 + 4 + 2 + 2 + 2);
        w.writeByte(2);
        w.writeByte(1);
        w.writeByte(5);
        w.writeShort(9);
        w.writeInt(5);
        w.writeByte(0);
        w.writeByte(0);
        w.writeShort(1);
        w.writeInt(0);
        w.writeByte(1);
        w.writeBytes("X");
        w.writeShort(2);
        w.write(new byte[] { 1, 2 }, 0, 2);
        // part 2: header and data only
        w.writeShort(5 + 2 + 2);
        w.writeByte(0);
        w.writeByte(1);
        w.writeByte(5);
        w.writeShort(2);
        w.write(new byte[] { 3, 4 }, 0, 2);
        DataArrayReader reader = new DataArrayReader(true);
        reader.setData(Arrays.copyOf(w.getData(), w.position()), 0, w.position());

        SSLMsg msg = new SSLMsg();
        Pt1beParser.parseMessage(reader, msg);
        assertTrue(msg.moreData);
        Pt1beParser.parseMessage(reader, msg);
        assertFalse(msg.moreData);
        assertEquals(0, msg.eventType);
        assertEquals(1, msg.eventClass);
        assertEquals("X", msg.itemName);
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Arrays.copyOf(msg.data, msg.dataLength));
        assertEquals(0, reader.available());
    }
}
