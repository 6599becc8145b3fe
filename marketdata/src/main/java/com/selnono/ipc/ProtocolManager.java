package com.selnono.ipc;

import com.selnono.io.DataReader;
import com.selnono.io.OutOfBoundsException;

/**
 * Knows the protocol versions of one wire format: the order a client tries them in and which one
 * a server's incoming connect request asks for.
 */
public interface ProtocolManager
{
	/**
	 * Returns the protocol to try after the given one (the first one for null), or null when none
	 * is left.
	 */
	Protocol nextProtocol(Protocol protocol);

	/**
	 * Picks the protocol from a connect request without moving the reader.
	 */
	Protocol determineClientProtocol(DataReader reader) throws OutOfBoundsException, TransportException;

	String protocolString(int connectionVersion);
}
