package com.selnono.ipc;

import com.selnono.io.DataReader;
import com.selnono.io.DataWriter;

/**
 * Carries one message between a transport and its client: the reader of an incoming message, or
 * the writer of an outgoing one with the offset where its frame starts.
 */
public class TransportData
{
	DataReader _reader;
	DataWriter _writer;
	int _offset;
	/**
	 * True when the writer is the session's own output buffer, false when it is a separate array
	 * (fragmented or compressed messages) that the transport copies out.
	 */
	boolean _sessionWriter;
	long _creationTime;

	public DataReader getReader()
	{
		return _reader;
	}

	public void setReader(DataReader reader)
	{
		_reader = reader;
	}

	public DataWriter getWriter()
	{
		return _writer;
	}

	public void setWriter(DataWriter writer)
	{
		_writer = writer;
	}

	public int offset()
	{
		return _offset;
	}

	public void setOffset(int offset)
	{
		_offset = offset;
	}

	public boolean isSessionWriter()
	{
		return _sessionWriter;
	}

	public void setSessionWriter(boolean sessionWriter)
	{
		_sessionWriter = sessionWriter;
	}

	public long getCreationTime()
	{
		return _creationTime;
	}

	public void setCreationTime(long creationTime)
	{
		_creationTime = creationTime;
	}
}
