package com.selnono.ipc;

import com.selnono.io.OutOfBoundsException;
import com.selnono.rfa.internal.rwf.ReadArgs;
import com.selnono.rfa.session.event.ConnectionStatus;

/**
 * Receives the events of a transport connection: connected, data, status and disconnected.
 */
public interface TransportClient
{
	void processTransportConnected() throws TransportException;

	void processTransportData(TransportData data) throws TransportException;

	void processTransportDataAvoidTryCatch(TransportData data, ReadArgs readArgs)
		throws OutOfBoundsException, TransportException;

	void processTransportDisconnected(String reason);

	void processTransportStatus(String status);

	void processConnectionStatus(ConnectionStatus status);

	/**
	 * Adds bytes to the count read on the connection. Clients that keep no statistics ignore it.
	 */
	default void processTransportBytesRead(long bytesRead)
	{
	}

	/**
	 * Adds bytes to the count written on the connection. Clients that keep no statistics ignore it.
	 */
	default void processTransportBytesWritten(long bytesWritten)
	{
	}
}
