package com.selnono.ssl.java;

import com.selnono.io.DataReader;
import com.selnono.ssl.SSLMessageKey;
import com.selnono.ssl.SSLMsg;

import java.io.IOException;

/**
 * Parser of the PT1BE (protocol version 6) messages a sink receives from the server. Every message
 * starts with a 5-byte header: total length (2 bytes), flags (1), message type (1) and major
 * version (1). Flag 2 marks a message with more parts to follow; each later part carries only a
 * further piece of data. Service ids take 2 bytes, request ids 4, item and service names a 1-byte
 * length, texts and data a 2-byte length.
 * <P>
 * Messages: 1 image, 2 update, 3 unsolicited image, 4 item status, 5 ping request, 6 group status,
 * 7 insert ack, 8 insert nak, 9 dictionary, 10 dictionary error, 11 service, 13 mount ack.
 */
final class Pt1beParser
{
	private Pt1beParser()
	{
	}

	/**
	 * Parses one message from the reader into msg, and leaves the reader after it. A message
	 * continuing the one already in msg (msg.moreData set) appends its data.
	 */
	static void parseMessage(DataReader reader, SSLMsg msg) throws IOException
	{
		int start = reader.position();
		reader.mark();
		short length = reader.readShort();
		if (length < 5 || length - 2 > reader.available())
			throw new IOException(SSLMessageKey.INVALID_MESSAGE_LENGTH.format(length, reader.available()));
		int end = start + length;

		byte flags = reader.readByte();
		byte msgType = reader.readByte();
		reader.readByte(); // major version

		boolean continuation = msg.moreData;
		msg.moreData = (flags & 2) != 0;
		msg.msg_type = msgType;
		msg.protocolVersion = 6;
		msg.eventClass = 0;

		switch (msgType)
		{
		case 1:
		case 3:
			if (continuation)
			{
				msg.eventClass = 1;
				appendData(reader, msg);
				break;
			}
			msg.eventType = (byte) (msgType == 1 ? 0 : 2);
			msg.eventClass = 1;
			msg.serviceId = reader.readShort();
			msg.requestId = reader.readInt();
			msg.statusState = reader.readByte();
			msg.statusCode = reader.readByte();
			msg.dataTypeFormat = reader.readShort();
			msg.group = reader.readInt();
			msg.itemName = reader.readString(false);
			readData(reader, msg, end);
			break;

		case 2:
			if (continuation)
			{
				appendData(reader, msg);
				break;
			}
			msg.eventType = 1;
			msg.serviceId = reader.readShort();
			msg.itemName = reader.readString(false);
			readData(reader, msg, end);
			break;

		case 4:
			msg.serviceId = reader.readShort();
			msg.requestId = reader.readInt();
			msg.statusState = reader.readByte();
			msg.statusCode = reader.readByte();
			msg.itemName = reader.readString(false);
			readText(reader, msg, end);
			Pt1Pt4Parser.setStatusEventType(msg);
			msg.eventClass = 3;
			break;

		case 5:
			msg.eventType = -1;
			break;

		case 6:
			msg.serviceId = reader.readShort();
			msg.statusState = reader.readByte();
			msg.statusCode = reader.readByte();
			msg.group = reader.readInt();
			readText(reader, msg, end);
			Pt1Pt4Parser.setGroupStatusEventType(msg);
			msg.eventClass = 6;
			break;

		case 7:
		case 8:
			msg.eventType = (byte) (msgType == 7 ? 13 : 14);
			msg.eventClass = 2;
			msg.serviceId = reader.readShort();
			msg.requestId = reader.readInt();
			if (msgType == 8)
				msg.statusCode = reader.readByte();
			msg.itemName = reader.readString(false);
			readText(reader, msg, end);
			break;

		case 9:
			if (continuation)
			{
				appendData(reader, msg);
				break;
			}
			msg.eventType = 51;
			msg.requestId = reader.readInt();
			msg.requestType = requestType(reader.readShort(), reader.readShort());
			readData(reader, msg, end);
			break;

		case 10:
			msg.eventType = 52;
			msg.requestType = (reader.readShort() == 2) ? 2 : 1;
			readText(reader, msg, end);
			break;

		case 11:
			msg.eventType = 45;
			msg.serviceId = reader.readShort();
			msg.serviceName = reader.readString(false);
			msg.dataTypeFormat = reader.readByte();
			msg.statusState = reader.readByte();
			readText(reader, msg, end);
			break;

		case 13:
			msg.eventType = 17;
			msg.eventClass = 5;
			break;

		default:
			msg.eventType = -1;
			break;
		}

		reader.reset();
		reader.skipBytes(length);
		msg.shouldBeDispatched = (msg.eventType != -1);
	}

	/**
	 * Maps the type and data type of a dictionary message to the request type: type 2 is the enum
	 * table (2); type 1 is the field dictionary, data type 5 the full one (3), 3 its retry (4) and
	 * any other the regular one (1).
	 */
	private static int requestType(short type, short dataType)
	{
		if (type != 1)
			return 2;
		if (dataType == 5)
			return 3;
		if (dataType == 3)
			return 4;
		return 1;
	}

	private static void readData(DataReader reader, SSLMsg msg, int end) throws IOException
	{
		if (reader.position() < end)
		{
			msg.data = reader.readByteArray(true);
			msg.dataLength = msg.data.length;
		}
	}

	private static void appendData(DataReader reader, SSLMsg msg) throws IOException
	{
		byte[] part = reader.readByteArray(true);
		if (msg.data == null)
		{
			msg.data = part;
		}
		else
		{
			byte[] whole = new byte[msg.dataLength + part.length];
			System.arraycopy(msg.data, 0, whole, 0, msg.dataLength);
			System.arraycopy(part, 0, whole, msg.dataLength, part.length);
			msg.data = whole;
		}
		msg.dataLength += part.length;
	}

	private static void readText(DataReader reader, SSLMsg msg, int end) throws IOException
	{
		if (reader.position() < end)
			msg.text = reader.readString(true);
	}
}
