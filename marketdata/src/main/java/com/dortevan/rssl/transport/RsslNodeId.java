package com.dortevan.rssl.transport;

/**
 * The address and port of the node a multicast message came from.
 */
public class RsslNodeId
{
	public int nodeAddr;
	public int port;

	public void clear()
	{
		nodeAddr = 0;
		port = 0;
	}
}
