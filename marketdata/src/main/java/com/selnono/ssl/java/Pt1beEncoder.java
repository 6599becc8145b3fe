package com.selnono.ssl.java;

import com.selnono.io.DataWriter;
import com.selnono.ipc.Transport;
import com.selnono.ipc.TransportData;
import com.selnono.ssl.SSL;
import com.selnono.ssl.SSLMessageKey;
import com.selnono.ssl.SSLMsg;
import com.selnono.ssl.SapiException;
import com.selnono.ssl.SinkMountOptions;

import java.io.IOException;

/**
 * 
 * Encoder
 * 
 * contains static methods to encode service subscription messages into transport buffers and send them
 */
final class Pt1beEncoder
{

    /**
     * Every event type not listed below is rejected. The error names the event type where
     * SSL.eventTypeString has a name for it, and otherwise gives its number. IOExceptions from
     * encoding or sending are rethrown as SapiException.
     */
    public static void encodeSubMsg(Transport transport, SSLMsg sslMsg) throws SapiException
    {
	try {
	    switch (sslMsg.eventType) {
	    case 40:
		encodePriority(transport, sslMsg);
		break;

	    case 36:
		encodeInsert(transport, sslMsg);
		break;

	    case 35:
		encodeOpen(transport, sslMsg);
		break;

	    case 26:
		encodeClose(transport, sslMsg);
		break;

	    case 50:
		encodeConfig(transport, sslMsg.requestType);

		break;

	    default:
		String s = SSL.eventTypeString(sslMsg.eventType);

		if (s.equals("")) {
		    throw new SapiException(SSLMessageKey.INVALID_SUB_UNKNOWN_EVENT.format(sslMsg.eventType));
		} else {
		    throw new SapiException(SSLMessageKey.INVALID_SUB_EVENT.format(s));
		}
	    }
	} catch (IOException e) {
	    throw new SapiException(e);
	}
    }

    /**
     * Sends a type 20 message: service id, then the item name with a one-byte length.
     */
    static void encodeClose(Transport transport, SSLMsg sslMsg) throws IOException
    {
	// 5 byte header, 2 byte service id, 1 byte length, item name length
	int size = 9 + sslMsg.itemName.length();
	TransportData transportData = transport.getTransportData(size);
	DataWriter dw = transportData.getWriter();

	int start = dw.position();

	// Every message starts with encodeHeader and ends with finishEncode, which fills in the length
	// once the body is written.
	encodeHeader(dw, (byte) 20, (byte) 5);
	dw.writeShort(sslMsg.serviceId);
	encodeString(dw, sslMsg.itemName);
	finishEncode(start, dw, false);

	transport.sendMessage(transportData);
    }

    static void encodeConfig(Transport transport, int type) throws IOException
    {
	// 5 byte header, 4 byte request id, 2 byte type, 2 byte data type
	int size = 5 + 4 + 2 + 2;
	TransportData transportData = transport.getTransportData(size);
	DataWriter dw = transportData.getWriter();

	int start = dw.position();

	encodeHeader(dw, (byte) 16, (byte) 5);

	// Mapping from request type to (type, data type): 1 gives (1,4), 3 gives (1,5), 4 gives (1,3),
	// and any other value gives (2,4).
	int typeVal = 1;
	int dataType = 4;
	if (type != 1) {
	    if (type == 3) {
		dataType = 5;
	    } else if (type == 4) {
		dataType = 3;
	    } else {
		typeVal = 2;
	    }
	}

	// 4 byte request id, 2 byte type, 2 byte data mask
	dw.writeInt(1);
	dw.writeShort(typeVal);
	dw.writeShort(dataType);

	finishEncode(start, dw, false);

	transport.sendMessage(transportData);
    }

    /**
     * Sends a type 19 open request. The buffer always reserves 6 bytes for the optional 2-byte
     * class and 4-byte count, even when neither is written.
     */
    static void encodeOpen(Transport transport, SSLMsg sslMsg) throws SapiException, IOException
    {
	// find the encoded size of the message
	// 5 byte header, 2 byte service id, 4 byte request id, 1 byte request type, 1 byte length, item name length
	int size = 15 + sslMsg.itemName.length();

	// room for the optional priority fields
	size += 6;

	TransportData transportData = transport.getTransportData(size);
	DataWriter dw = transportData.getWriter();

	int start = dw.position();

	// Values below 1 are raised to 1 on the caller's message itself, so the caller sees the
	// clamped values afterwards.
	if (sslMsg.priorityClass < 1) {
	    sslMsg.priorityClass = 1;
	}

	if (sslMsg.priorityCount < 1) {
	    sslMsg.priorityCount = 1;
	}

	byte priorityFlags = 0;

	// need to check request key itemName validation
	checkItemNameLength(sslMsg.itemName.length());

	// Only a class or count above 1 switches the header to major version 6 and adds a flags byte
	// right after it. Bit 1 marks the class and bit 2 marks the count.
	if (sslMsg.priorityClass > 1 || sslMsg.priorityCount > 1) {
	    if (sslMsg.priorityClass > 1) {
		priorityFlags |= 1;
	    }

	    if (sslMsg.priorityCount > 1) {
		priorityFlags |= 2;
	    }

	    encodeHeader(dw, (byte) 19, (byte) 6);
	    dw.write(priorityFlags);
	} else {
	    encodeHeader(dw, (byte) 19, (byte) 5);
	}

	dw.writeShort(sslMsg.serviceId);
	dw.writeInt(sslMsg.requestId);

	dw.write((byte) sslMsg.requestType);

	encodeString(dw, sslMsg.itemName);

	// The priority fields come after the item name, in flag-bit order.
	if ((priorityFlags & 1) != 0) {
	    dw.writeShort(sslMsg.priorityClass);
	}
	if ((priorityFlags & 2) != 0) {
	    dw.writeInt(sslMsg.priorityCount);
	}

	finishEncode(start, dw, false);

	transport.sendMessage(transportData);
    }

    static void encodePing(Transport transport) throws IOException
    {
	// 5 byte header, 4 byte request id
	int size = 5 + 4;
	TransportData transportData = transport.getTransportData(size);
	DataWriter dw = transportData.getWriter();

	int start = dw.position();

	encodeHeader(dw, (byte) 18, (byte) 5);

	// 4 byte request id
	dw.writeInt(1); // request id is 1 because the content of the message does not matter

	finishEncode(start, dw, false);

	transport.sendMessage(transportData);
    }

    /**
     * Encodes a SinkMount request message
     * 
     * @throws IOException
     * @throws SapiException
     */
    static void encodeSinkMount(Transport transport, int sinkMountVersion, SinkMountOptions sinkMountOpts)
	    throws SapiException, IOException
    {
	// encode Sink Mount
	// maintain position of message size, in order to
	// replace once actual message size determined

	String user = sinkMountOpts.getTriarchUserName();
	String appKey = sinkMountOpts.getTriarchApplicationKey();
	String userPos = sinkMountOpts.getTriarchPosition();
	String clientInfo = null;

	// When option 6 is not set, client info is empty and its field is left out entirely.
	if (sinkMountOpts.isSet((byte) 6)) {
	    clientInfo = sinkMountOpts.getString((byte) 6);
	} else {
	    clientInfo = "";
	}

	// 20 bytes of fixed fields, 3 for the optional mount version,
	// 1 byte dataType and 2 byte length for each of the four strings, plus the string lengths
	int size = 35 + user.length() + appKey.length() + userPos.length() + clientInfo.length();

	TransportData transportData = transport.getTransportData(size);
	DataWriter dw = transportData.getWriter();

	int start = dw.position();

	// Header bytes 2 and 3 are overwritten once the body is finished.
	encodeHeader(dw, (byte) 0, (byte) 0);

	// total number of types
	dw.write(1);

	// Version 3 writes 6 and version 1 writes 4. Any other version throws after the header is
	// already in the buffer.
	if (sinkMountVersion == 3) {
	    dw.write(6);
	} else if (sinkMountVersion == 1) {
	    dw.write(4);
	} else {
	    throw new SapiException(SSLMessageKey.UNSUPPORTED_MOUNT_VER.format(sinkMountVersion));
	}

	// reserve space for number of field entries
	dw.write(13);
	dw.writeInt(0);

	// write requested service ID
	dw.write(8);
	dw.writeShort(-1);

	// write Tnk Mount Flags
	dw.write(15);
	dw.writeShort((short) sinkMountOpts.getFlags());

	// write Tnk Mount Flags dictionary id
	dw.write(13);
	dw.write(0);

	// Counts 8 fields, or 11 when the 3-byte mount version field (1-byte id plus 2-byte value) is
	// added.
	int fieldCount = 8;

	if (sinkMountOpts.isSet((byte) 20)) {
	    // add Tnk Mount Version
	    dw.write(29);
	    dw.writeShort((short) sinkMountOpts.getInt((byte) 20));

	    fieldCount += 3;
	}

	// write user name
	short len = (short) user.length();

	// write user Name ID
	dw.write(9);

	dw.writeShort(len);
	dw.writeBytes(user);

	// write application key
	len = (short) appKey.length();

	// write application key ID
	dw.write(12);

	dw.writeShort(len);
	dw.writeBytes(appKey);

	// write position
	len = (short) userPos.length();

	// write position ID
	dw.write(13);

	dw.writeShort(len);
	dw.writeBytes(userPos);

	if (clientInfo.length() != 0) {
	    // write client info
	    len = (short) clientInfo.length();

	    // write clientinfo ID
	    dw.write(14);

	    dw.writeShort(len);
	    dw.writeBytes(clientInfo);

	}

	finishEncode(start, dw, false);

	// This runs after finishEncode, which only rewrites bytes 0-1. It puts 0x0c and the field
	// count into header bytes 2 and 3, replacing the zero and the type byte.
	int saveState = dw.position();
	dw.position(start + 2);
	// write number of entry fields
	dw.writeByte(0x0c);
	dw.writeByte(fieldCount);

	// seek back to the end of the message
	dw.position(saveState);

	transport.sendMessage(transportData);

    }

    static void encodeSourceTableReq(Transport transport) throws IOException
    {
	// 5 byte header, 4 byte request id
	int size = 5 + 4;
	TransportData transportData = transport.getTransportData(size);
	DataWriter dw = transportData.getWriter();

	int start = dw.position();

	encodeHeader(dw, (byte) 15, (byte) 5);

	// 4 byte request id
	dw.writeInt(1); // request id is 1 because the content of the message does not matter

	finishEncode(start, dw, false);

	transport.sendMessage(transportData);
    }

    /**
     * Sends a type 21 priority change. Unlike encodeOpen, both priority fields always precede the
     * item name.
     */
    static void encodePriority(Transport transport, SSLMsg sslMsg) throws SapiException, IOException
    {
	// find the encoded size of the message
	// 5 byte header, 2 byte service id, 2 byte priority class, 4 byte int
	// priority count, 1 byte length, item name length
	int size = 15 + sslMsg.itemName.length();

	TransportData transportData = transport.getTransportData(size);
	DataWriter dw = transportData.getWriter();

	int start = dw.position();

	if (sslMsg.priorityClass < 1) {
	    sslMsg.priorityClass = 1;
	}

	if (sslMsg.priorityCount < 1) {
	    sslMsg.priorityCount = 1;
	}

	// need to check request key itemName validation
	checkItemNameLength(sslMsg.itemName.length());

	encodeHeader(dw, (byte) 21, (byte) 5);

	dw.writeShort(sslMsg.serviceId);
	dw.writeShort(sslMsg.priorityClass);
	dw.writeInt(sslMsg.priorityCount);

	encodeString(dw, sslMsg.itemName);

	finishEncode(start, dw, false);

	transport.sendMessage(transportData);

    }

    static void encodeInsert(Transport transport, SSLMsg sslMsg) throws SapiException, IOException
    {
	int lastByteSent = 0;

	// Each call sends one message and returns how far the data got. With a dataLength of 0 or
	// less, nothing is sent at all.
	while (lastByteSent < sslMsg.dataLength)
	    lastByteSent = encodeInsert(transport, sslMsg, lastByteSent);
    }

    /**
     * When the buffer is shorter than requested, the data goes out in chunks. For example, with
     * 100 bytes left after the item name and 250 bytes of data, the chunks are 98, 98 and 54. Two
     * bytes per message go to the chunk length.
     */
    private static int encodeInsert(Transport transport, SSLMsg sslMsg, int lastByteSent) throws IOException,
	    SapiException
    {
	// need to check request key itemName validation
	int itemNameLength = sslMsg.itemName.length();
	checkItemNameLength(itemNameLength);

	// find the encoded size of the message
	// 5 byte header, 2 byte service id, 4 byte request id, 1 byte item name
	// length, item name length, 2 byte data length, data length
	int size = 12 + sslMsg.itemName.length() + 2 + sslMsg.dataLength;

	TransportData transportData = transport.getTransportData(size);
	DataWriter dw = transportData.getWriter();

	int start = dw.position();

	encodeHeader(dw, (byte) 24, (byte) 5);

	// A service id of 0 is rejected here, after the header is already written.
	if (sslMsg.serviceId == 0) {
	    throw new SapiException(SSLMessageKey.SERVICE_ID_ERROR.format(sslMsg.serviceName));
	}

	dw.writeShort(sslMsg.serviceId);
	dw.writeInt(sslMsg.requestId);
	dw.write(itemNameLength);

	if (itemNameLength > 0) {
	    dw.writeBytes(sslMsg.itemName);
	}

	if (sslMsg.dataLength > 0) {
	    // the data is split over several messages when it does not fit the buffer
	    int numBytes = dw.remaining() - 2;

	    if (numBytes > (sslMsg.dataLength - lastByteSent)) {
		dw.writeShort(sslMsg.dataLength - lastByteSent);
		dw.write(sslMsg.data, lastByteSent, sslMsg.dataLength - lastByteSent);
		lastByteSent = sslMsg.dataLength;

	    } else {
		dw.writeShort(numBytes);
		dw.write(sslMsg.data, lastByteSent, numBytes);
		lastByteSent += numBytes;
	    }
	}

	finishEncode(start, dw, false);

	transport.sendMessage(transportData);

	return lastByteSent;
    }

    /**
     * Item names must be 1 to 255 characters so their length fits the single length byte.
     */
    static void checkItemNameLength(int itemNameLength) throws SapiException
    {
	if (itemNameLength == 0) {
	    throw new SapiException(SSLMessageKey.EMPTY_PARAM.format("ItemName"));
	} else if (itemNameLength > 255) {
	    Object[] args = { "ItemName", Integer.toString(itemNameLength), Integer.toString(255) };
	    throw new SapiException(SSLMessageKey.PARAM_TOO_LONG.format(args));
	}
    }

    /**
     * Three placeholder bytes, then type and major version. finishEncode later puts the total
     * length in bytes 0-1.
     */
    private static void encodeHeader(DataWriter dw, byte type, byte majorVersion)
    {
	dw.write(0);
	dw.write(0);
	dw.write(0);

	dw.write(type);
	dw.write(majorVersion);
    }

    /**
     * The length covers the whole message, header included. Every caller here passes false, so
     * byte 2 stays 0.
     */
    private static void finishEncode(int start, DataWriter dw, boolean isLastMessage)
    {
	// write the message length into the first two header bytes
	int end = dw.position();
	dw.position(start);
	dw.writeShort(end - start);
	if (isLastMessage) {
	    dw.write(1);
	}
	dw.position(end);
    }

    /**
     * The length takes one byte; encodeOpen, encodePriority and encodeInsert check the range
     * first.
     */
    private static void encodeString(DataWriter dw, String s)
    {
	dw.write(s.length());
	if (s.length() > 0) {
	    dw.writeBytes(s);
	}
    }

}
