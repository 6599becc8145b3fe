package com.selnono.ipc;

import java.io.IOException;

/**
 * Hands out buffers for outgoing messages and sends them once they are filled.
 */
public interface Transport
{
	/**
	 * Returns a TransportData whose writer has room for dataSize bytes of message.
	 */
	TransportData getTransportData(int dataSize) throws IOException;

	/**
	 * Sends the message written into a TransportData from getTransportData.
	 */
	void sendMessage(TransportData data) throws IOException;

	void disconnect(String reason);

	TraceLogger logger();
}
