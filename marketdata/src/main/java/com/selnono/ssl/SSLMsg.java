package com.selnono.ssl;

import com.selnono.util.HexDump;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;

/**
 * One SSL message, in either direction. The fields are public and set by the parsers, the
 * encoders' callers and the clients; which fields a message uses depends on its event type.
 */
public class SSLMsg
{
	/**
	 * Messages given back through release, handed out again by getSSLMsg.
	 */
	private static LinkedList<SSLMsg> Pool = new LinkedList<SSLMsg>();

	private boolean _pooled = false;

	public byte eventType;
	public byte eventClass;
	public byte msg_type;
	public byte prot_type;
	public byte protocolVersion;

	public String serviceName;
	public short serviceId;
	public String itemName;
	public String nextName;
	public String prevName;
	public String text;

	public byte[] data;
	public int dataLength;
	/**
	 * More parts of this message follow.
	 */
	public boolean moreData;
	/**
	 * This is the first part of the message.
	 */
	public boolean firstPart;
	public boolean shouldBeDispatched;

	public int requestId;
	public int requestType;
	public short priorityClass;
	public int priorityCount;

	public byte statusCode;
	public byte statusState;
	public short dataTypeFormat;
	public short dataTypeDescriptor;
	public int group;
	public int group2;
	public int seqNo;
	public byte flags;
	public int openLimit;
	public byte option;

	public short mount_flags;
	public short pingInterval;
	public String userName;
	public String applicationName;
	public String applicationKey;
	public String instanceId;
	public String position;
	public String hostName;

	public int criteriaId;
	public int numItems;
	public String[] namesList;
	public int[] codes;
	public int[] values;

	/**
	 * Time the message was received, when latency is measured.
	 */
	public long creationTime;

	/**
	 * Owner-defined reference carried with the message.
	 */
	public Object closure;

	public SSLMsg()
	{
		reset();
	}

	/**
	 * Takes a message from the pool, or a new one when the pool is empty.
	 */
	public static SSLMsg getSSLMsg()
	{
		synchronized (Pool)
		{
			SSLMsg msg = Pool.poll();
			if (msg == null)
				return new SSLMsg();
			msg._pooled = false;
			return msg;
		}
	}

	/**
	 * Resets the message and gives it back to the pool. A message already in the pool is not
	 * added twice.
	 */
	public static void release(SSLMsg msg)
	{
		synchronized (Pool)
		{
			if (msg._pooled)
				return;
			msg.reset();
			msg._pooled = true;
			Pool.add(msg);
		}
	}

	/**
	 * Sets every field back to its empty value.
	 */
	public void reset()
	{
		eventType = -1;
		eventClass = 0;
		msg_type = 0;
		prot_type = 0;
		protocolVersion = 0;
		serviceName = null;
		serviceId = 0;
		itemName = null;
		nextName = null;
		prevName = null;
		text = "";
		data = null;
		dataLength = 0;
		moreData = false;
		firstPart = true;
		shouldBeDispatched = false;
		requestId = 0;
		requestType = 0;
		priorityClass = 0;
		priorityCount = 0;
		statusCode = 0;
		statusState = 0;
		dataTypeFormat = 0;
		dataTypeDescriptor = 0;
		group = 0;
		group2 = 0;
		seqNo = 0;
		flags = 0;
		openLimit = 0;
		option = 0;
		mount_flags = 0;
		pingInterval = 0;
		userName = null;
		applicationName = null;
		applicationKey = null;
		instanceId = null;
		position = null;
		hostName = null;
		criteriaId = 0;
		numItems = 0;
		namesList = null;
		codes = null;
		values = null;
		creationTime = 0;
		closure = null;
	}

	/**
	 * Sets the data to the whole of buf.
	 */
	public void setData(byte[] buf)
	{
		data = buf;
		dataLength = (buf == null) ? 0 : buf.length;
	}

	/**
	 * Encodes the first numItems entries of namesList, codes and values into data: per item the
	 * name (one length byte and the characters), the code and the value (four bytes each).
	 */
	public void setDataFromInfoCodes()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			for (int i = 0; i < numItems; i++)
			{
				out.writeByte(namesList[i].length());
				out.writeBytes(namesList[i]);
				out.writeInt(codes[i]);
				out.writeInt(values[i]);
			}
		}
		catch (IOException e)
		{
			// not thrown by an in-memory stream
		}
		setData(bytes.toByteArray());
	}

	/**
	 * Trace text of the message.
	 * @param direction 1 for a received message, 2 for a sent one
	 * @param trace the trace flags; SSL.TRACE_MSG_DATA adds the data bytes
	 */
	public String toString(int direction, int trace)
	{
		StringBuilder sb = new StringBuilder(200);
		sb.append(direction == 1 ? "Received " : "Sent ");
		String name = SSL.eventTypeString(eventType);
		sb.append(name.equals("") ? Integer.toString(eventType) : name);
		sb.append(" class: ").append(eventClass);
		sb.append(" msgType: ").append(msg_type);
		sb.append(" version: ").append(protocolVersion);
		sb.append("\n\tservice: ").append(serviceName).append(" (").append(serviceId).append(')');
		sb.append(" item: ").append(itemName);
		sb.append(" requestId: ").append(requestId);
		sb.append("\n\tstate: ").append(statusState);
		sb.append(" code: ").append(statusCode);
		sb.append(" text: ").append(text);
		sb.append(" dataLength: ").append(dataLength);
		if (moreData)
			sb.append(" (more)");
		if ((trace & SSL.TRACE_MSG_DATA) != 0 && data != null && dataLength > 0)
		{
			sb.append('\n');
			sb.append(HexDump.hexDump(data, dataLength));
		}
		return sb.toString();
	}

	public String toString()
	{
		return toString(1, 0);
	}
}
