/*
 * Reports traffic counters for one named connection. It is built from an existing handle, which
 * supplies the event queue, client and closure for routing. The byte counts are then filled in
 * through setters, read back through getters, or printed by toString.
 */
package com.selnono.rfa.internal.session.omm;

import com.selnono.rfa.common.Event;
import com.selnono.rfa.internal.common.EnumToString;
import com.selnono.rfa.internal.common.HandleInt;
import com.selnono.rfa.internal.common.Message;
import com.selnono.rfa.internal.common.ResponseMessage;
import com.selnono.rfa.session.omm.OMMConnectionStatsEvent;

public class OMMConnectionStatsEventMsg extends ResponseMessage implements OMMConnectionStatsEvent {
	protected String _connectionName;
	/**
	 * Both counters are plain longs with no range check. Their setters store any value, negative
	 * included, as given.
	 */
	protected long _bytesRead;
	protected long _bytesWritten;
	
	/**
	 * Queue, client and closure are read from the handle, so it must be non-null. Both byte
	 * counters stay 0 until set.
	 */
	public OMMConnectionStatsEventMsg(HandleInt handle,
			String name) {
		super(Event.OMM_CONNECTION_STATS_EVENT,
			  Message.OMM_CONNECTION_STATS_EVENT_MSG,
			  handle.getEventQueue(),
			  handle.getClient(),
			  handle.getClosure());
		_handleInt = handle;
		_connectionName = name;
	}
	
	public String getConnectionName() {
		return _connectionName;
	}

	public long getBytesWritten() {
		return _bytesWritten;
	}

	public long getBytesRead() {
		return _bytesRead;
	}

	/**
	 * Unlike the connection event above, the name here can be replaced after construction.
	 */
	public void setConnectionName(String connectionName) {
		_connectionName = connectionName;
	}
	
	public void setBytesWritten(long bytesWritten) {
		_bytesWritten = bytesWritten;
	}

	public void setBytesRead(long bytesRead) {
		_bytesRead = bytesRead;
	}

	public String toString() {
		String str = EnumToString.toString((Event) this);
		// The text always ends with a newline. For 10 bytes read and 4 written it ends "bytesRead
		// = 10, bytesWritten = 4\n".
		str += ", connection name = " + _connectionName
				+ ", bytesRead = " + Long.toString(_bytesRead)
				+ ", bytesWritten = " + Long.toString(_bytesWritten) + "\n";
		return str;
	}
}
