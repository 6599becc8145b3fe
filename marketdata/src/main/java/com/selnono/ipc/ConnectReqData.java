package com.selnono.ipc;

/**
 * What a server decodes from a client's connect request. Protocols write the fields directly.
 */
public class ConnectReqData
{
	/**
	 * Compression type the client asked for; 0 is none.
	 */
	public int compressionType;
	/**
	 * Ping interval in seconds.
	 */
	public int pingInterval;
	public String hostname;
	public String address;
	/**
	 * Component version text of the client, null when the request carries none.
	 */
	public String _receivedComponentVersion;

	public void receivedComponentVersion(String componentVersion)
	{
		_receivedComponentVersion = componentVersion;
	}
}
